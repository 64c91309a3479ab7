/*
 * Asks for storage, phone and contacts permissions through PermissionHelper and moves on to the
 * next screen. onCreate lists five permissions; if checkPermissions returns false it opens the
 * next screen right away, otherwise it waits. Tapping continue calls showExplanation, and the
 * system's reply goes through handleResult to the callbacks, where only onPermissionGranted
 * continues. openNextScreen shows TransferFromOldActivity until StorageUtil reports the setup page
 * as shown, and MainActivity after that; it then finishes this activity.
 */
package com.brasalio.fadi.tahweelpro;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.StorageUtil;

import com.brasalio.fadi.tahweelpro.premium.transfer_old.TransferFromOldActivity;

import java.util.ArrayList;

public class welcome extends AppCompatActivity implements PermissionHelper.PermissionCallback, View.OnClickListener {

    private final ArrayList<String> permissions = new ArrayList<>();
    TextView continueView;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        continueView = (TextView) findViewById(R.id.contunie);
        continueView.setOnClickListener(this);

        permissionHelper = new PermissionHelper(this, this);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.CALL_PHONE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CONTACTS);

        if (!permissionHelper.checkPermissions(permissions)) {
            openNextScreen();
        }
    }

    private void openNextScreen() {
        Intent intent;
        if (!StorageUtil.isSetupPageShown(this))
            intent = new Intent(this, TransferFromOldActivity.class);
        else
            intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so Back from the next screen does not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result must pass through the helper, since it is the helper that calls the callbacks
        // below.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        openNextScreen();
    }

    /**
     * Denial, rationale and reset do nothing, so the user stays here and can tap continue again.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
    }

    @Override
    public void onPermissionRationale(int requestCode, ArrayList permissions) {
    }

    @Override
    public void onPermissionReset(int requestCode) {
    }

    @Override
    public void onClick(View v) {
        // Only the continue view is handled; showExplanation gets the whole list of permissions
        // and a long message text.
        if (v == continueView)
            permissionHelper.showExplanation(permissions, "لن يتمكن التطبيق من الاستمرار في حال عدم منح الصلاحيات", Toast.LENGTH_LONG);
    }
}
