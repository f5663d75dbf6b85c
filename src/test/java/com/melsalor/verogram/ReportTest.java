package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

public class ReportTest extends AppTest {

    /** From a product's Report button, with a description and, if asked, a photo. */
    static ReportActivity writeReport(String description, boolean photo) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PresenterActivity presenter = PresenterTest.lookUp("523456");
        PresenterTest.assertShowsProduct(presenter, "Apricot jam 350 g", 3);
        presenter.onReportClick(null);
        ReportActivity report = next(presenter, ReportActivity.class);
        ScannerTest.surfaceReady(report, report.surfaceCallback);
        ((EditText) report.findViewById(R.id.textBox)).setText(description);
        if (photo) {
            report.findViewById(R.id.takePicture).performClick();
            waitFor(() -> report.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        }
        return report;
    }

    static File photoFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Data/VeroScanner");
    }

    static List<Path> storedReports() throws Exception {
        if (!Files.exists(data.resolve("reports")))
            return List.of();
        try (Stream<Path> files = Files.walk(data.resolve("reports"))) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    static List<ReportParser> rows() {
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication())) {
            return db.getAllReports();
        }
    }

    @Test
    public void reportWithPhotoIsUploadedAndStoredAsSent() throws Exception {
        int before = storedReports().size();
        ReportActivity report = writeReport("  broken   seal  ", true);
        EditText text = report.findViewById(R.id.textBox);
        assertEquals("broken   seal ", text.getText().toString());
        File[] photos = photoFolder().listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        assertEquals(256, size.outWidth);
        assertEquals(256, size.outHeight);

        report.findViewById(R.id.submit).performClick();
        waitFor(report::isFinishing);
        List<Path> stored = storedReports();
        assertEquals(before + 2, stored.size());
        Path uploaded = stored.stream().filter(p -> p.getFileName().toString().equals(photos[0].getName())).findFirst().get();
        String fields = Files.readString(uploaded.resolveSibling("report.txt"));
        assertTrue(fields, fields.contains("{\"text\":\"broken   seal \"}") && fields.contains("type=2"));
        assertEquals(1, rows().get(0).getSent());
    }

    @Test
    public void failedOrOfflineUploadKeepsTheReportAsNotSent() throws Exception {
        ReportActivity report = writeReport("no label", false);
        server.stop();
        try {
            report.onSubmitClick(report.findViewById(R.id.submit));
            waitFor(() -> rows().size() == 1);
        } finally {
            server = StubServer.start(port, data);
        }
        assertEquals(report.getString(R.string.could_not_upload_report), shadowOf(alert()).getMessage().toString());

        ReportActivity offline = writeReport("   ", false);
        assertEquals("", ((EditText) offline.findViewById(R.id.textBox)).getText().toString());
        assertFalse(offline.findViewById(R.id.submit).isEnabled());
        setOnline(false);
        offline.onSubmitClick(offline.findViewById(R.id.submit));
        assertEquals(offline.getString(R.string.could_not_upload_report_no_internet_connection),
                shadowOf(alert()).getMessage().toString());
        List<ReportParser> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(0, rows.get(0).getSent() + rows.get(1).getSent());
    }

    @Test
    public void reportListShowsResendsAndDeletes() throws Exception {
        ReportActivity report = writeReport("cap missing", true);
        String photo = photoFolder().listFiles()[0].getPath();
        setOnline(false);
        report.onSubmitClick(report.findViewById(R.id.submit));
        setOnline(true);
        ReportActivity noPhoto = writeReport("no photo", false);
        setOnline(false);
        noPhoto.onSubmitClick(noPhoto.findViewById(R.id.submit));
        try (DBHelper db = new DBHelper(report)) {
            db.addReport("none", "", "01.01.26", 1, "[]", "0", "0");
        }
        setOnline(true);

        ScannerActivity scanner = ScannerTest.openScanner(true, true);
        scanner.onCustomMenuClick(null);
        scanner.onReportListClick(null);
        ReportListActivity list = next(scanner, ReportListActivity.class);
        ListView listView = list.findViewById(R.id.listReports);
        shadowOf(listView).populateItems();
        View row = listView.getChildAt(0);
        assertTrue(screenText(row).toString(), screenText(row).toString().matches("\\[cap missing, \\d\\d\\.\\d\\d\\.\\d\\d, Not sent]"));
        assertEquals("[No description, 01.01.26, Sent]", screenText(listView.getChildAt(2)).toString());

        int before = storedReports().size();
        listView.performItemClick(row, 0, 0);
        waitFor(() -> rows().get(0).getSent() == 1);
        assertEquals(before + 2, storedReports().size());
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        waitFor(() -> rows().get(1).getSent() == 1);
        assertEquals(before + 3, storedReports().size());
        assertTrue(screenText(listView.getChildAt(1)).toString().matches("\\[no photo, .*, Sent]"));

        listView.getOnItemLongClickListener().onItemLongClick(listView, row, 0, 0);
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows().size());
        assertFalse(new File(photo).exists());
    }
}
