/*
 * Shows one account's statement and lets the user add payments or earlier debts for it. onCreate
 * reads the arguments and calls reload, which asks for the totals; when they arrive onResult fills
 * the four total views and, if there are rows, asks for the first page. The scroll listener then
 * asks for later pages, and the print and export buttons ask for every row in one task, whose
 * reply goes to writePdf or exportExcel. offset, total and items are shared by paging and
 * exporting, and total stays 0 until the totals reply arrives, so no page or export can be
 * requested before it.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import toast.ToastHelper;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.WidthRatioDialogFragment;
import app.model.ArgChecks;
import app.model.DataLoadCallback;
import app.model.PdfHeaderEvent;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.Cell;
import jxl.CellView;
import jxl.WorkbookSettings;

/**
 * Paged statement screen for an account. It shows the running totals, loads rows 15 at a time
 * while the user scrolls, and exports all rows to PDF or Excel. onResult handles every reply, and
 * the global AppPrefs.displayMode set just before each task decides how the reply is read; each
 * task keeps that mode for its own reply in replyMode.
 */
public class statment_detail extends AppCompatActivity implements View.OnClickListener, DataLoadCallback {

    /**
     * Rows per page: it is the limit passed to each page task and the step by which offset grows.
     */
    private final Integer pageLimit=15;
    private String source;
    private LinearLayout actionsLayout1,actionsLayout2,layoutLeft0,layoutLeft;
    /**
     * True while the two action rows are shown; the t0 button reads it to choose between
     * expandActions and collapseActions.
     */
    private boolean expanded;
    /**
     * One font shared by every PDF paragraph; createTitleTable and writePdf change its size in
     * place, so each cell takes whatever size was set last.
     */
    private Font font;
    private ImageButton fab1Button,fab2Button,toggleButton;
    public StatementAdapter adapter;
    public RecyclerView recyclerView;
    private int firstVisible;
    private int lastVisible;
    public android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Rows shown by the list; a getPay reply replaces it with the reply's list and a getPayMore
     * reply appends to it.
     */
    public List items =new ArrayList();
    /**
     * Offset of the next page to request. It is reset to 0 by reload, advanced by pageLimit after
     * a first page and before each scroll page's reply.
     */
    Integer offset=0;
    public boolean dataLoaded ;
    public  TextView exportButton;
    public TextView printButton;
    /**
     * Row count taken from the totals reply; it caps paging and is the limit used when every row
     * is fetched for print or export.
     */
    Integer total=0;

    TextView transView, balanceView, payView, cashView, deptView;
    /**
     * Filter argument passed unchanged to every load task.
     */
    private String where="";
    /**
     * Set only by the export button, so a full-list reply goes to Excel when set and to PDF when
     * clear.
     */
    private boolean exportPending = false;
    private ProgressDialog progressDialog;
    /**
     * The display mode of the task whose reply onResult is handling.
     */
    private AppPrefs.DisplayMode replyMode;
    private Subscriber account;
    TahweelDatabase database;

    /**
     * Hides both action rows and transView and animates their offsets back to 0, undoing
     * expandActions.
     */
    private void collapseActions()
    {
        expanded = false;
        actionsLayout1.setVisibility(View.GONE);
        actionsLayout2.setVisibility(View.GONE);
        actionsLayout1.animate().translationY(0);
        actionsLayout2.animate().translationY(0);
        transView.setVisibility(View.GONE);
    }

