/*
 * A dialog that lists the accounts it is given in a RecyclerView, filters them from a search
 * field, and hands the tapped account to the caller's callback before closing. `newInstance`
 * stores the list, source tag and callback directly on the object, so the dialog works only while
 * that object lives. Typing filters after a 500 ms pause, and the search button or the keyboard's
 * search action filters at once. When the source is "fast", a contact picker is also offered. Its
 * chosen number is written into the host activity instead of going through the callback.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import pickers.AccountPicker;
import app.dialogs.WidthRatioDialogFragment;

import java.util.List;

public class AccountSearchDialog extends WidthRatioDialogFragment implements View.OnClickListener {

    /**
     * Overwritten by each `newInstance` call, so it refers to the most recently built dialog.
     */
    public static AccountSearchDialog instance;
    public TextView titleView;
    View rootView;
    ImageButton searchButton;
    ImageButton contactButton;
    TahweelDatabase database;
    private List accounts;
    private EditText searchInput;
    RecyclerView recyclerView;
    private AccountListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private String source;
    private AccountPicker.AccountListener callback;

    /**
     * Holds the last filter posted to `handler`, so the next keystroke can cancel it before it
     * runs.
     */
    private Runnable pendingSearch;
    private final Handler handler = new Handler();

    /**
     * The adapter's click lambda from `setupAdapter` calls this. The callback runs before the
     * dialog is dismissed.
     */
    private void onAccountSelected(Subscriber account, Boolean saved) {
        callback.onAccountSelected(account, saved);
        dismiss();
    }

    private void showKeyboard() {
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The Bundle stays empty: source, list and callback live only in fields, which is why
     * `onCreate` and `onCreateView` treat a null callback as a recreated dialog.
     */
    public static AccountSearchDialog newInstance(String source, List list, AccountPicker.AccountListener callback) {
        instance = new AccountSearchDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        instance.source = source;
        instance.accounts = list;
        instance.callback = callback;
        return instance;
    }

    /**
     * Debounces filtering. Typing "1" then "2" quickly: "1" posts a filter, the change to "12"
     * removes it in `onTextChanged`, and `afterTextChanged` posts a new one. Only "12" is
     * filtered, 500 ms after the last key.
     */
    private void addSearchWatcher() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancel any pending search while the text is changing
                handler.removeCallbacks(pendingSearch);
            }

            private void applyFilter(Editable s) {
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                pendingSearch = () -> applyFilter(s);
                handler.postDelayed(pendingSearch, 500);

            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restore): the list and the callback given to
        // newInstance can't come back, so the dialog closes itself.
        if (callback == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pairs with the dismiss in `onCreate`: a recreated dialog inflates nothing.
        if (callback == null) return null;
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        database = TahweelDatabase.getInstance(getActivity());
        // `requestFeature` has to run before the dialog's content view is set, which happens after
        // this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);


        titleView = rootView.findViewById(R.id.getfromcontact);
        contactButton = rootView.findViewById(R.id.getfromcontact1);
        contactButton.setOnClickListener(this);
        titleView.setOnClickListener(this);


        // Only the "fast" source shows the contact-picker title and button. Every other source
        // hides both.
        if (source.equals("fast")) {
            titleView.setVisibility(View.VISIBLE);
            contactButton.setVisibility(View.VISIBLE);
        }
        else {
            titleView.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);

        }
        searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        searchInput =  rootView.findViewById(R.id.header);
        // Restricts what can be typed to what `AppPrefs.digitFilter` allows, so filter strings
        // come only from accepted characters.
        searchInput.setFilters(new InputFilter[]{ AppPrefs.digitFilter});
         layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        setupAdapter();
        addSearchWatcher();
        searchInput.requestFocus();
        // Shows the keyboard 100 ms later through a post on the field, after the view has been
        // attached.
        requestSearchFocus();

        return rootView;
    }

   public void setupAdapter() {
        // The adapter filters the same list object passed to `newInstance`. A tapped row is routed
        // to `onAccountSelected`.
        adapter = new AccountListAdapter(accounts, getActivity(), getActivity(), source, (s, saved) -> onAccountSelected(s, saved));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Runs on each search-button press. `setOnEditorActionListener` replaces any earlier listener,
     * so repeated presses leave one handler.
     */
    public void setupSearchEditor() {
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    adapter.getFilter().filter(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    public void requestSearchFocus() {
        // Skips the call when the fragment is detached or the field has not been inflated yet.
        if (getActivity() == null || searchInput == null) return;
        searchInput.postDelayed(() -> showKeyboard(), 100);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            // 101 is the request code used by the contact-picker branch of `onClick`.
            case (101):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // Reads only the first row of the picked contact's data.
                    Cursor cursor = getActivity().managedQuery(contactData, null, null, null, null);
                    cursor.moveToFirst();
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Rewrites the leading prefixes before `extractDigits` runs, so "+963..." and
                    // "00963..." both come out starting with "0".
                    number = AppPrefs.extractDigits(number.replace("+963", "0").replace("00963", "0"));
                    ((fast) getActivity()).phoneField.setText(number);
                    ((fast) (getActivity())).updatePhoneHistory();
                    ((fast) (getActivity())).loadContactName(number);
                    // Closes only after the host activity has received the number. No account
                    // callback is made on this path.
                    dismiss();

                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_search) {
            // An empty field does nothing, which leaves the full list showing.
            if (!searchInput.getText().toString().isEmpty()) {
                setupSearchEditor();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                adapter.getFilter().filter(searchInput.getText().toString());
            }
        }

       else if (view.getId() == R.id.getfromcontact  ||    view.getId() == R.id.getfromcontact1) {

            // Picking with the phone content type returns a URI to a phone row, whose NUMBER
            // column `onActivityResult` reads.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, 101);
        }
    }
}
