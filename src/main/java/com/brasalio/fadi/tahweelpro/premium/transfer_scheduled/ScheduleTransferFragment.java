/*
 * Shows a list of saved transfer entries and lets the user add, edit, delete, clear or pick them,
 * passing each result to the hosting activity. onViewCreated builds a TransferNumberManager and
 * the list, then loads entries from storage. Every add, edit or delete goes through the manager
 * and then reloads the whole list with loadNumbers. The host must implement
 * OnTransferActionListener: it receives an entry when the user picks it or saves it. A picked
 * entry that is not a favorite is deleted right after the host receives it.
 */
package com.brasalio.fadi.tahweelpro.premium.transfer_scheduled;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's click listener, so row taps and edit-icon taps arrive in onItemEditClick
 * and onItemSelectClick.
 */
public class ScheduleTransferFragment extends Fragment implements TransferNumberAdapter.OnTransferNumberListener {
    private TransferNumberAdapter adapter;
    private TransferNumberManager manager;
    private TextView tvClearAll;
    /**
     * Set in onAttach and cleared in onDetach, so it is null only while the fragment is detached.
     */
    private OnTransferActionListener callback;

    public interface OnTransferActionListener {
        void onTransferItemSelected(TransferNumber number);
        void onTransferItemDeleted(TransferNumber number);
        void onSavedTransfer(TransferNumber number);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once, not later on
        // the first save or pick.
        if (context instanceof OnTransferActionListener) {
            callback = (OnTransferActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTransferActionListener");
        }
    }

    public static ScheduleTransferFragment newInstance() {
        return new ScheduleTransferFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_later_transfer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager must exist before loadNumbers runs, and setupViews must run first too,
        // because loadNumbers uses the adapter and tvClearAll that it creates.
        manager = new TransferNumberManager(requireContext());
        setupViews(view);
        loadNumbers();
    }

    private void setupViews(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts with an empty list, and loadNumbers replaces it with the stored entries.
        adapter = new TransferNumberAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        // Both the label and the icon open the same dialog in add mode, since a null entry means
        // nothing is being edited.
        view.findViewById(R.id.ivAddLabel).setOnClickListener(v -> showAddDialog(null));
        view.findViewById(R.id.ivAdd).setOnClickListener(v -> showAddDialog(null));

        tvClearAll = view.findViewById(R.id.tvClearAll);
        tvClearAll.setOnClickListener(v -> {
            new AlertDialog.Builder(requireContext())
                    .setTitle("مسح الكل")
                    .setMessage("هل تريد مسح جميع الأرقام؟")
                    .setPositiveButton("نعم", (dialog, which) -> {
                        // Nothing is deleted unless the user confirms, and the reload afterwards
                        // hides the clear-all link because the list is now empty.
                        manager.deleteAll();
                        loadNumbers();
                    })
                    .setNegativeButton("لا", null)
                    .show();
        });
    }

    private void loadNumbers() {
        List<TransferNumber> numbers = manager.getNumbersSorted();
        adapter.updateNumbers(numbers);
        // The clear-all link shows only when there is at least one entry.
        tvClearAll.setVisibility(numbers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Serves both adding (numberToEdit is null) and editing (the fields start with the entry's
     * values).
     */
    private void showAddDialog(TransferNumber numberToEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_transfer_number, null);
        builder.setView(dialogView);

        AutoCompleteTextView etPhone = dialogView.findViewById(R.id.etPhone);
        AutoCompleteTextView etValue = dialogView.findViewById(R.id.etValue);
        EditText etNote = dialogView.findViewById(R.id.etNote);
        RadioGroup rgType = dialogView.findViewById(R.id.rgType);
        CheckBox cbFavorite = dialogView.findViewById(R.id.cbSaveAsFavorite);

        if (numberToEdit != null) {
            etPhone.setText(numberToEdit.getPhone());
            etValue.setText(String.valueOf(numberToEdit.getValue()));
            etNote.setText(numberToEdit.getNote());
            // A type with no matching case leaves the radio group as the layout defines it.
            switch (numberToEdit.getType()) {
                case CASH:
                    rgType.check(R.id.rbCash);
                    break;
                case POSTPAID:
                    rgType.check(R.id.rbPostpaid);
                    break;
                case PREPAID:
                    rgType.check(R.id.rbPrepaid);
                    break;
            }
            cbFavorite.setChecked(numberToEdit.isSaveAsFavorite());
        }

        AlertDialog dialog = builder.create();

        // The listener is set on a button inside the custom view, not on a dialog button, so
        // returning early keeps the dialog open for correction.
        dialogView.findViewById(R.id.btnSave).setOnClickListener(v -> {
            String phone = etPhone.getText().toString();
            String value = etValue.getText().toString();
            String note = etNote.getText().toString();
            boolean isFavorite = cbFavorite.isChecked();

            // Only the phone is required, so the value and the note may be saved as empty strings.
            if (phone.isEmpty()) {
                Toast.makeText(requireContext(), "رقم الموبايل مطلوب", Toast.LENGTH_SHORT).show();
                return;
            }

            TransferNumber.TransferType type;
            switch (rgType.getCheckedRadioButtonId()) {
                case R.id.rbPostpaid:
                    type = TransferNumber.TransferType.POSTPAID;
                    break;
                case R.id.rbPrepaid:
                    type = TransferNumber.TransferType.PREPAID;
                    break;
                // When no radio button is checked, or when cash is checked, the entry is saved as
                // CASH.
                default:
                    type = TransferNumber.TransferType.CASH;
            }

            // In add mode this object, with its newly generated id, is what gets stored. In edit
            // mode it is replaced by updated below.
            TransferNumber saved = new TransferNumber(phone, value, type, note, isFavorite);
            if (numberToEdit == null) {
                manager.addNumber(saved);
            } else {
                // Reusing the old id is what lets updateNumber find the stored entry and replace
                // it in place. A new id would leave the stored entry unchanged.
                TransferNumber updated = new TransferNumber(numberToEdit.getId(), phone, value, type, note, isFavorite);
                manager.updateNumber(updated);
                saved = updated;
            }
            // The list is reloaded before the dialog closes and before the host is told, so it
            // already shows the saved entry.
            loadNumbers();
            dialog.dismiss();
            // Receives the entry as it was saved, new or edited.
            callback.onSavedTransfer(saved);
        });
        dialog.show();
    }

    private void showOptionsDialog(TransferNumber number) {
        new AlertDialog.Builder(requireContext())
                .setItems(new String[]{"تعديل", "حذف"}, (dialog, which) -> {
                    if (which == 0) {
                        showAddDialog(number);
                    } else {
                        manager.deleteNumber(number.getId());
                        loadNumbers();
                    }
                })
                .show();
    }

    @Override
    public void onItemEditClick(TransferNumber number) {
        showOptionsDialog(number);
    }

    @Override
    public void onItemSelectClick(TransferNumber number) {
        // After onDetach a tap does nothing, and the entry is neither passed on nor deleted.
        if (callback != null) {
            callback.onTransferItemSelected(number);
            // Entries not kept as favorites are used once and then removed
            if (!number.isSaveAsFavorite()){
                manager.deleteNumber(number.getId());
                loadNumbers();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
