/*
 * Dialog that changes a SIM's secret code by dialing a USSD request, then rewrites the stored
 * profile strings that carry the old code. In mode "r" or "w", onCreateView loads the profiles
 * into items, and a history loader parses the current code, PIN and SIM slot out of the matching
 * profile. A save or renew click picks the new code and confirmChangePin asks the user to confirm.
 * It then dials through AppPrefs.callWithSlot, and the apply method for the mode writes the new
 * strings back through db.updateProfile. The fields code, pin, simId and items are shared by all
 * these steps, so onCreateView has to run before any click.
 */
package com.brasalio.fadi.tahweelpro;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.WidthRatioDialogFragment;
import toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordFragment extends WidthRatioDialogFragment implements View.OnClickListener {
    Button saveButton, renewButton;
    EditText pass1Edit;
    EditText pass2Edit;
    TextView lastChangeText;
    /**
     * Current code and PIN as parsed from the profiles; an empty string means no profile matched
     * or the value was cleared.
     */
    private String code="";
    private String pin="";
    TahweelDatabase db;
    List items ;
    /**
     * SIM slot passed to callWithSlot, taken from the matching profile's name; stays 0 when no
     * profile matches.
     */
    Integer simId =0;
    View rootView;
    /**
     * "r" selects the *150*1* strings and lastchange_m, "w" selects the *150*3* strings and
     * lastchange_j; any other value loads and applies nothing.
     */
    String mode ="" ;
    static ChangePasswordFragment instance;

    public static ChangePasswordFragment newInstance(String mode) {

        // Mode goes only into the field; the bundle is left empty.
        instance = new ChangePasswordFragment();
        instance.mode = mode;

        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }
    public void loadReadHistory()
    {
        lastChangeText.setText("اخر تغيير في: " + AppPrefs.getSimLabel("lastchange_m"));
        // Every profile is scanned with no break, so when several match, the last one wins.
        // Example: date "*150*1*4321*1*m*p*p#" gives code "4321"; time "*150*2*9999*4321*1#" loses
        // "*150*2*", "*1#" and "*4321", leaving pin "9999".
        for (int i=0 ; i < items.size();i++) {
            Statement r = (Statement) items.get(i);

            if (r.date.contains("*150*1*") && r.date.contains("*1*m*p*p#")) {
                code = r.date.replace("*150*1*", "").replace("*1*m*p*p#", "");
                // The profile name must be a decimal integer, or Integer.valueOf throws
                // NumberFormatException.
                simId = Integer.valueOf(r.name);
                // A code containing '$' counts as not set; a pin containing '&' is handled the
                // same way below.
                if (code.contains("$")) {
                    code = "";
                }
                // The code has to be found first, because the pin is extracted by removing "*"
                // plus the code from the time string.
                pin = r.time.replace("*150*2*", "").replace("*1#", "").replace("*" + code, "");
                if (pin.contains("&")) {
                    pin = "";
                }
            }


        }

    }
    public void loadWriteHistory()
    {
        lastChangeText.setText("اخر تغيير في: " + AppPrefs.getSimLabel("lastchange_j"));

        for (int i=0 ; i < items.size();i++) {
            Statement r = (Statement) items.get(i);
            String temp ="";
            if (r.date.contains("*150*3*") && r.date.contains("*c*c*1*m#")) {
                simId = Integer.valueOf(r.name);
                // Example: "*150*3*9999*4321*c*c*1*m#" trims to "9999*4321", which splits into pin
                // "9999" at index 0 and code "4321" at index 1. With no '*' only the pin is set,
                // and code keeps its earlier value.
                temp = r.date.replace("*150*3*", "").replace("*c*c*1*m#", "");

                if (temp.split("\\*").length > 1) {
                    code = temp.split("\\*")[1];

                    if (code.contains("$")) {
                        code = "";
                    }
                }
                if (temp.split("\\*").length > 0) {
                    pin = temp.split("\\*")[0];

                    if (pin.contains("&")) {
                        pin = "";
                    }
                }
            }


        }
    }
    @Override
    public void onClick(View v) {
        // Save needs both fields filled and equal; renew sends the current code as the new one.
        // Any other view, such as lastChangeText, which also has this listener, does nothing.
        String codeToSave="";
if (v.getId() == R.id.save) {
    if (pass1Edit.getText().toString().isEmpty()) {
        pass1Edit.setError("الحقل مطلوب");
        return;
    }
    if (pass2Edit.getText().toString().isEmpty()) {
        pass2Edit.setError("الحقل مطلوب");
        return;
    }
    if (!pass1Edit.getText().toString().equals(pass2Edit.getText().toString())) {
        pass2Edit.setError("كلمتا السر غير متطابقتين");
        return;
    }

    codeToSave = pass1Edit.getText().toString();
}
else if (v.getId() == R.id.renew) {
    codeToSave = code;

}
else {
    return;
}
       confirmChangePin(codeToSave);

    }

    private void confirmChangePin(String codeToSave) {
        ConfirmDialog  myResponseDialog = new ConfirmDialog(getActivity(), "تغيير الرمز السري","هل انت متاكد من تغيير الرمز السري الخاص بشريحة السيرتيل  ","نعم","لا");

        myResponseDialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onSecondaryAction() {


            }


            @Override
            public void onPrimaryAction() {
                // The request is dialed before the profiles are rewritten, and nothing waits for a
                // reply, so the stored strings change whether or not the network accepts the new
                // code.
                if (codeToSave != null && code != null && pin != null) {
                    // USSD change request; the new code is sent twice
                    String fullCommand = String.format("*150*4*%s*%s*%s*%s#", pin, code, codeToSave, codeToSave);
                    // Uri.encode turns each '#' into %23; a raw '#' would start the URI fragment
                    // and cut off the request.
                    String phoneNumber = "tel:" + Uri.encode(fullCommand);
                    AppPrefs.callWithSlot(phoneNumber, simId, getActivity());
                    // Code takes the new value before the apply methods run, because they build
                    // the stored strings from this field.
                    code = codeToSave;
                    if (mode.equals("r")) {
                        applyReadChange();
                        db.setSetting("lastchange_m", AppPrefs.getCurrentDate());
                    } else if (mode.equals("w")) {
                        applyWriteChange();
                        db.setSetting("lastchange_j", AppPrefs.getCurrentDate());
                    }
                    ToastHelper.info(getActivity(), "قم بعملية طلب رصيد للتاكد من نجاح العملية", Toast.LENGTH_LONG).show();

                    dismiss();
                } else {
                    ToastHelper.error(getActivity(), "يرجى تغير الرمز السري بشكل يدوي", Toast.LENGTH_SHORT).show();
                }

            }
        });
        myResponseDialog.show();
    }
    public void applyWriteChange ()
    {
        // Skips when either value is empty. Only the first matching profile is rewritten; for
        // example, pin "9999" and code "1111" give date "*150*3*9999*1111*c*c*1*m#", the shape
        // loadWriteHistory parses back.
        if (code.isEmpty() || pin.isEmpty())
            return;
        for (int i=0 ; i < items.size();i++) {
            Statement r = (Statement) items.get(i);
            if (r.date.contains("*150*3*") && r.date.contains("*c*c*1*m#")) {
                r.date =  String.format("*150*3*%s*%s*c*c*1*m#", pin, code);
                r.time = String.format("*150*2*%s*%s*1#", pin, code);
                db.updateProfile(r);
                AppPrefs.profilesChanged = true;
                if (getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).loadWholesaleSettings();
                break;

            }

        }
    }
    public void applyReadChange ()
    {
        if (code.isEmpty() || pin.isEmpty())
            return;
        // Unlike the write version, this rewrites every matching profile. It handles two shapes,
        // ending "*1*m*p*p#" and "*5*m*p*p#", and keeps each shape's 1 or 5 in the time string
        // too.
        for (int i=0 ; i < items.size();i++) {
            Statement r = (Statement) items.get(i);
            if (r.date.contains("*150*1*") && r.date.contains("*1*m*p*p#")) {
                r.date =  String.format("*150*1*%s*1*m*p*p#", code);
                r.time = String.format("*150*2*%s*%s*1#", pin, code);
                db.updateProfile(r);
            }
            else if (r.date.contains("*150*1*") && r.date.contains("*5*m*p*p#")) {
                r.date =  String.format("*150*1*%s*5*m*p*p#", code);
                r.time = String.format("*150*2*%s*%s*5#", pin, code);
                db.updateProfile(r);
                AppPrefs.profilesChanged = true;
            }


        }
        // The host reload runs once after the loop, and only when the activity is a fast.
        if (getActivity() instanceof fast)
            ((fast)getActivity()).loadProfiles();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_changepass, container, false);
            // Window features have to be requested before content is added, so this is done while
            // the view is built.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            saveButton= (Button)rootView.findViewById(R.id.save);
            pass1Edit= (EditText)rootView.findViewById(R.id.pass1);
            pass2Edit= (EditText)rootView.findViewById(R.id.pass2);
            renewButton = (Button)rootView.findViewById(R.id.renew);
            renewButton.setOnClickListener(this);
            lastChangeText= (TextView)rootView.findViewById(R.id.lastchange);
            saveButton.setOnClickListener(this);

            lastChangeText.setOnClickListener(this);
        db = TahweelDatabase.getInstance(getActivity());
        items = new ArrayList<>();
        // Items holds every profile (empty filter) and feeds both the history loaders and the
        // apply methods.
        items = db.getProfiles("");
        AppPrefs.items = db.getSettings();
        if (mode.equals("r"))
        {
           loadReadHistory();
        }
        else if (mode.equals("w"))
        {
            loadWriteHistory();
        }

        return rootView;
    }

}
