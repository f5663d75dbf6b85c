/*
 * Exercises the product screen that opens after a code lookup. Each test reaches it through the
 * scanner, either by typing a code or by feeding a camera frame, then checks what the screen shows
 * or where it sends the user. lookUp and assertShowsProduct are shared with ReportTest, which
 * builds its report flows on them. The cases are a known product with images and a report button,
 * an unknown code, an unanswered server, a password-protected code, an offline lookup, and a
 * product that needs a login.
 */
package com.melsalor.verogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PresenterTest extends AppTest {

    /** Types the code in the scanner's field and presses Next. */
    static PresenterActivity lookUp(String code) throws Exception {
        // Opens a new scanner with the camera granted and a flash present, so the lookup starts
        // from a fully set up screen.
        return lookUp(ScannerTest.openScanner(true, true), code);
    }

    static PresenterActivity lookUp(ScannerActivity scanner, String code) throws Exception {
        EditText field = scanner.findViewById(R.id.codeInputId);
        field.setText(code);
        // Firing the Next editor action is what submits the typed code to the scanner.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        return next(scanner, PresenterActivity.class);
    }

    static void assertShowsProduct(PresenterActivity presenter, String title, int rows) throws Exception {
        TextView titleView = presenter.findViewById(R.id.TitleTextView);
        // Waiting for a non-empty title lets loading finish before the title and row count are
        // compared.
        waitFor(() -> titleView.getText().length() > 0);
        assertEquals(title, titleView.getText().toString());
        // rows counts the TableLayout's direct children, one per property row.
        assertEquals(rows, ((TableLayout) presenter.findViewById(R.id.TableLayout)).getChildCount());
    }

    @Test
    public void knownProductShowsImagesTitleAndProperties() throws Exception {
        PresenterActivity presenter = lookUp("5231234567");
        assertShowsProduct(presenter, "Mineral water 0.5 l", 4);
        // Read in pairs of label and value, the four rows are productType, Maker, Country and Best
        // before.
        assertEquals("[productType, Mineral water 0.5 l, Maker, Lori Springs, Country, Armenia, Best before, 2027-06-30]",
                screenText(presenter.findViewById(R.id.TableLayout)).toString());
        ViewPager pager = presenter.findViewById(R.id.imagePreviewViewPager);
        // The adapter holds two images; the wait below holds until the first page's ImageView has
        // a drawable, so the image has actually been loaded.
        assertEquals(2, pager.getAdapter().getCount());
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        // The report click takes a null View; the started intent carries the product data as the
        // productInfo extra, checked here by the maker's name.
        presenter.onReportClick(null);
        Intent report = shadowOf(presenter).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("productInfo").contains("Lori Springs"));
    }

    @Test
    public void unknownProductOrUnreachableServerShowsAnAlertAndGoesBack() throws Exception {
        PresenterActivity presenter = lookUp("999999");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(presenter.getString(R.string.product_does_not_exist), shadowOf(alert()).getMessage().toString());
        // Confirming the alert finishes the presenter and hands the user back to MainActivity.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(presenter.isFinishing());
        next(presenter, MainActivity.class);

        // Clears the latest dialog so the next wait sees only the alert raised by the second
        // lookup.
        ShadowDialog.reset();
        // The lookup and its wait run inside whileTheServerIsDown, so the alert must be up before
        // the block returns.
        PresenterActivity unanswered = whileTheServerIsDown(() -> {
            PresenterActivity lookedUp = lookUp("523456");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            return lookedUp;
        });
        assertEquals(unanswered.getString(R.string.could_not_load_product), shadowOf(alert()).getMessage().toString());
        // The loading panel is hidden once the failure alert is up.
        assertEquals(View.GONE, unanswered.findViewById(R.id.loadingPanel).getVisibility());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(unanswered.isFinishing());
    }

    /** A scanned protected code, and a wrong password typed at the prompt. */
    static PresenterActivity protectedCodeWithWrongPassword() throws Exception {
        ScannerActivity scanner = ScannerTest.openScanner(true, true);
        // The scanned text holds the code and, after the slash, the password that the prompt later
        // accepts.
        ScannerTest.deliverFrame(scanner, "5237654321/secret");
        PresenterActivity presenter = next(scanner, PresenterActivity.class);
        ((EditText) shadowOf(alert()).getView()).setText("guess");
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        // A wrong password replaces the prompt with this alert, whose positive button asks again.
        assertEquals("Incorrect password!", shadowOf(alert()).getMessage().toString());
        return presenter;
    }

    @Test
    public void protectedCodeAsksForItsPassword() throws Exception {
        PresenterActivity presenter = protectedCodeWithWrongPassword();
        click(alert(), DialogInterface.BUTTON_POSITIVE);   // Try Again: asked once more
        ((EditText) shadowOf(alert()).getView()).setText("secret");
        // The right password loads the product with four property rows.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertShowsProduct(presenter, "Cognac 10 years 0.7 l", 4);

        presenter = protectedCodeWithWrongPassword();
        // The negative button on the wrong-password alert gives up and finishes the presenter.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(presenter.isFinishing());
    }

    @Test
    public void withoutNetworkTheCodeIsQueuedAndAnAlertShows() throws Exception {
        ScannerActivity scanner = ScannerTest.openScanner(true, true);
        // Going offline only after the scanner is open lets the lookup itself meet no network.
        setOnline(false);
        PresenterActivity presenter = lookUp(scanner, "523456");
        assertEquals(presenter.getString(R.string.no_internet_connection), shadowOf(alert()).getMessage().toString());
        // repScores.data is where the queued code is expected to be written.
        assertTrue(FSUtils.fileExist("repScores.data"));
    }

    @Test
    public void productForLoggedInUsersOpensTheLogin() throws Exception {
        PresenterActivity presenter = lookUp("5249990001");
        // Once the loading panel is no longer visible, the server's answer has been handled and
        // the login screen should have been started.
        waitFor(() -> presenter.findViewById(R.id.loadingPanel).getVisibility() != View.VISIBLE);
        next(presenter, LoginViewControllerActivity.class);
        // The presenter stays open beneath the login screen.
        assertFalse(presenter.isFinishing());
    }
}
