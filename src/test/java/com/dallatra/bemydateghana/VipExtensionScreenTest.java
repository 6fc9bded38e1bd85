/*
 * Checks tap2paypdtnActivityVIPExtendGhNew2, which extends a VIP subscription: plan fees, the
 * request sent, the OTP step and what success writes. Tests that reach success first seed a
 * VIPPaidSubscribers document with subscriber(), then use extension() to read back
 * expiry_timestamp minus paid_timestamp. The expected result is the plan's days plus the stored
 * days_left, counted from the new paid time. Without a seeded document the update fails and the
 * screen stays open.
 */
package com.dallatra.bemydateghana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dallatra.bemydateghana.ui.MainActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import gateway.GatewayServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VipExtensionScreenTest extends ScreenTestBase {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    @Override
    Class<tap2paypdtnActivityVIPExtendGhNew2> screen() {
        return tap2paypdtnActivityVIPExtendGhNew2.class;
    }

    @Override
    int instructions() {
        return R.string.mainpaymentinstructions;
    }

    // A subscriber as the VIP screen records one
    static void subscriber(String uid, int daysLeft) {
        // The uid matches the document id, so the screen updates this same document.
        System.setProperty("firebase.uid", uid);
        Map<String, Object> vip = new HashMap<>();
        vip.put("status", "active");
        // days_left is stored as an Integer and added to the plan length, e.g. 5 left with the
        // 90-day plan gives 95 days.
        vip.put("days_left", daysLeft);
        FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(uid).set(vip);
    }

    // expiry_timestamp less paid_timestamp, in ms
    static long extension(String uid) {
        Map<String, Object> vip = document("VIPPaidSubscribers/" + uid);
        // expiry_timestamp is read as a Long while paid_timestamp is a Firestore Timestamp, so the
        // Timestamp is converted to epoch milliseconds before subtracting.
        return (Long) vip.get("expiry_timestamp") - ((Timestamp) vip.get("paid_timestamp")).toDate().getTime();
    }

    @Test
    public void theWeekFeeShowsFirstAndEachPlanSetsItsFee() {
        tap2paypdtnActivityVIPExtendGhNew2 screen = open(tap2paypdtnActivityVIPExtendGhNew2.class);
        // Unlike the VIP subscription screen, this screen starts on the week plan.
        assertEquals("Service Charge + \n 7 days Subscription of GHS 25\n Save GHS 10", text(screen, R.id.phone_verification));
        assertEquals("25", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isWeekPlan);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSave).getVisibility());
        assertFalse(screen.progressHud.isShowing());
        // Each plan tap changes the text, the amount and the plan flags; the flags are checked in
        // pairs to show that the previous plan was cleared.
        screen.findViewById(R.id.radionintydays).performClick();
        assertEquals("Service Charge + \n 90 days Subscription of GHS 200\n Save GHS 250", text(screen, R.id.phone_verification));
        assertEquals("200", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isNinetyDaysPlan && !screen.isWeekPlan);
        screen.findViewById(R.id.radioDay).performClick();
        assertEquals("Service Charge + \n 1 day Subscription of GHS 5", text(screen, R.id.phone_verification));
        assertTrue(screen.isDayPlan && !screen.isNinetyDaysPlan);
        screen.findViewById(R.id.radiofortnight).performClick();
        assertEquals("45", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isFortnightPlan && !screen.isDayPlan);
        screen.findViewById(R.id.radioMonth).performClick();
        assertEquals("Service Charge + \n 30 days Subscription of GHS 80\n Save GHS 70", text(screen, R.id.phone_verification));
        assertTrue(screen.isMonthPlan && !screen.isFortnightPlan);
        screen.findViewById(R.id.radioWeek).performClick();
        assertTrue(screen.isWeekPlan && !screen.isMonthPlan);
    }

    @Test
    public void payPostsTheRequestAndShowsTheUnpaidAnswer() throws Exception {
        tap2paypdtnActivityVIPExtendGhNew2 screen = open(tap2paypdtnActivityVIPExtendGhNew2.class);
        // Spinner position 2 sends network_name "tigo", and the week's GHS 25 is sent as "2500"
        // pesewas.
        fill(screen, 2, "0271234567");
        assertTrue(tapForToast(screen, R.id.btnSave).contains("unpaid"));
        assertEquals("/ghcollect3a", GatewayServer.lastPath);
        assertEquals("tigo", GatewayServer.lastBody.getString("network_name"));
        assertEquals("2500", GatewayServer.lastBody.getString("amount"));
        assertEquals("233271234567", GatewayServer.lastBody.getString("partyId"));
        // This screen keeps its reference in refId, not transactionId.
        assertEquals(screen.refId, GatewayServer.lastBody.getString("ref_id"));
        assertFalse(screen.progressHud.isShowing());
    }

    @Test
    public void sendOtpLocksTheFormAndPlansAndTheOtpExtendsTheFortnight() throws Exception {
        // With 0 days left, the extension equals the plan alone.
        subscriber("extend-otp", 0);
        tap2paypdtnActivityVIPExtendGhNew2 screen = open(tap2paypdtnActivityVIPExtendGhNew2.class);
        screen.findViewById(R.id.radiofortnight).performClick();
        // A seven-digit code is refused on the screen; the "success" status only applies once a
        // valid code is sent below.
        assertEquals("Enter Correct OTP received in SMS", payWithOtp(screen, "success", "1234567"));
        // Every input and all five plan buttons are expected to be disabled during the OTP step.
        for (int id : new int[] {R.id.rave_phoneTil, R.id.rave_amountTil, R.id.rave_networkSpinner, R.id.radioDay, R.id.radioWeek, R.id.radiofortnight, R.id.radioMonth, R.id.radionintydays}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        ((EditText) screen.findViewById(R.id.rave_otpTil)).setText("111222");
        assertEquals("VIP Subscription extended successfully!", tapForToast(screen, R.id.btnOtp));
        assertEquals("/ghcollect3b", GatewayServer.lastPath);
        assertEquals("111222", GatewayServer.lastBody.getString("otp"));
        // Fortnight with 0 days left: 14 × 86,400,000 = 1,209,600,000 ms.
        assertEquals(14 * DAY, extension("extend-otp"));
    }

    @Test
    public void successExtendsFromTheNewPaidTimeWithTheDaysLeftAndOpensTheHomeScreen() throws Exception {
        subscriber("extend-1", 5);
        tap2paypdtnActivityVIPExtendGhNew2 screen = open(tap2paypdtnActivityVIPExtendGhNew2.class);
        screen.findViewById(R.id.radionintydays).performClick();
        GatewayServer.answer("success", "Payment successful");
        fill(screen, MTN, "0241234567");
        assertEquals("VIP Subscription extended successfully!", tapForToast(screen, R.id.btnSave));
        // The 90-day plan plus the seeded 5 days: 95 × 86,400,000 = 8,208,000,000 ms.
        assertEquals(95 * DAY, extension("extend-1"));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home screen must be opened with FLAG_ACTIVITY_CLEAR_TOP set, and this screen must
        // finish.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void successWithoutASubscriptionShowsTheUpdateError() throws Exception {
        // No document is seeded for this uid, so the update fails with NOT_FOUND even though the
        // gateway reports success.
        System.setProperty("firebase.uid", "never-subscribed");
        tap2paypdtnActivityVIPExtendGhNew2 screen = open(tap2paypdtnActivityVIPExtendGhNew2.class);
        GatewayServer.answer("success", "Payment successful");
        fill(screen, MTN, "0241234567");
        assertTrue(tapForToast(screen, R.id.btnSave).startsWith("Error: NOT_FOUND"));
        // On that failure the screen opens nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
