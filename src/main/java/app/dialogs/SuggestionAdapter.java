/*
 * Feeds a drop-down list of phone-number suggestions, filtering them by digit prefix as the user
 * types and passing taps on a row or its delete icon to a SuggestionListener. getItem and getCount
 * read displayedItems instead of the base adapter's list, so the Filter's publishResults decides
 * which rows exist, and getView binds each row from that list. The list passed in is kept as
 * items, copied once into allItems on the first filter pass, and later filter passes work from
 * that copy.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<String> {

    public interface SuggestionListener {
        void onSelect(String number);
        void onDelete(String number);
    }

    private final SuggestionListener listener;

    /**
     * The caller's list itself, not a copy; it is read only to build allItems.
     */
    private final List<String> items;
    private final List<String> displayedItems;

    public SuggestionAdapter(@NonNull Context context, int resource, @NonNull List<String> objects,SuggestionListener listener) {
        super(context, resource, objects);
        this.listener = listener;
        this.items = objects;
        displayedItems = new ArrayList<>(objects);
    }

    /**
     * Snapshot of items taken lazily on the first filter call; entries added to the caller's list
     * after that are not seen by the filter.
     */
    private List<String> allItems;
    /**
     * Both click handlers look up the item at click time through getItem, so they report whatever
     * displayedItems holds at that position; removing the entry is left to the listener.
     */
    private void onDeleteClick(int position, View view) {
        String number = getItem(position);
        listener.onDelete(number);
    }

    private void onItemClick(int position, View view) {
        String number = getItem(position);
        listener.onSelect(number);
    }

    @Override
    public String getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns results with null values, which publishResults
                // ignores, so the current rows stay.
                if (constraint == null) return new FilterResults();

                FilterResults results = new FilterResults();
                if (allItems == null) {
                    allItems = new ArrayList<>(items);
                }

                if (constraint.length() == 0) {
                    // عند عدم الكتابة
                    List<String> filtered = new ArrayList<>(allItems);
                    results.values = filtered;
                    results.count = filtered.size();
                } else {
                    // الفلترة حسب النص الرقمي
                    String cleanKey = AppPrefs.extractDigits(constraint.toString().toLowerCase().trim());
                    List<String> filtered = new ArrayList<>();

                    for (String item : allItems) {
                        String cleanItem = AppPrefs.extractDigits(item.toLowerCase());
                        if (cleanItem.startsWith(cleanKey)) {
                            filtered.add(item);
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values == null) return;

                displayedItems.clear();
                if (results.values != null) {
                    displayedItems.addAll((List<String>) results.values);
                }

                // With no matches the list is invalidated rather than refreshed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.suggestion_list_item, parent, false);
        }

        TextView phoneTextView = convertView.findViewById(R.id.phoneNumberTextView);
        ImageView deleteButton = convertView.findViewById(R.id.deleteButton);

        String number = getItem(position);
        phoneTextView.setText(number);
        String s = AppPrefs.normalizeText(number);
        // The delete icon appears only for entries whose normalized text is all digits; INVISIBLE
        // keeps its space so rows stay aligned.
        if (AppPrefs.isAllDigits(s)) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(v -> onDeleteClick(position, v));
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }

        phoneTextView.setOnClickListener(v -> onItemClick(position, v));

        return convertView;
    }
}
