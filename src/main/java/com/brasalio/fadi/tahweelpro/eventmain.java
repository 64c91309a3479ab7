/*
 * Shows a paged, filterable list of event records with summary totals, and can turn the whole
 * filtered set into a PDF report or an Excel sheet. Every query goes through DataLoadTask with a
 * where clause built from the date range, the result radio, the profile list, the account and a
 * custom filter, and each result comes back through onResult. Before each request the shared
 * AppPrefs.displayMode is set, and onResult reads it to tell totals, a first page, a further page
 * and the whole set apart. A totals load always comes first: its record count gates the first
 * page, the scroll-driven paging and the print and export buttons.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPRow;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.StorageUtil;
import app.layout.LayoutVariant;
import app.model.ArgChecks;
import app.model.DataLoadCallback;
import app.model.PdfHeaderEvent;
import toast.ToastHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jxl.Workbook;

public class eventmain extends AppCompatActivity implements View.OnClickListener ,DataLoadCallback {

    /**
     * Set to true once a first page has been shown in onResult.
     */
    public boolean loaded;
    private int firstVisibleItem, lastVisibleItem;
    TahweelDatabase database ;
    private Font pdfFont;
    private ProgressDialog progressDialog;
    List profileWhere;
    private String customWhere, account;
    public RecyclerView recyclerView;
    TextView transactionsView,gainView,balanceView,totalSaleView,costView,debtView,cashView;
    TextView deleteEventButton,searchButton,exportButton,printButton;
    /**
     * Rows requested per page; the scroll listener also uses it as its lookahead.
     */
    private final Integer pageSize = 15;
    public LinearLayoutManager layoutManager;
    /**
     * Rows backing the list. reloadTotals replaces it with a new list object, and a first-page
     * result replaces it again and builds a new adapter around it.
     */
    public List items = new ArrayList();
    public String dateWhere = "";
    public StatementAdapter adapter;
    /**
     * Number of rows requested so far. reloadTotals resets it to 0, and it grows by pageSize when
     * a first page arrives and when the scroll listener asks for more.
     */
    Integer offset = 0;
    /**
     * Record count taken from slot 4 of the totals result. Paging stops once offset reaches it,
     * and print and export do nothing while it is 0.
     */
    Double total =0.0;
    private LinearLayout layoutL0,layoutL1,layoutL2,alertLayout;
    private LinearLayout layoutL;
    private CheckBox alertCheckBox;
    RadioButton allRadio,okRadio,failRadio;
    /**
     * resultFilter starts as the 'result = 1' clause to match okRadio, which bindViews checks by
     * default. eventType is passed to every DataLoadTask and to the adapter.
     */
    private String resultFilter = " AND result = 1",showError,profileFilter="",eventType;
    /**
     * exporting tells a GetAllEvent result to go to Excel instead of PDF. showEmptyHint lets the
     * empty-day toast and the search dialog appear only for the first empty totals result.
     */
    private boolean exporting=false,showEmptyHint=true;

    private double showTotals(List data)
    {
        // Expects at least five records whose amount fields hold, by index, balance, gain, cash,
        // debt and the record count. The count is stored in total as well as returned.
        total = ((TransactionRecord) data.get(4)).amount;
        double balance = ((TransactionRecord)data.get(0)).amount;
        double cash = ((TransactionRecord)data.get(2)).amount;
        double dept = ((TransactionRecord)data.get(3)).amount;
        double gain = ((TransactionRecord)data.get(1)).amount;
        // Debt is shown as its absolute value. Example: cash 1000, debt -400 and gain 150 give a
        // total sale of 1400 and a cost of 1250.
        double totalSale = cash + Math.abs(dept);
        double cost = totalSale - gain;
        balanceView.setText(AppPrefs.formatNumber(balance));
        cashView.setText(AppPrefs.formatNumber(cash));
        debtView.setText(AppPrefs.formatNumber(Math.abs(dept)));
        gainView.setText(AppPrefs.formatNumber(gain));
        totalSaleView.setText(AppPrefs.formatNumber(totalSale));
        costView.setText(AppPrefs.formatNumber(cost));
        return total;
    }

    /**
     * Each radio gets its own listener. A switch fires for both the radio being checked and the
     * one being unchecked, so each branch also needs isChecked and the event's own radio, which
     * gives one reload per switch.
     */
    private CompoundButton.OnCheckedChangeListener resultFilterListener()
    {
       return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( allRadio.isChecked() && isChecked && buttonView == allRadio )
                {
                    // A single space adds no condition, so both results are listed.
                    resultFilter = " ";
                    reloadTotals();
                    return;
                }
                if (  okRadio.isChecked()  && isChecked  && buttonView == okRadio )
                {
                    resultFilter = " AND result = 1 ";
                    reloadTotals();
                    return;
                }
                if (  failRadio.isChecked() && isChecked  && buttonView == failRadio )
                {
                    resultFilter = " AND result = 0 ";
                    reloadTotals();
                }
            }
       } ;
    }
    /**
     * Looks up the views and wires the click and check listeners. onCreate must call it before
     * anything touches the views.
     */
    private void bindViews()
    {
        recyclerView = findViewById(R.id.r_bellItem);
        transactionsView = findViewById(R.id.trans);
        gainView = findViewById(R.id.gain);
        balanceView = findViewById(R.id.balnce);
        totalSaleView = findViewById(R.id.txtTotalSale);
        costView = findViewById(R.id.txtCost);
        debtView =   findViewById(R.id.dept);
        cashView =   findViewById(R.id.cash);

        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);
        exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener(this);
        printButton = findViewById(R.id.btn_print);
        printButton.setOnClickListener(this);
        progressDialog= new ProgressDialog(this);

        alertLayout =  findViewById(R.id.linearAlert);
        deleteEventButton = findViewById(R.id.btnDeleteEvent);
        deleteEventButton.setOnClickListener(this);
        alertCheckBox = findViewById(R.id.chkAlert);
        alertCheckBox.setOnClickListener(this);
        layoutL = findViewById(R.id.obj_L);
        layoutL0 = findViewById(R.id.obj_L0);
        layoutL1 = findViewById(R.id.obj_L1);
        layoutL2 = findViewById(R.id.obj_L2);
        failRadio = findViewById(R.id.r_fail);
        okRadio =  findViewById(R.id.r_ok);
        allRadio = findViewById(R.id.r_all);
        // okRadio is checked before the listeners are attached, so this default does not start a
        // reload of its own.
        okRadio.setChecked(true);
        failRadio.setOnCheckedChangeListener(resultFilterListener());
        okRadio.setOnCheckedChangeListener(resultFilterListener());
        allRadio.setOnCheckedChangeListener(resultFilterListener());

    }

    // Sizes every column to the trimmed length of its last cell that is longer than the width so far
    private  void fitColumnWidths(jxl.write.WritableSheet sheet)
    {
        for (int columnNo = 0; columnNo < sheet.getColumns(); columnNo++)
        {
            jxl.Cell cells[] = sheet.getColumn(columnNo);

            // Columns with no cells keep their current view.
            if (cells.length == 0)
                continue;

            int columnWidth = -1;

            for (int i = 0; i < cells.length; i++) {

                jxl.Cell cell = cells[i];

                if (cell.getContents().length() > columnWidth) {

                    String contents = cell.getContents();

                    if ((contents != null) && !contents.isEmpty()) {
                        columnWidth = contents.trim().length();
                    }
                }
            }

            // A width of -1 means no cell had non-empty text, so the column is left as it is.
            if (columnWidth != -1) {
                if (columnWidth > 255) columnWidth = 255;
                jxl.CellView cellView = sheet.getColumnView(columnNo);
                // jxl sizes columns in 1/256 of a character width, so a 10-character column gets
                // 10*256+100 = 2660. The width is capped at 255 characters before this.
                cellView.setSize(columnWidth * 256 + 100);
                sheet.setColumnView(columnNo, cellView);
            }
        }
    }

    private void showSearchDialog()
    {
        // Passes the selected profiles and whether the screen was opened with neither an account
        // nor a custom filter.
        EventSearchFragment alert = EventSearchFragment.newInstance(this.profileWhere,this.account.isEmpty() && this.customWhere.isEmpty());
        alert.show(this.getFragmentManager(), null);
    }

    /**
     * Wraps the text in a one-column, borderless, right-to-left table so it lays out as an aligned
     * block. It changes the size of the shared pdfFont, so callers set the size again before
     * adding more text.
     */
    private PdfPTable makeParagraphTable(String text,float fontSize,int alignment)
    {
        PdfPTable table = new PdfPTable(1);
        pdfFont.setSize(fontSize);
        table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        PdfPCell cell = new PdfPCell();
        Paragraph paragraph = new Paragraph(text,pdfFont);
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        cell.setBorder(PdfPCell.NO_BORDER);
        table.addCell(cell);
        return table;
    }

    // The totals rows are hidden for a "user" account when both "enableperm" and "showtotal" are "1"
    private void updatePermissionViews()
    {
        int visibility = LinearLayout.VISIBLE;
        if (Objects.equals(AppPrefs.adminUser, "user")) {
            if ( AppPrefs.getSimLabel("enableperm").equals("1") && AppPrefs.getSimLabel("showtotal").equals("1")) visibility = LinearLayout.GONE;
        }
        layoutL.setVisibility(visibility);layoutL0.setVisibility(visibility);layoutL1.setVisibility(visibility);layoutL2.setVisibility(visibility);
    }

    /**
     * Opens the written PDF through a chooser on a posted Runnable. The progress dialog is
     * dismissed there whether or not a viewer was found.
     */
    private void openPdf(final File file)
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(Uri.fromFile(file),"application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent intent = Intent.createChooser(target, "فتح الملف");
                    try {
                        // If no activity can handle the chooser the error is ignored. Any other
                        // exception shows its message in a toast.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                catch (Exception e)
                {
                    ToastHelper.normal(eventmain.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Writes the rows as an A4 table to Report.pdf in a _PDF folder at the root of external
     * storage, replacing any earlier report, then hands the file to openPdf. data.get(0) needs at
     * least one row, and the print button only asks for rows when total is above 0.
     */
    private void writePdfReport(List data)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+"_PDF";
        File dir = new File(path);
        if(!dir.exists())  dir.mkdir();
        File file = new File(path + "/" + "Report" + ".pdf");
        Rectangle pagesize = PageSize.A4;
        // Zero side margins and 50-point top and bottom margins. PdfHeaderEvent is registered for
        // page events and is given this activity.
        Document document = new Document(pagesize,0,0,50,50);
        try {
            PdfWriter writer = PdfWriter.getInstance(document,new FileOutputStream(file));
            document.open();
            document.setPageSize(pagesize);
            document.addCreationDate();
            document.addAuthor("tahweelpro tahweel");
            document.addCreator("tahweelpro tahweel");
            PdfHeaderEvent event = new PdfHeaderEvent();
            event.activity = eventmain.this;
            writer.setPageEvent(event);
            // The title takes the code of the last row and then the code of the first row as the
            // two ends of the range.
            String title = String.format("سجل التحويلات من تاريخ %s الى تاريخ %s\r\n\r\n", ((TransactionRecord)data.get(data.size()-1)).code ,((TransactionRecord)data.get(0)).code) ;
            PdfPTable paragraphTable = makeParagraphTable(title,16,PdfPTable.ALIGN_CENTER);
            document.add(paragraphTable);
            PdfPTable dataTable = new PdfPTable(8);
            dataTable.setWidthPercentage(90);
            // Relative weights for the eight columns add up to 15.2, so a weight of 3 gets about
            // 20% of the 90% table width.
            dataTable.setWidths(new float[]{1,1.5f,1.5f ,3,2,3,2,1.2f});
            pdfFont.setSize(15);
            // The right-to-left run direction puts the first cell added at the right edge, so the
            // running number is the rightmost column.
            dataTable.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            dataTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            dataTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            dataTable.addCell(new Paragraph("م",pdfFont));
            dataTable.addCell(new Paragraph("التاريخ",pdfFont));
            dataTable.addCell(new Paragraph("الحساب",pdfFont));
            dataTable.addCell(new Paragraph("الرقم",pdfFont));
            dataTable.addCell(new Paragraph("النموذج",pdfFont));
            dataTable.addCell(new Paragraph("الرصيد",pdfFont));
            dataTable.addCell(new Paragraph("المبلغ",pdfFont));
            dataTable.addCell(new Paragraph("الدفع",pdfFont));
            // The first row repeats at the top of each page. Its cells are restyled after they are
            // added, by reading them back from row 0.
            dataTable.setHeaderRows(1);
            PdfPRow headerRow =  dataTable.getRow(0);
            PdfPCell[] cells = headerRow.getCells();
            for (int j = 0; j < cells.length; j++)
            {
                cells[j].setBackgroundColor(AppPrefs.lightGray);
                cells[j].setFixedHeight(25);
                cells[j].setHorizontalAlignment(Element.ALIGN_CENTER);
                cells[j].setVerticalAlignment(Element.ALIGN_MIDDLE);
            }
            // Rows use a 10-point font, smaller than the 15-point header.
            pdfFont.setSize(10);
            // totalBalance sums amount and totalamount sums count over all rows for the closing
            // summary line.
            double totalBalance = 0;
            double totalamount =0;
            for (int i = 0; i < data.size(); i++)
            {
                Paragraph number = new Paragraph(String.valueOf(i+1),pdfFont);
                number.setExtraParagraphSpace(20);
                PdfPCell c = new PdfPCell(number);
                number.setAlignment(Element.ALIGN_CENTER);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setFixedHeight(20);
                c.setBackgroundColor(AppPrefs.lightGray);
                dataTable.addCell(c);
                Paragraph codeParagraph = new Paragraph(((TransactionRecord) data.get(i)).code,pdfFont);
                codeParagraph.setExtraParagraphSpace(20);
                PdfPCell z = new PdfPCell(codeParagraph);
                codeParagraph.setAlignment(Element.ALIGN_CENTER);
                z.setVerticalAlignment(Element.ALIGN_MIDDLE);
                z.setHorizontalAlignment(Element.ALIGN_CENTER);
                z.setBackgroundColor(BaseColor.WHITE);
                dataTable.addCell(z);
                String a = ((TransactionRecord)data.get(i)).phone;
                dataTable.addCell(new Paragraph(a,pdfFont));
                // The fourth column shows the name, falls back to the note, and is blank if both
                // are empty.
                if (!((TransactionRecord)data.get(i)).name.isEmpty()) a = ((TransactionRecord)data.get(i)).name;
                else if (!((TransactionRecord)data.get(i)).note.isEmpty()) a = ((TransactionRecord)data.get(i)).note;
                else a = "";
                dataTable.addCell(new Paragraph(a,pdfFont));
                a = ((TransactionRecord)data.get(i)).reference;
                dataTable.addCell(new Paragraph(a,pdfFont));
                a = AppPrefs.doubleToString(((TransactionRecord)data.get(i)).amount);
                dataTable.addCell(new Paragraph(a,pdfFont));
                a = String.valueOf( ((TransactionRecord)data.get(i)).count);
                dataTable.addCell(new Paragraph(a,pdfFont));
                // A prefix of "y" marks cash payment; any other value is shown as debt.
                if (( ((TransactionRecord)data.get(i)).prefix).equals("y"))   a = "نقدي";
                else a = "بالدين";
                dataTable.addCell(new Paragraph(a,pdfFont));
                totalBalance += ((TransactionRecord)data.get(i)).amount;
                totalamount += ((TransactionRecord)data.get(i)).count;
            }
            String summary = String.format("مجموع الرصيد:    %s                 مجموع المبلغ  %s ل.س",AppPrefs.doubleToString(totalBalance),AppPrefs.doubleToString(totalamount));
            document.add(dataTable);
            PdfPTable summaryTable = makeParagraphTable(summary,15,Element.ALIGN_CENTER);
            document.add(summaryTable);
            document.close();
            openPdf(file);
        } catch (DocumentException | IOException e) {
            // On failure the dialog is dismissed here; on success openPdf dismisses it.
            e.printStackTrace();
            progressDialog.dismiss();
            ToastHelper.normal(eventmain.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the shared AppPrefs.displayMode. Each caller sets it just before starting its
     * DataLoadTask, so the mode read here is the one from the latest request.
     */
    @Override
    public void onResult(Object data) {
            if (AppPrefs.displayMode == AppPrefs.DisplayMode.getEventTotal)
            {
                // Exceptions on the totals path are ignored, for example a list shorter than five
                // records.
                try
                {
                    total = this.showTotals((List) data);
                    if (total > 0)
                    {
                        // reloadTotals has reset offset, so this fetches the first 15 rows.
                        this.loadFirstPage();
                        ToastHelper.info(this, "عدد السجلات " + total, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if ( showEmptyHint )
                        {
                            ToastHelper.normal(this, "لا توجد سجلات لليوم", Toast.LENGTH_SHORT).show();
                            showSearchDialog();
                            showEmptyHint = false;
                        }
                        // With no records, paging is reset and the list is emptied, so the scroll
                        // listener has nothing to ask for.
                        offset = 0;
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e){}
            }
            else if (AppPrefs.displayMode == AppPrefs.DisplayMode.getEventMore)
            {
                if (data != null)
                {
                    List page = (List) data;
                    // A page is appended only while the list is no longer than the count. The
                    // insert range starts at the old size: 15 rows plus a page of 15 notifies
                    // positions 15 to 29.
                    if (items.size() <= total)
                    {
                        items.addAll(page);
                        adapter.notifyItemRangeInserted(items.size() - page.size(), page.size());
                    }
                }
            }
            else if (AppPrefs.displayMode == AppPrefs.DisplayMode.getEvent )
            {
                try
                {
                    // A first page replaces the list and gets a new adapter. offset moves to 15,
                    // so the next scroll request starts there.
                    items = (List) data;
                    adapter = new StatementAdapter(items , this,this,eventmain.this.getFragmentManager(),eventType);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    offset += pageSize;
                    // Shows the list again after reloadTotals hid it.
                    loaded = true;
                    recyclerView.setVisibility(View.VISIBLE);
                }
                catch (Exception e){}
            }
            else if (AppPrefs.displayMode == AppPrefs.DisplayMode.GetAllEvent )
            {
                // The rows stay local; the items field stays the adapter's list.
                List items = (List) data;
                // exporting is cleared after the Excel export; the PDF path needs no reset.
                if (exporting)
                {
                    exportToExcel(items);
                    exporting=false;
                }
                else writePdfReport(items);
            }
    }

    /**
     * Writes the rows to data.xls in an export directory on external storage, overwriting the
     * previous file, then shares it. Row 0 holds the headers, rows 1 to n hold the records, and
     * row n+1 holds the sums of amount and count in columns 3 and 4.
     */
    public void exportToExcel( List data)
    {
        try
        {
            File dir = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/export/");
            if(!dir.exists()) dir.mkdirs();
            File file = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/export/data.xls");
            jxl.WorkbookSettings wbs =new jxl.WorkbookSettings();
            // Arabic (Syria) locale for the workbook settings.
            wbs.setLocale(new Locale("ar", "SY"));
            jxl.write.WritableWorkbook wb = Workbook.createWorkbook(file, wbs);
            jxl.write.WritableSheet sheet = wb.createSheet("sheet1", 0);
            sheet.addCell(new jxl.write.Label(0, 0, "الاسم"));
            sheet.addCell(new jxl.write.Label(1, 0, "الرقم"));
            sheet.addCell(new jxl.write.Label(2, 0, "الكود"));
            sheet.addCell(new jxl.write.Label(3, 0, "الرصيد"));
            sheet.addCell(new jxl.write.Label(4, 0, "االسعر"));
            sheet.addCell(new jxl.write.Label(5, 0, "التاريخ"));
            sheet.addCell(new jxl.write.Label(6, 0, "التوقيت"));
            sheet.addCell(new jxl.write.Label(7, 0, "الدفع"));
            double totalBalance = 0;
            double totalamount =0;
            for (int i = 0; i < data.size(); i++)
            {
                TransactionRecord record = (TransactionRecord) data.get(i);
                sheet.addCell(new jxl.write.Label(0, i + 1, record.phone));
                sheet.addCell(new jxl.write.Label(1, i + 1, record.note));
                sheet.addCell(new jxl.write.Label(2, i + 1, record.name));
                // Every value, numbers included, is written as a text label.
                sheet.addCell(new jxl.write.Label(3, i + 1, AppPrefs.doubleToString(record.amount)));
                sheet.addCell(new jxl.write.Label(4, i + 1, String.valueOf(record.count)));
                sheet.addCell(new jxl.write.Label(5, i + 1, record.code));
                sheet.addCell(new jxl.write.Label(6, i + 1, record.date));
                if (record.prefix.equals("y"))
                {
                    sheet.addCell(new jxl.write.Label(7, i + 1, "نقدي"));
                }
                else
                {
                    sheet.addCell(new jxl.write.Label(7, i + 1, "دين"));
                }
                totalBalance += record.amount;
                totalamount += record.count;
            }
            sheet.addCell(new jxl.write.Label(3, data.size()+1, AppPrefs.doubleToString(totalBalance)));
            sheet.addCell(new jxl.write.Label(4, data.size()+1, AppPrefs.doubleToString(totalamount)));
            // Columns are sized only after every cell is in place, the totals row included.
            fitColumnWidths(sheet);
            wb.write();
            wb.close();
            // The path is rebuilt from dir, whose string form has no trailing slash.
            AppPrefs.shareFile(dir + "/data.xls",eventmain.this);
            progressDialog.dismiss();
            ToastHelper.normal(getApplication(), "تم التصدير الى " + "\n" + "tahweelpro" + "\\" + "export", Toast.LENGTH_SHORT).show();

        }
        catch (jxl.write.WriteException | IOException e)
        {
            e.printStackTrace();
            progressDialog.dismiss();
            ToastHelper.normal(eventmain.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

        /**
         * Builds an IN clause from the serial numbers of the selected profiles and skips null
         * entries. A trailing '#' marks the end so the last comma can be removed: serials 4 and 7
         * give ' AND t.profilename in (4,7,#', then ' AND t.profilename in (4,7)'. With no
         * profiles, profileFilter keeps its empty value.
         */
        public void buildProfileFilter()
        {
            if ( profileWhere != null && profileWhere.size() > 0)
            {
                profileFilter = " AND t.profilename in (";
                for (Object p : profileWhere) {
                    Statement profile =  (Statement) p;
                    if (profile != null) profileFilter += profile.serialNumber + ",";
                }
                profileFilter += "#";
                profileFilter = profileFilter.replace(",#", "")  + ")";
            }
        }

    /**
     * Starts over from the totals query. It hides the list, drops the loaded rows and resets total
     * and offset, then requests totals with only the where clause. onResult loads the first page
     * if the count is positive.
     */
    public void reloadTotals()
    {
        recyclerView.setVisibility(View.GONE);
        items =  new ArrayList<>() ;
        total = 0.0;
        offset = 0;
        AppPrefs.displayMode = AppPrefs.DisplayMode.getEventTotal;
        new DataLoadTask(this,eventType).execute(buildWhereClause());
    }

    /**
     * Concatenates the parts in a fixed order. When non-empty, the date, result, profile and
     * account parts each begin with AND; an account of 12 adds ' AND t.callid = 12 '.
     */
    public String buildWhereClause()
    {
        String ac = "";
        if (!account.isEmpty()) ac = String.format(" AND t.callid = %s ", account);
        return dateWhere + resultFilter + profileFilter + ac + customWhere;
    }

    /**
     * Takes the same arguments as loadFirstPage. Only the mode differs, and it makes onResult
     * append the page instead of replacing the list.
     */
    public void loadMore()
    {
        AppPrefs.displayMode = AppPrefs.DisplayMode.getEventMore;
        new DataLoadTask(this,eventType).execute( offset, pageSize,buildWhereClause());
    }

    /**
     * Requests the page at offset, which reloadTotals has reset to 0.
     */
    public void loadFirstPage()
    {
        AppPrefs.displayMode = AppPrefs.DisplayMode.getEvent;
        new DataLoadTask(this,eventType).execute( offset, pageSize,buildWhereClause());
    }

    /**
     * Print and export both need a positive record count. They then request every row from 0 to
     * total in GetAllEvent mode; export also sets exporting, so onResult sends the rows to Excel.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnSearch)  showSearchDialog();
        else if(v.getId() == R.id.btn_print)
            if (total > 0.0)
            {
                progressDialog.setMessage("جاري تحضير البيانات ... يرجى الانتظار");
                progressDialog.show();
                AppPrefs.displayMode = AppPrefs.DisplayMode.GetAllEvent;
                // total is a Double, so the row count is passed to DataLoadTask as a Double.
                new DataLoadTask(this,eventType).execute(0  ,total ,buildWhereClause());
            } else ToastHelper.normal(this, "لا توجد سجلات", Toast.LENGTH_SHORT).show();

        else if(v.getId() == R.id.btn_export)
            if (total > 0.0)
            {
                progressDialog.setMessage("جاري تحضير البيانات ... يرجى الانتظار");
                progressDialog.show();
                AppPrefs.displayMode = AppPrefs.DisplayMode.GetAllEvent;
                exporting = true;
               new DataLoadTask(this,eventType).execute(0  ,total ,buildWhereClause());
            } else ToastHelper.normal(this, "لا توجد سجلات", Toast.LENGTH_SHORT).show();
        else if(v.getId() == R.id.chkAlert) {
            // Stores that the alert should no longer be shown, and hides the banner now.
            StorageUtil.setEventAlertShown(this, false);
            alertLayout.setVisibility(LinearLayout.GONE);
        }
        else if(v.getId() == R.id.btnDeleteEvent) {
            // Opens the backup screen.
            startActivity(new Intent(this,backup.class));
        }
    }

    /**
     * Returns early when the device is locked. Otherwise it reads the passed arguments, builds the
     * filters and views, and starts the first totals load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resource id is shifted by the offset LayoutVariant returns for this context.
        setContentView(( LayoutVariant.getOffset(this) + R.layout.activity_eventmain));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); StrictMode.setVmPolicy(builder.build());}
        // When locked, a decoded message is shown, CheckDataActivity is started and this activity
        // finishes before any setup.
        if (DeviceIdentity.mode== DeviceIdentity.AccessMode.LOCKED) {AppPrefs.showToast(this,  Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);  startActivity(new Intent(this,CheckDataActivity.class)); finish();return;}
        database = TahweelDatabase.getInstance(this);
        eventType = "event";
        // Arial from the app assets with Identity-H encoding, so Arabic text can be written to the
        // PDF.
        pdfFont = FontFactory.getFont("assets/fonts/arial.ttf", BaseFont.IDENTITY_H);
        // ArgChecks.remove returns each passed value; a missing one becomes an empty list or
        // string.
        profileWhere = (List) ArgChecks.remove("profileWhere");
        if (profileWhere == null) profileWhere = new ArrayList();
        // Must run after profileWhere is set, because it reads that list.
        buildProfileFilter();
        account = (String) ArgChecks.remove("account");
        if (account == null) account = "";
        customWhere = (String) ArgChecks.remove("customWhere");
        if (customWhere == null) customWhere = "";
        String from = AppPrefs.defaultDate;
        // With no account and no custom filter the range covers today only; otherwise it starts at
        // AppPrefs.defaultDate. The range always ends at the current date.
        if (account.isEmpty() && customWhere.isEmpty()) {from = AppPrefs.getCurrentDate();}
        dateWhere = String.format("  AND ( date between '%s' AND '%s')", from, AppPrefs.getCurrentDate());
        // bindViews must run before the showError branch, which checks failRadio.
        bindViews();
        showError = (String) ArgChecks.remove("showErorr");
        if (showError == null) showError = "";
        // Only the value "yes" selects the failure filter.
        if (showError.equals("yes")) {resultFilter= " AND result = 0 ";failRadio.setChecked(true);}
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Stays an empty list until the first page replaces it.
        items = new ArrayList<>();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            // Requests the next page when the last visible row nears the loaded end and rows remain
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // items.size() == offset holds only when every requested page has arrived.
                // Example: 15 rows loaded and the last visible row at 3 give last = 18; since 15
                // <= 18, another page is requested if 15 is below total.
                Integer last = lastVisibleItem + pageSize;
                if ( items.size() == offset && items.size() <= last && offset < total )
                {
                    loadMore();
                    // offset advances as soon as the request is sent rather than when it returns,
                    // so no other page is asked for until this one has arrived.
                    offset += pageSize;
                }
            }
        });
        // With showError set, checking failRadio above has already reloaded.
        if (!showError.equals("yes")) reloadTotals();
        updatePermissionViews();
        // The alert banner starts hidden. It is shown only when the stored flag allows it and the
        // database has more than 3000 cash events.
        boolean show = StorageUtil.isEventAlertShown(this);
        alertLayout.setVisibility(LinearLayout.GONE);
        if (show) {
            long counts = database.countCashEvents();
            if (counts > 3000) alertLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }
}
