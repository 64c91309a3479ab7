/*
 * Adapts ItemTouchHelper to drag-only reordering: long press starts a drag, only up and down moves
 * are allowed, and swiping is off. Each move reports both adapter positions to
 * SwipeListener.onItemMoved and returns true. The listener also hears when a ProfileViewHolder is
 * picked up and after it is released. Holders of other types can still be moved but produce no
 * pick-up or release calls.
 */
package com.brasalio.fadi.tahweelpro;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeCallback extends ItemTouchHelper.Callback {
    public interface SwipeListener {
        void onItemMoved(int from, int to);
        void onItemSelected(ProfileListAdapter.ProfileViewHolder holder);
        void onItemReleased(ProfileListAdapter.ProfileViewHolder holder);
    }

    private final SwipeListener listener;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() { return false; }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
        // Zero swipe flags, so no swipe directions are allowed.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Returning true tells the helper the item now sits at the target position, so the
        // listener has to move it in the adapter data.
        listener.onItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder vh, int state) {
        // State 0 is not forwarded, and the listener runs before super.onSelectedChanged.
        if (state != ItemTouchHelper.ACTION_STATE_IDLE && vh instanceof ProfileListAdapter.ProfileViewHolder) {
            listener.onItemSelected((ProfileListAdapter.ProfileViewHolder) vh);
        }
        super.onSelectedChanged(vh, state);
    }

    @Override
    public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
        // super.clearView runs first, then the listener is told of the release.
        super.clearView(rv, vh);
        if (vh instanceof ProfileListAdapter.ProfileViewHolder) {
            listener.onItemReleased((ProfileListAdapter.ProfileViewHolder) vh);
        }
    }
}
