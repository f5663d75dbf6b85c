/*
 * Covers the scanning screen and the helpers other tests use to reach it. openScanner walks from
 * the launcher through MainActivity's camera permission gate to the scanner, optionally denying
 * the camera; surfaceReady gives a screen a preview surface so its camera starts; deliverFrame
 * writes ASCII text into a synthetic preview frame and pushes it through the shadow camera's
 * preview callback. The tests check a scan's beep, vibration and single launch, the camera's life
 * across a denial and later grants, cleaning of typed input, flashlight, focus and menu, and which
 * codes shouldEncrypt accepts.
 */
package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;

public class ScannerTest extends AppTest {

    /** From the launcher's scan button through the camera permission gate, the camera granted or not. */
    static ScannerActivity openScanner(boolean grant, boolean flash) throws Exception {
        // Flash support is set as a package manager feature before launch; openScanner(true,
        // false) relies on this for the no-flash alert.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LauncherActivity launcher = launch();
        launcher.scanAction(null);
        MainActivity main = next(launcher, MainActivity.class);
        if (!grant) {
            // When not granted, MainActivity must have asked for the camera first; the denial is
            // then fed back by hand.
            assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            main.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQUEST_CODE,
                    new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        // MainActivity finishes either way and starts the scanner, so a denied camera still
        // reaches ScannerActivity.
        assertTrue(main.isFinishing());
        ScannerActivity scanner = next(main, ScannerActivity.class);
        if (grant)
            surfaceReady(scanner, scanner.surfaceCallback);
        return scanner;
    }

    /** The camera refused at MainActivity and again at the scanner's own prompt. */
    static ScannerActivity deniedScanner() throws Exception {
        ScannerActivity first = openScanner(false, true);
        // The scanner's own prompt is denied too; this starts a new ScannerActivity, and that one
        // is returned.
        first.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        return next(first, ScannerActivity.class);
    }

    /** The preview surface is made and gets its size; the host's own holder has no surface. */
    static void surfaceReady(android.app.Activity activity, SurfaceHolder.Callback callback) throws Exception {
        // The anonymous holder returns a real Surface built on a SurfaceTexture, and it replaces
        // the screen's previewHolder.
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        set(activity, "previewHolder", holder);
        // The callback receives format 0 and a 1080 by 1920 size.
        callback.surfaceChanged(holder, 0, 1080, 1920);
        // The surface is released once the callback has returned.
        surface.release();
    }

    /** A preview frame whose crop's centre row holds the text. */
    static void deliverFrame(ScannerActivity scanner, String text) throws Exception {
        Camera camera = (Camera) field(scanner, "camera");
        Camera.Size size = scanner.mSize;
        // Screen width in dp: pixels divided by density.
        float dpWidth = scanner.getResources().getDisplayMetrics().widthPixels / scanner.getResources().getDisplayMetrics().density;
        // crop is 70 dp expressed in frame pixels along the frame's height; a 480-pixel-high frame
        // on a 360 dp wide screen gives round(480 / 360 * 70) = 93.
        int crop = Math.round(size.height / dpWidth * 70);
        // width * height * 3 / 2 is the NV21 frame size: a full luma plane plus half as many
        // chroma bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The text goes into the luma row at half the height, starting where a centred crop
        // begins; with width 640 and crop 93 the offset within the row is (640 - 93) / 2 = 273.
        System.arraycopy(bytes, 0, frame, size.height / 2 * size.width + (size.width - crop) / 2, bytes.length);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scannedCodeBeepsAndOpensTheProductOnce() throws Exception {
        ScannerActivity scanner = openScanner(true, true);
        // An empty frame holds no code, so scanning stays enabled and no product opens.
        deliverFrame(scanner, "");
        assertTrue(scanner.scanIsEnabled);
        assertNotStarted(scanner, PresenterActivity.class);

        deliverFrame(scanner, "5231234567");
        PresenterActivity presenter = next(scanner, PresenterActivity.class);
        // A camera scan reaches the presenter typed as SCANNED_VERO_TYPE.
        assertEquals("5231234567", presenter.structedCode.content);
        assertEquals(Config.SCANNED_VERO_TYPE, presenter.structedCode.type);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        Vibrator vibrator = (Vibrator) scanner.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());

        // A second identical frame opens nothing more.
        deliverFrame(scanner, "5231234567");
        assertNotStarted(scanner, PresenterActivity.class);
    }

    @Test
    public void deniedCameraStillOpensTheScannerWithoutCameraAndAGrantOpensIt() throws Exception {
        ScannerActivity scanner = deniedScanner();
        // Without the permission no camera is opened.
        assertNull(field(scanner, "camera"));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.imageView1).getVisibility());