    /**
     * Reads the totals reply by position: index 0 payments, 1 supplies, 2 debts, 3 the row count,
     * each from its count field. The balance is |debts| - |payments|. Example: debts -500 and
     * payments 200 give 300; for "pay" a positive result takes the label "لنا", and for "purch" it
     * keeps "له" and only a negative one takes "لنا". A zero balance gets no label. Any other
     * source keeps the signed value and shows no label. The row count is stored in total and also
     * returned.
     */
    private int bindTotals(List list){

        total=((TransactionRecord)list.get(3)).count;
        int sumPay     = ((TransactionRecord)(list.get(0))).count;
        int sumSupply  = ((TransactionRecord) (list.get(1))).count;
        int dept       = ((TransactionRecord) (list.get(2))).count;
        int sumDept = Math.abs(dept) - Math.abs(sumPay) ;
        payView.setText(AppPrefs.formatNumber(sumPay));
        cashView.setText(AppPrefs.formatNumber(sumSupply));
        deptView.setText(AppPrefs.formatNumber(Math.abs(dept)));
        Integer value=sumDept;
        String s = "له";
        String sign = "";
        // source is compared with equals here, which is why onCreate closes the screen when it is
        // null.
        if (source.equals("pay")) {
            if (sumDept > 0) {
                s =  "لنا";
            }
            else if (sumDept == 0) {
                s ="";
            }
            value = Math.abs( sumDept);
            sign = s;

        }
        else if (source.equals("purch")) {

            if (sumDept == 0) {
                s =  "";
            }
            else if (sumDept < 0) {
                s =  "لنا";
            }


            value = Math.abs( sumDept);
            sign = s;
        }
        String res = AppPrefs.formatNumber(value) + " " +  sign;
        balanceView.setText(res);
        return total;
    }

    /**
     * Widens each sheet column to fit its longest text. jxl widths are in 1/256 of a character, so
     * a longest value of 12 characters gives 12 * 256 + 100 = 3172.
     */
    private void autoSizeColumns(WritableSheet sheet) {
        for (int column = 0; column < sheet.getColumns(); ++column) {
            Cell[] cells = sheet.getColumn(column);
            // A column with no cells is left at its default width.
            if (cells.length == 0) {
                continue;
            }

            // Initialize to a value impossibly low
            int sheetMaxCol = -1;
            int k =0;
            while(k < cells.length) {
                if(cells[k].getContents().length() > sheetMaxCol) {
                    String content = cells[k].getContents();
                    // Null or empty contents never raise the maximum, so a column holding only
                    // empty cells keeps -1 and its width is left unchanged.
                    if(content != null && !content.isEmpty()) {
                        // The trimmed length is stored, so leading and trailing spaces do not
                        // widen the column.
                        sheetMaxCol = content.trim().length();
                    }
                }
                k++;
            }

            if (sheetMaxCol != -1) { // set the column width
                // The width is capped at 255 characters, about 65380 units.
                if (sheetMaxCol > 255) {
                    sheetMaxCol = 255; // cap at 255
                }

                CellView colView = sheet.getColumnView(column);
                colView.setSize(sheetMaxCol * 256 + 100);
                sheet.setColumnView(column, colView);
            }
        }
    }

    /**
     * Shows transView, semi-transparent, and slides the two action rows up by two different
     * dimensions so they stack above the toggle button.
     */
    private void expandActions()
    {
        expanded = true;
        transView.setVisibility(View.VISIBLE);
        actionsLayout1.setVisibility(View.VISIBLE);
        actionsLayout2.setVisibility(View.VISIBLE);
        transView.setAlpha(0.8f);
        actionsLayout1.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        actionsLayout2.animate().translationY(-getResources().getDimension(R.dimen.standard_105));
    }

    /**
     * Builds a one-column borderless table holding one paragraph, laid out right to left so Arabic
     * text is shaped and ordered correctly. Setting the size changes the shared font, so later
     * text keeps this size until it is set again.
     */
    private PdfPTable createTitleTable(String title,float size,int align) {
        PdfPTable table = new PdfPTable(1);

        font.setSize(size);
        table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        PdfPCell cell = new PdfPCell();
        Paragraph p = new Paragraph(title, font);
        p.setAlignment(align);
        cell.addElement(p);
        cell.setBorder(PdfPCell.NO_BORDER);
        table.addCell(cell);
        return table;
    }
    /**
     * Needs source, layoutLeft, layoutLeft0 and transView already set, which is why onCreate calls
     * it only after reading the arguments and finding those views.
     */
    private void bindViews()
    {
        actionsLayout1  = (LinearLayout) findViewById(R.id.t1);
        actionsLayout2  = (LinearLayout) findViewById(R.id.t2);
        toggleButton    = (ImageButton) findViewById(R.id.t0);
        fab1Button      = (ImageButton) findViewById(R.id.fab1);
        fab2Button      = (ImageButton) findViewById(R.id.fab2);

        // For "open" the toggle and both left layouts are hidden, so the add dialogs can be
        // reached only through fab1, fab2, t1 and t2.
        if(source.equals("open")){
            toggleButton.setVisibility(View.GONE);
            layoutLeft.setVisibility(View.GONE);
            layoutLeft0.setVisibility(View.GONE);
        }

        fab1Button.setOnClickListener(this);
        fab2Button.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        actionsLayout1.setOnClickListener(this);
        actionsLayout2.setOnClickListener(this);
        transView.setOnClickListener(this);
    }

