/*
 * An activity that lists transaction records from TahweelDatabase, totals them, and exports them
 * to spreadsheet or PDF files for sharing. Records are fetched by phone, by code or by a profile,
 * date and caller filter, then split into ok and fail groups on their title. The radio buttons
 * choose which group and which totals are shown. Choosing a spinner item, a date, a status or a
 * search submit all run refreshList, which calls loadEvents and then clears the running totals.
 * The activity also shows a prompt while USSDService is not among the enabled accessibility
 * services.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.model.AccountAdapter;
import app.model.ArgChecks;
import app.model.PdfExporter;
import app.model.ScreenOrientation;

import toast.ToastHelper;

import app.layout.LayoutVariant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;

public class eventlist extends AppCompatActivity implements View.OnClickListener{
    TahweelDatabase repository;
    RecyclerView recyclerView;
    TextView totalView,sumView,debtView,deptLabel,gainLabel,fromLabel,toLabel,activateView;
    ImageButton shareButton,pdfButton ;
    private TextView cashSumView;
    private Spinner profileSpinner;
    private List profiles;
    public String searchText = "";
    /**
     * These are read from the launching intent in onCreate before the spinner is set up, so the
     * first refresh already sees them.
     */
    int type = 0,customerFlag=0,publicCustomer;
    int callId,profileId=1;
    EventListAdapter adapter;
    Statement selectedProfile;
    /**
     * loadEvents sets events to the full fetched list and appends to okEvents and failEvents,
     * which resetTotals replaces after every refresh.
     */
    List events,okEvents = new ArrayList(),failEvents = new ArrayList();
    /**
     * These running sums only grow inside loadEvents. refreshList reads them and then calls
     * resetTotals, so one refresh never adds onto the previous one.
     */
    double okAmount = 0,failAmount = 0,okDebt=0,failDebt=0,okGain=0,failGain=0,okCash=0,failCash=0;
    TextView toDateView,fromDateView;
    RadioButton allRadio,okRadio,failRadio;
    /**
     * phone and code keep the last values obtained through ArgChecks. statusFilter starts as "ok"
     * to match okRadio, which onCreate checks.
     */
    String phone = "",code = "",statusFilter = "ok";
    LinearLayout headerLayout,footerLayout;

    /**
     * Sizes each column of the sheet to its text. For each cell whose raw text is longer than the
     * value stored so far, it stores that cell's trimmed length, then turns the stored length into
     * a width.
     */
    private void autoSizeColumns(WritableSheet sheet) {
        int maxColumnWidth = 255;

        for (int column = 0; column < sheet.getColumns(); column++) {
            Cell[] cells = sheet.getColumn(column);
            if (cells.length == 0) {
                continue;
            }
            int longestTextLength = -1;

            for (int i = 0; i < cells.length; i++) {
                if (cells[i].getContents().length() > longestTextLength) {
                    String text = cells[i].getContents();
                    if ((text != null) && (!text.isEmpty())) {
                        longestTextLength = text.trim().length();
                    }
                }
            }

            // A column where no cell had text keeps its current width.
            if (longestTextLength == -1) {
                continue;
            }

            // Capping at 255 characters limits the width to 256 * 255 + 100 = 65380 units.
            if (longestTextLength > maxColumnWidth) {
                longestTextLength = maxColumnWidth;
            }
            CellView columnView = sheet.getColumnView(column);
            // Width is 256 units per character plus a margin, so a 5-character text gives 256 * 5
            // + 100 = 1380.
            columnView.setSize(256 * (longestTextLength) + 100); // set width
            sheet.setColumnView(column, columnView);
        }
    }

    /**
     * Picks one source of records. A non-empty phone comes first, then a non-empty code, and
     * otherwise the date, profile and type filter. It then adds each record to one group and its
     * sums. callList is the string refreshList received, and it goes only to filterEvents.
     */
    private void loadEvents(String callList) {
        String selectedCalls = "";

        // For a customer view, this fragment limits rows to the current callId. It ends in AND and
        // is handed to filterEvents unchanged.
        if(customerFlag==1) selectedCalls = "callid = CAST('"+callId+"' as INTEGER)   AND ";
        else selectedCalls = "";

        String phone = (String) ArgChecks.getValue("phone");
        String code = (String) ArgChecks.getValue("code");

        // A null from ArgChecks falls back to the value kept from earlier, and the result is
        // stored back. A phone given once therefore keeps steering later refreshes.
        if(phone == null) phone = this.phone;
        this.phone = phone;

        if(code == null) code = this.code;
        this.code = code;

        if(phone != null && !phone.isEmpty()){
            searchText = this.phone;
            events = repository.getEventsByPhone(this.phone);
            headerLayout.setVisibility(View.GONE);
        }else if (this.code == null || this.code.isEmpty()) {
            events = repository.filterEvents(String.valueOf(callId), toDateView.getText().toString(), fromDateView.getText().toString(), callList, selectedCalls, profileId, type);
        } else {
            searchText = this.code;
            events = repository.getEventsByCode(this.code);
            headerLayout.setVisibility(View.GONE);
        }

        // A record whose title contains an error keyword goes to the fail group, and every other
        // record goes to ok. Amount and balance are always added. count goes to cash when prefix
        // is "y" and to debt otherwise. For example, an ok record with amount 100, count 5 and
        // prefix "y" adds 100 to okAmount and 5 to okCash.
        for (Object obj : events ) {
            TransactionRecord r = (TransactionRecord) obj;
            if ( AppPrefs.containsErrorKeyword(r.title) ){
                failEvents.add(r);
                failAmount+=r.amount;
                if (r.prefix.equals("y")) {
                    failCash+=r.count;
                } else {
                    failDebt+=r.count;
                }
                failGain += r.balance;
            } else {
                okEvents.add(r);
                okAmount+=r.amount;
                if (r.prefix.equals("y")) {
                    okCash+=r.count;
                } else {
                    okDebt+=r.count;
                }
                okGain += r.balance;
            }
        }
    }

    private void updateFooterVisibility() {
        // The footer is hidden only when all three hold: the admin user is "user", enableperm is
        // "1" and showtotal is "1". Any other mix shows it.
        if ( !(Objects.equals(AppPrefs.adminUser, "user") && AppPrefs.getSimLabel("enableperm").equals("1") && (AppPrefs.getSimLabel("showtotal").equals("1"))) ){
            footerLayout.setVisibility(View.VISIBLE);
        } else footerLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the spinner with every profile returned for an empty filter. A selection stores the
     * profile and its serial number as profileId. For public customers it also takes callId from
     * the profile's quantity. It then reloads the list, and this is where selectedProfile first
     * stops being null.
     */
    private void setupProfileSpinner() {
        profiles = repository.getProfiles("");
        AccountAdapter accountAdapter = new AccountAdapter(this, R.layout.prfile_obj, profiles, getLayoutInflater(), this);
        profileSpinner.setAdapter(accountAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                profileId = ((Statement) profiles.get(position)).getSerialNumber();
                selectedProfile = (Statement) profiles.get(position);
                if(publicCustomer == 1) callId = selectedProfile.getQuantity();
                refreshList("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * New lists are created instead of clearing the old ones, because the adapter just built in
     * refreshList still holds the old list objects.
     */
    private void resetTotals() {
        okEvents = new ArrayList<>() ;
        failEvents = new ArrayList<>() ;

        okAmount = 0;
        failAmount = 0;
        okDebt = 0;
        failDebt = 0;
        okGain = 0;
        failGain = 0;
        okCash = 0;
        failCash = 0 ;
    }

    /**
     * Each radio gets its own listener, and a refresh runs only for the button that has just
     * become checked. Switching from ok to fail fires an uncheck on ok, which is ignored, and a
     * check on fail, which sets "fail" and refreshes.
     */
    private CompoundButton.OnCheckedChangeListener createStatusListener() {
        return (buttonView, isChecked) -> {
            if (allRadio.isChecked() && isChecked && buttonView == allRadio) {
                statusFilter = "all";
                refreshList(searchText);
            } else if (okRadio.isChecked() && isChecked && buttonView == okRadio) {
                statusFilter = "ok";
                refreshList(searchText);
            } else if (failRadio.isChecked() && isChecked && buttonView == failRadio) {
                statusFilter = "fail";
                refreshList(searchText);
            }
        };
    }
    /**
     * Builds the "package/class" name of USSDService and checks it against the colon-separated
     * list of enabled accessibility services, ignoring case. It returns false when accessibility
     * is off, when the setting is missing (which leaves 0), when the list is null or when nothing
     * matches.
     */
    private boolean isAccessibilityServiceEnabled(Context context){

        String service = getPackageName() + "/" + USSDService.class.getCanonicalName();

        int accessibilityEnabled = 0 ;
        try { accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v("aaa", "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) { Log.e("aaa", "Error finding setting, default accessibility to not found: " + e.getMessage()); }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v("aaa", "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v("aaa", "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v("aaa", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else { Log.v("aaa", "***ACCESSIBILITY IS DISABLED***"); }
        return false;
    }

    /**
     * Opens on today's date and writes the choice as year/month/day with zero padding. The
     * picker's months start at 0, so index 2 becomes "03", and day 5 becomes "05". The list then
     * reloads with an empty filter.
     */
    private void showDatePicker(TextView dateView) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String selectedDate = year + "/" + AppPrefs.padTwoDigits(month + 1) + "/" + AppPrefs.padTwoDigits(dayOfMonth);
                dateView.setText(selectedDate);
                refreshList("");
            }
        }, year, month, day);


        datePickerDialog.show();
    }

    /**
     * Writes data.xls into tahweelpro/export on external storage. Row 0 holds eight header labels,
     * then one row per record of events, the full fetched list whatever the status filter. Amount
     * and count totals sit in columns 3 and 4 on the row after the last record. With two records,
     * the data goes in rows 1 and 2 and the totals in row 3. It returns true once the file is
     * written and false after a write or IO error.
     */
    public boolean exportExcel(){
        try{
            File wbFilePath = new File(Environment.getExternalStorageDirectory()+"/tahweelpro/export/","data.xls");
            WorkbookSettings wbSettings = new WorkbookSettings();
            wbSettings.setLocale(new Locale("ar", "SY"));// locale arabic
            WritableWorkbook workbook = Workbook.createWorkbook(wbFilePath, wbSettings);
            WritableSheet excelSheet = workbook.createSheet("sheet1", 0);
            excelSheet.addCell(new Label(0,0,"الاسم"));
            excelSheet.addCell(new Label(1,0,"الرقم"));
            excelSheet.addCell(new Label(2,0,"الكود"));
            excelSheet.addCell(new Label(3,0,"الرصيد"));
            excelSheet.addCell(new Label(4,0,"االسعر"));
            excelSheet.addCell(new Label(5,0,"التاريخ"));
            excelSheet.addCell(new Label(6,0,"التوقيت"));
            excelSheet.addCell(new Label(7,0,"الدفع"));
            for(int i=0;i < events.size();i++){
                TransactionRecord r = (TransactionRecord) events.get(i);
                excelSheet.addCell(new Label(0, i+1, r.phone));
                excelSheet.addCell(new Label(1, i+1, r.note));
                excelSheet.addCell(new Label(2, i+1,r.name));
                excelSheet.addCell(new Label(3, i+1,AppPrefs.doubleToString(r.amount)));
                excelSheet.addCell(new Label(4, i+1,String.valueOf(r.count)));
                excelSheet.addCell(new Label(5, i+1,r.code));
                excelSheet.addCell(new Label(6, i+1,r.date));
                // Column 7 marks the record as cash when prefix is "y" and as debt otherwise, the
                // same split loadEvents uses.
                if(r.prefix.equals("y"))
                    excelSheet.addCell(new Label(7, i+1,"نقدي"));
                else
                    excelSheet.addCell(new Label(7, i + 1, "دين"));
            }
            double totalPrice = 0.0f,totalBalance = 0.0f;
            for(int i = 0; i < events.size();i++)
                totalBalance = totalBalance + ((TransactionRecord) events.get(i)).amount;
            for(int i=0;i < events.size();i++)
                totalPrice = totalPrice + ((TransactionRecord) events.get(i)).count;

            excelSheet.addCell(new Label(3, events.size() + 1,AppPrefs.doubleToString(totalBalance)));
            excelSheet.addCell(new Label(4, events.size() + 1,AppPrefs.doubleToString(totalPrice)));

            // This runs after the totals row is added, so the totals count toward the column
            // widths.
            autoSizeColumns(excelSheet);

            workbook.write();
            workbook.close();
            ToastHelper.makeError(getApplication(),"تم التصدير الى \n"+"tahweelpro\\export", Toast.LENGTH_SHORT).show();
            return true;
        }

        catch (jxl.write.WriteException e) {e.printStackTrace();}

        catch (IOException e) {e.printStackTrace();}
        // A failed export says so, and the caller shares nothing.
        ToastHelper.makeError(getApplication(), "تعذر التصدير", Toast.LENGTH_SHORT).show();
        return false; }

    /**
     * Does nothing until a profile has been chosen. It then loads records, builds the adapter over
     * the list that statusFilter names, and writes that group's totals. "all" uses events together
     * with the sums of both groups. Any exception ends the refresh without a message.
     */
    public void refreshList(String filterString) {
        try {
            if (selectedProfile == null) return;
            loadEvents(filterString);

            Double debts = 0.0, profits = 0.0,cash = 0.0,loss = 0.0;

            if (statusFilter.equals("all")) {
                adapter = new EventListAdapter(this.events,type,getFragmentManager(),searchText);
                debts = okDebt+failDebt;
                cash = okCash+failCash;
                loss = okAmount+failAmount;
                profits =  okGain+failGain;
            }
            if (statusFilter.equals("ok")) {
                adapter = new EventListAdapter(this.okEvents,type,getFragmentManager(),searchText);
                debts = okDebt;
                cash = okCash;
                loss = okAmount;
                profits =  okGain;
            }
            if (statusFilter.equals("fail")) {
                adapter = new EventListAdapter(this.failEvents,type,getFragmentManager(),searchText);
                debts = failDebt;
                cash = failCash;
                loss = failAmount;
                profits =  failGain;
            }

            // Gain goes to totalView, debt to debtView, amount to sumView and cash to cashSumView.
            totalView.setText(AppPrefs.doubleToString(profits));
            debtView.setText(AppPrefs.doubleToString(debts));
            // The amount is rounded to two places only when non-zero. Zero is shown as is.
            loss = (loss != 0) ? AppPrefs.roundTo(loss, 2) : loss;
            sumView.setText(AppPrefs.doubleToString(loss));
            cashSumView.setText(AppPrefs.doubleToString(cash));

            // This has to follow the reads above, since the sums are zeroed here. The adapter
            // keeps the lists it was given because resetTotals swaps in new ones.
            resetTotals();

            this.recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } catch (Exception e) { }
    }

    /**
     * Called from onStart, so coming back from the settings screen hides the prompt once the
     * service is enabled.
     */
    public void updateActivateVisibility() {

        if (!isAccessibilityServiceEnabled(this) ) activateView.setVisibility(View.VISIBLE);
        else activateView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // Opens the system accessibility settings with request code 0 and shows two long toasts
        // about enabling the service.
        if (v.getId() == R.id.activate_response) {
            startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 00);
            AppPrefs.showToast(this,"فعل تحويل من الخدمات في الاسفل",Toast.LENGTH_LONG);
            AppPrefs.showToast(this,"بعد التفعيل اعد تشغيل الجهاز",Toast.LENGTH_LONG);
        }

        else if (v.getId() == R.id.tdatefrom) showDatePicker(fromDateView);

        else if (v.getId() == R.id.tdateto) showDatePicker(toDateView);

        else if (v.getId() == R.id.btn_add) { }
    }

    /**
     * Views must be found before any listener can use them. Intent extras are read before
     * setupProfileSpinner, because a selection refresh needs callId, type, customerFlag and
     * publicCustomer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id is shifted by LayoutVariant's offset, so each selectable layout must
        // declare every view id looked up below.
        setContentView(R.layout.activity_event_list + LayoutVariant.getOffset(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ScreenOrientation.setPortrait(this);
        repository = TahweelDatabase.getInstance(this);
        recyclerView = findViewById(R.id.revent);
        totalView = findViewById(R.id.msum);
        cashSumView = findViewById(R.id.mcash);
        sumView = findViewById(R.id.gsum);
        debtView = findViewById(R.id.gdebt);
        deptLabel = findViewById(R.id.t_dept);
        gainLabel = findViewById(R.id.t_gain);
        fromLabel = findViewById(R.id.t_from);
        activateView = findViewById(R.id.activate_response);
        toLabel = findViewById(R.id.t_to);
        shareButton = findViewById(R.id.btn_share);
        pdfButton = findViewById(R.id.btn_pdf);
        footerLayout = findViewById(R.id.footerL);
        headerLayout = (LinearLayout) findViewById(R.id.headerback);
        toDateView = (TextView) findViewById(R.id.tdateto);
        failRadio = (RadioButton) findViewById(R.id.r_fail);
        okRadio = (RadioButton) findViewById(R.id.r_ok);
        allRadio = (RadioButton) findViewById(R.id.r_all);
        // okRadio is checked before the listeners are attached, so this first check does not start
        // a refresh while no profile is set.
        okRadio.setChecked(true);

        failRadio.setOnCheckedChangeListener(createStatusListener());
        okRadio.setOnCheckedChangeListener(createStatusListener());
        allRadio.setOnCheckedChangeListener(createStatusListener());

        fromDateView = (TextView) findViewById(R.id.tdatefrom);

        // Both ends of the date range start at the current date.
        toDateView.setText(AppPrefs.getCurrentDate());
        fromDateView.setText(AppPrefs.getCurrentDate());

        profileSpinner = (Spinner) findViewById(R.id.event_spinner);

        callId = getIntent().getIntExtra("callid",0);
        type = getIntent().getIntExtra("Type", 0);
        customerFlag = getIntent().getIntExtra("iscustomer",0);

        publicCustomer = getIntent().getIntExtra("isPulicCustomer",0);

        setupProfileSpinner();

        fromDateView.setOnClickListener(this);
        toDateView.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        activateView.setOnClickListener(this);

        // The export directory is created at start, so exportExcel and the PDF export can write
        // into it.
        File dir = new File(Environment.getExternalStorageDirectory()+"/tahweelpro/export/");

        if(!dir.exists())
            dir.mkdirs();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export writes data.xls into the same directory, so the shared path must
                // match exportExcel's file name. A failed export shares nothing.
                if (exportExcel())
                AppPrefs.shareFile(dir+"/data.xls",eventlist.this);
            }
        });
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            try{
                // The PDF combines the header layout with a capture of the list and is saved under
                // the base name "data". The shared path uses that same base name. Any exception
                // shows an error toast and shares nothing.
                PdfExporter pdfExporter = new PdfExporter(dir, eventlist.this);
                pdfExporter.savePdf(headerLayout, PdfExporter.captureRecyclerView(recyclerView), "data");
                ToastHelper.makeSuccess(eventlist.this,"تم التصدير الى \n" + "tahweelpro\\export",Toast.LENGTH_SHORT).show();
                AppPrefs.shareFile(dir+"/data.pdf",eventlist.this);
            }catch (Exception e){
                ToastHelper.makeError(eventlist.this.getApplication(),"لا يوجد بيانات",Toast.LENGTH_SHORT).show();
            }

            }
        });

        // Same check as updateActivateVisibility, so the prompt is right before the first onStart.
        if(!isAccessibilityServiceEnabled(this)) activateView.setVisibility(View.VISIBLE);
        else activateView.setVisibility(View.GONE);

        updateFooterVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The normalized query reaches filterEvents as callList. searchText is stored
                // after the refresh, so later status changes and onStart reuse it.
                refreshList(AppPrefs.normalizeText(query));
                searchText = AppPrefs.normalizeText(query);
                // Returning false leaves the SearchView's default submit handling in place, and
                // typing alone does nothing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;}
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Tapping the search item reloads the list with an empty filter.
        if (id == R.id.action_search) refreshList("");

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // After a profile change the list is reloaded once and the flag is cleared so later
        // starts don't repeat it.
        if(AppPrefs.profilesChanged == true) {
            refreshList(searchText);
            AppPrefs.profilesChanged = false;
        }
        updateActivateVisibility();
    }
}
