/*
 * Drives the report screen end to end: a product is looked up, its Report button pressed, a
 * description typed and optionally a photo taken, then the report submitted. Results are checked
 * in three places: the photo folder on external storage, the files the test server writes under
 * data/reports, and the rows in the app's local report database read through DBHelper. Helpers
 * simulate a server that is down, a server that answers 500 because its reports folder is a plain
 * file, and an offline device. The last test walks the report list, where a click resends a row
 * and a long click deletes it.
 */
package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ReportTest extends AppTest {

    /** A product's Report button pressed. */
    static ReportActivity openReport(PresenterActivity presenter) throws Exception {
        // Storage permissions are granted before the report opens, because photos are saved to the
        // public pictures folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every caller looks up code 523456, the apricot jam with three rows; this assert also
        // waits for loading to end before the button is pressed.
        PresenterTest.assertShowsProduct(presenter, "Apricot jam 350 g", 3);
        presenter.onReportClick(null);
        return next(presenter, ReportActivity.class);
    }

    /** From a product's Report button, with a description and, if asked, a photo. */
    static ReportActivity writeReport(String description, boolean photo) throws Exception {
        ReportActivity report = openReport(PresenterTest.lookUp("523456"));
        // The report screen gets a preview surface through the scanner helper, so its camera is
        // running before the picture button is used.
        ScannerTest.surfaceReady(report, report.surfaceCallback);
        ((EditText) report.findViewById(R.id.textBox)).setText(description);
        if (photo) {
            report.findViewById(R.id.takePicture).performClick();
            // The progress bar returning to GONE marks the end of the photo capture.
            waitFor(() -> report.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        }
        return report;
    }

    static File photoFolder() {
        // Photos land in Data/VeroScanner under the public Pictures directory; tests count and
        // delete files here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Data/VeroScanner");
    }

    static List<Path> storedReports() throws Exception {
        // Before the server has stored anything the folder may not exist, which gives an empty
        // list.
        if (!Files.exists(data.resolve("reports")))
            return List.of();
        try (Stream<Path> files = Files.walk(data.resolve("reports"))) {
            // Files.walk descends into subfolders and only regular files count; an upload with a
            // photo adds two files, the photo and a report.txt beside it.
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    /** The server's reports folder made a file: the server cannot store, and answers 500. */
    static void whileTheServerCannotStore(Callable<?> action) throws Exception {
        // An existing reports folder is moved aside rather than deleted, so earlier uploads
        // survive.
        Path reports = data.resolve("reports"), aside = data.resolve("reports-aside");
        if (Files.exists(reports))
            Files.move(reports, aside);
        // The path must be free for the plain file, hence the move above.
        Files.createFile(reports);
        try {
            action.call();
        } finally {
            // The finally block restores the folder even when the action throws, so later tests
            // and storedReports see the real folder again.
            Files.delete(reports);
            if (Files.exists(aside))
                Files.move(aside, reports);
        }
    }

    static List<ReportParser> rows() {
        // try-with-resources closes the DBHelper after reading; tests treat index 0 as the first
        // report stored.
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication())) {
            return db.getAllReports();
        }
    }

    @Test
    public void reportWithPhotoIsUploadedAndStoredAsSent() throws Exception {
        int before = storedReports().size();
        // The field keeps inner runs of spaces but drops the leading spaces and one of the two
        // trailing ones, so "  broken   seal  " becomes "broken   seal ".
        ReportActivity report = writeReport("  broken   seal  ", true);
        EditText text = report.findViewById(R.id.textBox);
        assertEquals("broken   seal ", text.getText().toString());
        File[] photos = photoFolder().listFiles();
        // Exactly one photo is on disk; its bounds are read without decoding pixels to check that
        // it was saved at 256 by 256.
        assertEquals(1, photos.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        assertEquals(256, size.outWidth);
        assertEquals(256, size.outHeight);
        Camera camera = (Camera) field(report, "camera");
        // mSize, the preview size the screen picked, must be one the camera reports as supported.
        assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(report.mSize));

        report.findViewById(R.id.submit).performClick();
        // The activity finishes once the upload has been answered.
        waitFor(report::isFinishing);
        List<Path> stored = storedReports();
        // Two new stored files: the photo under its local name and a report.txt beside it.
        assertEquals(before + 2, stored.size());
        Path uploaded = stored.stream().filter(p -> p.getFileName().toString().equals(photos[0].getName())).findFirst().get();
        String fields = Files.readString(uploaded.resolveSibling("report.txt"));
        // report.txt holds the description as JSON and type=2 among its fields; fields is passed
        // as the assertion message so a failure prints the file.
        assertTrue(fields, fields.contains("{\"text\":\"broken   seal \"}") && fields.contains("type=2"));
        // The local row is marked sent with 1.
        assertEquals(1, rows().get(0).getSent());
    }

    @Test
    public void photoThatFailsOrCannotBeSavedLeavesNoBrokenReport() throws Exception {
        // the camera button pressed before the preview runs: the camera fails and the screen comes back
        ReportActivity report = openReport(PresenterTest.lookUp("523456"));
        ToggleButton take = report.findViewById(R.id.takePicture);
        take.performClick();
        assertEquals(View.GONE, report.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, take.getVisibility());
        assertFalse(take.isChecked());

        // the photo folder cannot be made: the report goes without a photo
        File folder = photoFolder().getParentFile();
        // Pictures is created, then a plain file named Data takes the place of the folder, so
        // Data/VeroScanner cannot be made.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        ScannerTest.surfaceReady(report, report.surfaceCallback);
        ((EditText) report.findViewById(R.id.textBox)).setText("dented can");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        take.performClick();
        waitFor(() -> report.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        report.findViewById(R.id.submit).performClick();
        waitFor(() -> rows().size() == 1);
        // With no photo saved the row's path is the string none, yet the upload still succeeds and
        // the row is marked sent.
        assertEquals("none", rows().get(0).getPath());
        assertEquals(1, rows().get(0).getSent());
    }

    @Test
    public void failedOrOfflineUploadKeepsTheReportAsNotSent() throws Exception {
        ReportActivity report = writeReport("no label", false);
        // The first submit fails against an unreachable server, but its row is still written.
        whileTheServerIsDown(() -> {
            report.onSubmitClick(report.findViewById(R.id.submit));
            waitFor(() -> rows().size() == 1);
            return null;
        });
        assertEquals(report.getString(R.string.could_not_upload_report), shadowOf(alert()).getMessage().toString());

        // Cleared so the alert checked next belongs to the second report.
        ShadowDialog.reset();
        ReportActivity refused = writeReport("torn label", false);
        // The second submit meets a server that answers 500 and gets the same alert.
        whileTheServerCannotStore(() -> {
            refused.onSubmitClick(refused.findViewById(R.id.submit));
            waitFor(() -> rows().size() == 2);
            return null;
        });
        assertEquals(refused.getString(R.string.could_not_upload_report), shadowOf(alert()).getMessage().toString());

        ReportActivity offline = writeReport("   ", false);
        // A blank description ends up empty and submit is disabled; onSubmitClick is called
        // directly anyway, bypassing the disabled button.
        assertEquals("", ((EditText) offline.findViewById(R.id.textBox)).getText().toString());
        assertFalse(offline.findViewById(R.id.submit).isEnabled());
        setOnline(false);
        offline.onSubmitClick(offline.findViewById(R.id.submit));
        // Offline, the alert uses a separate no-internet message.
        assertEquals(offline.getString(R.string.could_not_upload_report_no_internet_connection),
                shadowOf(alert()).getMessage().toString());
        List<ReportParser> rows = rows();
        assertEquals(3, rows.size());
        // All three reports are stored, and the sum of their sent flags is zero, so none was
        // marked sent.
        assertEquals(0, rows.get(0).getSent() + rows.get(1).getSent() + rows.get(2).getSent());
    }

    @Test
    public void relaunchedReportKeepsItsProductAndFreesTheCamera() throws Exception {
        // the camera refused at the scanner, then granted at the report's own prompt
        ReportActivity asking = openReport(PresenterTest.lookUp(ScannerTest.deniedScanner(), "523456"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answering the report's own prompt with a grant starts a new ReportActivity, which must
        // still carry the product JSON.
        asking.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ReportActivity report = next(asking, ReportActivity.class);
        assertTrue(report.productInfoJson, report.productInfoJson.contains("Apricot jam"));

        // back to the screen after its surface went: the new screen keeps the product, the old one frees the camera
        report.surfaceCallback.surfaceDestroyed(null);
        report.onRestart();
        report.onResume();
        // The camera is read before onDestroy, which is expected to release it.
        Camera camera = (Camera) field(report, "camera");
        report.onDestroy();
        assertTrue(shadowOf(camera).isReleased());
        // The screen started during the restart still carries the product.
        assertTrue(next(report, ReportActivity.class).productInfoJson.contains("Apricot jam"));
    }

    @Test
    public void reportListShowsResendsAndDeletes() throws Exception {
        ReportActivity report = writeReport("cap missing", true);
        // The photo's path is kept so the delete step can check the file is gone.
        String photo = photoFolder().listFiles()[0].getPath();
        // Both reports are submitted offline so they stay not sent; the device goes back online
        // before the second writeReport, whose product lookup needs the network.
        setOnline(false);
        report.onSubmitClick(report.findViewById(R.id.submit));
        setOnline(true);
        ReportActivity noPhoto = writeReport("no photo", false);
        setOnline(false);
        noPhoto.onSubmitClick(noPhoto.findViewById(R.id.submit));
        try (DBHelper db = new DBHelper(report)) {
            // A third row is added straight into the database; the list shows it as No
            // description, Sent, with the date given here.
            db.addReport("none", "", "01.01.26", 1, "[]", "0", "0");
        }
        setOnline(true);

        ScannerActivity scanner = ScannerTest.openScanner(true, true);
        scanner.onCustomMenuClick(null);
        scanner.onReportListClick(null);
        ReportListActivity list = next(scanner, ReportListActivity.class);
        ListView listView = list.findViewById(R.id.listReports);
        // populateItems lays out the list's rows so getChildAt returns views.
        shadowOf(listView).populateItems();
        View row = listView.getChildAt(0);
        // The date is matched loosely since it is the day the test runs.
        assertTrue(screenText(row).toString(), screenText(row).toString().matches("\\[cap missing, \\d\\d\\.\\d\\d\\.\\d\\d, Not sent]"));
        assertEquals("[No description, 01.01.26, Sent]", screenText(listView.getChildAt(2)).toString());

        whileTheServerCannotStore(() -> {
            // A new log line under the tag vero is taken as the sign that the resend was answered.
            int answers = ShadowLog.getLogsForTag("vero").size();
            listView.performItemClick(row, 0, 0);
            waitFor(() -> ShadowLog.getLogsForTag("vero").size() > answers);
            return null;
        });
        // After the 500, the row stays not sent.
        assertEquals(0, rows().get(0).getSent());

        int before = storedReports().size();
        listView.performItemClick(row, 0, 0);
        waitFor(() -> rows().get(0).getSent() == 1);
        // The resend with a photo adds two stored files; the one without a photo at position 1
        // adds only one.
        assertEquals(before + 2, storedReports().size());
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        waitFor(() -> rows().get(1).getSent() == 1);
        assertEquals(before + 3, storedReports().size());
        assertTrue(screenText(listView.getChildAt(1)).toString().matches("\\[no photo, .*, Sent]"));

        // A long click asks to delete; confirming removes the row and the photo file.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, 0, 0);
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows().size());
        assertFalse(new File(photo).exists());
    }
}
