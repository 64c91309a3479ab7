/*
 * Hosts three fragment tabs in a ViewPager paired with a TabLayout. Two listeners keep the pager
 * and the tabs in step in both directions. In LOCKED mode it shows a message and redirects to
 * CheckDataActivity instead of building the tabs. The action bar is hidden so the tab strip from
 * the layout serves as the header.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import app.fragment.AccountingHomeFragment;
import app.model.AccountsFragment;
import app.dialogs.Base64SwapDecoder;

public class accounting extends AppCompatActivity {
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounting);
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
          String msg = Base64SwapDecoder.decodeText(getString(R.string.ddgdg));
          AppPrefs.showToast(this, msg, Toast.LENGTH_LONG);
          startActivity(new Intent(this, CheckDataActivity.class));
          this.finish();
          return;
      }
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Swiping moves the tab indicator, and the next line makes tapping a tab move the pager.
        // Both are needed for the two to stay in sync.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }


    /**
     * Positions 1 and 2 use two different AccountsFragment classes: the one from app.model and the
     * one in this package. getCount returns 3, so only positions 0 to 2 are requested, and the
     * null fallback is not reached.
     */
    public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new AccountingHomeFragment();
                case 1:
                    return new AccountsFragment();
                case 2:
                    return new com.brasalio.fadi.tahweelpro.AccountsFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // total number of tabs
            return 3;        }
    }
}