    private void openPdf(File file) {
        AppPrefs.shareFile (file.getAbsolutePath(),this);
    }

    /**
     * Writes Report.pdf under /_PDF on external storage and replaces any earlier file, then shares
     * it. The progress dialog is dismissed on success, and on failure with the error shown.
     */
    private void writePdf(List list) {
        // The directory is made with mkdir, so only its last level is created if missing.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/_PDF";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }

        String reportPath = path + "/Report.pdf";
        File pdfFile = new File(reportPath);
        Rectangle pageSize = PageSize.A4;
        // Zero left and right margins with 50 at top and bottom; the table's 90 percent width
        // keeps it off the edges.
        Document pdfDocument = new Document(pageSize, 0, 0, 50, 50);
        try {

            PdfWriter writer = PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfFile));
            pdfDocument.open();
            pdfDocument.setPageSize(pageSize);
            pdfDocument.addCreationDate();
            pdfDocument.addAuthor("tahweelpro tahweel");
            pdfDocument.addCreator("tahweelpro tahweel");
            // The header event is given this activity, set before any page content is added so it
            // runs on every page.
            PdfHeaderEvent event = new PdfHeaderEvent();
            event.activity = this;
            writer.setPageEvent(event);
            // The title takes the code of the last row first and of the first row second, so it
            // reads oldest to newest when the rows come newest first. An empty list would fail
            // here, but print is only allowed when total is above 0.
            pdfDocument.add(createTitleTable(String.format("كشف الحساب من تاريخ %s الى تاريخ %s\r\n\r\n",
                    ((TransactionRecord)list.get(list.size()-1)).code,
                    ((TransactionRecord)list.get(0)).code),16,Paragraph.ALIGN_CENTER));


            // Relative widths for the eight columns, in the same order as the header cells added
            // below.
            float[] columnWidths = new float[]{1.5f, 1.5f, 1.5f, 3.0f, 2.0f, 3.0f, 2.0f, 1.2f};
            PdfPTable table = new PdfPTable(8);
            table.setWidthPercentage(90.0f);
            table.setWidths(columnWidths);
            font.setSize(15f);
            table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            table.getDefaultCell().setHorizontalAlignment(Paragraph.ALIGN_CENTER);
            table.getDefaultCell().setVerticalAlignment(Paragraph.ALIGN_CENTER);
            table.addCell(new Paragraph("م", font));
            table.addCell(new Paragraph("التاريخ", font));
            table.addCell(new Paragraph("الحساب", font));
            table.addCell(new Paragraph("الرقم", font));
            table.addCell(new Paragraph("النموذج", font));
            table.addCell(new Paragraph("الرصيد", font));
            table.addCell(new Paragraph("المبلغ", font));
            table.addCell(new Paragraph("العملية",font));
            // Marks the first row as a header so iText repeats it on every page of a long
            // statement.
            table.setHeaderRows(1);
            // Styles the header cells already added: gray background, 25 high, centred both ways.
            PdfPCell[] cells = table.getRow(0).getCells();

