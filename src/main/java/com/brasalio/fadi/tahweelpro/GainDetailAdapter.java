/*
 * Shows one expandable card per Statement profile. The card holds a group/free radio pair and four
 * numeric fields: buy quantity, buy price, sale quantity and sale price. bindDetail fills a
 * recycled holder and attaches click handlers tied to that position's profile. Saving validates
 * the fields, parses them into a new Statement and passes it to
 * TahweelDatabase.updateProfileRates. The detail buttons open the gain_group screen for the
 * profile. The holder owns its expand/collapse toggle and the radio listeners that switch between
 * the free-price section and the detail buttons.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Edits the buy and sale figures of each Statement profile. The phone field holds the mode: "g" for
 * group, "f" for free.
 */
public class GainDetailAdapter extends RecyclerView.Adapter implements  View.OnClickListener {
    /**
     * Each adapter keeps its own list, so a later constructor call leaves earlier adapters alone.
     */
    private List details;

    /**
     * Static and overwritten by each onCreateViewHolder, so it holds the last row inflated by any
     * instance. openGainGroup uses its Context to start the activity.
     */
    static View rowView;
    Activity activity;


    public GainDetailAdapter(List data, Activity activity) {
        details = data;
        this.activity=activity;
        // Keeps the soft keyboard hidden when the screen opens, even though the rows contain
        // EditText fields.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public void bindDetail(final GainDetailViewHolder holder, final int position) {
        final Statement profile = (Statement) details.get(position);
        // Only the first card is expanded with an up arrow. Other positions get a down arrow, but
        // their mainLayout visibility is left alone, so a recycled holder keeps whatever open or
        // closed state it had.
        if (position == 0) {
            holder.mainLayout.setVisibility(View.VISIBLE);
            Picasso.get().load(R.mipmap.upgrean2).fit().config(Bitmap.Config.RGB_565).into(holder.showMoreButton);
        } else {
            Picasso.get().load(R.mipmap.downgrean2).fit().config(Bitmap.Config.RGB_565).into(holder.showMoreButton);
        }

        holder.profileNameView.setText(profile.getLabel());
        // The two setChecked calls fire the holder's check-change listeners, which show or hide
        // the free section and the detail buttons. A phone value other than "g" or "f" leaves both
        // radios unchecked.
        holder.groupRadio.setChecked(profile.phone.equals("g"));
        holder.freeRadio.setChecked(profile.phone.equals("f"));
        // Quantities drop the fraction only when it is zero, so 2.7 shows as "2.7". Prices use
        // toString, so 3.0 shows as "3.0".
        holder.buyQtyInput.setText(AppPrefs.doubleToString(profile.getBalance()));
        holder.buyPriceInput.setText(profile.getPrice().toString());
        holder.saleQtyInput.setText(AppPrefs.doubleToString(profile.getAmount()));
        holder.salePriceInput.setText(profile.getTotal().toString());



        // Listeners are attached again on every bind, so they capture this position's holder and
        // profile rather than those of an earlier binding. The save icon and the save label share
        // one action.
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            saveChanges(v, holder, profile);

            }
        });
        holder. saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            saveChanges(v, holder, profile);

            }
        });
        holder. saveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            saveChanges(v, holder, profile);

            }
        });

        // The detail icon and its label both open the group screen. They are hidden (INVISIBLE)
        // while the free mode is checked.
        holder. showDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGainGroup(profile);
            }
        });
        holder. showDetailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            openGainGroup(profile);
            }
        });


    }

    /**
     * Saves nothing unless all four fields are non-empty. Non-numeric text passes validation; its
     * parse failure shows a toast and saves nothing.
     */
    private void saveChanges(View v, final GainDetailViewHolder holder, final Statement profile){
        // The database instance is fetched from the clicked view's Context before validation, even
        // when validation later fails.
        TahweelDatabase database= TahweelDatabase.getInstance(v.getContext());
        // The checks are chained with &&, so they stop at the first empty field and only that
        // field shows an error. Example: buy quantity filled, buy price empty: buy price is marked
        // and the two sale fields are not checked.
        if(validateField(holder.buyQtyInput) && validateField(holder.buyPriceInput)
          && validateField(holder.saleQtyInput) && validateField(holder.salePriceInput))
            {
            // A fresh Statement is built instead of changing the bound profile. Only the key
            // fields, the mode and the four figures are set for updateProfileRates, and the
            // displayed profile keeps its old values.
            Statement gainProfile = new Statement();
            gainProfile.serialNumber = profile.serialNumber;
            gainProfile.response = profile.response;

            // If neither radio is checked the profile is saved as "f".
            gainProfile.phone = holder.groupRadio.isChecked()? "g": "f";
            // All four values are parsed before anything is written. A failure on any of them
            // returns before updateProfileRates, so no partial update is stored.
            try {
            gainProfile.balance = Double.parseDouble(holder.buyQtyInput.getText().toString());
            gainProfile.price = Double.parseDouble(holder.buyPriceInput.getText().toString());
            gainProfile.amount = Double.parseDouble(holder.saleQtyInput.getText().toString());
            gainProfile.total = Double.parseDouble(holder.salePriceInput.getText().toString());
            } catch (NumberFormatException e) {
                AppPrefs.showToast(activity, "يرجى ادخال رقم", Toast.LENGTH_SHORT);
                return;
            }

                long r = database.updateProfileRates(gainProfile);
            // Feedback and the profilesChanged flag are given only when at least one row was updated. A
            // result of zero is silent.
            if(r > 0){
                 AppPrefs.showToast(activity, "تم التعديل بنجاح", Toast.LENGTH_SHORT);
                AppPrefs.profilesChanged = true;
            }

            }


    }
    /**
     * Sends the whole profile as the "C1" extra, which the gain_group screen reads. Starts it from
     * the Context of the static rowView.
     */
    private void openGainGroup(Statement profile){
        Intent intent;
        intent = new Intent(rowView.getContext(), gain_group.class);
        intent.putExtra("C1", profile);
        rowView.getContext().startActivity(intent);
    }
    public GainDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gain_detail_row, parent, false);

        GainDetailViewHolder holder = new GainDetailViewHolder(rowView);

        return holder;
    }

    public int getItemCount() {
        return details.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDetail((GainDetailViewHolder) holder, position);
    }

    @Override
    public void onClick(View view) {
        int index = view.getId();
        switch (index) {
            case R.id.btn_showDetail:

                break;
            case R.id.btn_savechange:

                break;
            default:

        }

    }

    /**
     * Returns false and sets an error message on the field when its text is empty. Otherwise it
     * clears any earlier error and returns true, so a corrected field loses its error mark on the
     * next save attempt.
     */
    public Boolean validateField(EditText editText) {
        if (editText.getText().toString() == null || editText.getText().toString().isEmpty()) {
            editText.setError("المربع فارغ");
            return false;
        } else {
            editText.setError(null);
        }
        return true;
    }

    public class GainDetailViewHolder extends RecyclerView.ViewHolder {

        public ImageView showDetailButton, saveButton, showMoreButton;
        public EditText buyQtyInput, buyPriceInput, saleQtyInput, salePriceInput;
        public TextView profileNameView, showDetailLabel, saveLabel;
        public LinearLayout freeLayout, mainLayout, showMoreLayout;
        public RadioButton groupRadio, freeRadio;

        /**
         * Switches mainLayout between VISIBLE and GONE and loads the matching arrow: up when open,
         * down when closed.
         */
        public void toggleDetails() {
            if (mainLayout.getVisibility() == View.VISIBLE) {
                mainLayout.setVisibility(View.GONE);
                Picasso.get().load(R.mipmap.downgrean2).fit().config(Bitmap.Config.RGB_565).into(showMoreButton);
            } else {
                mainLayout.setVisibility(View.VISIBLE);
                Picasso.get().load(R.mipmap.upgrean2).fit().config(Bitmap.Config.RGB_565).into(showMoreButton);
            }

        }
        public GainDetailViewHolder(View itemView) {
            super(itemView);

            profileNameView = (TextView) itemView.findViewById(R.id.profileName);
            buyQtyInput = (EditText) itemView.findViewById(R.id.buy_qty);
            buyPriceInput = (EditText) itemView.findViewById(R.id.buy_price);
            saleQtyInput = (EditText) itemView.findViewById(R.id.sale_qty);
            salePriceInput = (EditText) itemView.findViewById(R.id.sale_price);
            showDetailButton = (ImageView) itemView.findViewById(R.id.btn_showDetail);
            saveButton = (ImageView) itemView.findViewById(R.id.btn_savechange);
            showDetailLabel = (TextView) itemView.findViewById(R.id.btn_showDetail1);
            saveLabel = (TextView) itemView.findViewById(R.id.btn_savechange1);
            freeLayout = (LinearLayout) itemView.findViewById(R.id.linearfree);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.L_main);
            showMoreLayout = (LinearLayout) itemView.findViewById(R.id.btn_showmore1);
            groupRadio = (RadioButton) itemView.findViewById(R.id.trangroup);
            freeRadio = (RadioButton) itemView.findViewById(R.id.transfree);
            showMoreButton = (ImageView) itemView.findViewById(R.id.btn_showmore);
            // Cards start collapsed. Position 0 is opened afterwards in bindDetail.
            mainLayout.setVisibility(View.GONE);
            // The arrow icon, the area around it and the profile name all toggle the same section.
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetails();
                }
            });
            showMoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetails();
                }
            });

            profileNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetails();
                }
            });
            // The two radio listeners set the same three views in opposite ways. When the
            // selection moves from one radio to the other, both listeners fire and leave the same
            // final state: free mode shows freeLayout and hides the detail icon and label, and
            // group mode does the reverse. INVISIBLE keeps the hidden buttons' space in the
            // layout.
            freeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        freeLayout.setVisibility(View.VISIBLE);
                        showDetailButton.setVisibility(View.INVISIBLE);
                        showDetailLabel.setVisibility(View.INVISIBLE);
                    }else{
                        freeLayout.setVisibility(View.GONE);
                        showDetailButton.setVisibility(View.VISIBLE);
                        showDetailLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            groupRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        freeLayout.setVisibility(View.GONE);
                        showDetailButton.setVisibility(View.VISIBLE);
                        showDetailLabel.setVisibility(View.VISIBLE);
                    }else{
                        freeLayout.setVisibility(View.VISIBLE);
                        showDetailButton.setVisibility(View.INVISIBLE);
                        showDetailLabel.setVisibility(View.INVISIBLE);
                    }

                }
            });

        }

    }


}
