/*
 * Binds a list of TransferNumber entries to list rows and passes row clicks to a listener. The
 * fragment supplies that listener and replaces the whole list through updateNumbers after every
 * change. Each row shows the phone, value, type label and note, and marks favorites with an icon.
 * A tap on the edit icon and a tap on the rest of the row call two different listener methods.
 */
package com.brasalio.fadi.tahweelpro.premium.transfer_scheduled;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.R;

import java.util.List;

public class TransferNumberAdapter extends RecyclerView.Adapter<TransferNumberAdapter.ViewHolder> {
    /**
     * Not final, because updateNumbers swaps in a new list instead of changing the old one.
     */
    private List<TransferNumber> numbers;
    private final OnTransferNumberListener listener;

    public interface OnTransferNumberListener {
        void onItemEditClick(TransferNumber number);
        void onItemSelectClick(TransferNumber number);
    }

    public TransferNumberAdapter(List<TransferNumber> numbers, OnTransferNumberListener listener) {
        this.numbers = numbers;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transfer_number, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransferNumber number = numbers.get(position);
        holder.bind(number);
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    /**
     * Keeps the list it is given without copying it. notifyDataSetChanged then redraws every row,
     * since no per-item changes are tracked.
     */
    public void updateNumbers(List<TransferNumber> newNumbers) {
        this.numbers = newNumbers;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvPhone;
        private final TextView tvValue;
        private final TextView tvType;
        private final TextView tvNote;
        private final ImageView ivEdit;
        private final ImageView imgIsFavorite;

        ViewHolder(View itemView) {
            super(itemView);
            tvPhone = itemView.findViewById(R.id.tvPhone);
            tvValue = itemView.findViewById(R.id.tvValue);
            tvType = itemView.findViewById(R.id.tvType);
            tvNote = itemView.findViewById(R.id.tvNote);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            imgIsFavorite = itemView.findViewById(R.id.imgIsFavorite);
        }

        /**
         * Runs again each time a row view is reused for another entry, so the listeners are set
         * again here to point at the current entry.
         */
        void bind(TransferNumber number) {
            tvPhone.setText(number.getPhone());
            tvValue.setText(number.getValue());
            tvType.setText(number.getType().displayName);
            tvNote.setText(number.getNote());
            // An empty note removes its view from the layout, so the row gets shorter.
            tvNote.setVisibility(number.getNote().isEmpty() ? View.GONE : View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the icon's space, so favorite and other rows line up
            // the same way.
            imgIsFavorite.setVisibility(number.isSaveAsFavorite() ? View.VISIBLE : View.INVISIBLE);

            ivEdit.setOnClickListener(view -> listener.onItemEditClick(number));
            // The edit icon has its own listener, so a tap on it goes to onItemEditClick and not
            // to this row-wide select.
            itemView.setOnClickListener(view -> listener.onItemSelectClick(number));
        }
    }
}
