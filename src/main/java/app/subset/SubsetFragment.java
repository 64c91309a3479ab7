/*
 * Lets the user pick price rows that reach a target. It asks SubsetSolver for a suggested
 * combination, shows it as ChipAdapter chips, and on every toggle recomputes the selected total,
 * the difference to the target and a two-part progress bar. Depending on targetIsUnit, the target
 * is compared with the sum of row prices or with the sum of row amounts, but the chips always
 * carry row prices. Values arrive through newInstance arguments and are read in onCreateView. A
 * host activity that implements SubsetCallback is told of each change, and the summary button
 * opens SubsetSummaryDialog with the current selection.
 */
package app.subset;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.PriceRow;
import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment لعرض المجموعات الجزئية باستخدام RecyclerView و Chip layout.
 */
public class SubsetFragment extends Fragment {

    /**
     * Implemented by the host activity; onHighlightChanged receives the value just selected, or
     * null when the last click cleared a chip.
     */
    public interface SubsetCallback {
        void onSelectionUpdated(List<Integer> selectedValues, int selectedSum, int diffToTarget);
        void onCancelRequested();
        void onHighlightChanged(Integer value);
    }

    private int target;
    private boolean targetIsUnit;
    private String phone;
    private String companyType;
    private List<PriceRow> units;

    private TextView targetView;
    private TextView selectedInfoView;
    private TextView suggestionView;
    private TextView diffView;
    private View selectedProgressView;
    private View extraProgressView;
    private RecyclerView chipsView;
    private ImageView cancelButton;
    private ImageView summaryButton;

    private ChipAdapter adapter;
    /**
     * Replaced with a copy on each selection change; showSummary reads it.
     */
    private List<Integer> selectedValues = new ArrayList<>();
    private SubsetCallback callback;

    // دالة مساعدة لتحويل القيم المختارة (وصل) إلى معرفات لعرضها في الشيبات
    private List<Integer> mapToUnitIds(List<Integer> selectedAmounts) {
        // Maps each amount to the price of the first row with that amount. Amounts with no match
        // are dropped, and rows sharing an amount always map to the first such row's price.
        List<Integer> result = new ArrayList<>();
        for (Integer amount : selectedAmounts) {
            for (PriceRow row : units) {
                if ((int) row.getAmount() == amount) {
                    result.add((int) row.getPrice());
                    break;
                }
            }
        }
        return result;
    }

    private void onCancelClicked(View view) {
        if (callback != null) callback.onCancelRequested();
    }

    private void onSummaryClicked(View view) {
        showSummary();
    }

    private void onSelectionChanged(List<Integer> newSelected, Integer lastToggled) {
        selectedValues = new ArrayList<>(newSelected);
        
        // حساب المجموع حسب نوع العملية
        int selectedSum = 0;
        if (targetIsUnit) {
            // إذا كان الرقم المدخل وحدة: المقارنة على مجموع القيم المحددة
            for (Integer val : newSelected) {
                selectedSum += val;
            }
        } else {
            // إذا كان الرقم المدخل رصيداً: المقارنة على مجموع المبالغ (Amount) المقابلة
            for (int amount : newSelected) {
                for (PriceRow row : units) {
                    if ((int) row.getPrice() == amount) {
                        selectedSum += (int) row.getAmount();
                        break;
                    }
                }
            }
        }
        
        // For example, target 5000 with a selected sum of 5200 gives diff 200 and the increase
        // label, while a sum of 4800 gives the remainder label with 200.
        int diff = selectedSum - target;

        selectedInfoView.setText("المحدد: " + AppPrefs.formatWithHighlight(selectedSum));
        diffView.setText(diff >= 0 ? "الزيادة: +" + AppPrefs.formatWithHighlight(diff) : "الباقي: " + AppPrefs.formatWithHighlight(Math.abs(diff)));

        scheduleProgress(selectedSum);

        if (callback != null) {
            callback.onSelectionUpdated(newSelected, selectedSum, diff);
            // lastToggled is passed only if it is still selected, so clearing a chip and the
            // initial call with null both report null.
            callback.onHighlightChanged(newSelected.contains(lastToggled) ? lastToggled : null);
        }
    }

    private void scheduleProgress(final int selectedSum) {
        // updateProgress divides by target, so it is skipped for a non-positive target.
        if (target <= 0) {
            return;
        }
        // post defers the update until after the pending layout pass, so the parent has a measured
        // width.
        selectedProgressView.post(() -> updateProgress(selectedSum));
    }

