/*
 * Robolectric tests for TransferNumberManager and the saved-numbers panel. The first test checks
 * that saved entries can be read back by a fresh manager, newest first, and that update and delete
 * work. The second hosts ScheduleTransferFragment in Host and checks that adding an entry, then
 * editing it, each report to the host through onSavedTransfer. In both cases the reported entry
 * has the stored id and the value typed into the form.
 */
package com.brasalio.fadi.tahweelpro.premium.transfer_scheduled;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferNumberManagerTest {

    @Test
    public void savedNumbersSurviveANewManagerNewestFirst() {
        // Both managers use the application context, so the second one reads what this one stored.
        TransferNumberManager store = new TransferNumberManager(RuntimeEnvironment.getApplication());
        TransferNumber first = new TransferNumber("0933000001", "100", TransferNumber.TransferType.CASH, "a", false);
        store.addNumber(first);
        store.addNumber(new TransferNumber("0944000002", "200", TransferNumber.TransferType.PREPAID, "b", true));
        // Changes the value on the object that was already added, then updates by it.
        first.setValue("150");
        store.updateNumber(first);

        // A new manager lists the later entry first.
        List<TransferNumber> read = new TransferNumberManager(RuntimeEnvironment.getApplication()).getNumbersSorted();
        assertEquals(2, read.size());
        assertEquals("0944000002", read.get(0).getPhone());
        assertEquals(TransferNumber.TransferType.PREPAID, read.get(0).getType());
        assertEquals("150", read.get(1).getValue());

        store.deleteNumber(read.get(1).getId());
        assertEquals(1, store.getCount());
        store.deleteAll();
        assertEquals(0, store.getCount());
    }

    /** A screen hosting the saved-numbers panel, keeping what the panel reports as saved. */
    public static class Host extends AppCompatActivity implements ScheduleTransferFragment.OnTransferActionListener {
        /**
         * Entries reported through onSavedTransfer, in the order they arrive.
         */
        final List<TransferNumber> saved = new ArrayList<>();

        @Override
        protected void onCreate(Bundle state) {
            // Set before super.onCreate, so the theme applies when the window is created.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            FrameLayout panel = new FrameLayout(this);
            panel.setId(R.id.fragmentContainerSchedule);
            setContentView(panel);
            // commitNow creates the fragment's views before setup() returns, so ivAdd can be
            // found.
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerSchedule, ScheduleTransferFragment.newInstance()).commitNow();
        }

        public void onTransferItemSelected(TransferNumber number) {}
        public void onTransferItemDeleted(TransferNumber number) {}
        public void onSavedTransfer(TransferNumber number) { saved.add(number); }
    }

    private static void save(String value) {
        // Fills the latest dialog, taken to be the form, and saves it.
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.etPhone)).setText("0933000001");
        ((TextView) form.findViewById(R.id.etValue)).setText(value);
        form.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void theHostIsToldOfTheEntryAsSaved() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Opens the entry form as a dialog, which save() then fills.
        host.findViewById(R.id.ivAdd).performClick();
        save("100");
        TransferNumber added = new TransferNumberManager(host).getNumbersSorted().get(0);
        // The host receives the same id the manager stored.
        assertEquals(added.getId(), host.saved.get(0).getId());
        assertEquals("100", host.saved.get(0).getValue());

        RecyclerView list = host.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Runs the list's pending updates after layout, so position 0 holds the new entry.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        save("150");
        // An edit reports the same id with the new value, 150.
        assertEquals(added.getId(), host.saved.get(1).getId());
        assertEquals("150", host.saved.get(1).getValue());
    }
}
