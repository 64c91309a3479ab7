/*
 * Splash screen that shows a version label. Below API 33 it moves on after 500 ms. On API 33 and
 * up it hides the icon, shows a note instead, and never calls navigateNext. The next screen is
 * welcome on API 23 and up, otherwise MainActivity. finish() removes the splash from the back
 * stack.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class splash2 extends AppCompatActivity {
    ImageView iconView;
    TextView versionLabel, infoLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash2);
        versionLabel = findViewById(R.id.version);
        iconView = findViewById(R.id.imageViewSplash);
        infoLabel = findViewById(R.id.txtSdkNote);
        // Joins the fixed version text from getVersionName and AppPrefs.pendingNumber with no
        // separator between them.
        versionLabel.setText(" اصدار رقم " + getVersionName() + AppPrefs.pendingNumber);
        if (Build.VERSION.SDK_INT >= 33) {
            infoLabel.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
        } else {
            navigateNext();
        }
    }

    private void navigateNext() {
        // The no-argument Handler binds to the current thread's looper, the main thread here, so
        // run() starts the activity on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent;
                if (Build.VERSION.SDK_INT >= 23) {
                    intent = new Intent(splash2.this, welcome.class);
                } else {
                    intent = new Intent(splash2.this, MainActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }, 500);
    }

    public String getVersionName() {
        return "78.6";
    }
}
