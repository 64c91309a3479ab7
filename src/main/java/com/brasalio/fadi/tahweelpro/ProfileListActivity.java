/*
 * Lists the profiles stored in TahweelDatabase in a RecyclerView with swipe handling, saves their
 * current order back to the database, and opens ProfileEditFragment to add one. loadProfiles
 * rebuilds the adapter, layout manager and ItemTouchHelper from a fresh database read, and it runs
 * in onCreate and again in every onStart. The static fragmentManager is handed to each
 * ProfileListAdapter and is set in onCreate before the first load.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ScreenOrientation;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.List;

/**
 * Lists the profiles and lets the user save their order or add a new one
 * (via {@link ProfileEditFragment}).
 */
public class ProfileListActivity extends AppCompatActivity
    implements View.OnClickListener {

    RecyclerView profilesRecycler;
    ProfileListAdapter profileAdapter;
    TextView saveButton, addButton;
    List profiles;
    LinearLayout helpLayout;

    /**
     * Static so the adapter and the add button share one reference; it is reassigned each time the
     * add dialog is shown.
     */
    static FragmentManager fragmentManager;

    TahweelDatabase database;

    public void loadProfiles() {
        // profiles is the same list handed to the adapter, and onClick later walks it to save the
        // order.
        profiles = database.getProfiles(" ");
        profileAdapter = new ProfileListAdapter(profiles, fragmentManager);
        profilesRecycler.setAdapter(profileAdapter);
        profileAdapter.notifyDataSetChanged();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        profilesRecycler.setLayoutManager(layoutManager);

        // SwipeCallback is bound to this adapter, so it must be built after the adapter above.
        SwipeCallback swipeToDeleteCallback = new SwipeCallback(profileAdapter);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(profilesRecycler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveorder) {
            // Each row is saved with its list index as its order, from 0 up. A null entry is
            // skipped but still uses up its index, so three rows with a null in the middle are
            // saved as 0 and 2.
            for (int i = 0; i < profiles.size(); i++) {
                try {
                    // The saved order is the list's order, which the drag moves keep, so rows off
                    // screen get theirs too.
                    Statement profile = (Statement) profiles.get(i);
                    if (profile != null) {
                        database.setProfileOrder(profile.getLabel(), i);
                        // Set only when at least one row was written.
                        AppPrefs.profilesChanged = true;
                    }
                } catch (Exception e) {
                    // A failing row is logged and the loop moves on; the success toast appears
                    // whatever the rows did.
                    e.printStackTrace();
                }
            }
            AppPrefs.showToast(this, "تم الحفظ بنجاح", Toast.LENGTH_SHORT);
        } else if (v.getId() == R.id.btnAddNew) {
            ProfileEditFragment.newInstance(1, null, false)
                .show(fragmentManager = getFragmentManager(), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = TahweelDatabase.getInstance(this);
        fragmentManager = getFragmentManager();

        setContentView(R.layout.activity_profile_list);

        profilesRecycler = findViewById(R.id.rvprofile);
        helpLayout = findViewById(R.id.L_help);
        saveButton = findViewById(R.id.saveorder);
        addButton = findViewById(R.id.btnAddNew);
        saveButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ScreenOrientation.setPortrait(this);
        loadProfiles();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // The help item flips the help panel between shown and gone; the super call still runs
            // for every item.
            if (helpLayout.getVisibility() == View.VISIBLE)
                helpLayout.setVisibility(View.GONE);
            else
                helpLayout.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also follows onCreate, so the first launch loads twice; later starts pick up
        // profiles changed while the screen was away.
        loadProfiles();
    }

}
