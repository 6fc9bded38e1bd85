package com.dallatra.bemydateghana;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dallatra.bemydateghana.connections.ApiClient;
import com.dallatra.bemydateghana.connections.ConnectionChecker;
import com.dallatra.bemydateghana.loaders.PriceLoader;
import com.dallatra.bemydateghana.session.SessionManager;
import com.dallatra.bemydateghana.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import es.dmoove.toasty.Toasty;

public class tap2paypdtnActivityVIPExtendGhNew2 extends AppCompatActivity {

    private static final String TAG = "tap2paypdtnActivityVIPExtendGhNew2";

    private RadioGroup radioGroup;
    /**
     * These controls stay editable until a reply asks for an OTP; they are then disabled so the
     * plan cannot change between the two requests.
     */
    private RadioButton radioButton,radioDay,radioWeek,radioMonth,radioFortnight,radioNintydays;

    /**
     * The price load sets exactly one of these flags to true, and so does each radio case. The
     * expiry step reads them to pick the plan length.
     */
    Boolean isDayPlan=false, isWeekPlan =false,isFortnightPlan =false, isMonthPlan =false,isNinetyDaysPlan=false;
    /**
     * Values come from the constants document through String.valueOf, so a missing key is stored
     * as the text "null" rather than as a null reference. paymentToken is passed with every
     * apiClient.post call.
     */
    String dayFee,weekFee,fortnightFee,monthFee,ninetyDaysFee,ninetyDaysSaveInfo,weekSaveInfo,fortnightSaveInfo,monthSaveInfo,paymentId,paymentToken;

    ProgressBar progressBar;
    ScrollView scrollView;
    private EditText amountTil,phoneTil;
    private TextView payment_instructions,phone_verification;
    private StorageReference storageReference;
    private SessionManager session;
    private String mtn_username,mToken;

    Button saveButton;
    Button otpButton;
    EditText otpField;

    ConnectionChecker networkChecker;
    ApiClient apiClient;

    /**
     * Made fresh on each save click and sent again with the OTP request. Every reply is searched
     * for it, to tie the reply to this payment.
     */
    String refId;
    /**
     * Each task field is set when its request starts and cleared when its reply is handled.
     */
    PaymentRequestTask paymentTask;
    OtpPaymentTask otpTask;

    Spinner networkSpinner;
    /**
     * Holds the literal text "null" while no network is chosen; the save handler checks for that
     * text with equalsIgnoreCase before any request.
     */
    String networkName;
    /**
     * A new HUD is created for each request and assigned here, so the reply handlers dismiss
     * whichever one is current.
     */
    KProgressHUD progressHud;

    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;

