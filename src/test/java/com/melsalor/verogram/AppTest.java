package com.melsalor.verogram;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import javax.imageio.ImageIO;

import server.StubServer;

/**
 * Starts the server stand-in once for the test JVM on a copy of its data, points Config at it,
 * and gives each test a fresh app: a process's static state cleared, as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.JpegCamera.class)
public abstract class AppTest {
    /** The host's camera gives an empty picture; a device's gives a JPEG, as this one does, and fails while no preview runs. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (!isPreviewing())
                throw new RuntimeException("takePicture failed");
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(0, 0, 320, 480);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** Without the setting, the tests run their own server stand-in on a free port. */
    static final boolean OWN_SERVER = System.getProperty("verogram.server") == null;
    static StubServer server;
    static Path data = Paths.get("stubs/server/data");
    static int port;

    static {
        if (OWN_SERVER) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            System.setProperty("verogram.server", "http://localhost:" + port + "/");
        }
    }

    @Before
    public void freshApp() throws Exception {
        if (OWN_SERVER && server == null) {
            Path copy = Files.createTempDirectory("server-data");
            try (Stream<Path> files = Files.walk(data)) {
                for (Path f : (Iterable<Path>) files::iterator)
                    Files.copy(f, copy.resolve(data.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            data = copy;
            server = StubServer.start(port, data);
        }
        set(AppContext.class, "context", null);
        set(GlobalManager.class, "sharedManager", null);
        set(ResultReporter.class, "sharedReporter", null);
        GlobalManager.userIsAuthenticated = false;
        MainActivity.CameraPermissionIsAllowed = false;
        set(ScannerActivity.class, "mPermissionAsked", false);
        set(ReportActivity.class, "permissionAsked", false);
    }

    /** Runs the action with the server stopped, then starts it again on the same data. */
    static <T> T whileTheServerIsDown(Callable<T> action) throws Exception {
        server.stop();
        try {
            return action.call();
        } finally {
            server = StubServer.start(port, data);
        }
    }

    /** Sets a field of an object, or a static one of a class. */
    static void set(Object of, String name, Object value) throws Exception {
        Class<?> c = of instanceof Class ? (Class<?>) of : of.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(of instanceof Class ? null : of, value);
    }

    /** Opens the app as its launcher icon does: the manifest's MAIN/LAUNCHER entry. */
    static LauncherActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** Builds the next activity of the given type that the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName()))
                return Robolectric.buildActivity(type, intent).setup().get();
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    static void assertNotStarted(Activity from, Class<? extends Activity> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName()))
                throw new AssertionError(type.getSimpleName() + " was started");
        }
    }

    static Object field(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Runs the main looper until the condition holds: HTTP answers arrive from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** The dialog showing last. */
    static AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        return alert;
    }

    static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a screen shows, in layout order. */
    static List<String> screenText(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(screenText(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
