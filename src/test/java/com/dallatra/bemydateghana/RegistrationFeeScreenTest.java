/*
 * Checks the registration fee screen tap2paypdtnActivityGhNew2, running the shared tests of
 * ScreenTestBase plus its own: the fee shown once prices load, the signed-out state, both gateway
 * calls and what a successful payment records. Each test sets the signed-in user through the
 * firebase.uid system property before it opens the screen. Where a test needs a gateway answer
 * other than the default, it calls GatewayServer.answer before the tap that sends.
 */
package com.dallatra.bemydateghana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dallatra.bemydateghana.ui.MainActivity;
import com.onesignal.OneSignal;

import gateway.GatewayServer;

import java.util.Map;

import org.junit.Test;

public class RegistrationFeeScreenTest extends ScreenTestBase {

    @Override
    Class<tap2paypdtnActivityGhNew2> screen() {
        return tap2paypdtnActivityGhNew2.class;
    }

    @Override
    int instructions() {
        // The instruction text the base test expects inside the dialog shown on start.
        return R.string.mainpaymentinstructionsregister;
    }

    @Test
    public void signedInTheFeeLoadsAndThePayButtonShows() {
        tap2paypdtnActivityGhNew2 screen = open(tap2paypdtnActivityGhNew2.class);
        assertEquals("Service Charge + \n One time payment of GHS 20", text(screen, R.id.phone_verification));
        assertEquals("20", text(screen, R.id.rave_amountTil));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSave).getVisibility());
        assertFalse(screen.progressHud.isShowing());
        // The fee is also expected to be stored as text in the "prices" preferences under
        // gh_reg_fee.
        assertEquals("20", screen.getSharedPreferences("prices", Context.MODE_PRIVATE).getString("gh_reg_fee", null));
    }

    @Test
    public void signedOutNothingLoads() {
        // An empty uid stands for a signed-out user here; the fee text then stays empty and the
        // pay button stays gone.
        System.setProperty("firebase.uid", "");
        tap2paypdtnActivityGhNew2 screen = open(tap2paypdtnActivityGhNew2.class);
        assertEquals("", text(screen, R.id.phone_verification));
        assertEquals(View.GONE, screen.findViewById(R.id.btnSave).getVisibility());
    }

    @Test
    public void payPostsTheRequestAndShowsTheUnpaidAnswer() throws Exception {
        tap2paypdtnActivityGhNew2 screen = open(tap2paypdtnActivityGhNew2.class);
        // MTN is spinner position 1; the base test shows that position 0 gives "Select a payment
        // method".
        fill(screen, MTN, "0241234567");
        assertTrue(tapForToast(screen, R.id.btnSave).contains("unpaid"));
        assertEquals("/ghcollect3a", GatewayServer.lastPath);
        assertEquals("Bearer local-test-token", GatewayServer.lastAuthorization);
        assertEquals("mtn", GatewayServer.lastBody.getString("network_name"));
        // The amount is sent in pesewas: GHS 20 × 100 = "2000".
        assertEquals("2000", GatewayServer.lastBody.getString("amount"));
        // The local number 0241234567 goes out with its leading 0 replaced by 233.
        assertEquals("233241234567", GatewayServer.lastBody.getString("partyId"));
        assertEquals(screen.transactionId, GatewayServer.lastBody.getString("ref_id"));
        assertFalse(screen.progressHud.isShowing());
    }

    @Test
    public void sendOtpLocksTheFormAndTheOtpGoesToTheSecondEndpoint() throws Exception {
        tap2paypdtnActivityGhNew2 screen = open(tap2paypdtnActivityGhNew2.class);
        // A five-digit code is refused on the screen itself: the toast asks for the correct OTP
        // and the last request is still the first endpoint.
        assertEquals("Enter Correct OTP received in SMS", payWithOtp(screen, "incorrect", "12345"));
        assertEquals("/ghcollect3a", GatewayServer.lastPath);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rave_otpTil).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnSave).getVisibility());
        assertFalse(screen.findViewById(R.id.rave_phoneTil).isEnabled());
        assertFalse(screen.findViewById(R.id.rave_amountTil).isEnabled());
        assertFalse(screen.findViewById(R.id.rave_networkSpinner).isEnabled());
        ((EditText) screen.findViewById(R.id.rave_otpTil)).setText("123456");
        assertTrue(tapForToast(screen, R.id.btnOtp).contains("OTP incorrect"));
        // A six-digit code is posted to ghcollect3b with the same ref_id as the first request, and
        // the gateway's "OTP incorrect" message reaches the toast.
        assertEquals("/ghcollect3b", GatewayServer.lastPath);
        assertEquals("123456", GatewayServer.lastBody.getString("otp"));
        assertEquals(screen.transactionId, GatewayServer.lastBody.getString("ref_id"));
    }

    @Test
    public void successRecordsThePaymentAndOpensTheHomeScreen() throws Exception {
        // A fixed uid makes the record's path known: PaidUsers/payer-1.
        System.setProperty("firebase.uid", "payer-1");
        tap2paypdtnActivityGhNew2 screen = open(tap2paypdtnActivityGhNew2.class);
        GatewayServer.answer("success", "Payment successful");
        fill(screen, MTN, "0241234567");
        assertEquals("Registration Fee received! You can now register.", tapForToast(screen, R.id.btnSave));
        Map<String, Object> paid = document("PaidUsers/payer-1");
        assertEquals("donated", paid.get("status"));
        assertEquals(screen.transactionId, paid.get("transaction_id"));
        // The record keeps the amount in cedis as text, "20", while the gateway was sent "2000"
        // pesewas.
        assertEquals("20", paid.get("amount"));
        assertEquals("0241234567", paid.get("phone_number"));
        // Success must set the OneSignal "registered" tag and the session "paid" flag, as well as
        // writing Firestore.
        assertEquals("true", OneSignal.getTags().getString("registered"));
        assertTrue(screen.getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("paid", false));
        // After success the screen opens MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
