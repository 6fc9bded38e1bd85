/*
 * Collects a one-time registration fee in GHS through a two-step mobile money charge, and records
 * the payer in Firestore when the charge succeeds. On start it reads the payments/constants
 * document to get the API token and the fee, fills the amount field and makes the pay button
 * visible. The pay click checks the input, turns the amount into hundredths and the leading 0 of
 * the phone number into 233, tags the request with a new UUID and posts it on a background
 * AsyncTask. If the reply asks for an OTP, the OTP click posts a second request that reuses the
 * same network, amount, phone and UUID. A reply that names the UUID and contains success writes
 * PaidUsers/{uid}, marks the session paid and opens MainActivity.
 */
package com.dallatra.bemydateghana;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.dmoove.toasty.Toasty;

import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;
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

/**
 * State is shared through fields. The pay click stores amount, phoneNumber and transactionId, and
 * the OTP click and both tasks read them back, so the pay step must run before the OTP step.
 */
public class tap2paypdtnActivityGhNew2 extends AppCompatActivity {

    private static final String TAG = tap2paypdtnActivityGhNew2.class.getSimpleName();
    Button saveButton,otpButton;
    EditText otpInput;
    ProgressBar progressBar;
    Map<String, String> pendingParams = new HashMap<>();
    Boolean hasInternet = false;
    Calendar calendar = Calendar.getInstance();
    /**
     * After a pay click, amount holds hundredths (for example "50.5" becomes "5050"), phoneNumber
     * holds the 233-prefixed form, and transactionId holds the UUID that server replies are
     * matched against.
     */
    String amount, phoneNumber,transactionId;
    Spinner networkSpinner;
    /**
     * Holds the text "null" until a real network is chosen; the pay click rejects that value.
     */
    String network;
    /**
     * Filled from payments/constants; paymentToken goes with every API post made by the two tasks.
     */
    String paymentId,paymentToken;
    private EditText phoneTil;
    private EditText amountTil;
    private TextView phone_verification,payment_instructions;
    Map<String, String> pendingExtras = new HashMap<>();
    Map<String, String> tempParams = new HashMap<>();
    String registrationFee,emptyValue;
    KProgressHUD progressHud;
    ScrollView scrollView;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    ConnectionChecker connectivityChecker;
    ApiClient apiClient;
    private String mToken,mtn_username;
    private SessionManager session;
    /**
     * Each task field is set when its request starts and cleared in that task's onPostExecute.
     */
    PaymentTask paymentTask;
    PaymentVerifyTask verifyTask;


    Pattern pattern_076_078 = Pattern.compile("^07[6-8]\\d{7}$");
    Pattern pattern_011 = Pattern.compile("^011\\d{7}$");
    Pattern pattern_070_072 = Pattern.compile("^07[0||1||2||9]\\d{7}$");
    Pattern pattern_074_0 = Pattern.compile("^074[0||1||2||3||5||6||8]\\d{6}$");
    Pattern pattern_075_7 = Pattern.compile("^075[7||8||9]\\d{6}$");
    Pattern pattern_076_8 = Pattern.compile("^076[8||9]\\d{6}$");
    /**
     * Phone check used by the pay click: the text must start with 0, be exactly ten characters and
     * end in eight digits, so 0241234567 passes while 241234567 fails.
     */
    Pattern ghana_mobile = Pattern.compile("^0[1||2||3||4||5||6||7||8||9]\\d{8}$");


