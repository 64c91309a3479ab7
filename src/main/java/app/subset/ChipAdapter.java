/*
 * Shows integer values as selectable chips, with the value on top and, below it, the amount of the
 * first price row whose price equals that value. Selection is kept as a set of adapter positions.
 * A click toggles the clicked position, passes the resulting selected values and the toggled value
 * to the listener, then rebinds only that chip so its background shows the new state.
 */
package app.subset;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.PriceRow;
import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter خاص لعرض الوحدات داخل الشيبات بحيث يظهر:
 * - العدد في أعلى الشريحة
 * - العدد الأصغر (السعر) تحته
 */
public class ChipAdapter extends RecyclerView.Adapter {

    /**
     * Receives every selected value, in the set's iteration order rather than display order, and
     * the value of the chip just clicked, whether that click selected or cleared it.
     */
    public interface SelectionListener {
        void onSelectionChanged(List<Integer> selectedValues, int lastToggled);
    }

    private final List<Integer> values;
    /**
     * Holds positions, not values, so two chips showing the same number are selected
     * independently.
     */
    private final Set<Integer> selectedPositions;
    private SelectionListener listener;
    private List<PriceRow> units; // قائمة الوحدات للبحث عن الأسعار

    public ChipAdapter(List<Integer> values, List<PriceRow> units, SelectionListener listener) {
        this.values = values;
        this.units = units;
        this.listener = listener;
        this.selectedPositions = new HashSet<>();
    }

    /**
     * Builds a new list on each call; positions at or past the current size are skipped instead of
     * failing.
     */
    public List<Integer> getSelectedValues() {
        List<Integer> list = new ArrayList<>();
        for (int pos : selectedPositions) {
            if (pos < values.size()) {
                list.add(values.get(pos));
            }
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * الكلاس الداخلي للـ ViewHolder
     */
    public static class ChipViewHolder extends RecyclerView.ViewHolder {
        TextView unitView;
        TextView priceView;

        public ChipViewHolder(View itemView) {
            super(itemView);
            unitView = itemView.findViewById(R.id.tvUnit);
            priceView = itemView.findViewById(R.id.tvPrice);
        }
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chip, parent, false);
        return new ChipAdapter.ChipViewHolder(v);
    }

    public void bindChip(final ChipViewHolder holder, final int position) {
        final int value = values.get(position);

        // --- البحث عن السعر (PriceRow) المطابق ---
        int priceVal = 0;
        // Price lookup: the first row whose price, cast to int, equals the chip value supplies its
        // amount, also cast to int. For value 1000 and a row with price 1000 and amount 1150, the
        // chip shows 1150; with no match it shows 0.
        for (PriceRow row : units) {
            if ((int) row.getPrice() == value) {
                priceVal = (int) row.getAmount(); // نأخذ السعر من row.getAmount()
                break;
            }
        }

        holder.unitView.setText(AppPrefs.doubleToString(value));
        // إضافة العملة هنا فقط
        holder.priceView.setText(TextUtils.concat(AppPrefs.doubleToString(priceVal), " ل.س"));

        final boolean selected = selectedPositions.contains(position);
        holder.itemView.setBackgroundResource(selected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_normal);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time because the holder may have been rebound since
                // bindChip ran; NO_POSITION means the item has no current adapter position, so the
                // click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                if (selectedPositions.contains(pos)) {
                    selectedPositions.remove(pos);
                } else {
                    selectedPositions.add(pos);
                }

                List<Integer> selected = getSelectedValues();
                if (ChipAdapter.this.listener != null) {
                    ChipAdapter.this.listener.onSelectionChanged(selected, values.get(pos));
                }
                notifyItemChanged(pos);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChip((ChipViewHolder) holder, position);
    }
}