        // granted later through MainActivity: the camera opens as the scanner resumes, not as it pauses
        scanner.onPause();
        // Setting the static flag stands in for a grant made through MainActivity.
        MainActivity.CameraPermissionIsAllowed = true;
        scanner.onResume();
        Camera camera = (Camera) field(scanner, "camera");
        assertNotNull(camera);
        scanner.onPause();
        // onPause leaves the same camera object in the field.
        assertSame(camera, field(scanner, "camera"));

        // granted at the scanner's own prompt: the next scanner has the camera
        freshApp();
        ScannerActivity first = openScanner(false, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grant plus a granted answer to the scanner's prompt starts a new scanner that
        // opens the camera.
        first.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(field(next(first, ScannerActivity.class), "camera"));
    }

    @Test
    public void typedCodeIsCleanedAndOpensTheProduct() throws Exception {
        ScannerActivity scanner = openScanner(true, true);
        EditText field = scanner.findViewById(R.id.codeInputId);
        field.setText("52-3 45,6");
        // The field removes the dash, space and comma as the text is set.
        assertEquals("523456", field.getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        PresenterActivity presenter = next(scanner, PresenterActivity.class);
        assertEquals("523456", presenter.structedCode.content);
        // Typed codes carry MANUAL_INPUT_TYPE.
        assertEquals(Config.MANUAL_INPUT_TYPE, presenter.structedCode.type);
    }

    @Test
    public void flashlightFocusAndMenu() throws Exception {
        ScannerActivity scanner = openScanner(true, true);
        Camera camera = (Camera) field(scanner, "camera");
        ImageView flash = scanner.findViewById(R.id.flashImage);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // With the torch on the icon has no colour filter; turned off it gets one back.
        assertNull(flash.getDrawable().getColorFilter());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertNotNull(flash.getDrawable().getColorFilter());

        // onFocusClick is given the flash view, and a touch dispatched to that same view leaves
        // the camera in auto focus mode.
        scanner.onFocusClick(flash);
        flash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());

        View menu = scanner.findViewById(R.id.transparentLayout);
        scanner.onCustomMenuClick(null);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.imageView1).getVisibility());
        // Back with the menu open closes the menu without finishing the scanner.
        scanner.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(scanner.isFinishing());

        scanner.onCustomMenuClick(null);
        scanner.onAboutClick(null);
        AboutActivity about = next(scanner, AboutActivity.class);
        assertEquals(about.getString(R.string.about_text), screenText(about.getWindow().getDecorView()).get(0));
        // A new scanner is opened for each later menu entry, because the previous one has moved on
        // to another screen.
        scanner = openScanner(true, true);
        scanner.onHelpClick(null);
        next(scanner, HelpActivity.class);
        scanner = openScanner(true, true);
        scanner.onReportListClick(null);
        next(scanner, ReportListActivity.class);
    }

    @Test
    public void noFlashShowsAnAlertAndOkClosesTheScanner() throws Exception {
        ScannerActivity scanner = openScanner(true, false);
        scanner.findViewById(R.id.flashImage).performClick();
        // Without flash, the flash click shows an alert, and OK finishes the scanner.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void shouldEncryptFollowsPrefixRangesAndManualInput() throws Exception {
        ScannerActivity scanner = openScanner(true, true);
        // Scanned 523... and 566 are encrypted while 517... and 510 are not; typed 1AB is, while
        // A1B and the one-character 1 are not.
        assertTrue(scanner.shouldEncrypt(new CodeStruct(false, Config.SCANNED_VERO_TYPE, "", "5231234567")));
        assertTrue(scanner.shouldEncrypt(new CodeStruct(false, Config.SCANNED_VERO_TYPE, "", "566")));
        assertFalse(scanner.shouldEncrypt(new CodeStruct(false, Config.SCANNED_VERO_TYPE, "", "5171234567")));
        assertFalse(scanner.shouldEncrypt(new CodeStruct(false, Config.SCANNED_VERO_TYPE, "", "510")));
        assertTrue(scanner.shouldEncrypt(new CodeStruct(false, Config.MANUAL_INPUT_TYPE, "", "1AB")));
        assertFalse(scanner.shouldEncrypt(new CodeStruct(false, Config.MANUAL_INPUT_TYPE, "", "A1B")));
        assertFalse(scanner.shouldEncrypt(new CodeStruct(false, Config.MANUAL_INPUT_TYPE, "", "1")));
        // Two characters of scanned content are expected to throw StringIndexOutOfBoundsException;
        // any other outcome fails the test.
        try {
            scanner.shouldEncrypt(new CodeStruct(false, Config.SCANNED_VERO_TYPE, "", "52"));
            throw new AssertionError("short scanned content must throw");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }
}