    /**
     * Hides the soft keyboard using the window token of the view that currently has focus; the pay
     * click calls it before validating.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesttopay);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar action = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView tv = toolbar.findViewById(R.id.toolbar_title);
        connectivityChecker = new ConnectionChecker(this);
        apiClient = new ApiClient(tap2paypdtnActivityGhNew2.this);
        hasInternet = connectivityChecker.isConnected();
        // The HUD cannot be cancelled, so the screen stays blocked until the constants callback
        // dismisses it on success, on a missing document or on an error.
        progressHud = KProgressHUD.create(tap2paypdtnActivityGhNew2.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Checking Cost ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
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
        // The underline covers the whole text, from 0 to its length, so the line reads as a
        // tappable link.
        SpannableString content = new SpannableString("CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        payment_instructions.setText(content);

        phoneTil = findViewById(R.id.rave_phoneTil);
        otpInput = findViewById(R.id.rave_otpTil);
        otpButton = findViewById(R.id.btnOtp);

        // Mobile money network: mtn, tigo or vodafone
        networkSpinner = findViewById(R.id.rave_networkSpinner);
        //create a list of items for the spinner.

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.ghx_mobile_money_networks, R.layout.spinner_item);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        //set the spinners adapter tot he previously created one.
        networkSpinner.setAdapter(adapter);
        // Starts from the "null" value so the pay check fails until the user picks a network; the
        // listener below overwrites it whenever the selection changes.
        network = "null";

        networkSpinner.setSelection(0);

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {


                // Maps the spinner position to the name sent as network_name: 0 keeps "null", 1 is
                // mtn, 2 is tigo and 3 is vodafone. Any position above 3 leaves the previous value
                // in place.
                if (position == 0)
                    network = "null";

                if (position == 1)
                    network = "mtn";

                if (position == 2)
                    network = "tigo";

                if (position == 3)
                    network = "vodafone";


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                network = "null";
            }
        });

        action.setDisplayShowCustomEnabled(true);

        //Payment Instructions
        final FancyAlertDialog.Builder instructionsDialog = new FancyAlertDialog.Builder(tap2paypdtnActivityGhNew2.this)
                .b(R.color.colorAccent)
                .d(R.drawable.keychain)
                .c("How to pay ?")
                .d("Instructions. ")
                .e(R.string.mainpaymentinstructionsregister)
                .a("OKAY, NOTED.")
                .a(R.color.colorPrimaryDark)
                .a(new FancyAlertDialog.b_2() {
                    @Override
                    public void a(View view, Dialog dialog) {

                        phoneTil.requestFocus();
                        dialog.dismiss();

                    }
                }).c(FancyAlertDialog.d_2.CENTER)
                .a(FancyAlertDialog.d_2.CENTER)
                .b(FancyAlertDialog.d_2.CENTER)
                .a(true)
                .C();

        instructionsDialog.D();

        payment_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionsDialog.D();
            }
        });

        // Load payment constants
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        String dateTime = df.format(c.getTime());
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();
        String userId = "";

        if (firebaseAuth.getCurrentUser() != null) {
            userId = firebaseAuth.getCurrentUser().getUid();

            // Loads the fee and the API credentials, but only when a user is signed in.
            // String.valueOf turns a missing field into the text "null", and that text would then
            // appear in the amount field and the label.
            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            if (task.isSuccessful()) {

                                DocumentSnapshot doc_snapshot = task.getResult();
                                if (doc_snapshot.exists()) {

                                    paymentId =  String.valueOf(doc_snapshot.getData().get("payment_id"));
                                    paymentToken =  String.valueOf(doc_snapshot.getData().get("payment_token"));
                                    registrationFee = String.valueOf(doc_snapshot.getData().get("gh_reg_fee"));
                                    phone_verification.setText("Service Charge + \n One time payment of GHS " + registrationFee);
                                    // Prefills the fee in cedis; the pay click later scales this
                                    // value to hundredths.
                                    amountTil.setText(registrationFee);
                                    // Pay becomes visible here, after paymentToken has been set,
                                    // so a PaymentTask started from that button carries the loaded
                                    // token.
                                    saveButton.setVisibility(View.VISIBLE);

                                    progressHud.dismiss();

                                } else {
                                    progressHud.dismiss();
                                    Toasty.error(getApplicationContext(), "Error: Prices not found", Toast.LENGTH_LONG, true).show();
                                }

                            } else {
                                progressHud.dismiss();
                                Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }

                        }
                    });

        }

        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is read again at click time because it may have changed since
                // onCreate.
                hasInternet = connectivityChecker.isConnected();
                if(!hasInternet){
                    apiClient.showAlert("Internet Connection", "Internet is Required!");
                    return;
                }

                View focusView = null;

                boolean cancel = false;

                if (TextUtils.isEmpty(otpInput.getText().toString())) {
                    otpInput.setError(getString(R.string.error_field_required));
                    focusView = otpInput;
                    cancel = true;
                }

                // An empty code also fails this length check, so both the field error and the
                // toast can appear. Only a code of exactly six characters goes through.
                if (otpInput.getText().toString().length() != 6) {
                    Toasty.info(getApplicationContext(), "Enter Correct OTP received in SMS", Toast.LENGTH_LONG).show();
                    focusView = otpInput;
                    cancel = true;
                }


                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The verify body repeats the fields of the first request and adds otp. amount
                    // and partyId are the values already converted by the pay click, and ref_id is
                    // the same UUID, so the reply can be matched to this payment.
                    JSONObject jsonObjectHeader = new JSONObject();

                    try {

                        jsonObjectHeader.put("network_name", network);
                        jsonObjectHeader.put("amount", amount);
                        jsonObjectHeader.put("partyId", phoneNumber);
                        jsonObjectHeader.put("payeeNote", "Samplepay");
                        jsonObjectHeader.put("payerMessage", "Samplepay");
                        jsonObjectHeader.put("otp", otpInput.getText().toString());
                        jsonObjectHeader.put("ref_id", transactionId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressHud = KProgressHUD.create(tap2paypdtnActivityGhNew2.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Verifying OTP and Processing Payment ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    // Runs the post off the main thread; the task's result handling dismisses the
                    // HUD created just above.
                    verifyTask = new PaymentVerifyTask(jsonObjectHeader);
                    verifyTask.execute((Void) null);
                }

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Scales to hundredths with rounding: "10" becomes 1000 and "50.5" becomes 5050.
                // An empty field is left empty so the required check below catches it.
                amount = amountTil.getText().toString();
                if (!TextUtils.isEmpty(amount)) {
                    amount = String.valueOf(Math.round(Double.parseDouble(amount) * 100));
                }
                phoneNumber = phoneTil.getText().toString();
                emptyValue = "";


                View focusView = null;

                boolean cancel = false;

                // The keyboard is hidden before validation so it does not cover the field errors
                // and toasts.
                hideKeyboard(tap2paypdtnActivityGhNew2.this);

                if (TextUtils.isEmpty(amount)) {
                    amountTil.setError(getString(R.string.error_field_required));
                    focusView = amountTil;
                    cancel = true;
                }


                // This failure sets no focus target, so focusView can still be null when cancel is
                // true, which is why focus is requested only when focusView is non-null.
                if (network.equalsIgnoreCase("null")) {
                    Toasty.info(getApplicationContext(), "Select a payment method", Toast.LENGTH_LONG).show();

                    cancel = true;
                }

                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneTil.setError(getString(R.string.error_field_required));
                    focusView = phoneTil;
                    cancel = true;
                }


                // The pattern also rejects empty text, so an empty number gets the required error
                // first and then this message replaces it.
                if (!ghana_mobile.matcher(phoneTil.getText().toString()).matches()) {
                    phoneTil.setError("Enter a valid Mobile money number");
                    focusView = phoneTil;
                    cancel = true;
                }

                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Connectivity is checked only after validation has passed, right before the
                    // request is built.
                    hasInternet = connectivityChecker.isConnected();
                    if(!hasInternet){
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                        return;
                    }

                    JSONObject jsonObjectHeader = new JSONObject();

                    try {

                        jsonObjectHeader.put("network_name", network);
                        jsonObjectHeader.put("amount", amount);
                        // This always holds after the pattern check. Only the first 0 becomes the
                        // country code, so 0241234567 becomes 233241234567, and the field keeps
                        // this form for the OTP request.
                        if(phoneNumber.startsWith("0")){
                            phoneNumber = phoneNumber.replaceFirst("(0)", "233");
                            jsonObjectHeader.put("partyId", phoneNumber);
                        }
                        jsonObjectHeader.put("payeeNote", "Samplepay");
                        jsonObjectHeader.put("payerMessage", "Samplepay");
                        // Every pay click makes a fresh UUID as ref_id, and a reply is accepted
                        // only if it contains that UUID. UUID.toString gives lowercase hex, so it
                        // still matches after the reply is lowercased.
                        UUID uuid = UUID.randomUUID();
                        transactionId = String.valueOf(uuid);
                        jsonObjectHeader.put("ref_id", transactionId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressHud = KProgressHUD.create(tap2paypdtnActivityGhNew2.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Processing Payment ... (Dont Close) ")
                            .setCancellable(false)
                            .setAnimationSpeed(1)
                            .setDimAmount(0.5f)
                            .show();

                    paymentTask = new PaymentTask(jsonObjectHeader);
                    paymentTask.execute((Void) null);
                }

            }
        });


    }


    /**
     * Dismisses a HUD that is still showing so it does not outlive the activity, then drops the
     * reference.
     */
    @Override
    protected void onDestroy() {

        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the first charge request off the main thread and routes the reply. An OTP prompt
     * switches the form to the OTP step, a success records the payment, and anything else is shown
     * as an error toast.
     */
    public class PaymentTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentTask( JSONObject jsonObjectHeader) {
            requestBody = jsonObjectHeader;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Blocking post to the ghcollect3a route with the constants token; the String it
            // returns becomes the result passed to onPostExecute.
            return apiClient.post(requestBody,"ghcollect3a",paymentToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            // Clears the field so the activity no longer refers to a finished task.
            paymentTask = null;

            // The reply is matched case-insensitively. It must contain the UUID, and then send_otp
            // is tested before success, so a reply containing both words is treated as an OTP
            // prompt.
            if (result.toLowerCase().contains(transactionId)) {

                if (result.toLowerCase().contains("send_otp")) {
                    progressHud.dismiss();
                    Toasty.info(getApplicationContext(), "Enter OTP Code received in SMS", Toast.LENGTH_LONG, true).show();
                    // Switches to the OTP step: the OTP input and button appear, pay is hidden,
                    // and phone, amount and network are locked, because the OTP request resends
                    // the values stored at this pay click.
                    otpButton.setVisibility(View.VISIBLE);
                    otpInput.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    phoneTil.setEnabled(false);
                    amountTil.setEnabled(false);
                    networkSpinner.setEnabled(false);

                } else if (result.toLowerCase().contains("success")) {

                    if (firebaseAuth.getCurrentUser() != null) {
                        String userUid = firebaseAuth.getCurrentUser().getUid();
                        progressHud.dismiss();
                        final KProgressHUD hud = KProgressHUD.create(tap2paypdtnActivityGhNew2.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The record is keyed by the user's uid, so a repeated payment overwrites
                        // the same document. amount and phone_number are read from the fields,
                        // which hold the fee in cedis and the number as typed with its leading 0,
                        // not the converted request values.
                        Map<String, Object> newUser = new HashMap<>();
                        newUser.put("user_id", userUid);
                        newUser.put("donated_timestamp", FieldValue.serverTimestamp());
                        newUser.put("status", "donated");
                        newUser.put("transaction_type", "GHS");
                        newUser.put("transaction_id", transactionId);
                        newUser.put("txRef", "");
                        newUser.put("amount", amountTil.getText().toString());
                        newUser.put("charged_fee", "");
                        newUser.put("phone_number", phoneTil.getText().toString());

                        firebaseFirestore.collection("PaidUsers").document(userUid).set(newUser)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("registered", "true");

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Once the write succeeds, this tags the
                                            // push-notification user as registered, marks the
                                            // session paid, opens MainActivity and closes this
                                            // screen.
                                            OneSignal.sendTags(jsonObject);

                                            Toasty.success(tap2paypdtnActivityGhNew2.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                            session.setPaid();
                                            startActivity(new Intent(tap2paypdtnActivityGhNew2.this, MainActivity.class));
                                            tap2paypdtnActivityGhNew2.this.finish();
                                        } else {
                                            hud.dismiss();
                                            String errorMessage = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                        }
                                        // Runs after either branch, so the processing HUD is gone
                                        // whether the write failed or succeeded.
                                        hud.dismiss();
                                    }
                                });
                    }
                } else {
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
                    progressHud.dismiss();
                }
            } else if (result.toLowerCase().contains("incorrect")) {
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
            } else {
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            progressHud.dismiss();
        }
    }

