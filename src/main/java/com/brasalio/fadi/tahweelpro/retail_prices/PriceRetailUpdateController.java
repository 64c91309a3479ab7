/*
 * Replaces the rows of the gain table with downloaded retail prices. updatePriceRetail looks up
 * three USSD code statements and maps each DTO's category to the matching statement's serial
 * number. It then deletes every existing row and inserts the mapped rows. getInstance keeps one
 * lazily created RetailPriceManager in a static field, separate from controller instances.
 */
package com.brasalio.fadi.tahweelpro.retail_prices;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.Statement;
import com.brasalio.fadi.tahweelpro.PriceRow;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import pricing.RetailPriceManager;
import app.retail.UssdCodes;
import app.retail.UssdProfile;
import toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class PriceRetailUpdateController {

    private final Context context;

    private static RetailPriceManager instance;

    /**
     * Synchronized so that concurrent first calls create a single manager; the context from the
     * first call is kept and later contexts are ignored.
     */
    public static synchronized RetailPriceManager getInstance(Context context) {
        if (instance == null)
            instance = new RetailPriceManager(context);
        return instance;
    }

    public PriceRetailUpdateController(Context context) {
        this.context = context;
    }

    /**
     * Clears every row of gain and returns false only when an exception is thrown, in which case
     * updatePriceRetail writes nothing.
     */
    private boolean deleteOldPrice() {
        try {
            TahweelDatabase database = TahweelDatabase.getInstance(context);
            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
            sqLiteDatabase.execSQL("DELETE FROM gain");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * updatePriceRetail stores the serial number via setQuantity, the DTO qty via setPrice and the
     * DTO price via setAmount, so the columns profile, qty and price receive serial number, qty
     * and price respectively.
     */
    private long insertPrice(PriceRow priceRow) {
        TahweelDatabase database = TahweelDatabase.getInstance(context);
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("profile", priceRow.getQuantity());
        cv.put("qty", priceRow.getPrice());
        cv.put("price", priceRow.getAmount());
        // SQLiteDatabase.insert returns the new row id, or -1 if the row is rejected.
        return db.insert("gain", null, cv);
    }

    /**
     * Replaces all stored retail prices with the rows from list. Returns false when it gave up
     * and nothing was written; exceptions are printed and swallowed.
     */
    public boolean updatePriceRetail(List<RetailUnitPriceDto> list) {
        try {
            Statement mtnCode = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_UNIT, context);
            Statement syrCode = UssdCodes.findCodeForProfile(UssdProfile.SYRIATEL_RETAIL_UNIT, context);
            Statement mtnCashCode = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_CASH, context);

            // All three codes must exist; otherwise an error toast is shown and the stored prices
            // stay unchanged.
            if (mtnCode == null || syrCode == null || mtnCashCode == null) {
                ToastHelper.makeError(context, "لا توجد نماذج مطابقةL", Toast.LENGTH_SHORT).show();
                return false;
            }

            List<PriceRow> priceRowList = new ArrayList<>();
            for (RetailUnitPriceDto unitPriceDto : list) {
                PriceRow priceRow = new PriceRow();
                priceRow.setPrice(unitPriceDto.getQty());
                priceRow.setAmount(unitPriceDto.getPrice());
                int serialNumber;
                // The category is lowercased, so "MTN" and "mtn" both match; a null category
                // throws, is caught below, and the method returns false.
                switch (unitPriceDto.getCat().toLowerCase()) {
                    case "mtn":
                        serialNumber = mtnCode.getSerialNumber();
                        break;
                    case "syr":
                        serialNumber = syrCode.getSerialNumber();
                        break;
                    case "mtn_cash":
                        serialNumber = mtnCashCode.getSerialNumber();
                        break;
                    default:
                        serialNumber = 0;
                }
                // Unknown categories, and codes whose serial number is 0, are skipped; for
                // example, categories ["mtn", "xyz"] produce one row.
                if (serialNumber == 0) continue;
                priceRow.setQuantity(serialNumber);
                priceRowList.add(priceRow);
            }
            // If nothing matched, the old prices are left intact rather than being deleted.
            if (priceRowList.isEmpty()) return false;
            if (deleteOldPrice()) {
                for (PriceRow row : priceRowList) {
                    insertPrice(row);
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
