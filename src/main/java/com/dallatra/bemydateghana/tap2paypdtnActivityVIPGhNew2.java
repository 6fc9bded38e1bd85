/*
 * Runs a mobile-money VIP subscription checkout. On create it reads the fees and the payment token
 * from the Firestore document payments/constants and lets the user choose a day, week, fortnight
 * or month plan and a network. The save button then posts a request-to-pay body through ApiClient
 * on a background AsyncTask. A response that carries this request's refId and send_otp switches
 * the screen into OTP mode, where a second task posts the same fields plus the code. A response
 * with success writes a VIPPaidSubscribers record for the signed-in user and restarts the app into
 * MainActivity. Save must run before the OTP step, because the OTP request reuses the amount,
 * partyPhone and refId fields that the save handler fills.
 */
package com.dallatra.bemydateghana;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydateghana.loaders.PriceLoader;
import com.dallatra.bemydateghana.connections.ApiClient;
import com.dallatra.bemydateghana.connections.ConnectionChecker;
import com.dallatra.bemydateghana.session.SessionManager;
import com.dallatra.bemydateghana.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import es.dmoove.toasty.Toasty;

/**
 * One screen drives both payment calls, and its fields carry state between the click handlers, the
 * Firestore callbacks and the two AsyncTasks.
 */