    private void updateProgress(int selectedSum) {
        View parent = (View) selectedProgressView.getParent();
        int width = parent.getWidth();
        if (width <= 0) return;

        // The selected bar fills at most the parent width, and the extra bar shows the overshoot
        // capped at half of it. With target 1000, sum 1300 and width 400 the bars are 400 and 120;
        // a sum of 2000 caps the extra bar at 200.
        float ratio = Math.min((float) selectedSum / target, 1.5f);
        int selectedWidth = (int) (Math.min(ratio, 1f) * width);
        selectedProgressView.getLayoutParams().width = selectedWidth;
        selectedProgressView.requestLayout();

        if (selectedSum > target) {
            extraProgressView.setVisibility(View.VISIBLE);
            int extraWidth = (int) (width * Math.min((float) (selectedSum - target) / target, 0.5f));
            extraProgressView.getLayoutParams().width = extraWidth;
            extraProgressView.requestLayout();
        } else {
            extraProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a SubsetCallback host, callback stays null and every notification is skipped.
        if (context instanceof SubsetCallback) {
            callback = (SubsetCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subset_chips, container, false);

        if (getArguments() != null) {
            target = getArguments().getInt("arg_target", 0);
            // الحصول على حالة كون الرقم وحدة (افتراضياً أو من المعطيات)
            targetIsUnit = getArguments().getBoolean("arg_is_target_unit", true);
            phone = getArguments().getString("arg_phone", "");
            companyType = getArguments().getString("arg_company_type", "");
        }
        // Re-created by Android, the fragment gets its rows back from the arguments.
        if (units == null) units = (List<PriceRow>) getArguments().getSerializable("arg_units");

        targetView = root.findViewById(R.id.tvTarget);
        selectedInfoView = root.findViewById(R.id.tvSelectedInfo);
        suggestionView = root.findViewById(R.id.tvSumSuggestions);
        diffView = root.findViewById(R.id.tvDiff);
        selectedProgressView = root.findViewById(R.id.viewProgressSelected);
        extraProgressView = root.findViewById(R.id.viewProgressExtra);
        chipsView = root.findViewById(R.id.rvChips);
        cancelButton = root.findViewById(R.id.btnCancel);
        summaryButton = root.findViewById(R.id.btnSummary);

        targetView.setText("الهدف: " + AppPrefs.formatWithHighlight(target));

        // تجهيز القيم والأعمال
        List<Integer> targetOptions = new ArrayList<>();
        // units is set by newInstance, or above from the arguments.
        if (targetIsUnit) { // تجهيز الوحدة
            // Options are each row's price in unit mode and its amount otherwise, so the solver's
            // result is in that same unit.
            for (PriceRow row : units) targetOptions.add((int) row.getPrice());
        } else { // تجهيز السعر
            for (PriceRow row : units) targetOptions.add((int) row.getAmount());
        }

        // البحث عن الخيار المقترح
        List<Integer> suggestedAmounts;
        // The solver returns values drawn from the options, sorted largest first, whose sum equals
        // or exceeds the target; it returns an empty list when none fits.
        if (targetIsUnit) { // إذا كان الرقم وحدة
            // الهدف وحدة: خوارزمية البرمجة الديناميكية (حد أقصى 6 عمليات للأهداف الأقل من 300000)
            suggestedAmounts = SubsetSolver.findOptimalCombination(target, 0, targetOptions);
        } else { // إذا كان الرقم سعر الوصل المطلوب
            // الهدف سعر: البحث عن مجموع سعر محدد
            suggestedAmounts = SubsetSolver.findOptimalCombination(target, 0, targetOptions);
        }

        // حساب المجموع والتفاصيل للعرض
        int sum = 0;
        int currentSum = 0;
        if (targetIsUnit) {
            for (int a : suggestedAmounts) sum += a;
            currentSum = sum;
        } else {
            for (int a : suggestedAmounts) sum += a;
            currentSum = sum;
        }

        // An empty suggestion gives a sum of 0 and a diff of minus the target. A negative diff
        // already carries its sign, so only a positive one gets a plus.
        int diff = currentSum - target;
        if (diff == 0) {
            suggestionView.setText("المقترح: " + AppPrefs.formatWithHighlight(currentSum));
        } else {
            String sign = diff > 0 ? "+" : "";
            suggestionView.setText("المقترح: " + AppPrefs.formatWithHighlight(currentSum) + " (" + sign + AppPrefs.formatWithHighlight(diff) + ")");
        }

        // Map result to UI items
        List<Integer> uiSuggestions;
        // Chips must hold prices, so amounts suggested in price mode are mapped back to row
        // prices.
        if (!targetIsUnit) {
            // الهدف سعر: يجب تحويل المبالغ المقترحة إلى معرفات لعرضها في الشيبات
            uiSuggestions = mapToUnitIds(suggestedAmounts);
        } else {
            // الهدف وحدة: المبالغ المقترحة هي معرفات أصلاً
            uiSuggestions = suggestedAmounts;
        }

        chipsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new ChipAdapter(uiSuggestions, units, new ChipAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(List<Integer> selected, int lastToggled) {
                SubsetFragment.this.onSelectionChanged(selected, lastToggled);
            }
        });
        chipsView.setAdapter(adapter);

        cancelButton.setOnClickListener(this::onCancelClicked);
        summaryButton.setOnClickListener(this::onSummaryClicked);

        // Runs the selection update once with nothing selected, so the labels, progress bar and
        // callbacks start from a zero total before any click.
        onSelectionChanged(new ArrayList<Integer>(), null);
        return root;
    }

    /**
     * Keeps units in the field for this instance and stores a copy in the arguments, which
     * onCreateView reads back when the field is null after re-creation.
     */
    public static SubsetFragment newInstance(int target, List<PriceRow> units, boolean targetIsUnit, String phone, String companyType) {
        SubsetFragment fragment = new SubsetFragment();
        Bundle args = new Bundle();
        args.putInt("arg_target", target);
        args.putBoolean("arg_is_target_unit", targetIsUnit);
        args.putString("arg_phone", phone);
        args.putString("arg_company_type", companyType);
        fragment.units = units;
        // The rows go into the arguments too.
        args.putSerializable("arg_units", new ArrayList<>(units));
        fragment.setArguments(args);
        return fragment;
    }

    private void showSummary() {
        // Nothing is shown for an empty selection, and the dialog is shown through the activity's
        // platform fragment manager only while an activity is attached.
        if (selectedValues.isEmpty()) {
            return;
        }
        
        SubsetSummaryDialog dialog = SubsetSummaryDialog.newInstance(
            target, 
            selectedValues, 
            units, 
            phone, 
            companyType, 
            targetIsUnit
        );
        
        if (getActivity() != null) {
            dialog.show(getActivity().getFragmentManager(), "subset_summary");
        }
    }

}