    /**
     * Second step of the charge. It posts the OTP request to ghcollect3b and handles the reply
     * with the same matching rules as PaymentTask.
     */
    public class PaymentVerifyTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        PaymentVerifyTask( JSONObject jsonObjectHeader) {
            requestBody = jsonObjectHeader;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Same blocking post as the first step, but to the ghcollect3b route; the token must
            // already have been loaded by the constants read.
            return apiClient.post(requestBody,"ghcollect3b",paymentToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            verifyTask = null;

            if (result.toLowerCase().contains(transactionId)) {

                // Another OTP prompt keeps the OTP form on screen. Only the phone field is
                // disabled here, because the amount and network inputs were already locked by the
                // first step.
                if (result.toLowerCase().contains("send_otp")) {
                    progressHud.dismiss();
                    Toasty.info(getApplicationContext(), "Enter OTP Code received in SMS", Toast.LENGTH_LONG, true).show();
                    otpButton.setVisibility(View.VISIBLE);
                    otpInput.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);
                    phoneTil.setEnabled(false);

                } else if (result.toLowerCase().contains("success")) {
                    if (firebaseAuth.getCurrentUser() != null) {
                        String userUid = firebaseAuth.getCurrentUser().getUid();
                        progressHud.dismiss();
                        final KProgressHUD hud = KProgressHUD.create(tap2paypdtnActivityGhNew2.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Processing ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // Writes the same PaidUsers record as PaymentTask, keyed by uid, with the
                        // fee and phone number as they appear in the fields.
                        Map<String, Object> newUser = new HashMap<>();
                        newUser.put("user_id", userUid);
                        newUser.put("donated_timestamp", FieldValue.serverTimestamp());
                        newUser.put("status", "donated");
                        newUser.put("transaction_type", "GHS");
                        newUser.put("transaction_id", transactionId);
                        newUser.put("txRef", "");
                        newUser.put("amount", amountTil.getText().toString());
                        newUser.put("charged_fee", "");
                        newUser.put("phone_number", phoneTil.getText().toString());

                        firebaseFirestore.collection("PaidUsers").document(userUid).set(newUser)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {

                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("registered", "true");

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            OneSignal.sendTags(jsonObject);

                                            Toasty.success(tap2paypdtnActivityGhNew2.this, "Registration Fee received! You can now register.", Toast.LENGTH_LONG, true).show();
                                            session.setPaid();
                                            startActivity(new Intent(tap2paypdtnActivityGhNew2.this, MainActivity.class));
                                            tap2paypdtnActivityGhNew2.this.finish();
                                        } else {
                                            hud.dismiss();
                                            String errorMessage = task.getException().getMessage();
                                            Toasty.error(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG, true).show();
                                        }
                                        hud.dismiss();
                                    }
                                });
                    }
                } else {
                    Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
                    progressHud.dismiss();
                }
            } else if (result.toLowerCase().contains("incorrect")) {
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();

            } else {
                progressHud.dismiss();
                Toasty.error(getApplicationContext(), result, Toast.LENGTH_LONG, true).show();
            }
        }

        @Override
        protected void onCancelled() {
            paymentTask = null;
            // Removes the HUD shown by the OTP click so the screen is not left blocked.
            progressHud.dismiss();
        }
    }

}
