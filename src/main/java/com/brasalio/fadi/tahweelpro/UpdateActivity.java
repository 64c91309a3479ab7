/*
 * Asks the server for the app configuration, compares the version it reports with the installed
 * one, and shows one of three states: up to date, update available or error. onCreate binds the
 * views and reads the installed version before the first checkForUpdate, because the response
 * handler compares against it. Retry reruns the same check. Each show method sets the progress
 * bar, status image, buttons and new-version row together, so each state fully replaces the one
 * before it. The configuration stored from a successful response is later used by the update
 * button.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.dodo.APIinterface;
import com.brasalio.fadi.tahweelpro.dodo.AppConfig;
import com.brasalio.fadi.tahweelpro.dodo.AppConfigResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.model.BaseActivity;
import network.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private ImageView statusImage;
    private TextView statusText, statusDescText;
    private ProgressBar progressBar;
    private Button updateButton, retryButton;
    private TextView currentVersionText, newVersionText, lastCheckText;
    private LinearLayout newVersionLayout;

    /**
     * Null until a response succeeds; openUpdateLink and showUpdateAvailable both check for null.
     */
    private AppConfig appConfig;
    private String currentVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        bindViews();
        setListeners();

        currentVersion = getVersionName(this);
        currentVersionText.setText(currentVersion);

        checkForUpdate();
    }

    private void bindViews() {
        backButton = findViewById(R.id.btnBack);
        statusImage = findViewById(R.id.imgStatus);
        statusText = findViewById(R.id.txtStatus);
        statusDescText = findViewById(R.id.txtStatusDesc);
        progressBar = findViewById(R.id.progressBar);
        updateButton = findViewById(R.id.btnUpdate);
        retryButton = findViewById(R.id.btnRetry);
        currentVersionText = findViewById(R.id.txtCurrentVersion);
        newVersionText = findViewById(R.id.txtNewVersion);
        lastCheckText = findViewById(R.id.txtLastCheck);
        newVersionLayout = findViewById(R.id.layoutNewVersion);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == updateButton) {
            openUpdateLink();
        } else if (v == retryButton) {
            checkForUpdate();
        }
    }

    /**
     * showLoading runs first so that a retry hides the previous state's buttons. The request is
     * asynchronous, and Retrofit on Android delivers these callbacks on the main thread, so they
     * can touch the views directly.
     */
    private void checkForUpdate() {
        showLoading();

        try {
            Retrofit retrofit = ApiClient.getClient();
            APIinterface service = retrofit.create(APIinterface.class);
            Call<AppConfigResponse> call = service.getAppConfig();

            call.enqueue(new Callback<AppConfigResponse>() {
                @Override
                public void onResponse(Call<AppConfigResponse> call, Response<AppConfigResponse> response) {
                    // Success needs an HTTP success code, a non-null body and the body's own
                    // isSuccess flag. Anything else counts as an error.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        appConfig = response.body().data;
                        handleConfigResponse();
                    } else {
                        showErrorState();
                    }
                }

                @Override
                public void onFailure(Call<AppConfigResponse> call, Throwable t) {
                    showErrorState();
                }
            });

        } catch (Exception e) {
            showErrorState();
        }
    }

    /**
     * The last-check time is updated only when a response was accepted. A config without a version
     * is shown as up to date.
     */
    private void handleConfigResponse() {
        updateLastCheckTime();

        if (appConfig != null && appConfig.hasVersion()) {
            String latestVersion = appConfig.applicationVersion;

            if (isNewerVersion(latestVersion, currentVersion)) {
                showUpdateAvailable(latestVersion);
            } else {
                showUpToDate();
            }
        } else {
            showUpToDate();
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.GONE);
        statusText.setText("جاري التحقق...");
        statusDescText.setText("");
        updateButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        newVersionLayout.setVisibility(View.GONE);
    }

    private void showUpToDate(){
        progressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.ic_up_to_date);
        statusText.setText("التطبيق محدث");
        statusDescText.setText("أنت تستخدم أحدث إصدار من التطبيق");
        updateButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        newVersionLayout.setVisibility(View.GONE);
    }

    private void showUpdateAvailable(String latestVersion) {
        progressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.ic_update_available);
        statusText.setText("يتوفر تحديث جديد!");
        statusDescText.setText("يرجى تحديث التطبيق للحصول على أحدث الميزات والإصلاحات");
        newVersionText.setText(latestVersion);
        newVersionLayout.setVisibility(View.VISIBLE);

        // The new version row is shown even when there is no link; in that case no update button
        // appears.
        if (appConfig != null && appConfig.hasUpdateLink()) {
            updateButton.setVisibility(View.VISIBLE);
        }
        retryButton.setVisibility(View.GONE);
    }

    private void showErrorState() {
        progressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.ic_up_to_date);
        statusText.setText("تعذر التحقق");
        statusDescText.setText("تحقق من اتصالك بالإنترنت او استخدم VPN كاسر بروكسي وحاول مرة أخرى");
        updateButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        newVersionLayout.setVisibility(View.GONE);
    }

    /**
     * Formats with the device's default locale, for example "2024/03/05 14:07" in a Latin-digit
     * locale.
     */
    private void updateLastCheckTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String currentTime = sdf.format(new Date());
        lastCheckText.setText(currentTime);
    }

    /**
     * ACTION_VIEW hands the link to whichever app handles it. Failures such as no matching app are
     * caught and only printed.
     */
    private void openUpdateLink() {
        if (appConfig != null && appConfig.hasUpdateLink()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.updateLink));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception, such as a parse failure on a string with no digits, returns false, so an
     * unreadable version never shows an update. For example, "2.10" against "2.9" compares 2.010
     * with 2.009 and returns true.
     */
    public static boolean isNewerVersion(String latestVersion, String currentVersion) {
        try {
            double vLatest = parseVersion(latestVersion);
            double vCurrent = parseVersion(currentVersion);
            return vLatest > vCurrent;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Keeps only digits and dots, then keeps the first dot and pads each later part to 3 digits:
     * "2.1.3" becomes 2.001003, "78.10" 78.010 (above 78.006) and "v1.5-beta" 1.005. A string
     * with no digits, such as "beta", becomes "" and parseDouble throws.
     */
    private static double parseVersion(String version) {
        if (version == null || version.isEmpty()) return 0;
        // Remove any non-numeric characters except dots
        version = version.replaceAll("[^0-9.]", "");
        String[] parts = version.split("\\.");
        // An all-dots string such as "..." splits into an empty array, because split drops
        // trailing empty strings.
        if (parts.length == 0) return 0;

        // Join: major, then each minor as three digits
        StringBuilder result = new StringBuilder();
        result.append(parts[0]);
        if (parts.length > 1) {
            result.append(".");
            for (int i = 1; i < parts.length; i++) {
                // Left-pads the part with zeros to three characters: "5" becomes "005" and "10"
                // becomes "010". An empty part between two dots becomes "000".
                result.append(("000" + parts[i]).substring(parts[i].length()));
            }
        }
        return Double.parseDouble(result.toString());
    }

}
