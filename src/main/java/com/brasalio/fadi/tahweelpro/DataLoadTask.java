/*
 * Runs one database query on a background thread and delivers the result to the context through
 * DataLoadCallback.onResult. doInBackground picks the query from the static AppPrefs.displayMode
 * and, for the payment modes, from kind ("pay", "purch" or "open"). The params array supplies the
 * string arguments. When no mode and kind combination matches, null is returned, and that null
 * still reaches the callback.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Context;
import android.os.AsyncTask;

import app.model.DataLoadCallback;

// the results of the fetch depend on AppPrefs.displayMode and kind
public class DataLoadTask extends AsyncTask {

    Object kind;
    private Context context;
    private DataLoadCallback callback;
    boolean enabled;
    TahweelDatabase database;

    /**
     * The context must implement DataLoadCallback. Exceptions here are swallowed, which leaves the
     * remaining fields null.
     */
    public DataLoadTask(Context context,Object kind) {
        try {
            this.kind=kind;
            this.context = context;
            this.callback = (DataLoadCallback) context;
            database  = TahweelDatabase.getInstance(context);

        }
        catch (Exception e){


        }
    }

       @Override
    public void onPreExecute() {
     }

    @Override
    protected Object doInBackground(Object... params) {
        // Total modes read only params[0]. The list modes pass params[2], params[0], params[1] in
        // that order, so execute(a, b, c) calls getEvents(c, a, b).
        if( AppPrefs.displayMode==AppPrefs.DisplayMode.getEventTotal)
            return database.getBalanceSummary(String.valueOf(params[0]));

        else if( AppPrefs.displayMode==AppPrefs.DisplayMode.getEvent
                ||AppPrefs.displayMode==AppPrefs.DisplayMode.getEventMore
                ||AppPrefs.displayMode==AppPrefs.DisplayMode.GetAllEvent)
            return database .getEvents(String.valueOf(params[2]),String.valueOf(params[0]),String.valueOf(params[1])) ;
        else if( AppPrefs.displayMode==AppPrefs.DisplayMode.getPayTotal) {
         // kind is cast to String, so a kind of any other type throws ClassCastException here.
         if(((String) kind).equals("pay"))
             return database.getProfileBalances(String.valueOf(params[0]));
         else if(((String) kind).equals("purch") || ((String) kind).equals("open"))

             return database.getPurchaseBalances(String.valueOf(params[0]));;
        }
         else if( AppPrefs.displayMode==AppPrefs.DisplayMode.getPay
                 ||AppPrefs.displayMode==AppPrefs.DisplayMode.getPayMore
                 ||AppPrefs.displayMode==AppPrefs.DisplayMode.GetAllEvent_PAY)
             {
                 if (((String) kind).equals("pay"))
                     return database.searchEvents(String.valueOf(params[2]), String.valueOf(params[0]), String.valueOf(params[1]) );
                 else if(((String) kind).equals("purch")  || ((String) kind).equals("open"))
                     return database.getPurchases(String.valueOf(params[2]), String.valueOf(params[0]), String.valueOf(params[1]));

           }


        return null;
    }


    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread. An exception from the callback is swallowed, including one from
        // a null callback left by a failed constructor.
        try {
            callback.onResult(result);
        }
        catch (Exception e){

        }
    }

}
