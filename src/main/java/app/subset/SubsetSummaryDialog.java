/*
 * Summarises selected price values: one row per value, the total of the values, the total of their
 * matching row amounts, and the difference to the target measured on whichever total targetIsUnit
 * selects. A copy button puts a plain-text version on the clipboard. newInstance fills the fields
 * and the arguments, onCreate reloads every field from the arguments, and onCreateView binds the
 * views, fills them and attaches the listeners in that order. The companyType strings "syr" and
 * "mtn" change the logo, the balance line and the second column of each row; in the on-screen rows
 * any other type shows the looked-up amount.
 */
package app.subset;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialogs.WidthRatioDialogFragment;
import toast.ToastHelper;
import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.PriceRow;
import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog لعرض ملخص المجموعة المحددة بشكل منظم
 */
public class SubsetSummaryDialog extends WidthRatioDialogFragment {

    // Views
    private TextView targetView;
    private TextView phoneView;
    private TextView sumQtyView;
    private TextView sumQtyBalanceView;
    private TextView sumPriceView;
    private TextView sumPriceOldView;
    private TextView diffView;
    private TextView diffLabelView;
    private TextView headerBalanceView;
    private LinearLayout selectedItemsLayout;
    private LinearLayout phoneLayout;
    private ImageButton closeButton;
    private TextView copyButton;
    private TextView okButton;
    private ImageView logoView;

    // Data
    private int target;
    /**
     * Values as the chips hold them, matched against each row's price when amounts are looked up.
     */
    private List<Integer> selectedValues;
    private List<PriceRow> units;
    private String phone;
    private String companyType;
    /**
     * True compares the total of the values with the target; false compares the total of the
     * looked-up amounts.
     */
    private boolean targetIsUnit;

