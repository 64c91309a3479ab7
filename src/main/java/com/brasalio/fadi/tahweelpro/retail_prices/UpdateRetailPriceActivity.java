package com.brasalio.fadi.tahweelpro.retail_prices;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.ConfirmDialog;

import toast.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import network.ApiClient;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateRetailPriceActivity extends AppCompatActivity {
    TextView btnRefreshPrice;
    ProgressBar progressBarLoading;

    /**
     * Static with a weak reference so a running download does not keep a closed activity alive.
     */
    static class PriceDownloadTask extends AsyncTask<Void, Void, PriceResponse> {

        private final WeakReference<UpdateRetailPriceActivity> activityRef;

        PriceDownloadTask(UpdateRetailPriceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Connect, read and write each time out separately after 30 seconds, and a timeout lands
         * in the catch in doInBackground.
         */
        private static OkHttpClient createHttpClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            return builder.build();
        }

        /**
         * Touches views, so it must run on the UI thread.
         */
        private static void showLoadingState(UpdateRetailPriceActivity activity) {
            activity.btnRefreshPrice.setVisibility(View.GONE);
            activity.progressBarLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected PriceResponse doInBackground(Void... voids) {
            // Step 1: Get a strong reference to the Activity
            UpdateRetailPriceActivity activity = activityRef.get();
            // A null result is shown as the general connection error, if an activity exists by
            // then.
            if (activity == null) {
                return null; // Return null if the Activity is no longer valid
            }

            // Step 2: Show loading state on the UI thread
            activity.runOnUiThread(() -> showLoadingState(activity));

            // Step 3: Create a custom OkHttpClient
            OkHttpClient httpClient = createHttpClient();

            // Step 4: Initialize Retrofit with the custom OkHttpClient
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ApiClient.getBaseUrl()) // Base URL for the API
                    .client(httpClient) // Use the custom OkHttpClient
                    .addConverterFactory(GsonConverterFactory.create()) // Convert JSON to Java objects
                    .build();

            // Step 5: Create an instance of the PriceUpdateService
            PriceUpdateService priceUpdateService = retrofit.create(PriceUpdateService.class);

            try {
                // Step 6: Make the API call to download the price JSON file
                Call<PriceResponse> call = priceUpdateService.downloadPriceJsonFile();
                // This call blocks, which is allowed here only because doInBackground runs off the
                // main thread.
                Response<PriceResponse> response = call.execute(); // Execute the request synchronously

                // Step 7: Check if the response is successful
                if (response.isSuccessful()) {
                    // A null body also reaches onPostExecute as null and is shown as the general
                    // connection error.
                    return response.body(); // Return the response body if successful
                } else {
                    // If the response is not successful, return an error response
                    return new PriceResponse(null, response.message());
                }
            } catch (Exception e) {
                // If an exception occurs, print the stack trace and return an error response
                e.printStackTrace();
                // Any network or parsing exception ends here with this fixed message instead of
                // the exception text.
                return new PriceResponse(null, "يرجى الاتصال من شبكة وايفاي واستخدام كاسر بروكسي");
            }
        }

        @Override
        protected void onPostExecute(PriceResponse response) {
            super.onPostExecute(response);

            // Step 1: Get a strong reference to the Activity
            UpdateRetailPriceActivity activity = activityRef.get();
            // The activity may have been destroyed during the download, and its views must not be
            // touched then.
            if (activity == null) {
                return; // Return if the Activity is no longer valid
            }

            // Step 2: Restore UI to normal state on the main thread
            activity.btnRefreshPrice.setVisibility(View.VISIBLE);
            activity.progressBarLoading.setVisibility(View.GONE);

            // Step 3: Handle the response
            if (response != null) {
                // If the response contains an error message, show it to the user
                if (response.getErrorMessage() != null) {
                    // An error message takes priority, and the profiles are not looked at.
                    ToastHelper.makeError(
                            activity,
                            response.getErrorMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    // If the response contains profiles, update the prices
                    if (response.getProfiles() != null && response.getProfiles().size() > 0) {

                        // Reached only with a non-empty profile list. A null or empty list shows
                        // no message and leaves the activity open.
                        PriceRetailUpdateController priceUpdateController = new PriceRetailUpdateController(activity);
                        if (priceUpdateController.updatePriceRetail(response.getProfiles())) {

                        // Show success message to the user
                        ToastHelper.makeSuccess(
                                activity, "تم تحديث الاسعار بنجاح",
                                Toast.LENGTH_LONG
                        ).show();
                        activity.finish(); // Close the activity
                        }
                    }
                }
            } else {
                // If the response is null, show a general error message
                ToastHelper.makeError(
                        activity,
                        "يرجى الاتصال بالانترنت",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    private void askForUpdate() {
        ConfirmDialog dialog = new ConfirmDialog(
                UpdateRetailPriceActivity.this,
                "تحديث الاسعار",
                "هل انت متاكد من تحديث الاسعار والفئات ",
                "نعم",
                "لا");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                // A new task is created per confirmation because an AsyncTask instance can be
                // executed only once.
                new PriceDownloadTask(UpdateRetailPriceActivity.this).execute();
            }

            @Override
            public void onSecondaryAction() {

            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_price);

        btnRefreshPrice = findViewById(R.id.btnRefreshPrice);
        progressBarLoading = findViewById(R.id.progressBarLoading);
        // Hidden at start, and the loading state shows it once a download begins.
        progressBarLoading.setVisibility(View.GONE);
        btnRefreshPrice.setOnClickListener(e -> {
            askForUpdate();
        });
    }
}