            for (int i = 0; i < cells.length; i++) {
                cells[i].setBackgroundColor(AppPrefs.lightGray);
                cells[i].setFixedHeight(25f);
                cells[i].setHorizontalAlignment( Paragraph.ALIGN_CENTER);
                cells[i].setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
            }
            font.setSize(10f);
            for (int k = 0; k < list.size(); k++) {

                // The first cell is the 1-based row number, gray like the header, so each data row
                // starts with a shaded index.
                Paragraph p = new Paragraph(String.valueOf(k + 1), font);
                p.setExtraParagraphSpace(20f);
                PdfPCell cell = new PdfPCell(p);
                p.setAlignment(Paragraph.ALIGN_CENTER);
                cell.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                cell.setFixedHeight(20f);
                cell.setBackgroundColor(AppPrefs.lightGray);
                table.addCell(cell);

                p = new Paragraph(((TransactionRecord) list.get(k)).code, font);
                p.setExtraParagraphSpace(20) ;
                cell = new PdfPCell(p);
                p.setAlignment(Paragraph.ALIGN_CENTER);
                cell.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
                cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
                cell.setBackgroundColor(BaseColor.WHITE);
                table.addCell(cell);
                table.addCell(new Paragraph(((TransactionRecord) list.get(k)).phone, font));

                // This column shows the name, or the note when the name is empty; the values "p"
                // and "0" are blanked. Example: name "" and note "0" give an empty cell.
                String col6Value = "";
                if (!((TransactionRecord) list.get(k)).name.isEmpty())
                    col6Value = ((TransactionRecord) list.get(k)).name;
                else if (!((TransactionRecord) list.get(k)).note.isEmpty())
                    col6Value = ((TransactionRecord) list.get(k)).note;

                if (col6Value.isEmpty() || col6Value.equals("p") || col6Value.equals("0"))
                    col6Value = "";

                table.addCell(new Paragraph(col6Value, font));
                table.addCell(new Paragraph(((TransactionRecord) list.get(k)).reference, font));
                // A zero amount prints as an empty cell instead of 0.
                col6Value = ((TransactionRecord) list.get(k)).amount == 0 ? "" : AppPrefs.doubleToString(((TransactionRecord) list.get(k)).amount);
                table.addCell(new Paragraph(col6Value, font));

                table.addCell(new Paragraph(String.valueOf(  (((TransactionRecord) list.get(k)).count)), font));
                col6Value = "";

                // The operation label comes from prefix and transactionId: "p" with 1 or -1 picks
                // the payment or earlier-debt label (the same values fab1 and fab2 pass to
                // AddPaymentDialog), "y" and "n" pick the two transfer labels, and anything else
                // leaves the cell empty.
                if (((TransactionRecord) list.get(k)).prefix.equals("p") && ((TransactionRecord) list.get(k)).transactionId ==1)
                    col6Value = "دفعة";
                else if (((TransactionRecord) list.get(k)).prefix.equals("p") && ((TransactionRecord) list.get(k)).transactionId==-1)
                    col6Value = "دين سابق";
                else if (((TransactionRecord) list.get(k)).prefix.equals("y") )
                    col6Value = "تحويل نقدي";
                else if (((TransactionRecord) list.get(k)).prefix.equals("n"))
                    col6Value = "تحويل بالدين";

                table.addCell(new Paragraph(col6Value, font));
            }
            pdfDocument.add(table);
            // The two closing lines copy the text bindTotals put in the four total views, so the
            // PDF shows the same formatted totals as the screen.
            pdfDocument.add(createTitleTable(String.format("مجموع التحويل النقدي %s مجموع الديون %s",
                    cashView.getText().toString(),
                    deptView.getText().toString()),15,Paragraph.ALIGN_CENTER));
            pdfDocument.add(createTitleTable(String.format(" مجموع الدفعات %s المبلغ المتبقي %s",
                    payView.getText().toString(),
                    balanceView.getText().toString()),15,Paragraph.ALIGN_CENTER));
            pdfDocument.close();
            // The file is shared only after close, when it has been fully written.
            openPdf(pdfFile);
            progressDialog.dismiss();
        } catch (DocumentException | FileNotFoundException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            ToastHelper.normal(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResult(Object data){
        // Totals reply. With rows, the first page is requested and the list stays hidden until it
        // arrives; with none, the warning is shown, the paging state is reset and control falls
        // through to show the empty list.
        if (replyMode==AppPrefs.DisplayMode.getPayTotal){
            try {
                total = bindTotals((List)data);
                if (total>0) {
                    loadPage();
                    return;
                }
                ToastHelper.warning(this,"لا توجد سجلات",Toast.LENGTH_SHORT).show();
                offset = 0;
                items.clear();
            }
            catch (Exception ex){
                // A reply that cannot be read as totals leaves the list hidden.
                return;
            }
        }
        else if (replyMode==AppPrefs.DisplayMode.getPayMore){
            List page = data==null ?null :(List)data;
            // Appends a scroll page and reports the rows it added.
            if (items.size()<=total && page!=null){
                this.items.addAll(page);
                adapter.notifyItemRangeInserted(items.size() - page.size(), page.size());
            }
            return;
        }
        else if (replyMode==AppPrefs.DisplayMode.getPay) {
            try {
                // First page reply: the list is replaced and a new adapter built over it, after
                // which offset moves past this page.
                items = (List) data;
                this.adapter = new StatementAdapter(this.items,this,this,getFragmentManager(), this.source);
                recyclerView.setAdapter(this.adapter);
                this.adapter.notifyDataSetChanged();
                offset = offset + pageLimit;
                dataLoaded = true;
            }
            catch (Exception ex){
                return;
            }
        }
        else {
            // Full-list reply for print or export. exportPending picks the format and is cleared
            // after an Excel export. The rows stay local; the items field stays the adapter's list.
            if (replyMode==AppPrefs.DisplayMode.GetAllEvent_PAY){
                List items = (List) data;
                if (exportPending){
                    exportExcel(items);
                    exportPending=false;
                }else
                    writePdf(items);
            }
            return;
        }
        try {
            recyclerView.setVisibility(View.VISIBLE);
        }
        catch (Exception ex){
            // ignored
        }
    }

    /**
     * Writes data.xls under tahweelpro/export on external storage, with row 0 as the header and
     * one row per record from row 1, then shares it. Example: 40 records fill rows 1 to 40 and the
     * two total lines go to rows 41 and 42 in column 3.
     */
    public void exportExcel(List list){
        try {
            //first create excel file

            File directory = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/export/");
            if (!directory.exists())
                directory.mkdirs();
            File file = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/export/data.xls");
            WorkbookSettings wbSettings = new WorkbookSettings();
            // The workbook locale is set to Arabic (Syria) before creating the workbook, since jxl
            // takes settings only at creation.
            wbSettings.setLocale(new Locale("ar", "SY"));
            WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
            WritableSheet sheet = workbook.createSheet("sheet1", 0);

            sheet.addCell(new Label(0, 0, "الاسم"));
            sheet.addCell(new Label(1, 0, "الرقم"));
            sheet.addCell(new Label(2, 0, "الكود"));
            sheet.addCell(new Label(3, 0, "الرصيد"));
            sheet.addCell(new Label(4, 0, "االسعر"));
            sheet.addCell(new Label(5, 0, "التاريخ"));
            sheet.addCell(new Label(6, 0, "التوقيت"));
            sheet.addCell(new Label(7, 0, "النوع"));

            for (int k = 0; k < list.size(); k++) {

                TransactionRecord r= (TransactionRecord) list.get(k);
                sheet.addCell(new Label(0, k + 1, r.phone));
                // The note and name cells blank the values "0" and "p", as the PDF does for its
                // name column.
                sheet.addCell(new Label(1, k + 1, r.note.equals("0") || r.note.equals("p") ? "" : r.note));
                sheet.addCell(new Label(2, k + 1, r.name.equals("0") || r.name.equals("p") ? "" : r.name));

                String col = r.amount==0? "":AppPrefs.doubleToString(r.amount);
                sheet.addCell(new Label(3, k + 1, col));
                // count is passed through doubleToString here, while the PDF prints it with
                // String.valueOf.
                sheet.addCell(new Label(4, k + 1, AppPrefs.doubleToString(r.count)));
                sheet.addCell(new Label(5, k + 1, r.code));
                sheet.addCell(new Label(6, k + 1, r.date));
                col = "";
                
                if (r.prefix.equals("p") && r.transactionId ==1)
                    col = "دفعة";
                else if (r.prefix.equals("p") && r.transactionId==-1)
                    col = "دين سابق";
                else if (r.prefix.equals("y") )
                    col = "تحويل نقدي";
                else if (r.prefix.equals("n"))
                    col = "تحويل بالدين";

                sheet.addCell(new Label(7, k + 1, col));
            }
            String dateTotal = String.format("مجموع التحويل النقدي %s مجموع الديون %s",cashView.getText().toString(),deptView.getText().toString());
            String recordsTotal = String.format(" مجموع الدفعات %s المبلغ المتبقي %s",payView.getText().toString(),balanceView.getText().toString());
            sheet.addCell(new Label(3, list.size()+1, dateTotal));
            sheet.addCell(new Label(3, list.size()+2, recordsTotal))   ;
            // Widths are sized after every cell, totals included, has been added, so the long
            // total lines widen column 3.
            autoSizeColumns(sheet);
            // write must come before close; the file is shared only after both succeed.
            workbook.write();
            workbook.close();

            //then share it
            AppPrefs.shareFile(Environment.getExternalStorageDirectory() + "/tahweelpro/export/" + "data.xls",this);

            progressDialog.dismiss();
            ToastHelper.success(getApplication(),"تم التصدير الى \ntahweelpro\\export",Toast.LENGTH_SHORT).show();

        } catch (jxl.write.WriteException | IOException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            ToastHelper.normal(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a fresh load: the list is hidden until onResult shows it, and the totals task gets
     * only the filter, with no offset or limit.
     */
    public void reload()
    {
        recyclerView.setVisibility( View.GONE);
        items.clear();
        offset =0;
        AppPrefs.displayMode=AppPrefs.DisplayMode.getPayTotal;
        newLoadTask().execute(where);
    }

    public void loadMore() {

        // The mode must be set before the task is made, which keeps it for onResult.
        AppPrefs.displayMode=AppPrefs.DisplayMode.getPayMore;
        newLoadTask()
                .execute(offset, pageLimit,where);
    }

    /**
     * Called only from the totals reply; its reply replaces the list instead of appending.
     */
    public void loadPage() {

        AppPrefs.displayMode=AppPrefs.DisplayMode.getPay;
        newLoadTask()
                .execute(offset, pageLimit,where);


    }

    /**
     * A task for the current AppPrefs.displayMode. Its reply reaches onResult in that mode even when
     * a later request has set another one.
     */
    private DataLoadTask newLoadTask() {
        // The mode is read once, when the task is built, so each task carries the mode that was
        // current at its own request.
        final AppPrefs.DisplayMode mode = AppPrefs.displayMode;
        return new DataLoadTask(this, source) {
            @Override
            protected void onPostExecute(Object result) {
                // replyMode is set just before the base class handles the result, so onResult sees
                // this task's mode even if a later request changed AppPrefs.displayMode.
                replyMode = mode;
                super.onPostExecute(result);
            }
        };
    }

    @Override
    public void onClick(View v) {

        // Every click is checked against the lock first; when locked the message is shown, the
        // check screen is opened and this screen closes whatever was tapped.
        if (DeviceIdentity.mode==DeviceIdentity.AccessMode.LOCKED){
            AppPrefs.showToast(this,Base64SwapDecoder.decodeText( getString(R.string.ddgdg)),Toast.LENGTH_LONG);
            Intent intent = new Intent(this, CheckDataActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            if (v.getId()==R.id.trans){
                collapseActions();
            }
            else if (v.getId()==R.id.btn_export){
                // total is 0 until a totals reply with rows arrives, so export is refused before
                // that.
                if (total <= 0){
                    ToastHelper.warning(this,"لا توجد سجلات",Toast.LENGTH_SHORT).show();
                }else{
                    progressDialog.setMessage("جاري تحضير البيانات ... يرجى الانتظار");
                    progressDialog.show();
                    AppPrefs.displayMode = AppPrefs.DisplayMode.GetAllEvent_PAY;
                    exportPending =true;
                    // Asks for all rows at once: offset 0 with total as the limit.
                    newLoadTask()
                            .execute(0, total, where);
                }
            }
            else if (v.getId()==R.id.btn_print ){
                if (total <= 0){
                    ToastHelper.warning(this,"لا توجد سجلات",Toast.LENGTH_SHORT).show();
                }else {
                    progressDialog.setMessage("جاري تحضير البيانات ... يرجى الانتظار");
                    progressDialog.show();
                    // Same full-list request as export but with exportPending left as it is, so
                    // onResult writes the PDF.
                    AppPrefs.displayMode = AppPrefs.DisplayMode.GetAllEvent_PAY;
                    newLoadTask()
                            .execute(0, total, where);
                }
            }
            else if (v.getId()==R.id.t1 || v.getId()==R.id.fab1){
                collapseActions();
                collapseActions();
                WidthRatioDialogFragment dialog = null;
                // "pay" opens the payment dialog with 1 and hands it the account; "purch" and
                // "open" build a new record holding the account's group and name and open the
                // purchase dialog with "u". Any other source opens nothing.
                if (source.equals("pay")){
                    dialog = AddPaymentDialog.newInstance(0,1,null,"دفعة من الزبون ","pay");
                    ((AddPaymentDialog)dialog).selectedAccount=account;
                }
                else if (source.equals("purch") || source.equals("open")){
                    TransactionRecord m= new TransactionRecord();
                    m.flag=account. groupId;
                    m.status =0;
                    m.phone=account.name;
                    dialog = PurchaseDialog.newInstance(0,"u", m, "اضافة دفعة للموزع " + account.name,"purch");
                }
                else return;
                dialog.show(getFragmentManager(),null);
            }
            else if (v.getId()==R.id.t2|| v.getId()==R.id.fab2){
                collapseActions();
                WidthRatioDialogFragment dialog = null;
                if (source.equals("pay")){

                    // Same choice as fab1, but with -1 for "pay" and "h" for "purch" and "open",
                    // giving the debt form of each dialog.
                    dialog = AddPaymentDialog.newInstance(0,-1,null,"دين لنا على الزبون","pay");
                    ((AddPaymentDialog)dialog).selectedAccount=account;
                }
                else if (source.equals("purch") || source.equals("open")){
                    TransactionRecord m= new TransactionRecord();
                    m.flag=account. groupId;
                    m.status =0;
                    m.phone=account.name;
                    dialog = PurchaseDialog.newInstance(0,"h", m, "اضافة دين سابق للموزع " + account.name,"purch");
                }
                else return;
                dialog.show(getFragmentManager(),null);
            }
            else if (v.getId()==R.id.t0 ){
                // The toggle flips between the two states using the expanded flag.
                if (!expanded) {
                    expandActions();
                }
                else{
                    collapseActions();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statment_detail);
        if (DeviceIdentity.mode==DeviceIdentity.AccessMode.LOCKED){
            AppPrefs.showToast(this, Base64SwapDecoder.decodeText( getString(R.string.ddgdg)),Toast.LENGTH_LONG);
            Intent intent = new Intent(this, CheckDataActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            database = TahweelDatabase.getInstance(this);
            // source is compared with equals() in several places, so it must not be null. With
            // none handed on (e.g. after the process was restarted) the screen closes.
            source = (String) ArgChecks.get("source");
            if (source == null) { finish(); return; }
            where = (String) ArgChecks.get("where");
            account =  (Subscriber)ArgChecks.remove("account");
            // IDENTITY_H encoding lets the bundled font print Arabic glyphs in the PDF.
            font = FontFactory.getFont("assets/fonts/arial.ttf", BaseFont.IDENTITY_H);
            progressDialog = new ProgressDialog(this);
            recyclerView= (RecyclerView) findViewById(R.id.r_bellItem);
            transView   = (TextView) findViewById(R.id.trans);
            balanceView= (TextView) findViewById(R.id.balance);
            payView= (TextView) findViewById(R.id.pay);
            deptView= (TextView) findViewById(R.id.dept);
            cashView= (TextView) findViewById(R.id.cash);
            layoutLeft = (LinearLayout) findViewById(R.id.obj_L);
            layoutLeft0 = (LinearLayout) findViewById(R.id.obj_L0);
            printButton= (TextView) findViewById(R.id.btn_print);
            exportButton = (TextView) findViewById(R.id.btn_export);
            printButton.setOnClickListener(this);
            exportButton.setOnClickListener(this);
            bindViews();
            layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            // A new list is set before reload so the listener and onResult start from an empty
            // one.
            items = new ArrayList();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                }
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    Integer ref = lastVisible + 1;
                    // fetch the next page once the last loaded row is in view, while records remain
                    // to be loaded
                    boolean loadMore = items.size()==offset && items.size() <= ref && offset < total ;
                    if (loadMore) {
                        loadMore();
                        offset = offset + pageLimit;
                    }

                }
            });
            // The first load starts here; collapseActions then sets the action rows' hidden state
            // at startup.
            reload();
            collapseActions();
        }
    }
}
