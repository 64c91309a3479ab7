/*
 * Message dialog with up to four texts: a message, a title, an OK label and an extra label.
 * newInstance stores them in fields and in the arguments bundle. onCreateView reads them back from
 * the bundle, sets them on the views and hides each view whose text is empty. Only the OK button
 * gets a click listener, and it dismisses the dialog.
 */
package app.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.dialogs.WidthRatioDialogFragment;

import com.brasalio.fadi.tahweelpro.R;

public class ResponseDialog extends WidthRatioDialogFragment implements View.OnClickListener {

    String response, title, okLabel, extraLabel;
    View rootView;
    TextView responseText, okButton, titleText, extraButton;

    public static ResponseDialog newInstance(String response, String title, String okLabel, String extraLabel) {
        ResponseDialog instance = new ResponseDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        instance.response = response;
        instance.title = title;
        instance.okLabel = okLabel;
        instance.extraLabel = extraLabel;
        // Kept in the arguments too, so a dialog re-created by Android shows the same texts.
        args.putStringArray("texts", new String[]{response, title, okLabel, extraLabel});
        return instance;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_response) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All four strings must be non-null, because each one is tested with isEmpty below. An
        // empty one hides its view; for example, an extraLabel of "" removes the second button.
        String[] texts = getArguments().getStringArray("texts");
        response = texts[0];
        title = texts[1];
        okLabel = texts[2];
        extraLabel = texts[3];
        rootView = inflater.inflate(R.layout.fragment_response, container, false);
        // Has to run before the dialog's content is set, which happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        responseText = (TextView) rootView.findViewById(R.id.response);
        titleText = (TextView) rootView.findViewById(R.id.title);
        extraButton = (TextView) rootView.findViewById(R.id.btn_response1);
        okButton = (TextView) rootView.findViewById(R.id.btn_response);
        responseText.setText(response);
        extraButton.setText(extraLabel);
        titleText.setText(title);
        okButton.setText(okLabel);
        titleText.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        extraButton.setVisibility(extraLabel.isEmpty() ? View.GONE : View.VISIBLE);
        okButton.setVisibility(okLabel.isEmpty() ? View.GONE : View.VISIBLE);
        responseText.setVisibility(response.isEmpty() ? View.GONE : View.VISIBLE);

        okButton.setOnClickListener(this);
        return rootView;
    }
}
