/*
 * Shows a list of PriceRow entries inside the unit picker and writes the tapped entry back to the
 * screen that opened it. Each row shows the row's price, its amount (multiplied by 100 in percent
 * mode) and an old-currency line that is always amount × 100. A tap goes through
 * createClickListener to onPriceSelected. That method fills the quantity and price fields of the
 * caller chosen by callerName, passes the price string to the selection listener and dismisses the
 * shared UnitPickerDialog.instance. setShowPercent changes the display mode and rebinds every
 * visible row.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PriceAdapter extends RecyclerView.Adapter {

    String callerName;
    private static List prices;
    static View rowView;
    Context context;
    UnitPickerDialog.PriceSelectListener selectionListener;
    /**
     * When true, both the amount column and the value written back on selection are the amount ×
     * 100, so 0.15 becomes 15. The old-currency line ignores this flag.
     */
    private boolean showPercent = false;
    public PriceAdapter(List prices, Activity activity,Context context ,String callerName ,
                        UnitPickerDialog.PriceSelectListener selectionListener) {
        this.prices = prices;
        this.context=context;
        this.callerName=callerName;
        this.selectionListener=selectionListener;
        // Keeps the soft keyboard hidden in the host window while the picker list is open.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Caches the four views of one row_price layout so that binding does not search the view tree
     * again on each scroll.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        public TextView unitText, priceText,oldCurrencyText;
        public LinearLayout rowLayout;

        public PriceViewHolder(View view) {
            super(view);
            unitText = (TextView) view.findViewById(R.id.unit);
            priceText = (TextView) view.findViewById(R.id.price);
            rowLayout=(LinearLayout) view.findViewById(R.id.back);
            oldCurrencyText=(TextView)view.findViewById(R.id.txtPriceInOldCurrency);
        }
    }

    @Override
    public int getItemCount() {
        return prices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast always succeeds because onCreateViewHolder only ever creates PriceViewHolder
        // instances.
        bindPrice((PriceViewHolder)viewHolder, i);
    }

    /* Bind Each Row to View Holder **/
    public void bindPrice(PriceViewHolder priceViewHolder, int i)
    {
        // Bind the price row to the holder
        PriceRow row = (PriceRow)prices.get(i);
        double displayAmount = showPercent ? row.amount * 100 : row.amount;

        priceViewHolder.priceText.setText(
                AppPrefs.doubleToString(displayAmount)
        );
        // The unit column shows row.price, and the price column shows the amount.
        priceViewHolder.unitText.setText(
                AppPrefs.doubleToString(row.price)
        );
        // Always scaled by 100 whatever the mode is, so an amount of 2.5 shows 250 here.
        priceViewHolder.oldCurrencyText.setText("العملة القديمة : "+AppPrefs.formatNumber(row.amount*100));
        priceViewHolder.rowLayout.setOnClickListener(createClickListener(row));
    }



    /**
     * callerName "fast" or "main" picks which activity's fields receive row.price (quantity field)
     * and the display amount (price field). Any other name skips this step, but the listener and
     * the dismissal still run. The context must be an instance of that activity, or the cast
     * throws.
     */
    private void onPriceSelected(PriceRow row, View view) {
        double displayAmount = showPercent ? row.amount * 100 : row.amount;

        if (callerName.equals("fast")) {
            ((fast) this.context).qtyField.setText(AppPrefs.doubleToString(row.price));
            ((fast) this.context).priceField.setText(
                    AppPrefs.doubleToString(displayAmount)
            );
        } else if (callerName.equals("main")) {
            ((MainActivity) this.context).quantityInput.setText(AppPrefs.doubleToString(row.price));
            ((MainActivity) this.context).priceInput.setText(
                    AppPrefs.doubleToString(displayAmount)
            );
        }

        selectionListener.onPriceSelected(AppPrefs.doubleToString(row.price));
        UnitPickerDialog.instance.dismiss();
    }



    /* Returns a click listener that applies the given price row
    to the calling screen and closes the picker.
    */
    private View.OnClickListener createClickListener(final PriceRow product) {
        return v -> onPriceSelected(product, v);
    }

    /* Creates a new ViewHolder when there are no existing views to reuse */
    @Override
    public PriceViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_price, viewGroup, false);
        this.rowView = view;
        return new PriceViewHolder(view);
    }
    /**
     * notifyDataSetChanged rebinds every visible row, so the amount column switches to the new
     * mode at once.
     */
    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
        notifyDataSetChanged();
    }

}
