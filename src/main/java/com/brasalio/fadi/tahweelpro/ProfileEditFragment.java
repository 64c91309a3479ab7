/*
 * Edits, adds or deletes a profile held as a Statement, with an on-screen keypad for typing codes
 * into two fields. newInstance stores the profile in a static field, where null means adding a new
 * one, and stores the hints flag on the fragment. onCreateView fills the form from that profile
 * and, when hints are on, colours the placeholders. When either code field gains focus, it hides
 * the system keyboard and shows the keypad instead. onClick routes save, delete and keypad keys.
 * Saving validates the form, then inserts or updates through TahweelDatabase, sets
 * AppPrefs.profilesChanged and dismisses. Because profile is static, all instances share it and
 * the latest newInstance call wins.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.WidthRatioDialogFragment;
import toast.ToastHelper;

public class ProfileEditFragment extends WidthRatioDialogFragment implements View.OnClickListener {

    TextView saveView;
    EditText nameEdit;
    EditText valueEdit;
    EditText balanceEdit;
    /**
     * Set only by the two focus listeners and used as the target of every keypad key; it stays
     * null until one of those fields has had focus, and a keypad press before that throws
     * NullPointerException.
     */
    EditText focusedField;
    TextView editView;
    LinearLayout balanceLayout;
    EditText balanceAlterEdit;
    LinearLayout keyboardLayout;
    TextView deleteView;
    /**
     * Static and set by newInstance; the form maps label to the name field, date and time to the
     * two code fields, response to balanceAlterEdit, and name to the SIM choice, "0" or "1".
     */
    static Statement profile;
    RadioButton sim1Radio;
    RadioButton sim2Radio;
    ImageView helpImage;
    TextView codeDescView;
    boolean showHints;
    private View rootView;
    private TahweelDatabase database;

    private Button twoButton;
    private Button nineButton;

    private Button oneButton;
    private Button zeroButton;
    private Button startButton;
    private Button sharpButton;
    private Button memoryButton;
    private Button pauseButton;
    private Button clearButton;
    private Button deleteButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;


    /**
     * The profile goes into the static field, not the fragment, so a later newInstance call
     * changes it for every existing instance too.
     */
    public static ProfileEditFragment newInstance(int page, Statement prof, boolean hints) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        profile = prof;
        fragment.showHints = hints;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across configuration changes, so showHints and the form
        // fields survive a rotation.
        setRetainInstance(true);

    }

    /**
     * Uses the window token of the view in the activity that has focus; with none, does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view == null) return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.profile_list, container, false);
        // Runs while the dialog's window has no content yet, which requestFeature needs for
        // removing the title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        database = TahweelDatabase.getInstance(getActivity());
        nameEdit = (EditText) rootView.findViewById(R.id.profilename);
        valueEdit = (EditText) rootView.findViewById(R.id.profilevalue);
        balanceEdit = (EditText) rootView.findViewById(R.id.profilebalance);
        editView = (TextView) rootView.findViewById(R.id.profileedit);
        editView.setVisibility(View.GONE);
        balanceLayout = (LinearLayout) rootView.findViewById(R.id.l_balance);
        balanceAlterEdit = (EditText) rootView.findViewById(R.id.balancealter);
        deleteView = (TextView) rootView.findViewById(R.id.btndelete);
        deleteView.setOnClickListener(this);

        saveView = (TextView) rootView.findViewById(R.id.btnsaveprofile);
        sim1Radio = (RadioButton) rootView.findViewById(R.id.sim1);
        sim2Radio = (RadioButton) rootView.findViewById(R.id.sim2);
        keyboardLayout = (LinearLayout) rootView.findViewById(R.id.keyboad_l);
        helpImage = (ImageView) rootView.findViewById(R.id.how2);
        codeDescView = (TextView) rootView.findViewById(R.id.codedisc);
        if (showHints)
            AppPrefs.showToast(getActivity(), " استبدل $$$$$ بالرقم السري الخاص بخطك، "
                    + "&&&&&"
                    + " بكود الموزع", Toast.LENGTH_LONG);

        oneButton = (Button) rootView.findViewById(R.id.button_1);
        twoButton = (Button) rootView.findViewById(R.id.button_2);
        threeButton = (Button) rootView.findViewById(R.id.button_3);
        fourButton = (Button) rootView.findViewById(R.id.button_4);
        fiveButton = (Button) rootView.findViewById(R.id.button_5);
        sixButton = (Button) rootView.findViewById(R.id.button_6);
        sevenButton = (Button) rootView.findViewById(R.id.button_7);
        eightButton = (Button) rootView.findViewById(R.id.button_8);
        nineButton = (Button) rootView.findViewById(R.id.button_9);
        zeroButton = (Button) rootView.findViewById(R.id.button_0);

        clearButton = (Button) rootView.findViewById(R.id.button_c);
        memoryButton = (Button) rootView.findViewById(R.id.button_m);
        pauseButton = (Button) rootView.findViewById(R.id.button_p);
        sharpButton = (Button) rootView.findViewById(R.id.button_sharp);
        startButton = (Button) rootView.findViewById(R.id.button_start);
        deleteButton = (Button) rootView.findViewById(R.id.button_delete);


        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        zeroButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        sharpButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        memoryButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        // The activity's keyboard is hidden here only below API level 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            hideKeyboard(getActivity());


        if (profile != null) {

            nameEdit.setText(profile.getLabel());
            valueEdit.setText(profile.getDate());
            balanceEdit.setText(profile.getTime());
            balanceAlterEdit.setText(profile.response);

            // A name of exactly "0" selects SIM 1; any other value selects SIM 2.
            if (profile.getName().equals("0"))
                sim1Radio.setChecked(true);
            else
                sim2Radio.setChecked(true);
        }

        // The keypad starts hidden and is shown only while valueEdit or balanceEdit has focus.
        keyboardLayout.setVisibility(View.GONE);
        // Text input type with selectable text keeps a cursor in the field while characters arrive
        // as key events from the keypad.
        valueEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        valueEdit.setTextIsSelectable(true);

        balanceEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        balanceEdit.setTextIsSelectable(true);

        // On focus the field becomes the keypad target and the system keyboard is hidden from this
        // view's window; on losing focus the keypad is hidden.
        valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    focusedField = valueEdit;

                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    keyboardLayout.setVisibility(View.VISIBLE);
                } else {

                    keyboardLayout.setVisibility(View.GONE);
                }
            }
        });

        balanceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    focusedField = balanceEdit;

                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    keyboardLayout.setVisibility(View.VISIBLE);
                } else {

                    keyboardLayout.setVisibility(View.GONE);
                }
            }
        });


        saveView.setOnClickListener(this);

        // Each placeholder is wrapped in a font tag and the text is parsed back with
        // Html.fromHtml, so a code like "*1*$$$$$#" shows $$$$$ in colour; any other markup
        // characters already in the text are parsed too.
        if (showHints) {
            String formattedString;
            formattedString = valueEdit.getText().toString()
                    .replace("$$$$$", "<font color=\"#FF4500\">$$$$$</font>")
                    .replace("&&&&&", "<font color=\"#9932CC\">&&&&&</font>");
            valueEdit.setText(Html.fromHtml(formattedString));
            formattedString = balanceEdit.getText().toString()
                    .replace("$$$$$", "<font color=\"#FF4500\">$$$$$</font>")
                    .replace("&&&&&", "<font color=\"#9932CC\">&&&&&</font>");
            balanceEdit.setText(Html.fromHtml(formattedString));

            // The explanation line gets the same colour wrapping as the code fields.
            String format1 = "استبدل $$$$$ برمز خطك السري ، "
                    + "استبدل &&&&&"
                    + " بكود الموزع الخاص بك";
            format1 = format1
                    .replace("$$$$$", "<font color=\"#FF4500\">$$$$$</font>")
                    .replace("&&&&&", "<font color=\"#9932CC\">&&&&&</font>");
            codeDescView.setText(Html.fromHtml(format1));
        }

        return rootView;
    }

    /**
     * Checks name, the first code field and balanceAlterEdit in that order, ignoring surrounding
     * spaces; the first blank one gets an error and focus, and balanceEdit is never checked.
     */
    public boolean validateInputs() {
        TextView inputToFocus = null;

        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameEdit.setError("الاسم مطلوب");
            inputToFocus = nameEdit;
        } else if (valueEdit.getText().toString().trim().isEmpty()) {
            valueEdit.setError("الحقل مطلوب");
            inputToFocus = valueEdit;
        } else if (balanceAlterEdit.getText().toString().trim().isEmpty()) {
            balanceAlterEdit.setError("الحقل مطلوب");
            inputToFocus = balanceAlterEdit;
        } else
            return true;

        inputToFocus.requestFocus();

        return false;
    }

    /**
     * Leaves the dialog open without a message whenever validation fails or the database call
     * returns zero or less.
     */
    private void saveProfile() {
        if (!validateInputs())
            return;

        Statement newProfile = new Statement();
        newProfile.label = nameEdit.getText().toString();
        // Both code fields are lower-cased on save, so "*150*ABC#" is stored as "*150*abc#";
        // toString also drops any hint colour spans, keeping placeholders as plain text.
        newProfile.date = valueEdit.getText().toString().toLowerCase();
        newProfile.time = balanceEdit.getText().toString().toLowerCase();
        newProfile.response = (balanceAlterEdit.getText().toString().isEmpty() ? "0" : balanceAlterEdit.getText().toString());

        if (sim1Radio.isChecked())
            newProfile.name = "0";
        else
            newProfile.name = "1";

        // A null profile means add mode and inserts newProfile; otherwise the shared profile
        // object itself is changed and updated.
        if (profile == null) {
            //adding new profile
            if (database.insertProfile(newProfile) <= 0)
                return;
            AppPrefs.showToast(getActivity(), "تمت الإضافة بنجاح", Toast.LENGTH_SHORT);
        } else {

            //modifying old profile
            TahweelDatabase dbEdit = TahweelDatabase.getInstance(getActivity());
            // These fields are changed before updateProfile runs, so the in-memory profile holds
            // the new values even if the update fails.
            profile.label = nameEdit.getText().toString();
            profile.date = valueEdit.getText().toString().toLowerCase();
            profile.time = balanceEdit.getText().toString().toLowerCase();
            profile.response = (balanceAlterEdit.getText().toString());

            if (sim1Radio.isChecked())
                profile.name = "0";
            else
                profile.name = "1";

            if (dbEdit.updateProfile(profile) <= 0)
                return;
            ToastHelper.make(getActivity(), "تمت التعديل بنجاح", Toast.LENGTH_LONG).show();
        }
        // Set only after a successful insert or update.
        AppPrefs.profilesChanged = true;

        dismiss();
    }

    /**
     * The profile is deleted only after the user confirms in the dialog. The fragment dismisses
     * itself only when hosted by ProfileListActivity, which also reloads its list.
     */
    private void deleteProfile() {
        ConfirmDialog deleteDialog = new ConfirmDialog(getActivity(),
                "حذف النموذج مع بياناته",
                "هذه العملية ستؤدي لحذف كافة البيانات المرتبطة "
                        + " هل متاكد من الحذف",
                "نعم", "لا");

        deleteDialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                TahweelDatabase.getInstance(getActivity()).deleteProfile(profile);
                AppPrefs.profilesChanged = true;

                if (getActivity() instanceof ProfileListActivity) {
                    ((ProfileListActivity) getActivity()).loadProfiles();
                    dismiss();
                }

            }

            @Override
            public void onSecondaryAction() {
            }
        });

        deleteDialog.show();
    }

    @Override
    public void onClick(View v) {

        // loadProfiles runs after saveProfile even when validation or the database call failed,
        // since saveProfile returns nothing.
        if (v.getId() == R.id.btnsaveprofile) {
            saveProfile();
            if (getActivity() instanceof ProfileListActivity)
                ((ProfileListActivity) getActivity()).loadProfiles();
        }

        if (v.getId() == R.id.btndelete)
            deleteProfile();


        // Save and delete ids match no case here, so only keypad buttons reach the switch. Each
        // key sends a single ACTION_DOWN event to focusedField: start maps to the star key, sharp
        // to pound, and p, m and c to those letter keys.
        switch (v.getId()) {

            case R.id.button_1:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                break;
            case R.id.button_2:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                break;
            case R.id.button_3:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                break;
            case R.id.button_4:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                break;
            case R.id.button_5:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                break;
            case R.id.button_6:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                break;
            case R.id.button_7:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                break;
            case R.id.button_8:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                break;
            case R.id.button_9:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                break;
            case R.id.button_delete:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                break;
            case R.id.button_start:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                break;
            case R.id.button_0:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                break;
            case R.id.button_p:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P));
                break;
            case R.id.button_sharp:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                break;
            case R.id.button_m:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
                break;
            case R.id.button_c:
                focusedField.dispatchKeyEvent(new KeyEvent
                        (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
                break;
        }
    }
}