public class tap2paypdtnActivityVIPGhNew2 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityVIPGhNew2.class.getSimpleName();


    /**
     * isOnline is refreshed from connectionChecker right before each request, so the value read in
     * onCreate is only a starting value.
     */
    ConnectionChecker connectionChecker;
    Boolean isOnline;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private SessionManager session;

    private EditText amountTil;
    private EditText phoneTil;

    /**
     * mtn_username, mToken and storageReference are declared here but are not read anywhere in the
     * code below.
     */
    private String mtn_username;
    private String mToken;

    /**
     * amount holds the fee in hundredths of the typed value, as a string, and is set by the save
     * handler. partyPhone holds the number after its leading 0 is replaced with 233. The OTP
     * request sends both again unchanged.
     */
    String amount;
    String partyPhone;
    String payNote;

    /**
     * Exactly one of these four flags is true once prices have loaded or a radio button has been
     * checked. The success handlers read them to choose the plan fields written to Firestore.
     */
    Boolean isDayPlan = false;
    Boolean isWeekPlan = false;
    Boolean isFortnightPlan = false;
    Boolean isMonthPlan = false;

    Button saveButton;
    private TextView phone_verification;
    private TextView payment_instructions;

    Spinner networkSpinner;
    Button otpButton;

    EditText otpInput;

    /**
     * refId is a fresh random UUID string for each save attempt. It is sent as ref_id, and both
     * response handlers look for it in the response to tell whether the reply belongs to this
     * request.
     */
    String refId;
    /**
     * progressHud is replaced by a new HUD before each request, and the response handlers dismiss
     * whichever HUD it holds at that moment.
     */
    KProgressHUD progressHud;

    /**
     * networkName is the text sentinel "null" until the spinner moves past position 0. The save
     * handler refuses to send while it still reads "null".
     */
    String networkName;

    SendPaymentTask sendPaymentTask;
    VerifyOtpTask verifyOtpTask;
    ApiClient paymentApi;

    /**
     * paymentParams, calendar, monthValues and weekValues are created but never read in this
     * activity.
     */
    Map<String, String> paymentParams = new HashMap<>();
    /**
     * paymentId, paymentToken and the fee and saving texts come from payments/constants.
     * paymentToken is passed with every ApiClient post, so a request sent before that read
     * completes carries null.
     */
    String paymentId;
    String paymentToken;
    String dayFee, weekFee, fortnightFee, monthFee, weekSave, fortnightSave, monthSave;

    private RadioGroup radioGroup;
    private RadioButton radioDay, radioWeek, radioFortnight, radioMonth, radioButton;

    Calendar calendar = Calendar.getInstance();

    Map<String, String> monthValues = new HashMap<>();
    Map<String, String> weekValues = new HashMap<>();
    ScrollView scrollView;

    ProgressBar progressBar;


    /**
     * Gets the window token from the view that currently has focus, because
     * hideSoftInputFromWindow needs a token from a view in the same window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //Networks Regex

    Pattern mtnPrefixPattern = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern landlinePattern = Pattern.compile("^011\\d{7}$");
    Pattern prefix07XPattern = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern prefix074Pattern = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern prefix0757Pattern = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern prefix0768Pattern = Pattern.compile("^076[8||9]\\d{6}$");
    /**
     * Accepts only ten characters: a leading 0, one character from the class, then eight digits.
     * Because of the leading 0, the save handler's startsWith("0") branch always runs once this
     * check has passed.
     */
    Pattern mobileNumberPattern = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip);

        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        final Toolbar mActionBarToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(mActionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView mTitle = mActionBarToolbar.findViewById(R.id.toolbar_title);

        // The connectivity check and the API client share this Activity as their context, and
        // paymentApi is also used to show the no-internet alert.
        connectionChecker = new ConnectionChecker(this);
        paymentApi = new ApiClient(this);
        isOnline = connectionChecker.isConnected();

        // This HUD blocks the screen while prices load and cannot be cancelled. It is dismissed
        // only inside the payments/constants callback, so nothing dismisses it when no user is
        // signed in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(.5f)
                .show();

        PriceLoader priceLoader = new PriceLoader(this);
        priceLoader.load();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);

        amountTil = findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);
        // Underlines the whole instruction text so it looks like a link. The click listener below
        // uses it to open the instruction dialog again.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = findViewById(R.id.rave_phoneTil);

        otpInput = findViewById(R.id.rave_otpTil);
        otpButton = findViewById(R.id.btnOtp);

        networkSpinner = findViewById(R.id.rave_networkSpinner);

        // The spinner rows come from the ghx_mobile_money_networks array. Their order must match
        // the position switch below, which maps positions 1, 2 and 3 to mtn, tigo and vodafone.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.ghx_mobile_money_networks, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(adapter);
        // Starts with the "null" sentinel and position 0 so that no network is sent until the user
        // chooses one.
        networkName = "null";
        networkSpinner.setSelection(0);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // These checks are separate ifs rather than else-ifs, but only one can match a
                // given position. Any position above 3 leaves the previous networkName in place.
                if(position == 0){
                    networkName = "null";
                }
                if(position == 1){
                    networkName = "mtn";
                }
                if(position == 2){
                    networkName = "tigo";
                }
                if(position == 3){
                    networkName = "vodafone";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                networkName = "null";
            }
        });

        radioGroup = findViewById(R.id.radio);
        radioDay = findViewById(R.id.radioDay);
        radioWeek = findViewById(R.id.radioWeek);
        radioFortnight = findViewById(R.id.radiofortnight);
        radioMonth = findViewById(R.id.radioMonth);

        actionBar.setDisplayShowCustomEnabled(true);

        // Builds the how-to-pay dialog from mainpaymentinstructions. Its button callback moves
        // focus to the phone field and closes the dialog.
        final FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(this)
                .b(R.color.colorAccent)
                .d(R.drawable.keychain)
                .c("How to pay ?")
                .d("Instructions. ")
                .e(R.string.mainpaymentinstructions)
                .a("OKAY, NOTED.")
                .a(R.color.colorPrimaryDark)
                .a(new FancyAlertDialog.b_2() {
                    @Override
                    public void a(View view, Dialog dialog) {
                        phoneTil.requestFocus();
                        dialog.dismiss();
                    }
                })
                .c(FancyAlertDialog.d_2.CENTER)
                .a(FancyAlertDialog.d_2.CENTER)
                .b(FancyAlertDialog.d_2.CENTER)
                .a(true)
                .C();
        alert.D();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.D();
            }
        });

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Fees and the token are fetched only for a signed-in user. Without one the fee fields
        // stay null and the save button keeps its layout visibility.
        if (firebaseAuth.getCurrentUser() != null) {

            String userId = firebaseAuth.getCurrentUser().getUid();


            // One shared document holds the payment credentials and every plan's fee and saving
            // text for this screen.
            DocumentReference paymentIdsRef = firebaseFirestore.collection("payments").document("constants");
            paymentIdsRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {

                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {

                            // String.valueOf on a missing map entry gives the text "null", so an
                            // absent field shows up as "null" in the labels and in the amount
                            // field rather than raising an error.
                            paymentId = String.valueOf(document.getData().get("payment_id"));
                            paymentToken = String.valueOf(document.getData().get("payment_token"));
                            dayFee = String.valueOf(document.getData().get("gh_day_vip_fee"));
                            weekFee = String.valueOf(document.getData().get("gh_new_week_vip_fee"));
                            fortnightFee = String.valueOf(document.getData().get("gh_fortnight_vip_fee"));
                            monthFee = String.valueOf(document.getData().get("gh_new_month_vip_fee"));

                            weekSave = String.valueOf(document.getData().get("gh_save_week"));
                            fortnightSave = String.valueOf(document.getData().get("gh_save_fortnight"));
                            monthSave = String.valueOf(document.getData().get("gh_save_month"));

                            // Sets the day plan as the default on load, in the same way as
                            // checking radioDay, so the text, the amount field and the flags agree
                            // before the user touches the radio group.
                            phone_verification.setText("Service Charge + \n 1 day Subscription of GHS " + dayFee);
                            amountTil.setText(dayFee);

                            isDayPlan = true;
                            isWeekPlan = false;
                            isFortnightPlan = false;
                            isMonthPlan = false;

                            // The save button is made visible only after the prices have arrived,
                            // so a payment cannot be started with empty fee fields from this path.
                            saveButton.setVisibility(View.VISIBLE);


                            progressHud.dismiss();
                        } else {
                            progressHud.dismiss();
                            Toasty.error(getApplicationContext(), "Error: Prices not found", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        // task.getException() is read only in the failed branch, where the Tasks
                        // API provides the error that caused the failure.
                        progressHud.dismiss();
                        Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                }

            });
        }


        // Each case writes the label, the amount field and all four flags together, so the amount
        // sent and the plan written to Firestore stay matched. For example, checking radioWeek
        // puts weekFee in the amount field and sets only isWeekPlan.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioDay:

                            phone_verification.setText("Service Charge + \n 1 day Subscription of GHS " + dayFee);
                            amountTil.setText(dayFee);
                            isDayPlan = true;
                            isWeekPlan = false;
                            isFortnightPlan = false;
                            isMonthPlan = false;
                        break;

                    case R.id.radioWeek:

                        // The week, fortnight and month labels add the saving text from Firestore
                        // on a new line. The day label has no saving line.
                        phone_verification.setText("Service Charge + \n 7 days Subscription of GHS " + weekFee + "\n " + weekSave);
                        amountTil.setText(weekFee);
                        isWeekPlan = true;
                        isDayPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        break;

                    case R.id.radiofortnight:

                        phone_verification.setText("Service Charge + \n 14 days Subscription of GHS " + fortnightFee + "\n " + fortnightSave);
                        amountTil.setText(fortnightFee);
                        isFortnightPlan = true;
                        isWeekPlan = false;
                        isMonthPlan = false;
                        isDayPlan = false;

                        break;

                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of GHS " + monthFee + "\n " + monthSave);
                        amountTil.setText(monthFee);
                        isMonthPlan = true;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        isDayPlan = false;

                        break;

                }
            }

        });


        // The OTP step sends a second request that reuses the amount, partyPhone and refId from
        // the last save, plus the typed code.
        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOnline = connectionChecker.isConnected();
                if (!isOnline) {
                    paymentApi.showAlert("Internet Connection", "Internet is Required!");
                    return;
                }

                // The same pattern is used in both handlers: each failed check sets an error,
                // records the view to focus and sets cancel, so one pass reports every problem and
                // no request is sent.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid otp
                if (TextUtils.isEmpty(otpInput.getText().toString())) {
                    otpInput.setError(getString(R.string.error_field_required));
                    focusView = otpInput;
                    cancel = true;
                }
                // An empty field also fails this length check, so empty input gets both the field
                // error and the toast. Input such as 12345 gets only the toast.
                if (otpInput.getText().toString().length() != 6) {
                    Toasty.info(getApplicationContext(), "Enter Correct OTP received in SMS", Toast.LENGTH_LONG).show();
                    focusView = otpInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // refId is reused on purpose so the server and the response check in
                    // VerifyOtpTask match this reply to the first request.
                    JSONObject rtpBody = new JSONObject();
                    try {
                        rtpBody.put("network_name", networkName);
                        rtpBody.put("amount", amount);
                        rtpBody.put("partyId", partyPhone);
                        rtpBody.put("payeeNote", "Examplepay");
                        rtpBody.put("payerMessage", "Examplepay");
                        rtpBody.put("otp", otpInput.getText().toString());
                        rtpBody.put("ref_id", refId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIPGhNew2.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Verifying OTP and Processing Payment ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(.5f)
                            .show();

                    // Each click creates a new task instance, because an AsyncTask can be executed
                    // only once.
                    verifyOtpTask = new VerifyOtpTask(rtpBody);
                    verifyOtpTask.execute((Void) null);


                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fee is converted to hundredths and rounded, for example 12.5 becomes 1250
                // and 5 becomes 500. A non-numeric amount throws a NumberFormatException here,
                // before any validation runs.
                amount = amountTil.getText().toString();
                if (!TextUtils.isEmpty(amount)) {
                    amount = String.valueOf(Math.round(Double.parseDouble(amount) * 100));
                }

                // partyPhone is read raw here and rewritten to the 233 form further down, only
                // after every check has passed.
                partyPhone = phoneTil.getText().toString();

                payNote = "";
                hideKeyboard(tap2paypdtnActivityVIPGhNew2.this);

                boolean cancel = false;
                View focusView = null;

                // Check for a valid amount.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                // The network check sets cancel without a focus view, which is why the focus call
                // below is guarded against null.
                if (networkName.equalsIgnoreCase("null")) {
                    Toasty.info(getApplicationContext(), "Select a payment method", Toast.LENGTH_LONG).show();
                    cancel = true;
                }
                // Check for a valid phone number.
                if (TextUtils.isEmpty(partyPhone)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }
                // The pattern is tested against the field text itself, which gives the same result
                // as testing partyPhone at this point.
                if(!mobileNumberPattern.matcher(phoneTil.getText().toString()).matches()){
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Connectivity is checked only after the input is valid, so input errors are
                    // shown even while offline.
                    isOnline = connectionChecker.isConnected();
                    if (!isOnline) {
                        paymentApi.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    JSONObject rtpBody = new JSONObject();
                    try {
                        rtpBody.put("network_name", networkName);
                        rtpBody.put("amount", amount);
                        // Replaces only the first 0 with 233, for example 0241234567 becomes
                        // 233241234567. The field keeps the 0 form, and that form is what gets
                        // stored in Firestore on success.
                        if(partyPhone.startsWith("0")) {
                             partyPhone = partyPhone.replaceFirst("(0)", "233");
                             rtpBody.put("partyId", partyPhone);
                        }

                        rtpBody.put("payeeNote", "Examplepay");
                        rtpBody.put("payerMessage", "Examplepay");
                        // A new UUID is made for each save, so a retry after a failed reply gets a
                        // new refId.
                        UUID uuid = UUID.randomUUID();
                         refId = String.valueOf(uuid);

                        rtpBody.put("ref_id", refId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressHud = KProgressHUD.create(tap2paypdtnActivityVIPGhNew2.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Processing Payment ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(.5f)
                            .show();

                    // The body built above is handed to the task, which posts it off the main
                    // thread.
                    sendPaymentTask = new SendPaymentTask(rtpBody);
                    sendPaymentTask.execute((Void) null);


                }
            }
        });

    }

    /**
     * Posts the first request-to-pay body and sends the UI to one of three outcomes: OTP entry,
     * recording the subscription, or an error toast.
     */
    public class SendPaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject requestBody;

        SendPaymentTask(JSONObject reqBody) {
            requestBody = reqBody;
        }


        /**
         * Runs on a background thread. Whatever string ApiClient returns for the ghcollect3a
         * endpoint is passed to onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(Void... params) {
            return paymentApi.post(requestBody, "ghcollect3a", paymentToken);
        }

        @Override
        protected void onPostExecute(final String response) {
            // The field is cleared at once so it no longer points to a task that has finished.
            sendPaymentTask = null;

            // Only the response is lowercased, and this still matches because a UUID string from
            // randomUUID is already lowercase.
            if (response.toLowerCase().contains(refId)) {

                // OTP mode shows the OTP field and button, hides save, and locks the phone,
                // amount, network and plan inputs so the OTP request matches what was first sent.
                if (response.toLowerCase().contains("send_otp")) {

                    progressHud.dismiss();

                    Toasty.info(getApplicationContext(), "Enter OTP Code received in SMS", Toast.LENGTH_LONG, true).show();
                    otpButton.setVisibility(View.VISIBLE);
                    otpInput.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    phoneTil.setEnabled(false);
                    amountTil.setEnabled(false);
                    networkSpinner.setEnabled(false);
                    radioGroup.setEnabled(false);
                    radioDay.setEnabled(false);
                    radioWeek.setEnabled(false);
                    radioFortnight.setEnabled(false);
                    radioMonth.setEnabled(false);
                } else if (response.toLowerCase().contains("success")) {

                    // With no signed-in user this branch does nothing, and the Processing HUD
                    // stays on screen.
                    if (firebaseAuth.getCurrentUser() != null) {

                        String userId = firebaseAuth.getCurrentUser().getUid();

                        progressHud.dismiss();

                        // This second HUD is local to the branch and separate from progressHud.
                        // Only the Firestore callback below dismisses it.
                        final KProgressHUD dialog = KProgressHUD.create(tap2paypdtnActivityVIPGhNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        // The record stores the amount as shown in the field (for example 12.5),
                        // not the hundredths value that was sent, and the phone number in its 0
                        // form.
                        Map<String, Object> paymentsDbParams = new HashMap<>();

                        paymentsDbParams.put("user_id", userId);
                        // serverTimestamp leaves a marker that Firestore replaces with the
                        // server's time when it writes the record.
                        paymentsDbParams.put("paid_timestamp", FieldValue.serverTimestamp());
                        paymentsDbParams.put("transaction_type", "GHS");
                        paymentsDbParams.put("transaction_id", refId);
                        paymentsDbParams.put("txRef", "");
                        paymentsDbParams.put("amount", amountTil.getText().toString());
                        paymentsDbParams.put("charged_fee", "");
                        paymentsDbParams.put("phone_number", phoneTil.getText().toString());
                        paymentsDbParams.put("status", "active");
                        paymentsDbParams.put("diff_timestamp", "");

                        paymentsDbParams.put("last_login", FieldValue.serverTimestamp());

                        // These are independent ifs, but since the plan flags are exclusive only
                        // one runs. For example, the week plan writes expiry_timestamp 2 and
                        // days_left 7.
                        if (isMonthPlan) {
                            paymentsDbParams.put("expiry_timestamp", 1);
                            paymentsDbParams.put("days_left", 30);
                        } if (isWeekPlan) {
                            paymentsDbParams.put("expiry_timestamp", 2);
                            paymentsDbParams.put("days_left", 7);
                        } if (isFortnightPlan) {

                            paymentsDbParams.put("expiry_timestamp", 3);
                            paymentsDbParams.put("days_left", 14);
                        } if (isDayPlan) {
                            paymentsDbParams.put("expiry_timestamp", 4);
                            paymentsDbParams.put("days_left", 1);

                        }

                        // set without merge options replaces the whole VIPPaidSubscribers document
                        // for this user, so a new purchase overwrites the previous record.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(userId).set(paymentsDbParams).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {

                                    Toasty.success(tap2paypdtnActivityVIPGhNew2.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();

                                    // After six seconds the HUD closes and ProcessPhoenix restarts
                                    // the app process into MainActivity.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            Intent tapintent = new Intent(tap2paypdtnActivityVIPGhNew2.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPGhNew2.this, tapintent);
                                        }
                                    }, 6000);


                                } else {

                                    // On a failed write the payment has already gone through, but
                                    // only an error toast is shown and the screen stays as it is.
                                    dialog.dismiss();
                                    String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }
                            }
                        });

                    }

                } else {

                    // The response carried this refId but neither send_otp nor success, so its
                    // text is shown as the error.
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
                    progressHud.dismiss();

                }
            } else if (response.toLowerCase().contains("incorrect")) {

                progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            } else {
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }

        }

        /**
         * On cancel the field is cleared and the HUD is closed, and no response is processed.
         */
        @Override
        protected void onCancelled() {
            sendPaymentTask = null;


            progressHud.dismiss();
        }
    }


    /**
     * Posts the OTP body to ghcollect3b and then reads the reply the same way SendPaymentTask
     * does: refId first, then send_otp, then success.
     */
    public class VerifyOtpTask extends AsyncTask<Void, Void, String> {
        JSONObject requestBody;


        VerifyOtpTask(JSONObject reqBody) {
            requestBody = reqBody;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The same ApiClient call and token as the first step, with a different endpoint name.
            return paymentApi.post(requestBody, "ghcollect3b", paymentToken);
        }

        @Override
        protected void onPostExecute(final String response) {
            // The task reference is cleared as soon as the reply arrives, just as in
            // SendPaymentTask.
            verifyOtpTask = null;

            if (response.toLowerCase().contains(refId)) {
                // A further send_otp reply keeps the screen in OTP mode so that another code can
                // be entered. The other inputs were already locked by the first reply.
                if (response.toLowerCase().contains("send_otp")) {

                    progressHud.dismiss();
                    Toasty.info(getApplicationContext(), "Enter OTP received in SMS", Toast.LENGTH_LONG, true).show();
                    otpButton.setVisibility(View.VISIBLE);
                    otpInput.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    phoneTil.setEnabled(false);

                } else if (response.toLowerCase().contains("success")) {

                    // The success path builds the same record as in SendPaymentTask and then
                    // writes it the same way.
                    if (firebaseAuth.getCurrentUser() != null) {

                        String userId = firebaseAuth.getCurrentUser().getUid();

                        progressHud.dismiss();

                        final KProgressHUD dialog = KProgressHUD.create(tap2paypdtnActivityVIPGhNew2.this)

                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(.5f)
                                .show();

                        Map<String, Object> paymentsDbParams = new HashMap<>();

                        paymentsDbParams.put("user_id", userId);
                        paymentsDbParams.put("paid_timestamp", FieldValue.serverTimestamp());
                        paymentsDbParams.put("transaction_type", "GHS");
                        paymentsDbParams.put("transaction_id", refId);
                        paymentsDbParams.put("txRef", "");
                        paymentsDbParams.put("amount", amountTil.getText().toString());
                        paymentsDbParams.put("charged_fee", "");
                        paymentsDbParams.put("phone_number", phoneTil.getText().toString());

                        paymentsDbParams.put("status", "active");
                        paymentsDbParams.put("diff_timestamp", "");

                        paymentsDbParams.put("last_login", FieldValue.serverTimestamp());

                        // Exactly one of these ifs runs, chosen by the plan flag; for example, the
                        // month plan writes expiry_timestamp 1 and days_left 30.
                        if (isMonthPlan) {
                            paymentsDbParams.put("expiry_timestamp", 1);
                            paymentsDbParams.put("days_left", 30);
                        } if (isWeekPlan) {
                            paymentsDbParams.put("expiry_timestamp", 2);
                            paymentsDbParams.put("days_left", 7);
                        } if (isFortnightPlan) {

                            paymentsDbParams.put("expiry_timestamp", 3);
                            paymentsDbParams.put("days_left", 14);
                        } if (isDayPlan) {
                            paymentsDbParams.put("expiry_timestamp", 4);
                            paymentsDbParams.put("days_left", 1);

                        }

                        // This overwrites the user's document in VIPPaidSubscribers and, once the
                        // write succeeds, restarts the app after six seconds.
                        firebaseFirestore.collection("VIPPaidSubscribers").document(userId).set(paymentsDbParams).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {

                                    Toasty.success(tap2paypdtnActivityVIPGhNew2.this, "VIP Subscription successfully, App is Updating Now... ", Toast.LENGTH_LONG, true).show();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            Intent tapintent = new Intent(tap2paypdtnActivityVIPGhNew2.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(tap2paypdtnActivityVIPGhNew2.this, tapintent);
                                        }
                                    }, 6000);


                                } else {

                                    dialog.dismiss();
                                    String error = task.getException().getMessage();
                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                }
                            }
                        });

                    }

                } else {

                    // The reply matched refId but had neither send_otp nor success, so the raw
                    // text is shown.
                    Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();

                    progressHud.dismiss();

                }
            } else if (response.toLowerCase().contains("incorrect")) {

                progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            } else {
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG, true).show();
            }

        }

        /**
         * Cancelling closes the current progressHud, so the screen is no longer blocked.
         */
        @Override
        protected void onCancelled() {
            sendPaymentTask = null;
            progressHud.dismiss();
        }
    }

    /**
     * Dismisses a HUD that is still showing before the Activity goes away and clears the field; a
     * task that completes later will find progressHud null.
     */
    @Override
    protected void onDestroy() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, closes this screen and returns to the previous
     * one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
