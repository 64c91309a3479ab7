package com.brasalio.fadi.tahweelpro;

import android.support.v7.widget.RecyclerView;

/**
 * Relays item moves, selections and releases to a SwipeListener. Only ProfileViewHolder rows reach
 * onItemSelected and onItemReleased.
 */
public class SwipeCallback extends h0.a_2.e_2 {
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
    public boolean r() {
        return true;
    }

    @Override
    public boolean q() { return false; }

    @Override
    public int k(RecyclerView rv, RecyclerView.c0_2 vh) {
        return h0.a_2.e_2.t(3, 0);
    }

    @Override
    public boolean y(RecyclerView rv, RecyclerView.c0_2 from, RecyclerView.c0_2 to) {
        // Passes adapter positions and always reports the move as accepted.
        listener.onItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void B(RecyclerView.c0_2 vh, int dir) {
    }

    @Override
    public void A(RecyclerView.c0_2 vh, int state) {
        // State 0 is not forwarded, and the listener runs before super.A.
        if (state != 0 && vh instanceof ProfileListAdapter.ProfileViewHolder) {
            listener.onItemSelected((ProfileListAdapter.ProfileViewHolder) vh);
        }
        super.A(vh, state);
    }

    @Override
    public void c(RecyclerView rv, RecyclerView.c0_2 vh) {
        // super.c runs first, then the listener is told of the release.
        super.c(rv, vh);
        if (vh instanceof ProfileListAdapter.ProfileViewHolder) {
            listener.onItemReleased((ProfileListAdapter.ProfileViewHolder) vh);
        }
    }
}
