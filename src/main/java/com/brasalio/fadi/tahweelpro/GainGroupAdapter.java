/*
 * Lists the PriceRow entries of one gain group, each with two editable numbers and edit and delete
 * buttons. Editing parses both fields and writes non-zero values to
 * TahweelDatabase.updateGainById. Deleting calls deleteGain and then asks the hosting gain_group
 * screen to reload the group. That reload uses a Statement whose serialNumber is taken from the
 * row's quantity field.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import toast.ToastHelper;

import java.util.List;

/**
 * Edits and deletes the PriceRow rows of one gain group.
 */
public class GainGroupAdapter extends RecyclerView.Adapter {
    /**
     * Each adapter keeps its own list, so a later constructor call leaves earlier adapters alone.
     */
    private List items;

    /**
     * Static and replaced by each inflation. The toasts use its Context.
     */
    static View rowView;
    Context context;
    Statement profile;
    TahweelDatabase database;

    public GainGroupAdapter(List items, Statement profile, Activity activity, Context context) {
        this.items = items;
        this.context=context;
        this.profile =profile;
        // Keeps the soft keyboard hidden when the screen opens.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        database = TahweelDatabase.getInstance(activity);
    }


    public void bindItem(final GainGroupViewHolder holder, final int position) {
        final PriceRow row = (PriceRow)items.get(position);
        final Statement groupProfile = new Statement();
        // This Statement only carries the group key, taken from row.quantity, for the reload after
        // a delete.
        groupProfile.serialNumber = row.quantity;

        // buyQtyInput shows row.price and buyPriceInput shows row.amount. The edit handler writes
        // them back the same way, so each value returns to the field it came from.
        holder.buyQtyInput.setText(AppPrefs.doubleToString(row.getPrice()));
        holder.buyPriceInput.setText(AppPrefs.doubleToString(row.getAmount()));



        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty, checked through AppPrefs.validateNotEmpty, before
                // any parsing is tried.
                if(AppPrefs.validateNotEmpty(holder.buyPriceInput) && AppPrefs.validateNotEmpty(holder.buyQtyInput)) {
                    try {
                    double price = Double.parseDouble(holder.buyPriceInput.getText().toString());
                    double qty = Double.parseDouble(holder.buyQtyInput.getText().toString());

                    // A zero in either field skips the save without any message. Non-numeric text
                    // fails parseDouble first, which shows a toast below.
                    if (price != 0 && qty != 0) {
                        // Updates the bound PriceRow in memory before the database write, so the
                        // list object keeps the new values even if the update changes no rows.
                        row.amount = price;
                        row.price = qty;
                        long r = database.updateGainById(row);
                        if(r>0){
                            ToastHelper.makeText(rowView.getContext(), "تم التعديل", Toast.LENGTH_SHORT).show();
                            AppPrefs.profilesChanged = true;
                        }


                    }
                    } catch (NumberFormatException e) {
                        ToastHelper.makeText(rowView.getContext(), "يرجى ادخال رقم", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is deleted at once, without confirmation. The list is refreshed only
                // when the Context is a gain_group activity. Under any other host the deleted row
                // stays on screen.
                database.deleteGain(row);
                if(context instanceof  gain_group){
                    ((gain_group)context).loadGains(groupProfile);
                }

            }
        });


    }


    public GainGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gain_group_row, parent, false);

        GainGroupViewHolder holder = new GainGroupViewHolder(rowView);

        return holder;
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GainGroupViewHolder) holder, position);
    }
    public class GainGroupViewHolder extends RecyclerView.ViewHolder {
        public ImageButton deleteButton, editButton;
        public EditText buyPriceInput;
        public EditText buyQtyInput;
        public GainGroupViewHolder(View itemView) {
            super(itemView);
            buyPriceInput = (EditText) itemView.findViewById(R.id.buy_price);
            buyQtyInput = (EditText) itemView.findViewById(R.id.buy_qty);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btn_delete);
            editButton = (ImageButton) itemView.findViewById(R.id.btn_edit);

        }

    }


}
