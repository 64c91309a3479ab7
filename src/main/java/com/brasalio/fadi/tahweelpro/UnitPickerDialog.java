/*
 * Dialog that shows the stored prices for a Statement profile in a two-column grid and returns the
 * price the user picks through PriceSelectListener. newInstance must be used to create it, because
 * the profile and listener are kept in fields rather than in the arguments Bundle. onCreateView
 * detects the USSD profile type and binds prices. If the database has none yet, bindPrices inserts
 * defaults from string resources. The footer buttons open the gain editing screen or the server
 * update screen and then close the dialog.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.dialogs.WidthRatioDialogFragment;
import app.retail.UssdCodes;
import app.retail.UssdProfile;

import com.brasalio.fadi.tahweelpro.retail_prices.UpdateRetailPriceActivity;

import java.util.List;

public class UnitPickerDialog extends WidthRatioDialogFragment implements View.OnClickListener {


    private LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    private PriceAdapter mAdapter;
    private TextView editPriceButton, updateFromServerButton;
    private RadioGroup mtnCashGroup;
    private RadioButton mtnUnitRadio, mtnCashRadio;
    private Switch oldCurrencySwitch;
    private UssdProfile selectedType;

    /**
     * Static reference to the dialog most recently built by newInstance.
     */
    public static UnitPickerDialog instance;
    View rootView;
    private List prices;
    Statement profile;
    TahweelDatabase database;
    PriceSelectListener listener;
    private String profileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, restore) without newInstance: profile and listener
        // are gone, so the dialog closes itself.
        if (profile == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        // Returning no view matches the dismiss in onCreate for a dialog recreated without a
        // profile.
        if (profile == null) return null;
        rootView = inflater.inflate(R.layout.fragment_prices, parent, false);
        database = TahweelDatabase.getInstance(getActivity());
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        editPriceButton = (TextView) rootView.findViewById(R.id.btnEditPrice);
        updateFromServerButton = (TextView) rootView.findViewById(R.id.btnUpdateFromServer);
        mtnCashGroup = (RadioGroup) rootView.findViewById(R.id.radioGroupMtnCash);
        mtnUnitRadio = (RadioButton) rootView.findViewById(R.id.radioBtnMtnUnit);
        mtnCashRadio = (RadioButton) rootView.findViewById(R.id.radioBtnMtnCash);
        oldCurrencySwitch = (Switch) rootView.findViewById(R.id.switchOldCurrency);
        editPriceButton.setOnClickListener(this);
        updateFromServerButton.setOnClickListener(this);
        mtnCashRadio.setOnClickListener(this);
        mtnUnitRadio.setOnClickListener(this);
        oldCurrencySwitch.setOnCheckedChangeListener((this::onOldCurrencyChanged));
        layoutManager =  new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);
        // The type is detected from the profile's date field. The MTN cash/unit radio group is
        // hidden whichever type is found, and a retail-unit profile also has its unit radio
        // pre-checked.
        selectedType = UssdCodes.detectProfile(profile.getDate());
        if(selectedType == UssdProfile.MTN_RETAIL_UNIT){
            mtnCashGroup.setVisibility(View.GONE);
            mtnUnitRadio.setChecked(true);
        }else{
            mtnCashGroup.setVisibility(View.GONE);
        }
        bindPrices(profile);
        return rootView;
    }

    /**
     * The int n is stored in the arguments under "profile". The profile, name and listener live
     * only in fields, so they are lost if the system recreates the fragment.
     */
    public static UnitPickerDialog newInstance(int n, Statement profile, String profileName, PriceSelectListener listener) {
        instance = new UnitPickerDialog();
        Bundle b = new Bundle();
        b.putInt("profile", n);
        instance.setArguments(b);
        instance.profileName = profileName;
        instance.profile = profile;
        instance.listener = listener;
        return instance;
    }

    /**
     * Fetches the gains by the profile's serial number and builds a new PriceAdapter each time. A
     * type change therefore replaces the whole grid, and a switch-driven percent setting is not
     * carried over to the new adapter.
     */
    public void bindPrices(Statement profile){
        prices = database.getGains(profile.getSerialNumber());

        // No prices stored yet: insert the defaults and reload
        if(prices.size() == 0) {
            String insertPrices = getActivity().getString(R.string.insert_gain_1);
            database.execute(insertPrices);
            insertPrices = getActivity().getString(R.string.insert_gain_mtn_cash);
            database.execute(insertPrices);
            // The reload reads the same serial number. If the inserted defaults do not match it,
            // the list stays empty.
            prices = database.getGains(profile.getSerialNumber());
        }
        mAdapter = new PriceAdapter(prices, getActivity(), getActivity(), profileName, price -> this.onPriceSelected(price));
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Edit and server update share the start-activity-then-dismiss tail. The radios and unknown
     * ids return early and keep the dialog open.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if(v.getId()==  R.id.btnEditPrice) {
            intent = new Intent(getActivity(), gain_group.class);
            intent.putExtra("C1", profile);
        }else if(v.getId() == R.id.btnUpdateFromServer){
            intent = new Intent(getActivity(), UpdateRetailPriceActivity.class);
        }else if(v.getId() == R.id.radioBtnMtnCash){
            selectType(UssdProfile.MTN_RETAIL_CASH);
            return;
        }else if(v.getId() == R.id.radioBtnMtnUnit){
            selectType(UssdProfile.MTN_RETAIL_UNIT);
            return;
        }else{
          return;
        }
        getActivity().startActivity(intent);
        dismiss();
    }

    /**
     * The profile and list are replaced only when UssdCodes finds a code for the type. Otherwise
     * the current prices stay.
     */
    private void selectType(UssdProfile type){
        Statement p = UssdCodes.findCodeForProfile(type, getActivity());
        if(p != null) {
            profile = p;
            bindPrices(profile);
        }
    }

    /**
     * Forwards the chosen price first and then closes the dialog. The listener must be set, which
     * newInstance does.
     */
    private void onPriceSelected(String price){
        listener.onPriceSelected(price);
        dismiss();
    }

    /**
     * The switch can be toggled before any adapter exists, so the null check avoids a crash. That
     * early toggle is not applied later.
     */
    private void onOldCurrencyChanged(CompoundButton v, boolean isChecked){
        if(mAdapter != null)
            mAdapter.setShowPercent(isChecked);

    }

    interface PriceSelectListener{
        void onPriceSelected(String price);
    }
}