    /**
     * Values go into fields and into the arguments, so a dialog
     * re-created by Android reads them back in onCreate.
     */
    public static SubsetSummaryDialog newInstance(int target, List<Integer> selectedValues, 
                                                   List<PriceRow> units, String phone, 
                                                   String companyType, boolean targetIsUnit) {
        SubsetSummaryDialog dialog = new SubsetSummaryDialog();
        dialog.target = target;
        dialog.selectedValues = selectedValues;
        dialog.units = units;
        dialog.phone = phone;
        // A null companyType becomes an empty string here and in the arguments, so later equals
        // calls on it do not throw.
        dialog.companyType = companyType != null ? companyType : "";
        dialog.targetIsUnit = targetIsUnit;
        Bundle args = new Bundle();
        args.putInt("target", target);
        // Both lists are copied into new ArrayLists, which throws if either is null, so later
        // changes to the caller's lists do not reach the arguments.
        args.putIntegerArrayList("selectedValues", new ArrayList<>(selectedValues));
        args.putSerializable("units", new ArrayList<>(units));
        args.putString("phone", phone);
        args.putString("companyType", dialog.companyType);
        args.putBoolean("targetIsUnit", targetIsUnit);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including the first, so the arguments, not the fields set in
        // newInstance, are what the views end up showing.
        target = getArguments().getInt("target");
        selectedValues = getArguments().getIntegerArrayList("selectedValues");
        units = (List<PriceRow>) getArguments().getSerializable("units");
        phone = getArguments().getString("phone");
        companyType = getArguments().getString("companyType");
        targetIsUnit = getArguments().getBoolean("targetIsUnit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_subset_summary, container, false);

        // إزالة العنوان الافتراضي
        if (getDialog() != null) {
            // Requesting no title must happen before content is set, which the dialog does only
            // after onCreateView returns; requireNonNull throws if the dialog has no window.
            Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        }

        // updateViews and setListeners use the fields that bindViews fills, so this order must
        // stay.
        bindViews(root);
        updateViews();
        setListeners();

        return root;
    }

    private void bindViews(View root) {
        targetView = root.findViewById(R.id.tvTarget);
        phoneView = root.findViewById(R.id.tvPhone);
        sumQtyView = root.findViewById(R.id.tvSumQty);
        sumQtyBalanceView = root.findViewById(R.id.tvSumQtyBalance);
        sumPriceView = root.findViewById(R.id.tvSumPrice);
        sumPriceOldView = root.findViewById(R.id.tvSumPriceOld);
        diffView = root.findViewById(R.id.tvDiff);
        diffLabelView = root.findViewById(R.id.tvDiffLabel);
        headerBalanceView = root.findViewById(R.id.tvHeaderBalance);
        selectedItemsLayout = root.findViewById(R.id.layoutSelectedItems);
        phoneLayout = root.findViewById(R.id.layoutPhone);
        closeButton = root.findViewById(R.id.btnClose);
        copyButton = root.findViewById(R.id.btnCopy);
        okButton = root.findViewById(R.id.btnOk);
        logoView = root.findViewById(R.id.imgCompanyLogo);
    }

    private void updateViews() {
        // الهدف
        targetView.setText(String.valueOf(target));

        // الرقم
        if (phone != null && !phone.isEmpty()) {
            // The phone row and logo appear only for a non-empty phone; for a type other than syr
            // or mtn, the logo keeps its layout state.
            phoneLayout.setVisibility(View.VISIBLE);
            phoneView.setText(phone);

            // الشعار
            if (companyType.equals("syr"))
            {
                logoView.setImageResource(R.mipmap.syriatel);
                logoView.setVisibility(View.VISIBLE);
            } else if (companyType.equals("mtn"))
            {
                logoView.setImageResource(R.mipmap.mtn);
                logoView.setVisibility(View.VISIBLE);
            }
        }

        // الوحدات المحددة
        selectedItemsLayout.removeAllViews();
        // The rows were cleared just above, so a repeated updateViews does not list items twice.
        int totalQty = 0;
        int totalPrice = 0;
        
        // For values 1000 and 500, with rows pricing 1000 at amount 1150 and 500 at 600, totalQty
        // is 1500 and totalPrice is 1750. A value with no matching row adds 0 to totalPrice but
        // still gets a row.
        for (int unit : selectedValues) {
            totalQty += unit;
            
            // البحث عن السعر
            int price = 0;
            for (PriceRow row : units) {
                if ((int) row.getPrice() == unit) {
                    price = (int) row.getAmount();
                    break;
                }
            }
            totalPrice += price;
            
            addItemRow(unit);
        }

        // الإجمالي
        sumQtyView.setText(String.valueOf(totalQty));
        
        // عرض الرصيد المكافئ
        if (companyType.equals("syr")) {
            // سيرياتيل: عرض الوصل
            sumQtyBalanceView.setText("(وصل: " + AppPrefs.doubleToString(totalQty / 100.0) + ")");
            // The syr balance is the quantity divided by 100, so a total of 1500 shows as 15, and
            // the line is made visible; types other than syr and mtn leave the line as the layout
            // set it.
            sumQtyBalanceView.setVisibility(View.VISIBLE);
        } else if (companyType.equals("mtn")) {
            // MTN: إخفاء سطر الرصيد المختصر
            sumQtyBalanceView.setText("(وصل: " + totalQty + ")");
            // For mtn the text and colour are set, but the line stays hidden.
            sumQtyBalanceView.setVisibility(View.GONE);
            sumQtyBalanceView.setTextColor(Color.parseColor("#E65100")); // تمييز MTN بالبرتقالي
        }
        
        sumPriceView.setText(String.valueOf(totalPrice) + " ل.س ");
        // The old figure is the price total times 100, so 1750 appears as 175000.
        sumPriceOldView.setText("(قديمة: " + (totalPrice * 100) + ")");

        // الفرق
        int diff;
        // In unit mode, a target of 1500 against totalQty 1500 gives 0 and the zero label; with
        // target 2000, the remainder label shows 500.
        if (targetIsUnit) {
            diff = totalQty - target;
        } else {
            diff = totalPrice - target;
        }

        if (diff == 0) {
            diffLabelView.setText("الفرق");
            diffView.setText("0");
            diffView.setTextColor(Color.parseColor("#388E3C")); // أخضر
        } else if (diff > 0) {
            diffLabelView.setText("الزيادة");
            diffView.setText("+" + diff);
            diffView.setTextColor(Color.parseColor("#FF9800")); // برتقالي
        } else {
            diffLabelView.setText("الباقي");
            diffView.setText(String.valueOf(Math.abs(diff)));
            diffView.setTextColor(Color.parseColor("#D32F2F")); // أحمر
        }
    }

    /**
     * Builds one row in code, followed by a one-pixel divider. The value sits in a weighted column
     * that takes the spare width, and the second column wraps its text and aligns to the end. The
     * right-to-left direction puts the value column on the right.
     */
    private void addItemRow(int unit) {
        // إنشاء layout للصف
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 8, 0, 8);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // RTL

        // العمود الأول: الكمية
        TextView qtyView = new TextView(getActivity());
        LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(
            0, 
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            1.0f
        );
        qtyView.setLayoutParams(qtyParams);
        qtyView.setText(String.valueOf(unit));
        qtyView.setTextSize(11);
        qtyView.setTextColor(Color.parseColor("#333333"));
        

        // العمود الثاني: الوصل أو السعر حسب نوع العملية
        TextView priceView = new TextView(getActivity());
        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        priceView.setLayoutParams(priceParams);
        
        // The second column shows the value divided by 100 for syr, the value itself for mtn, and
        // otherwise the amount of the first row whose price matches, or 0.
        if (companyType.equals("syr")) {
            // للوصل السوري: عرض الوصل
            double credit = unit / 100.0;
            priceView.setText(AppPrefs.doubleToString(credit));
            priceView.setTextColor(Color.parseColor("#9C27B0")); // بنفسجي
        } else if (companyType.equals("mtn")) {
            // لإم تي إن: عرض الوصل
            priceView.setText(String.valueOf(unit));
            priceView.setTextColor(Color.parseColor("#E65100")); // لون تمييز MTN
        } else {
            // للعمليات الأخرى: البحث عن السعر
            int price = 0;
            for (PriceRow p : units) {
                if ((int) p.getPrice() == unit) {
                    price = (int) p.getAmount();
                    break;
                }
            }
            priceView.setText(String.valueOf(price));
            priceView.setTextColor(Color.parseColor("#388E3C")); // أخضر
        }
        
        priceView.setTextSize(11);
        priceView.setGravity(Gravity.END);

        row.addView(qtyView);
        row.addView(priceView);

        // فاصل
        View divider = new View(getActivity());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            1
        );
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.parseColor("#F0F0F0"));

        // Each call appends a row and then its divider, so the list ends with a divider.
        selectedItemsLayout.addView(row);
        selectedItemsLayout.addView(divider);
    }

    private void setListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        okButton.setOnClickListener(this::onOkClicked);
        copyButton.setOnClickListener(this::onCopyClicked);
    }

    /**
     * Close and OK both only dismiss; neither changes any state.
     */
    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    private void onCopyClicked(View view) {
        copySummary();
    }

    /**
     * Recomputes the totals from the fields instead of reading the views, so it does not depend on
     * updateViews having run. Unlike the on-screen rows, its second column shows the value itself
     * for every type except syr.
     */
    private void copySummary() {
        StringBuilder summary = new StringBuilder();
        
        // عنوان
        summary.append("ملخص التحويل\n");
        summary.append("━━━━━━━━━━━━━━━━━━━━\n");
        
        // الرقم
        if (phone != null && !phone.isEmpty()) {
            summary.append("الرقم: ").append(phone).append("\n");
        }
        
        // الهدف
        summary.append("الهدف: ").append(AppPrefs.formatWithHighlight(target)).append("\n\n");
        
        // الجدول
        summary.append("الكمية").append("\t\t").append("وصل للزبون").append("\n");
        summary.append("────────────────────\n");
        
        int totalQty = 0;
        int totalPrice = 0;
        
        for (Integer unit : selectedValues) {
            totalQty += unit;
            
            // البحث عن السعر
            int price = 0;
            for (PriceRow row : units) {
                if ((int) row.getPrice() == unit) {
                    price = (int) row.getAmount();
                    break;
                }
            }
            totalPrice += price;
            
            String qtyStr = String.valueOf(unit);
            String amountStr;
            if (companyType.equals("syr")) {
                double credit = unit / 100.0;
                amountStr = AppPrefs.doubleToString(credit);
            } else {
                // للأنواع الأخرى نعرض القيمة كما هي
                amountStr = String.valueOf(unit);
            }
            summary.append(qtyStr).append("\t\t").append(amountStr).append("\n");
        }
        
        // الإجمالي
        summary.append("────────────────────\n");
        summary.append("مجموع الكمية: ").append(totalQty);
        // Only syr gets the balance in brackets, again the quantity divided by 100.
        if (companyType.equals("syr")) {
            double creditSum = totalQty / 100.0;
            summary.append(" (وصل: ").append(AppPrefs.doubleToString(creditSum)).append(")");
        }
        summary.append("\n");
        
        summary.append("مجموع السعر: ").append(totalPrice).append(" (قديمة: ").append(totalPrice * 100).append(")\n");
        
        // الفرق
        int diff;
        if (targetIsUnit) {
            diff = totalQty - target;
        } else {
            diff = totalPrice - target;
        }
        
        // A zero difference writes no line. Otherwise the label is chosen by sign and the number
        // is written without one, so a shortfall of 500 appears as the remainder label with 500.
        if (diff != 0) {
            summary.append(diff > 0 ? "الزيادة" : "الباقي").append(": ").append(Math.abs(diff));
        }
        
        // نسخ إلى الحافظة
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text replaces the current clipboard contents as plain text under the label
        // subset_summary, and a toast confirms the copy.
        ClipData clip = ClipData.newPlainText("subset_summary", summary.toString());
        clipboard.setPrimaryClip(clip);
        
        ToastHelper.create(getActivity(), "تم النسخ").show();
    }

}
