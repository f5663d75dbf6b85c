/*
 * Permission gate that runs before the scanner. Each onStart checks the camera permission; when it
 * is already granted, or on Android versions before M, it opens ScannerActivity at once. Otherwise
 * it asks for the listed permissions, and onRequestPermissionsResult records the camera result and
 * opens ScannerActivity anyway. The grant state travels in the CAMERA_IS_ON extra and in the
 * static CameraPermissionIsAllowed flag, and this activity finishes as soon as the scanner is
 * launched.
 */
package com.melsalor.verogram;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public final class MainActivity extends AppCompatActivity {


    /**
     * CAMERA_IS_ON is the bundle key ScannerActivity receives; PERMISSION_ASKED is not read in
     * this class.
     */
    public static final String CAMERA_IS_ON = "CameraIsOn";
    public static final String PERMISSION_ASKED = "permissionAsked";
    protected static final int CAMERA_PERMISSION_REQUEST_CODE = 11;
    /**
     * Static, so the last recorded grant state outlives this short-lived activity.
     */
    static boolean CameraPermissionIsAllowed;//granted or not
    private ArrayList<String> permissions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Camera comes first because the result handler reads only grantResults[0] to decide the
        // camera grant.
        permissions = new ArrayList<>(4);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        setContentView(R.layout.main_layout);
        LanguageUtils.checkLanguage(getBaseContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        permissions = null;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checking in onStart rather than onCreate runs the check again each time the activity
        // becomes visible.
        checkPermissions();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] premissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, premissions, grantResults);
        // An empty grantResults array, which happens when the request is interrupted, is treated
        // as a denial.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) { // Request for CAMERA permission.
            // Received permission result for camera permission.
            // Check if the only required permission has been granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted.
                CameraPermissionIsAllowed = true;
            } else {
                CameraPermissionIsAllowed = false;
            }

            // The scanner opens even after a denial; it learns the outcome from the flag in the
            // extras.
            createActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LanguageUtils.checkLanguage(getBaseContext());
    }

    private void createActivity() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(CAMERA_IS_ON, CameraPermissionIsAllowed);
        Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing here removes this activity from the back stack, so going back from the scanner
        // skips it.
        finish();
    }


    private void checkPermissions() {
        // Before Android M, permissions are granted at install time, so the flag is simply set to
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getCameraPermission()) // App already allowed
                createActivity();
        } else //don't care about permissions
        {
            CameraPermissionIsAllowed = true;
            createActivity();
        }
    }

    private boolean getCameraPermission() {
        // When the camera is already allowed no request is made and the caller opens the scanner
        // directly.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {//camera permission is allowed
            CameraPermissionIsAllowed = true;
            return true;
        }
        // request permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Both branches send the same request, so the rationale check does not change what the
            // user is asked.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), CAMERA_PERMISSION_REQUEST_CODE);
        }

        // These removals change only the list used by later requests, not the one already sent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // False tells checkPermissions not to launch yet; the launch happens later in
        // onRequestPermissionsResult.
        return false;
    }
}