    /**
     * Hides the soft keyboard through the window token of the currently focused view. The save
     * handler calls it before validating, so toasts and field errors are not hidden behind the
     * keyboard.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

      public tap2paypdtnActivityVIPExtendGhNew2(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay_vip_extend);

        // The keyboard stays hidden when the screen opens, while the instructions dialog is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Progress Bar
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        // Connection checker and api helper instance assignment
        networkChecker = new ConnectionChecker(this);
        apiClient = new ApiClient(this);

        // Only a first reading; both buttons check the connection again when pressed.
        hasInternet = networkChecker.isConnected();

        // Blocks the screen while prices load. The constants callback below dismisses it on
        // success, on a missing document and on a failed read.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading Prices ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        new PriceLoader(this).load();

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Session manager
        session = new SessionManager(getApplicationContext());

        saveButton = findViewById(R.id.btnSave);

        amountTil= findViewById(R.id.rave_amountTil);
        phone_verification = findViewById(R.id.phone_verification);
        payment_instructions = findViewById(R.id.payment_instructions);

        // The underlined text acts as a link; tapping it shows the instructions dialog again.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = findViewById(R.id.rave_phoneTil);
        otpField = findViewById(R.id.rave_otpTil);

        otpButton = findViewById(R.id.btnOtp);
        networkSpinner=findViewById(R.id.rave_networkSpinner);

        // The spinner positions of this array are mapped to network names in the listener below,
        // so the array order must match those cases.
        ArrayAdapter<CharSequence> networkAdapter=ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ghx_mobile_money_networks, R.layout.spinner_item);
        // attaching data adapter to spinner
        networkAdapter.setDropDownViewResource(R.layout.spinner_item);
        networkSpinner.setAdapter(networkAdapter);

        // Starts as the "none chosen" marker, so the save button refuses to pay until the user
        // picks an entry.
        networkName="null";
        networkSpinner.setSelection(0);
        // Spinner listener
        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //Setting networkName to the network selected
                if (position == 0){ networkName="null"; }
                // Position 0 keeps the "null" marker. Positions 1 to 3 give the network codes sent
                // as network_name; any other position leaves the previous value.
                if (position == 1){ networkName="mtn"; }
                if (position == 2){ networkName="tigo"; }
                if (position == 3){ networkName="vodafone"; }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                networkName="null"; // if nothing is selected, no network is set
            } });

        // find the radiogroup
        radioGroup = findViewById(R.id.radio);
        radioDay= findViewById(R.id.radioDay);
        radioWeek= findViewById(R.id.radioWeek);
        radioFortnight= findViewById(R.id.radiofortnight);
        radioMonth= findViewById(R.id.radioMonth);
        radioNintydays= findViewById(R.id.radionintydays);

        actionBar.setDisplayShowCustomEnabled(true);

        // Built once and reused. It is shown straight away when the screen opens and again on
        // every tap of the instructions text. Its callback moves focus to the phone field and then
        // closes the dialog.
        final FancyAlertDialog.Builder fancyDialog = new FancyAlertDialog.Builder(this)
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
        fancyDialog.D();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fancyDialog.D();
            }
        });

        //Getting the current date
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String theDate =  simpleDateFormat.format(calendar.getTime());

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        // Fees, the token and the save button depend on this read, so they are set up only when a
        // user is signed in.
        if (firebaseAuth.getCurrentUser() != null) {
            String user_id = firebaseAuth.getCurrentUser().getUid();

            // Loading payment constants and plan fees
            firebaseFirestore.collection("payments").document("constants").get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    paymentId=String.valueOf(document.getData().get("payment_id"));
                                    paymentToken=String.valueOf(document.getData().get("payment_token"));

                                    dayFee=String.valueOf(document.getData().get("gh_day_vip_fee"));
                                    weekFee=String.valueOf(document.getData().get("gh_new_week_vip_fee"));
                                    fortnightFee=String.valueOf(document.getData().get("gh_fortnight_vip_fee"));
                                    monthFee=String.valueOf(document.getData().get("gh_new_month_vip_fee"));
                                    ninetyDaysFee=String.valueOf(document.getData().get("gh_nintydays_vip_fee"));

                                    weekSaveInfo=String.valueOf(document.getData().get("gh_save_week"));
                                    fortnightSaveInfo=String.valueOf(document.getData().get("gh_save_fortnight"));
                                    monthSaveInfo=String.valueOf(document.getData().get("gh_save_month"));
                                    ninetyDaysSaveInfo=String.valueOf(document.getData().get("gh_save_nintydays"));

                                    // Defaults to the week plan, so the label, the amount field
                                    // and the flags hold a valid plan even if the user never
                                    // touches the radio group.
                                    phone_verification.setText("Service Charge + \n 7 days Subscription of " + "GHS " + weekFee+ "\n " +weekSaveInfo);
                                    amountTil.setText(weekFee);
                                    isDayPlan=false;
                                    isWeekPlan =true;
                                    isMonthPlan =false;
                                    isFortnightPlan =false;
                                    isNinetyDaysPlan=false;
                                    // The save button is made visible only here, after the fees
                                    // and token have loaded.
                                    saveButton.setVisibility(Button.VISIBLE);
                                    progressHud.dismiss();
                                } else {
                                    progressHud.dismiss();
                                    Toasty.error(getApplicationContext(), "Error: Prices not found", Toast.LENGTH_LONG, true).show();
                                }
                            } else {
                                progressHud.dismiss();
                                // A failed read shows the exception message; the save button stays
                                // as it was, so no payment can start.
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });
        }

        // Each case writes its label, copies its fee into the amount field and sets only its own
        // flag to true. For example, picking the month plan with monthFee "50" puts 50 in the
        // field, which the save handler later sends as 5000.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Set the fee and plan flags for the selected subscription period

                switch (checkedId){
                    case R.id.radioDay:
                        phone_verification.setText("Service Charge + \n 1 day Subscription of " + "GHS " + dayFee);
                        amountTil.setText(dayFee);
                        isDayPlan = true;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        isNinetyDaysPlan = false;
                        break;
                    case R.id.radioWeek:
                        phone_verification.setText("Service Charge + \n 7 days Subscription of " + "GHS " + weekFee+ "\n " +weekSaveInfo);
                        amountTil.setText(weekFee);
                        isDayPlan = false;
                        isWeekPlan = true;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        isNinetyDaysPlan = false;
                        break;
                    case R.id.radiofortnight:
                        phone_verification.setText("Service Charge + \n 14 days Subscription of " + "GHS " + fortnightFee+ "\n " +fortnightSaveInfo);
                        amountTil.setText(fortnightFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = true;
                        isMonthPlan = false;
                        isNinetyDaysPlan = false;
                        break;
                    case R.id.radioMonth:
                        phone_verification.setText("Service Charge + \n 30 days Subscription of " + "GHS " + monthFee+ "\n " +monthSaveInfo);
                        amountTil.setText(monthFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = true;
                        isNinetyDaysPlan = false;
                        break;
                    case R.id.radionintydays:
                        phone_verification.setText("Service Charge + \n 90 days Subscription of " + "GHS " + ninetyDaysFee+ "\n " +ninetyDaysSaveInfo);
                        amountTil.setText(ninetyDaysFee);
                        isDayPlan = false;
                        isWeekPlan = false;
                        isFortnightPlan = false;
                        isMonthPlan = false;
                        isNinetyDaysPlan = true;
                        break;
                }
            }});

        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is checked before validation, so nothing is sent and no HUD is
                // shown while offline.
                hasInternet = networkChecker.isConnected();
                if (!hasInternet) {
                    apiClient.showAlert("Internet Connection","Internet is Required!");
                } else {
                    // Now attempt the OTP verification
                    boolean cancel = false;
                    View focusView = null;
                    // Check if the user entered the OTP.
                    if (TextUtils.isEmpty(otpField.getText().toString())) {
                        otpField.setError(getString(R.string.error_field_required));
                        focusView = otpField;
                        cancel = true;
                    }

                    // An empty field also fails this length check. In that case both the error and
                    // the toast appear, and the OTP field gets focus.
                    if (otpField.getText().toString().length() != 6) {
                        Toasty.info(getApplicationContext(), "Enter Correct OTP received in SMS", Toast.LENGTH_LONG).show();
                        focusView = otpField;
                        cancel = true;
                    }

                    if (cancel) {
                        // There was an error; don't attempt payment and focus the form field with an error.
                        focusView.requestFocus();
                    } else {
                        // Build and prepare the JSON Object Payload here
                        JSONObject payload = new JSONObject();

                        // amount (already in pesewas), partyId (already in 233 form) and refId are
                        // the fields saved by the last save click. The OTP request therefore names
                        // the same payment, as long as the save step has run first.
                        try {
                            payload.put("network_name", networkName);
                            payload.put("amount", amount);
                            payload.put("partyId",partyId);
                            payload.put("payeeNote","Acmecash");
                            payload.put("payerMessage","Acmecash");
                            payload.put("otp",otpField.getText().toString());
                            payload.put("ref_id",refId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGhNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Verifying OTP and Processing Payment ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The reply is handled on the main thread by
                        // OtpPaymentTask.handleResponse.
                        otpTask = new OtpPaymentTask(payload);
                        otpTask.execute((Void) null);
                    }
                }
            }});

        // -------------------- SUBMIT BUTTON -----------------------------
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The amount is read from the field, which holds the fee of the chosen plan unless
                // the user edited it.
                amount = amountTil.getText().toString();

                // Convert the amount to pesewas
                if (!TextUtils.isEmpty(amount)) {
                    // Converts cedis to pesewas and rounds to a whole number. For example, "12.5"
                    // becomes 1250.0, which rounds to 1250 and is sent as "1250". Text that is not
                    // a number throws here.
                    amount = String.valueOf(Math.round(Double.parseDouble(amount) * 100));
                }

                partyId = phoneTil.getText().toString();
                // The note is reset on every submit.
                pendingNote = "";

                hideKeyboard(tap2paypdtnActivityVIPExtendGhNew2.this);

                // Now attempt the payment process
                boolean cancel = false;

                View focusView = null;
                // Check if the user entered the amount and phone number.
                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }

                //Check whether networkSpinner is touched or not
                if(networkName.equalsIgnoreCase("null")){
                    Toasty.info(getApplicationContext(), "Select a payment method", Toast.LENGTH_LONG).show();
                    cancel = true;
                }

                if (TextUtils.isEmpty(partyId)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }

                // Validating the mobile money phone number
                if (!anyMobilePattern.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt payment and focus the form field with an error.
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    hasInternet = networkChecker.isConnected();
                    if (!hasInternet) {
                        apiClient.showAlert("Internet Connection","Internet is Required!");
                    } else {
                        JSONObject payload = new JSONObject();

                        try {
                            payload.put("network_name", networkName);
                            payload.put("amount", amount);

                            // Validation demands a leading 0, so every number reaching this point
                            // takes this branch. replaceFirst turns the first 0 into 233, so
                            // "0241234567" becomes "233241234567". The partyId field is
                            // overwritten too, and the OTP step reuses it.
                            if (partyId.startsWith("0")){
                                partyId = partyId.replaceFirst("(0)", "233");
                                payload.put("partyId", partyId);
                            }

                            payload.put("payeeNote","Acmecash");
                            payload.put("payerMessage","Acmecash");

                            // A new random id is made on each submit. Its text form is lowercase
                            // hex, which is why the reply handlers can lowercase the reply before
                            // searching it for refId.
                            UUID uuid = UUID.randomUUID();
                            refId = String.valueOf(uuid);
                            payload.put("ref_id",refId);

                            // Prints the full request body to standard output.
                            System.out.println(payload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGhNew2.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing Payment ... (Dont Close) ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The reply is handled on the main thread by
                        // PaymentRequestTask.handleResponse.
                        paymentTask = new PaymentRequestTask(payload);
                        paymentTask.execute((Void) null);
                    }
                }
            }});

    }
    /**
     * Written by the save click and read again by the OTP click, so they keep the values from the
     * last submitted payment.
     */
    String amount,partyId,pendingNote;
    Boolean hasInternet=false;
    Calendar calendar = Calendar.getInstance();

