/*
 * Shows a confirmation dialog for a transaction, with a title, message, button labels and an
 * optional company name, and collects a free-text note. The constructor stores the texts and the
 * Statement, and onCreate binds them and wires the buttons. Confirm passes the note to the
 * listener, while both the cancel button and cancelling the dialog report onCancel. The listener
 * is optional; with none set, the buttons only close the dialog.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.retail.UssdCodes;
import app.retail.UssdProfile;

public class ConfirmTransactionDialog extends Dialog {
    ConfirmListener listener;
    String title;
    public interface ConfirmListener {
        void onConfirm(String note);
        void onCancel();
    }

    /**
     * Reports first, then dismisses. dismiss does not fire the cancel listener, so onCancel is
     * called only once.
     */
    private void onCancelClicked(View v) {
        if (listener != null) {
            listener.onCancel();
        }

        dismiss();
    }

    private void onConfirmClicked(View v) {
        if (listener != null) {
            listener.onConfirm(noteInput.getText().toString());
        }

        dismiss();
    }

    /**
     * Runs on back press or an outside touch, when the dialog is already closing itself, so no
     * dismiss call is needed.
     */
    private void onCancelled(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Hides the name row when there is no Statement, or when UssdCodes.detectProfile finds no
     * profile for the item's date field.
     */
    private void bindCompanyName(Statement item) {
        if (item == null) {
            companyNameView.setVisibility(View.GONE);
            return;
        }

        // Detect the message profile
        UssdProfile profile = UssdCodes.detectProfile(item.date);
        if (profile == null) {
            companyNameView.setVisibility(View.GONE);
            return;
        }

        // Bind the company/profile name
        companyNameView.setText(profile.getDisplayValue());
    }


    String message;
    String confirmText;
    String cancelText;
    TextView companyNameView;
    EditText noteInput;

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    Statement transaction;

    public ConfirmTransactionDialog(Context context, String title, String message, String confirmText, String cancelText, Statement transaction) {
        super(context);
        // All four texts pass through AppPrefs.toEnglishDigits once, here, before anything is
        // shown.
        this.title = AppPrefs.toEnglishDigits(title);
        this.message = AppPrefs.toEnglishDigits(message);
        this.confirmText = AppPrefs.toEnglishDigits(confirmText);
        this.cancelText = AppPrefs.toEnglishDigits(cancelText);
        this.transaction = transaction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, and setContentView must come before the
        // findViewById calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_confirm_transaction);

        TextView textTitle = (TextView) findViewById(R.id.title);
        textTitle.setText(title);

        companyNameView = (TextView) findViewById(R.id.txtCompanyName);
        bindCompanyName(transaction);

        TextView messageView = (TextView) findViewById(R.id.response);
        messageView.setText(message);

        TextView btnConfirm = (TextView) findViewById(R.id.btn_response);
        btnConfirm.setText(confirmText);

        TextView btnCancel = (TextView) findViewById(R.id.btn_response1);
        btnCancel.setText(cancelText);

        // noteInput is assigned only here, so onConfirmClicked depends on onCreate having run.
        noteInput = findViewById(R.id.txtNote);

        btnCancel.setOnClickListener(this::onCancelClicked);
        btnConfirm.setOnClickListener(this::onConfirmClicked);

        setOnCancelListener(this::onCancelled);
    }
}
