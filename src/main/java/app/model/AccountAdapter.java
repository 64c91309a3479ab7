/*
 * Shows a list of Statement items with two row layouts. getView inflates simple_text for the
 * closed selection and colours its label by a substring test. getDropDownView inflates prfile_obj
 * for each open-list row, and first hides the soft keyboard through the static hideKeyboard. Both
 * methods read the label from the items list kept by the constructor, so a position indexes that
 * list directly. Neither method reuses convertView, so every call inflates a fresh view.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.Statement;
import com.brasalio.fadi.tahweelpro.R;

import java.util.List;

/**
 * Spinner adapter over Statement items; the closed view and the drop-down rows use different
 * layouts.
 */
public class AccountAdapter extends ArrayAdapter {

    LayoutInflater inflater;
    List items;
    Activity activity;

    public AccountAdapter(Context context, int resource, List items, LayoutInflater
            layoutInflater, Activity activity) {
        super(context, resource, items);
        inflater = layoutInflater;
        this.items = items;
        this.activity = activity;
    }

    /**
     * Uses the focused view's window token to close the keyboard. If nothing has focus,
     * getCurrentFocus returns null and the exception that follows is swallowed, so the call does
     * nothing.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Runs for each drop-down row, so the keyboard closes as soon as the list opens.
        hideKeyboard(activity);
        final View item = inflater.inflate(R.layout.prfile_obj, parent, false);
        TextView textView = (TextView) item.findViewById(R.id.mprofileName);
        LinearLayout back = (LinearLayout) item.findViewById(R.id.back);
        textView.setText(((Statement) items.get(position)).getLabel());

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View item = inflater.inflate(R.layout.simple_text, parent, false);
        TextView textView = (TextView) item.findViewById(R.id.nameText);
        LinearLayout back = (LinearLayout) item.findViewById(R.id.back);


        textView.setText(((Statement) items.get(position)).getLabel());
        // The label is lowercased and "tel" is tested before "mtn". For example, "Mtn 5" turns
        // blue, while "Mtn tel" stays black because the first branch wins.
        if ((((Statement) items.get(position)).getLabel().toLowerCase().contains("tel")
        )) {
            textView.setTextColor(Color.BLACK);
        } else if (((Statement) items.get(position)).getLabel().toLowerCase().contains("mtn")) {
            textView.setTextColor(Color.BLUE);
        } else {
            textView.setTextColor(Color.BLACK);
        }

        return item;
    }
}
