/*
 * Lists the reports saved in the local database and lets the user resend or delete them. Tapping
 * an unsent report reads its stored JSON, location and image path, checks connectivity and uploads
 * it through the feedback API, with or without an image part. The upload callback writes the
 * outcome to the database and reloads the list. A long press asks for confirmation, then deletes
 * the image file, the database row and the list entry. A static reference to the live instance
 * lets finishActivity close the screen from outside, and storage permissions are requested on
 * creation.
 */
package com.melsalor.verogram;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ReportListActivity extends Activity
{
    /**
     * Backing list for the adapter. refreshReportList replaces it with a new list, and the
     * listeners read this field at click time, so they index the current list.
     */
    ArrayList<ReportParser> listReport = new ArrayList<>();
    private DBHelper resDB;
    private ReportListAdapter adapter;
    /**
     * Set in onCreate and cleared in onDestroy or finishActivity. finishActivity checks it for
     * null before use.
     */
    private static ReportListActivity activity;

    /**
     * Request code used with the location settings intent in showSettingsAlert.
     */
    private static final int GPSRequestCode = 1001;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 12;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        LanguageUtils.checkLanguage(getBaseContext());
        setContentView(R.layout.report_list_view);

        ImageView reportImageButton = (ImageView)findViewById(R.id.reportButton);
        reportImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onReportClick(v);
            }
        });
        resDB = new DBHelper(this);
        ListView listView = (ListView) findViewById(R.id.listReports);
        // The list is filled from the database before the adapter is attached. onResume reloads it
        // again through refreshReportList.
        listReport.addAll(resDB.getAllReports());
        adapter = new ReportListAdapter(this, listReport);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only reports with sent status 0 are uploaded; tapping any other row does
                // nothing.
                if (listReport.get(position).getSent() == 0)
                {
                    final int reportID = listReport.get(position).getID();
                    // The row is looked up by the report's ID. The cursor is closed as soon as the
                    // four columns are copied into locals.
                    Cursor rs = resDB.getData(reportID);

                    rs.moveToFirst();
                    final String json = rs.getString(rs.getColumnIndex("json"));
                    final String latitude = rs.getString(rs.getColumnIndex("latitude"));
                    final String longitude = rs.getString(rs.getColumnIndex("longitude"));
                    final String path = rs.getString(rs.getColumnIndex("path"));
                    rs.close();

                    boolean isConnecting = ConnectionDetector.isConnectingToInternet(getBaseContext());
                    if (!isConnecting)
                    {
                        String message = getResources().getString(R.string.could_not_upload_report_no_internet_connection);
                        String title = getResources().getString(R.string.error);
                        GlobalManager.showAlertInContext(title, message, false, ReportListActivity.this);
                        return;
                    }

                    // A stored path of "none" is passed on as null, so the upload carries no image
                    // part.
                    final String lang = LanguageUtils.getLocaleLang();
                    final String app = "ww";
                    final String type = "2";
                    sendFeedbackToServer(json, latitude, longitude, type, lang, app, "none".equals(path) ? null : path, reportID, view);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
            {
                final int positionToRemove = pos;
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportListActivity.this);
                builder.setTitle(R.string.report_delete_title);
                builder.setMessage(R.string.report_delete_message);
                builder.setNegativeButton(R.string.cancel, null);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The list may have been replaced by a refresh while the dialog was open,
                        // so the position is checked against the current size before use.
                        if (positionToRemove < listReport.size())
                        {
                            String path = listReport.get(positionToRemove).getPath();
                            int reportID = listReport.get(positionToRemove).getID();
                            // A path such as "none" names no existing file, so exists() is false
                            // and only the database row and list entry are removed.
                            File file = new File(path);
                            if (file.exists()) file.delete();
                            resDB.deleteReport(reportID);
                            listReport.remove(positionToRemove);
                            adapter.updateList(listReport);
                        }
                    }
                });

                builder.show();

                return true;
            }
        });
        checkPermissions();
    }

    /**
     * Builds a multipart image part from path when it can, then picks the sendFeedback overload
     * with or without it. A null path makes new File throw NullPointerException, which is caught
     * and leaves body null, so the request goes out without a file. v is the tapped row, which is
     * updated in place on success.
     */
    private void sendFeedbackToServer(String json,
                                      String latitude,
                                      String longitude,
                                      String type,
                                      String lang,
                                      String app,
                                      String path,
                                      final int reportID,
                                      final View v)
    {
        Call<String> callPostFeedback;
        MultipartBody.Part body = null;
        try {
            File file = new File(path);
            // Sent as image/jpeg under the form field "file" with the file's own name. OkHttp
            // reads the file content when the request body is written, not here.
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
            body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        }
        catch (NullPointerException e)
        {
            Log.d("vero", "onFailure: " + e.getLocalizedMessage());
        }
        if (body != null)
        {

            callPostFeedback = GlobalManager.getSharedManager().getFeedbackApi()
                    .sendFeedback(json,
                            latitude,
                            longitude,
                            type,
                            lang,
                            app,
                            body);
        }
        else
        {
            callPostFeedback = GlobalManager.getSharedManager().getFeedbackApi()
                    .sendFeedback(json,
                            latitude,
                            longitude,
                            type,
                            lang,
                            app);
        }
        callPostFeedback.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit calls onResponse for any HTTP reply, including error status codes, and
                // each one sets the report's status to 1 here.
                Log.d("vero", "onResponse: " + response.body());
                resDB.updateReportStatus(reportID, 1);
                TextView sentText = (TextView)v.findViewById(R.id.sentText);
                ImageView sentImage = (ImageView)v.findViewById(R.id.sent);
                // Sizes are given in dp and converted to pixels as density times dp plus 0.5,
                // truncated. At density 2.0, 25 dp gives 50.5, which becomes 50 px, and the 15 dp
                // margin becomes 30 px.
                final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
                ViewGroup.MarginLayoutParams sentImageParams = (ViewGroup.MarginLayoutParams) sentImage.getLayoutParams();
                sentText.setText(getApplicationContext().getResources().getString(R.string.sent));
                sentImage.setMaxWidth((int) (25 * scale + 0.5f));
                sentImage.setMaxHeight((int) (25 * scale + 0.5f));
                sentImageParams.rightMargin = (int) (15 * scale + 0.5f);
                sentImage.setImageResource(R.drawable.confirm);
                refreshReportList();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("vero", "onFailure: " + t.getLocalizedMessage());
                // A failed call sets status back to 0, which keeps the report tappable for another
                // attempt.
                resDB.updateReportStatus(reportID, 0);
                refreshReportList();
            }
        });
    }

    /**
     * Static, so other code can close this screen without holding a reference. Clearing activity
     * afterwards makes a second call do nothing.
     */
    public static void finishActivity()
    {
        if (activity != null)
        {
            activity.finish();
            activity = null;
        }
    }

    /**
     * Does nothing until onCreate has set resDB and adapter. It builds a new list object instead
     * of clearing the old one, then hands that list to the adapter.
     */
    public void refreshReportList()
    {
        if (resDB != null && adapter != null)
        {
            listReport = new ArrayList<>();
            listReport.addAll(resDB.getAllReports());
            adapter.updateList(listReport);
        }
    }

    @Override
    protected void onDestroy()
    {

        // Clearing the static reference here keeps finishActivity from acting on a destroyed
        // instance.
        activity = null;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The language is re-checked and the list reloaded on every return to the screen, which
        // picks up database changes made while it was hidden.
        LanguageUtils.checkLanguage(getBaseContext());
        refreshReportList();
    }

    /**
     * The constructor already targets MainActivity, so setClass sets the same class again.
     * CLEAR_TOP removes activities above an existing MainActivity, and this one then finishes with
     * the left-to-right slide.
     */
    public void backAction()
    {
        Intent intent = new Intent( this, MainActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_left_to_right_1,R.anim.slide_left_to_right_2);
        finish();
    }

    /**
     * Called when the user clicks Report button.
     * Goes to report view
     */
    private void onReportClick(View view)
    {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("callintent", "reportlist");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_top_to_bottom_1,R.anim.slide_top_to_bottom_2);
    }

    @Override
    public void onBackPressed()
    {
        // backAction has already called finish, so super.onBackPressed runs on an activity that is
        // finishing.
        backAction();
        super.onBackPressed();
    }

    /**
     * On API 23 and above, returns whether both storage permissions are already granted and
     * requests them if not. Below API 23 it returns false without checking.
     */
    private boolean checkPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!getStoragePermission())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else return false;

    }

    private boolean getStoragePermission()
    {
        int readPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionResult == PackageManager.PERMISSION_GRANTED &&
                writePermissionResult == PackageManager.PERMISSION_GRANTED)
            return true;
        else
        {
            // Both branches request the same two storage permissions with code 12, so the
            // rationale check on CAMERA does not change what is asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA))
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS,
                        STORAGE_PERMISSION_REQUEST_CODE);
            else
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS,
                        STORAGE_PERMISSION_REQUEST_CODE);

            // False means a request has been sent. The user's answer comes back later and
            // asynchronously, not from this call.
            return false;

        }
    }

    /**
     * Non-cancelable dialog. Settings opens the system location settings with request code 1001,
     * and Cancel only dismisses the dialog.
     */
    public void showSettingsAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.gps_alert_title));

        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.gps_alert_message));

        // On pressing Settings button
        alertDialog.setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,GPSRequestCode);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
