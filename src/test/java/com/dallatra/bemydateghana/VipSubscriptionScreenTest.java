/*
 * Checks tap2paypdtnActivityVIPGhNew2, which buys a first VIP subscription, with the
 * ScreenTestBase tests plus its own: plan fees starting on the day plan, the request for the month
 * plan, the OTP step and what success records. On success the screen writes a VIPPaidSubscribers
 * document keyed by uid. Instead of opening the home screen at once, it restarts the app through
 * ProcessPhoenix after a delay, which the last test reaches by advancing the main looper clock.
 */
package com.dallatra.bemydateghana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dallatra.bemydateghana.ui.MainActivity;
import com.google.firebase.Timestamp;
import com.jakewharton.processphoenix.ProcessPhoenix;

import gateway.GatewayServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;

public class VipSubscriptionScreenTest extends ScreenTestBase {

    @Override
    Class<tap2paypdtnActivityVIPGhNew2> screen() {
        return tap2paypdtnActivityVIPGhNew2.class;
    }

    @Override
    int instructions() {
        return R.string.mainpaymentinstructions;
    }

    @Test
    public void theDayFeeShowsFirstAndEachPlanSetsItsFee() {
        tap2paypdtnActivityVIPGhNew2 screen = open(tap2paypdtnActivityVIPGhNew2.class);
        assertEquals("Service Charge + \n 1 day Subscription of GHS 5", text(screen, R.id.phone_verification));
        assertEquals("5", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isDayPlan);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSave).getVisibility());
        assertFalse(screen.progressHud.isShowing());
        // Each plan tap changes the text, the amount and the plan flags; pairs such as isWeekPlan
        // && !isDayPlan show that the previous flag was cleared.
        screen.findViewById(R.id.radioWeek).performClick();
        assertEquals("Service Charge + \n 7 days Subscription of GHS 25\n Save GHS 10", text(screen, R.id.phone_verification));
        assertEquals("25", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isWeekPlan && !screen.isDayPlan);
        screen.findViewById(R.id.radiofortnight).performClick();
        assertEquals("Service Charge + \n 14 days Subscription of GHS 45\n Save GHS 25", text(screen, R.id.phone_verification));
        assertTrue(screen.isFortnightPlan && !screen.isWeekPlan);
        screen.findViewById(R.id.radioMonth).performClick();
        assertEquals("80", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isMonthPlan && !screen.isFortnightPlan);
        screen.findViewById(R.id.radioDay).performClick();
        assertEquals("5", text(screen, R.id.rave_amountTil));
        assertTrue(screen.isDayPlan && !screen.isMonthPlan);
    }

    @Test
    public void payPostsTheChosenPlansAmountAndShowsTheUnpaidAnswer() throws Exception {
        tap2paypdtnActivityVIPGhNew2 screen = open(tap2paypdtnActivityVIPGhNew2.class);
        screen.findViewById(R.id.radioMonth).performClick();
        // Spinner position 3 sends "vodafone", the month's GHS 80 is sent as "8000" pesewas and
        // 0501234567 becomes 233501234567.
        fill(screen, 3, "0501234567");
        assertTrue(tapForToast(screen, R.id.btnSave).contains("unpaid"));
        assertEquals("/ghcollect3a", GatewayServer.lastPath);
        assertEquals("vodafone", GatewayServer.lastBody.getString("network_name"));
        assertEquals("8000", GatewayServer.lastBody.getString("amount"));
        assertEquals("233501234567", GatewayServer.lastBody.getString("partyId"));
        assertEquals(screen.refId, GatewayServer.lastBody.getString("ref_id"));
        assertFalse(screen.progressHud.isShowing());
    }

    @Test
    public void sendOtpLocksTheFormAndPlansAndTheOtpGoesToTheSecondEndpoint() throws Exception {
        System.setProperty("firebase.uid", "vip-otp");
        tap2paypdtnActivityVIPGhNew2 screen = open(tap2paypdtnActivityVIPGhNew2.class);
        // A two-digit code is refused on the screen; the "success" status is the answer the valid
        // code below receives.
        assertEquals("Enter Correct OTP received in SMS", payWithOtp(screen, "success", "12"));
        // This screen has no 90-day plan, so only four plan buttons are checked.
        for (int id : new int[] {R.id.rave_phoneTil, R.id.rave_amountTil, R.id.rave_networkSpinner, R.id.radioDay, R.id.radioWeek, R.id.radiofortnight, R.id.radioMonth}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnOtp).getVisibility());
        ((EditText) screen.findViewById(R.id.rave_otpTil)).setText("654321");
        assertEquals("VIP Subscription successfully, App is Updating Now... ", tapForToast(screen, R.id.btnOtp));
        assertEquals("/ghcollect3b", GatewayServer.lastPath);
        assertEquals("654321", GatewayServer.lastBody.getString("otp"));
        // The subscription record stores as transaction_id the refId that was sent to the gateway.
        assertEquals(screen.refId, document("VIPPaidSubscribers/vip-otp").get("transaction_id"));
    }

    @Test
    public void successRecordsTheSubscriptionAndRestartsIntoTheHomeScreen() throws Exception {
        System.setProperty("firebase.uid", "vip-1");
        tap2paypdtnActivityVIPGhNew2 screen = open(tap2paypdtnActivityVIPGhNew2.class);
        screen.findViewById(R.id.radioWeek).performClick();
        GatewayServer.answer("success", "Payment successful");
        fill(screen, MTN, "0241234567");
        assertEquals("VIP Subscription successfully, App is Updating Now... ", tapForToast(screen, R.id.btnSave));
        Map<String, Object> vip = document("VIPPaidSubscribers/vip-1");
        assertEquals("active", vip.get("status"));
        assertEquals(2L, vip.get("expiry_timestamp"));
        // days_left holds the plan length in days, 7 for the week plan.
        assertEquals(7L, vip.get("days_left"));
        assertEquals("25", vip.get("amount"));
        assertTrue(vip.get("paid_timestamp") instanceof Timestamp && vip.get("last_login") instanceof Timestamp);
        // Nothing starts right after the success toast, because the restart is delayed.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Advancing the clock six seconds runs the delayed restart, so the delay must be at most
        // six seconds for this test to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent rebirth = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        // ProcessPhoenix carries the intents to launch after the restart in the
        // phoenix_restart_intents extra; the first must open MainActivity.
        Intent restart = (Intent) rebirth.getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
