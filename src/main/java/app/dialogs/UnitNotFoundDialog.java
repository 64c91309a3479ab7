/*
 * Shows a unit-not-found notice at 85% of the screen width, with close, cancel and confirm
 * buttons. Close and cancel only dismiss; confirm calls the ConfirmListener given to newInstance
 * and then dismisses.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.R;

import java.util.Objects;

public class UnitNotFoundDialog extends WidthRatioDialogFragment {

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Set only by newInstance and not saved in the arguments, so a dialog made through the plain
     * constructor, including one the framework recreates, has no listener.
     */
    private ConfirmListener listener;

    public UnitNotFoundDialog() {
        super(0.85);
    }

    public static UnitNotFoundDialog newInstance(ConfirmListener listener) {
        UnitNotFoundDialog dialog = new UnitNotFoundDialog();
        dialog.listener = listener;
        return dialog;
    }

    private void bindViews(View view) {
        ImageButton closeBtn = view.findViewById(R.id.btnClose);
        TextView confirmBtn = view.findViewById(R.id.btnConfirm);
        TextView cancelBtn = view.findViewById(R.id.btnCancel);
        closeBtn.setOnClickListener(this::onCloseClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);
        confirmBtn.setOnClickListener(this::onConfirmClicked);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onConfirmClicked(View v) {
        // Without a listener, confirm just dismisses, like cancel.
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_unit_not_found, container, false);
        if (getDialog() != null) {
            Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }
}
