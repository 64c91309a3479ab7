/*
 * Shows a prompt offering to update retail prices, with close, later and update buttons and a
 * do-not-show-again box. Every button first saves the box's choice to the default shared
 * preferences and dismisses the dialog; update also opens UpdateRetailPriceActivity. The width
 * comes from the parent's no-argument constructor, 99% of the screen.
 */
package app.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.retail_prices.UpdateRetailPriceActivity;

import java.util.Objects;

public class RetailPriceUpdateDialog extends WidthRatioDialogFragment {

    private CheckBox dontShowAgainBox;
    private ImageButton closeButton;
    private TextView updateButton;
    private TextView laterButton;

    private void bindViews(View view) {
        dontShowAgainBox = view.findViewById(R.id.checkBoxDontShowAgain);
        closeButton = view.findViewById(R.id.btnClose);
        updateButton = view.findViewById(R.id.btnUpdate);
        laterButton = view.findViewById(R.id.btnLater);
    }

    private void onCloseClicked(View v) {
        saveDontShowAgain();
        dismiss();
    }

    private void onLaterClicked(View v) {
        saveDontShowAgain();
        dismiss();
    }

    /**
     * getActivity can be null once the fragment is detached, so the activity is started only while
     * it is still there.
     */
    private void onUpdateClicked(View v) {
        saveDontShowAgain();
        dismiss();
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), UpdateRetailPriceActivity.class);
            getActivity().startActivity(intent);
        }
    }

    public static RetailPriceUpdateDialog newInstance() {
        return new RetailPriceUpdateDialog();
    }

    /**
     * Writes dont_show_price_update as true only when the box is ticked. An unticked box writes
     * nothing, so an earlier true stays.
     */
    private void saveDontShowAgain() {
        if (dontShowAgainBox.isChecked() && getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit().putBoolean("dont_show_price_update", true).apply();
        }
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        laterButton.setOnClickListener(this::onLaterClicked);
        updateButton.setOnClickListener(this::onUpdateClicked);
    }

    /**
     * The view fields exist only after inflation, so bindViews must run before setupClickListeners
     * uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_retail_price_update, container, false);
        if (getDialog() != null) {
            // requestFeature must be called before the window's content is set, which is why the
            // title is removed here, while the view is still being built.
            Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        setupClickListeners();
        return view;
    }
}
