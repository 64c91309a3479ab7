/*
 * Shows a yes/no confirmation popup whose title, message and two button labels are passed to the
 * constructor with their digits normalised by AppPrefs.toEnglishDigits. onCreate fills the layout
 * and wires the buttons. The primary button reports onPrimaryAction and the secondary one reports
 * onSecondaryAction, and each then closes the dialog. Cancelling with back or an outside tap also
 * reports onSecondaryAction. The listener is read when a click happens, so setListener works any
 * time before the user answers, and with no listener the dialog simply closes.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ConfirmDialog extends Dialog {

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public interface ResponseListener{
        void onSecondaryAction();
        void onPrimaryAction();
    }

    ResponseListener listener;
    String message;
    String title;
    String positiveText;
    String negativeText;

    public ConfirmDialog(Context context, String title, String message, String positiveText, String negativeText) {
        super(context);
        this.title = AppPrefs.toEnglishDigits(title);
        this.message = AppPrefs.toEnglishDigits(message);
        this.positiveText = AppPrefs.toEnglishDigits(positiveText);
        this.negativeText = AppPrefs.toEnglishDigits(negativeText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be turned off before setContentView, or the window feature request
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_response);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(this.title);
        TextView messageText = (TextView) findViewById(R.id.response);
        messageText.setText(message);
        TextView yes = (TextView) findViewById(R.id.btn_response);
        yes.setText(this.positiveText);
        TextView no = (TextView) findViewById(R.id.btn_response1);
        no.setText(this.negativeText);



        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onSecondaryAction();
                dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onPrimaryAction();
                dismiss();
            }
        });
        // Cancelling already dismisses the dialog, so this handler only reports the result. Cancel
        // is treated the same as the secondary button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null)
                    listener.onSecondaryAction();
            }
        });
    }
}