    @Override
    protected void onDestroy() {
        // Closes any HUD still on screen before the window goes away, then drops the reference.
        if(progressHud != null && progressHud.isShowing()){
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    Map<String, String> paramCache = new HashMap<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Map<String, String> pendingParams = new HashMap<>();
    Map<String, String> responseCache = new HashMap<>();

    Pattern mtnPrefixPattern=Pattern.compile("^07[6-8]\\d{7}$");
    Pattern landlinePattern =Pattern.compile("^011\\d{7}$");
    Pattern vodafonePrefixPattern=Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern tigoPrefixPattern=Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern prefix075Pattern=Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern prefix076Pattern=Pattern.compile("^076[8||9]\\d{6}$");
    /**
     * The only pattern the save handler checks. It accepts ten characters starting with 0.
     */
    Pattern anyMobilePattern=Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");

    /**
     * Sends the first payment request off the main thread through the ghcollect3a path, using the
     * token from the constants document, and returns the raw reply text.
     */
    public class PaymentRequestTask extends AsyncTask<Void, Void, String> {

        private JSONObject requestBody;

        PaymentRequestTask(JSONObject payload) {
            requestBody = payload;
        }

        @Override
        protected String doInBackground(Void... params) {
            return postPayment();
        }

        private String postPayment() {
            return apiClient.post(requestBody, "ghcollect3a",paymentToken);
        }

        @Override
        protected void onPostExecute(final String response) {
            handleResponse(response);
        }

        /**
         * The reply is matched only by substring. It must contain refId; then "send_otp" opens the
         * OTP step, "success" starts the Firestore update, and any other text is shown to the user
         * as an error.
         */
        private void handleResponse(String response) {
            paymentTask = null;
            // A reply without this payment's reference id is shown in full as an error, and the
            // HUD is closed.
            if(response.toLowerCase().contains(refId)) {
                // Locks phone, amount, network and plan. The OTP request resends the saved fields,
                // and the expiry step reads the plan flags, so neither can change midway.
                if (response.toLowerCase().contains("send_otp")) {
                    progressHud.dismiss();
                    Toasty.info(getApplicationContext(), "Enter OTP Code received in SMS", Toast.LENGTH_LONG,true).show();
                    otpButton.setVisibility(Button.VISIBLE);
                    otpField.setVisibility(EditText.VISIBLE);
                    saveButton.setVisibility(Button.GONE);
                    phoneTil.setEnabled(false);
                    amountTil.setEnabled(false);
                    networkSpinner.setEnabled(false);
                    radioGroup.setEnabled(false);
                    radioDay.setEnabled(false);
                    radioWeek.setEnabled(false);
                    radioFortnight.setEnabled(false);
                    radioMonth.setEnabled(false);
                    radioNintydays.setEnabled(false);
                } else {
                    if (response.toLowerCase().contains("success")) {
                        // Update the subscriber's paid and expiry timestamps
                        if (firebaseAuth.getCurrentUser() != null) {

                            String user_id = firebaseAuth.getCurrentUser().getUid();

                            // Setup an instance of hud here
                            progressHud.dismiss();
                            // A separate HUD covers the three chained Firestore calls below. Each
                            // of their failure branches dismisses it.
                            KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGhNew2.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Processing ... ")
                                    .setCancellable(false)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();

                            Map<String, Object> data = new HashMap<>();
                            data.put("user_id", user_id);
                            // The server fills in this time on write, so the client does not know
                            // it until the document is read back in the next call.
                            data.put("paid_timestamp", FieldValue.serverTimestamp());

                            // Firestore's update requires the document to exist already; any
                            // failure goes to the error branch at the end, which shows the
                            // exception message.
                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    DocumentSnapshot document = task.getResult();
                                                    if (document.exists()) {
                                                        Timestamp paidTimestamp = document.getTimestamp("paid_timestamp");
                                                        Date date = paidTimestamp.toDate();
                                                        long actualpaidTimestamp = date.getTime();

                                                        // days_left is read as a whole number of days and
                                                        // turned into milliseconds, so remaining time is
                                                        // added on top of the new plan.
                                                        long daysLeftInMillis=((Long)document.getData().get("days_left"))*DateUtils.DAY_IN_MILLIS;

                                                       // Only the flag set by the chosen plan is true, so
                                                       // one of these assignments applies. For example, a
                                                       // week plan with days_left 3 gives 7 + 3 = 10 days,
                                                       // which is 864,000,000 ms.
                                                       if(isNinetyDaysPlan){
                                                            extensionMillis=90*DateUtils.DAY_IN_MILLIS+daysLeftInMillis;
                                                        }

                                                        if(isMonthPlan){
                                                            extensionMillis=30*DateUtils.DAY_IN_MILLIS+daysLeftInMillis;
                                                        }
                                                        if(isWeekPlan) {
                                                            extensionMillis=DateUtils.WEEK_IN_MILLIS+daysLeftInMillis;
                                                        }
                                                        if(isFortnightPlan) {
                                                            extensionMillis=2*DateUtils.WEEK_IN_MILLIS+daysLeftInMillis;
                                                        }
                                                        if(isDayPlan) {
                                                            extensionMillis=DateUtils.DAY_IN_MILLIS+daysLeftInMillis;
                                                        }

                                                        Map<String, Object> data = new HashMap<>();
                                                        // The expiry is stored as plain epoch milliseconds,
                                                        // computed from the read-back server time. For
                                                        // example, with the week plan above it becomes paid
                                                        // time + 864,000,000.
                                                        data.put("expiry_timestamp", actualpaidTimestamp + extensionMillis);
                                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    Toasty.success(tap2paypdtnActivityVIPExtendGhNew2.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();

                                                                    // Go to MainActivity
                                                                    Intent intent = new Intent(tap2paypdtnActivityVIPExtendGhNew2.this, MainActivity.class);
                                                                    // CLEAR_TOP removes any screens above an existing
                                                                    // MainActivity in the back stack, and finish closes
                                                                    // this one as well.
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(intent);
                                                                    finish();
                                                                    processingHud.dismiss();
                                                                } else {
                                                                    processingHud.dismiss();
                                                                    String error = task.getException().getMessage();
                                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                }

                                                            }
                                                        });

                                                    } // if doc.exists loop ends here
                                                } else {
                                                    String error = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                    processingHud.dismiss();
                                                }
                                            }
                                        });
                                    } else {
                                        processingHud.dismiss();
                                        String error = task.getException().getMessage();
                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                    }
                                }
                            });
                        }
                    } else{
                        // A reply that echoes the reference id but matches neither keyword is
                        // shown as is.
                        Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG,true).show();
                        progressHud.dismiss();
                    }
                }
            } else {
                if(response.toLowerCase().contains("incorrect")){

                }

                progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG,true).show();
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled; it clears the task field and
         * closes the HUD.
         */
        @Override
        protected void onCancelled() {
            paymentTask = null;
            progressHud.dismiss();
        }

    }
    /**
     * Shared by both tasks' expiry steps. It starts at zero and keeps the last computed value
     * between payments.
     */
    long extensionMillis;
    /**
     * Sends the OTP confirmation for the payment started by PaymentRequestTask, on the ghcollect3b
     * path with the same token. It then handles the reply by the same substring rules and runs the
     * same Firestore expiry update.
     */
    public class OtpPaymentTask extends AsyncTask<Void, Void, String> {
        private JSONObject requestBody;

        OtpPaymentTask(JSONObject payload) {
            requestBody = payload;
        }

        @Override
        protected String doInBackground(Void... params) {
            return postPayment();
        }

        private String postPayment() {
            // The request body already holds the OTP and the refId of the first request, so the
            // server can link the two.
            return apiClient.post(requestBody, "ghcollect3b",paymentToken);
        }

        @Override
        protected void onPostExecute(final String response) {
            handleResponse(response);
        }

        private void handleResponse(String response) {
            otpTask = null;
            // As in the first task, the reply must contain this payment's reference id before any
            // keyword is checked.
            if(response.toLowerCase().contains(refId)) {
                // A further OTP request keeps the OTP controls shown. Amount, network and plan
                // stay locked from the first reply, and the phone field is disabled again.
                if (response.toLowerCase().contains("send_otp")) {
                    progressHud.dismiss();
                    Toasty.info(getApplicationContext(), "Enter OTP received in SMS", Toast.LENGTH_LONG,true).show();
                    otpButton.setVisibility(Button.VISIBLE);
                    otpField.setVisibility(EditText.VISIBLE);
                    saveButton.setVisibility(Button.GONE);
                    phoneTil.setEnabled(false);
                } else {
                    if (response.toLowerCase().contains("success")) {
                        // Update the subscriber's paid and expiry timestamps
                        if (firebaseAuth.getCurrentUser() != null) {

                            String user_id = firebaseAuth.getCurrentUser().getUid();

                            // Setup an instance of hud here
                            progressHud.dismiss();
                            KProgressHUD processingHud = KProgressHUD.create(tap2paypdtnActivityVIPExtendGhNew2.this)
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Processing ... ")
                                    .setCancellable(false)
                                    .setAnimationSpeed(1)
                                    .setDimAmount(0.5f)
                                    .show();

                            Map<String, Object> data = new HashMap<>();
                            data.put("user_id", user_id);
                            // The same server-time stamp as in the first task; the next read
                            // supplies its actual value.
                            data.put("paid_timestamp", FieldValue.serverTimestamp());

                            firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    DocumentSnapshot document = task.getResult();
                                                    if (document.exists()) {
                                                        Timestamp paidTimestamp = document.getTimestamp("paid_timestamp");
                                                        Date date = paidTimestamp.toDate();
                                                        long actualpaidTimestamp = date.getTime();

                                                        // As in the first task, the remaining days are
                                                        // carried over into the new expiry.
                                                        long daysLeftInMillis=((Long)document.getData().get("days_left"))*DateUtils.DAY_IN_MILLIS;

                                                        if(isNinetyDaysPlan){
                                                            extensionMillis=90*DateUtils.DAY_IN_MILLIS+daysLeftInMillis;
                                                        }

                                                        if(isMonthPlan){
                                                            extensionMillis=30*DateUtils.DAY_IN_MILLIS+daysLeftInMillis;
                                                        }
                                                        if(isWeekPlan) {
                                                            extensionMillis=DateUtils.WEEK_IN_MILLIS+daysLeftInMillis;
                                                        }
                                                        if(isFortnightPlan) {
                                                            extensionMillis=2*DateUtils.WEEK_IN_MILLIS+daysLeftInMillis;
                                                        }
                                                        if(isDayPlan) {
                                                            extensionMillis=DateUtils.DAY_IN_MILLIS+daysLeftInMillis;
                                                        }

                                                        Map<String, Object> data = new HashMap<>();
                                                        // Expiry is the server paid time plus the plan
                                                        // length plus the carried-over days, in
                                                        // milliseconds.
                                                        data.put("expiry_timestamp", actualpaidTimestamp + extensionMillis);
                                                        firebaseFirestore.collection("VIPPaidSubscribers").document(user_id).update(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                if (task.isSuccessful()) {
                                                                    Toasty.success(tap2paypdtnActivityVIPExtendGhNew2.this, "VIP Subscription extended successfully!", Toast.LENGTH_SHORT, true).show();

                                                                    // Go to MainActivity
                                                                    Intent intent = new Intent(tap2paypdtnActivityVIPExtendGhNew2.this, MainActivity.class);
                                                                    // Returns to MainActivity with the screens above it
                                                                    // cleared, then closes this screen.
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(intent);
                                                                    finish();
                                                                    processingHud.dismiss();
                                                                } else {
                                                                    processingHud.dismiss();
                                                                    String error = task.getException().getMessage();
                                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                }

                                                            }
                                                        });

                                                    } // if doc.exists loop ends here
                                                } else {
                                                    String error = task.getException().getMessage();
                                                    Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                    processingHud.dismiss();
                                                }
                                            }
                                        });
                                    } else {
                                        processingHud.dismiss();
                                        String error = task.getException().getMessage();
                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                    }
                                }
                            });
                        }
                    } else{
                        // Any other reply that echoes the reference id is shown to the user as an
                        // error.
                        Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG,true).show();
                        progressHud.dismiss();
                    }
                }
            } else {
                if(response.toLowerCase().contains("incorrect")){

                }

                // A reply missing the reference id closes the HUD and is shown as an error, so the
                // user can try the OTP again.
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), response, Toast.LENGTH_LONG,true).show();
            }
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            progressHud.dismiss();

        }

    }

}
