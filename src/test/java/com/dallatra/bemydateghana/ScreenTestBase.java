/*
 * Holds the tests every payment screen runs, and the helpers that drive a screen: open, fill, tap
 * and wait for a toast. Each subclass names its screen class and its instruction string, and JUnit
 * runs the inherited tests once for each subclass under Robolectric. Before each test,
 * GatewayServer is started at the app's gateway_url, its answer is reset, the recorded body is
 * cleared and the uid is set to local-user, so no test sees another test's request or user.
 * Gateway calls finish off the main thread, so tapForToast alternates short sleeps with idling the
 * main looper until a toast appears.
 */
package com.dallatra.bemydateghana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import gateway.GatewayServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Drives a payment screen as its user does, with the gateway stand-in answering; the checks all three screens share
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /**
     * Spinner position for MTN; position 0 gives the "Select a payment method" toast.
     */
    static final int MTN = 1;

    abstract Class<? extends Activity> screen();

    abstract int instructions();

    @Before
    public void startGateway() throws Exception {
        GatewayServer.start(RuntimeEnvironment.getApplication().getString(R.string.gateway_url));
        // Null status and message restore the gateway's default answer, which the tests expect to
        // contain "unpaid".
        GatewayServer.answer(null, null);
        // Cleared so that a test can assert that no request was sent.
        GatewayServer.lastBody = null;
        System.setProperty("firebase.uid", "local-user");
    }

    @Test
    public void instructionsShowOnStartAndOnTheLinkAndOkClosesThem() {
        // Built directly, not through open(), so that the instructions dialog is still showing.
        Activity screen = Robolectric.buildActivity(screen()).setup().get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), screen.getString(instructions())));
        tap(dialog, "OKAY, NOTED.");
        assertFalse(dialog.isShowing());
        // Closing the dialog moves focus to the phone field.
        assertTrue(screen.findViewById(R.id.rave_phoneTil).isFocused());
        screen.findViewById(R.id.payment_instructions).performClick();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void payChecksTheNetworkTheNumberAndTheAmountBeforeSending() throws Exception {
        Activity screen = open(screen());
        fill(screen, 0, "0241234567");
        assertEquals("Select a payment method", tapForToast(screen, R.id.btnSave));
        // Three numbers are rejected: empty, nine digits with a leading 0, and nine digits without
        // it; 0241234567 passes below.
        for (String number : new String[] {"", "024123456", "241234567"}) {
            fill(screen, MTN, number);
            screen.findViewById(R.id.btnSave).performClick();
            assertEquals("Enter a valid Mobile money number", ((EditText) screen.findViewById(R.id.rave_phoneTil)).getError());
        }
        fill(screen, MTN, "0241234567");
        EditText amount = screen.findViewById(R.id.rave_amountTil);
        amount.setText("");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(screen.getString(R.string.error_field_required), amount.getError());
        assertTrue(amount.isFocused());
        // A short pause gives any stray request time to reach the gateway before the test asserts
        // that none arrived.
        Thread.sleep(200);
        assertNull(GatewayServer.lastBody);
    }

    @Test
    public void aDecimalFeeIsPaidInPesewas() throws Exception {
        Map<String, Object> prices = document("payments/constants");
        Map<String, Object> decimal = new HashMap<>(prices);
        // Every field ending in _fee becomes 2.5, so whichever fee a screen or plan reads, 2.5
        // cedis must be sent as "250" pesewas.
        decimal.replaceAll((field, value) -> field.endsWith("_fee") ? 2.5 : value);
        FirebaseFirestore.getInstance().collection("payments").document("constants").set(decimal);
        try {
            Activity screen = open(screen());
            fill(screen, MTN, "0241234567");
            tapForToast(screen, R.id.btnSave);
            assertEquals("250", GatewayServer.lastBody.getString("amount"));
        } finally {
            // The original prices are put back even when an assertion fails, because later tests
            // read them.
            FirebaseFirestore.getInstance().collection("payments").document("constants").set(prices);
        }
    }

    @Test
    public void missingPricesCloseTheLoadingHudWithAnError() throws Exception {
        // The private "documents" map, keyed by path, is read by reflection so the price document
        // can be removed outright, a state that set() cannot produce.
        Field store = FirebaseFirestore.class.getDeclaredField("documents");
        store.setAccessible(true);
        Map<String, Object> documents = (Map<String, Object>) store.get(FirebaseFirestore.getInstance());
        Object prices = documents.remove("payments/constants");
        try {
            Activity screen = open(screen());
            assertEquals("Error: Prices not found", ShadowToast.getTextOfLatestToast());
            // getDeclaredField is used without setAccessible, so this works only while progressHud
            // is not private in every screen class.
            assertFalse(((KProgressHUD) screen.getClass().getDeclaredField("progressHud").get(screen)).isShowing());
        } finally {
            documents.put("payments/constants", prices);
        }
    }

    @Test
    public void withoutInternetPayShowsTheAlert() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the pay tap is expected to raise the "Internet Connection" alert
        // instead of sending.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity screen = open(screen());
        fill(screen, MTN, "0241234567");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theUpArrowClosesTheScreen() {
        Activity screen = open(screen());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    static void idle() {
        // Runs the tasks queued on the main looper so that posted callbacks take effect before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the screen and taps OK on the instructions dialog it shows, which focuses the phone field
    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        // Fails with a NullPointerException if the dialog has no "OKAY, NOTED." label, because
        // withText then returns null.
        tap(ShadowDialog.getLatestDialog(), "OKAY, NOTED.");
        // Robolectric's Activity.getCurrentFocus() answers only what it is told
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        return activity;
    }

    static void tap(Dialog dialog, String text) {
        withText(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    /**
     * Searches depth first for the first TextView whose text equals text exactly, and returns null
     * when none matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void fill(Activity activity, int network, String phone) {
        ((Spinner) activity.findViewById(R.id.rave_networkSpinner)).setSelection(network);
        // The idle lets the spinner's selection callback run before the phone number is typed.
        idle();
        ((EditText) activity.findViewById(R.id.rave_phoneTil)).setText(phone);
    }

    // Taps the view and waits for the toast that the gateway's answer (or a check) brings
    static String tapForToast(Activity activity, int id) throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        // Allows ten seconds for the gateway round trip; after that the assertion fails the test
        // with "no toast".
        long end = System.currentTimeMillis() + 10000;
        // Comparing toast counts, rather than reading the latest toast, keeps a toast shown before
        // the tap from ending the wait.
        while (ShadowToast.shownToastCount() == before) {
            assertTrue("no toast", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    // Pays with MTN and 0241234567, then answers the OTP step with the code
    static String payWithOtp(Activity activity, String status, String otp) throws InterruptedException {
        // The first answer, send_otp, moves the screen to its OTP step; the second uses status as
        // the status and in the message, e.g. "success" gives "OTP success".
        GatewayServer.answer("send_otp", "OTP sent");
        fill(activity, MTN, "0241234567");
        tapForToast(activity, R.id.btnSave);
        GatewayServer.answer(status, "OTP " + status);
        ((EditText) activity.findViewById(R.id.rave_otpTil)).setText(otp);
        return tapForToast(activity, R.id.btnOtp);
    }

    static Map<String, Object> document(String path) {
        // path must be exactly "collection/document"; any further segments are ignored.
        DocumentSnapshot snapshot = FirebaseFirestore.getInstance().collection(path.split("/")[0])
                .document(path.split("/")[1]).get().getResult();
        return snapshot.getData();
    }
}
