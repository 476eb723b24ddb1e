/*
 * Collects a payment request (amount, details and an optional note) for a bank account named by
 * the launching intent, encrypts it with CryptoHelper and posts it to baseUrl + "/payReq".
 * onCreate reads the session from the "MyPref" preferences and the account from the intent extras,
 * then builds the tabs and toolbar and wires the submit button. A click validates the two required
 * fields and checks the network, then copies the trimmed inputs into fields that sendPayRequest
 * reads. The decrypted JSON reply's "success" code decides whether the app returns to the
 * dashboard, stays on this form, or switches to FakeActivity.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentReqActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * encryptedPayload is written by sendPayRequest before the request is queued and read later by
     * getParams when Volley builds the body, so it has to be a field rather than a local.
     */
    private String userKey, brand, userName, deviceId, baseUrl, encryptedPayload;
    private String accId, accName, accNumber, bankName;
    /**
     * These are filled from the inputs, trimmed, on each click that passes validation and has a
     * network; sendPayRequest reads them, not the EditTexts.
     */
    private String amount, details, note;
    /**
     * userLevel comes from KEY_type (default 0) and is sent as text; lockStatus 1 selects the
     * secure icon, and any other value, including a missing key, selects no_security.
     */
    private int userLevel, lockStatus;
    private TextInputLayout amountLayout, detailsLayout;
    private EditText amountInput, detailsInput, noteInput;
    private Button submitButton;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean internetAvailable = false;

    /**
     * The soft keyboard is forced visible only when requestFocus actually moved focus to the view.
     */
    private void focusInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks only that the trimmed text is non-empty, so "0" or "abc" passes and any range check
     * is left to the server. On success, setErrorEnabled(false) removes an earlier error message
     * along with the space it took up.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError(getString(R.string.err_msg_amount));
            focusInput(amountInput);
            return false;
        }
        amountLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Same rule as validateAmount for the details field, except that the message is a literal
     * string rather than a string resource.
     */
    private boolean validateDetails() {
        if (detailsInput.getText().toString().trim().isEmpty()) {
            detailsLayout.setError("Enter the payment details");
            focusInput(detailsInput);
            return false;
        }
        detailsLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Expects amount, details and note to have been copied from the inputs first; the click
     * handler is the only caller and does that right before calling.
     */
    private void sendPayRequest() {
        // The six values are encrypted as the map's toString text, such as "{KEY_AMOUNT=750,
        // KEY_NOTE=, ...}" in HashMap order. An empty note is sent as an empty value, not left
        // out.
        Map<String, String> map = new HashMap<>();
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userLevel));
        map.put("KEY_ACCID", accId);
        map.put("KEY_AMOUNT", amount);
        map.put("KEY_DETAILS", details);
        map.put("KEY_NOTE", note);
        try {
            // The encrypted bytes are turned into hex text so they can travel as an ordinary form
            // field.
            encryptedPayload = CryptoHelper.bytesToHex(
                    new CryptoHelper().encrypt(map.toString())
            );
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        // The dialog cannot be cancelled (see onCreate), so it stays up until one of the callbacks
        // below dismisses it.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/payReq",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The reply body is itself encrypted. A failure to decrypt, to parse the
                        // JSON or to find "success" or "error" lands in the catch below and shows
                        // the exception text.
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String message = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(message);
                            int success = jsonObject.getInt("success");
                            // Code 1 is success, but the server's message still comes in "error".
                            // NEW_TASK together with CLEAR_TASK starts the dashboard as a fresh
                            // task, so this form is no longer on the back stack.
                            if (success == 1) {
                                String info = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(PaymentReqActivity.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 0) {
                                String info = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // A second dismiss is harmless here, because the dialog was already
                            // closed at the top of onResponse.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers transport failures, including the 120 s timeout set below, and
                        // shows Volley's error text.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        map.put("KEY_USERKEY", userKey);
                        map.put("KEY_DEVICE", deviceId);
                        map.put("KEY_DATA", encryptedPayload);
                        return map;
                    }
                };
        // A new request queue is created on every send instead of reusing one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // With a 120000 ms timeout and 0 retries, a request that times out is not sent again; the
        // error listener fires once after 120 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_req);

        // Session values come from the "MyPref" preferences; missing keys give null for the
        // strings and 0 for the ints.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        // The account comes from the launching intent; accId is posted with the request and the
        // other three fill the header text views.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        accId = intent.getStringExtra("KEY_accId");
        accName = intent.getStringExtra("KEY_accName");
        accNumber = intent.getStringExtra("KEY_accNumber");
        bankName = intent.getStringExtra("KEY_bankName");

        // setup() must run before addTab. Each tab shows an existing child view of the layout,
        // tab1 or tab2.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Payment Request");
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator("Payment Request");
        tabHost.addTab(tabSpec1);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");
        tabHost.addTab(tabSpec2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus == 1) {
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow opens the dashboard as a fresh task with the same userKey, clearing this
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentReqActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // The dialog is built here and reused for every send, so it must exist before the first
        // click.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Both objects are created only for what their constructors do; this activity keeps no
        // reference to either.
        new SessionLoader(this, userKey);
        new ServiceListController(this, userKey);

        ((TextView) findViewById(R.id.tv_bank_name)).setText(bankName);
        ((TextView) findViewById(R.id.tv_acc_name)).setText(accName);
        ((TextView) findViewById(R.id.tv_acc_number)).setText(accNumber);

        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_pay_amount);
        detailsLayout = (TextInputLayout) findViewById(R.id.input_layout_pay_details);
        amountInput = (EditText) findViewById(R.id.et_pay_amount);
        detailsInput = (EditText) findViewById(R.id.et_pay_details);
        noteInput = (EditText) findViewById(R.id.et_pay_note);
        submitButton = (Button) findViewById(R.id.btn_pay_req);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check short-circuits: details are validated only once the amount passes, so
                // one error shows at a time and focus goes to the first bad field.
                if (!validateAmount() || !validateDetails()) {
                    return;
                }
                // The network is checked again on every click rather than once at startup.
                networkChecker = new NetworkChecker(getApplicationContext());
                internetAvailable = networkChecker.isNetworkAvailable();
                if (internetAvailable) {
                    amount = amountInput.getText().toString().trim();
                    details = detailsInput.getText().toString().trim();
                    note = noteInput.getText().toString().trim();
                    sendPayRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
