/*
 * Collects a sender name, a mobile number and a message, checks them, and posts them encrypted to
 * the server's SMS endpoint. onCreate loads the profile from "MyPref" and the service from the
 * intent, and hooks a ViewTextWatcher to each field. Each watcher re-validates its field after
 * every edit and shows live length counters in the field hints. submitSms runs the three
 * validators in order, checks connectivity again, copies the field texts into fields, and calls
 * sendSms. sendSms sends them and acts on the server's success code. On success the screen
 * restarts with the same extras, which leaves an empty form.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NewRequestSmsActivity extends AppCompatActivity {

    private TextInputLayout senderLayout;
    private TextInputLayout numberLayout;
    private TextInputLayout messageLayout;

    private EditText senderInput;
    private EditText numberInput;
    private EditText messageInput;

    private Button submitButton;

    private String senderName;
    private String number;
    private String message;

    /**
     * Opened in onCreate; the code here never reads it again.
     */
    private RechargeDatabase database;

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean connected = false;

    private int serviceId;
    private int lockState;
    private String brand;
    private String balance;
    private String userKey, serviceName;

    private int id, userType;
    private String userName, deviceId, baseUrl;

    /**
     * Hex form of the encrypted request body, set by sendSms before the request is queued and read
     * by getParams.
     */
    private String payload;

    private List<String> operatorNamesList = new ArrayList<String>();
    private List<Integer> operatorCodesList = new ArrayList<Integer>();
    private List<Integer> pidsList = new ArrayList<Integer>();


    // Shows the keyboard when the view takes the focus
    private void focusAndShowKeyboard(View view) {
        if(view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Reads the senderName, number and message fields that submitSms fills in just before the
     * call. The plaintext that gets encrypted is the HashMap's toString form of these six entries.
     */
    private void sendSms() {

        // POST parameters
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("KEY_USERNAME", userName);
        postParam.put("KEY_USERLEVEL", String.valueOf(userType));
        postParam.put("KEY_SERVICE", String.valueOf(serviceId));
        postParam.put("KEY_NUMBER", number);
        postParam.put("KEY_SENDER", senderName);
        postParam.put("KEY_SMS", message);
        try {
            // Encrypt data on the fly
            CryptoHelper crypto = new CryptoHelper();
            byte[] byteData = crypto.encrypt(postParam.toString());
            payload = CryptoHelper.bytesToHex(byteData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        // The dialog cannot be cancelled. It is dismissed first thing in each listener.
        progressDialog.show();
        // Prepare the Request
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                baseUrl + "/sendmessege",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        // Response handling
                        try {


                            CryptoHelper crypto = new CryptoHelper();
                            byte[] byteData = crypto.decrypt(response);
                            String decrypt = new String(byteData);
                            JSONObject responseObj = new JSONObject(decrypt);
                            // Codes: 1 means sent, 0 means rejected (in both cases the reply's
                            // "error" string is shown to the user), 3 means the IP is blocked, and
                            // 2 or any other value is handled as a time-out. Codes 2, 3 and other
                            // values open FakeActivity.
                            int success = responseObj.getInt("success");

                            if (success == 1) {

                                String message = responseObj.getString("error");

                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                                // Refresh activity
                                Intent intent = new Intent(NewRequestSmsActivity.this, NewRequestSmsActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", serviceId);
                                intent.putExtra("KEY_serviceName", serviceName);
                                startActivity(intent);
                                finish();

                            } else if (success == 0) {
                                // On a rejection the form stays as typed, so the user can correct
                                // it and send again.
                                String message = responseObj.getString("error");

                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // The new-task and clear-task flags empty the back stack, so this
                                // form cannot be reached again with Back.
                                Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            // Volley calls this to build the form-encoded POST body from the user key, the device
            // id and the encrypted payload.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("KEY_USERKEY", userKey);
                headers.put("KEY_DEVICE", deviceId);
                headers.put("KEY_DATA", payload);
                return headers;
            }
        };




        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Set the Time Out
        int socketTimeout = 120000;
        // Timeout of 120000 ms with a retry count of 0, so the request is attempted once.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);

    }

    /**
     * A sender name must be 1 to 11 characters long with no space. For example, "ABC Shop" fails
     * because of its space, and "ABCDEFGHIJKL" fails at 12 characters. On failure the field shows
     * an error and takes focus with the keyboard.
     */
    private boolean validateSenderName() {
        String name = senderInput.getText().toString();
        if ((name.length() >= 1 && name.length() <= 11) && (!name.contains(" "))) {
            senderLayout.setErrorEnabled(false);
            return true;
        } else {
            senderLayout.setError("Enter valid Sender Name");
            focusAndShowKeyboard(senderInput);
            return false;
        }
    }

    private boolean validateNumber() {
        String phone = numberInput.getText().toString();
        // The whole text must be "01", then one of 1 or 5–9, then exactly eight digits, eleven
        // characters in all. For example, "01712345678" passes, and "01312345678" fails on its
        // third digit.
        Pattern pattern = Pattern.compile("^?01[15-9]\\d{8}$");
        Matcher matcher = pattern.matcher(phone);
        if (matcher.matches()) {
            numberLayout.setErrorEnabled(false);
            return true;
        } else {
            numberLayout.setError(getString(R.string.err_msg_number));
            focusAndShowKeyboard(numberInput);
            return false;
        }
    }

    /**
     * Text that is only whitespace counts as empty. No length limit is checked here.
     */
    private boolean validateMessage() {
        if (messageInput.getText().toString().trim().isEmpty()) {
            messageLayout.setError("Write your SMS");
            focusAndShowKeyboard(messageInput);
            return false;
        } else {
            messageLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Closes the form without sending. It takes a View, which is the signature for a click handler
     * named in a layout.
     */
    public void cancelSmsRequest(View view) {

        finish();
    }

    /**
     * One watcher type serves all three fields. It branches on the id of the view it was built
     * with.
     */
    private class ViewTextWatcher implements TextWatcher {

        private View view;

        private ViewTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Puts a running length counter into the number and message hints. The sender field
            // has no counter. For example, typing "Hi" as the message makes its hint end with
            // "320/2".
            switch (view.getId()) {
                case R.id.input_sender_number:
                    numberLayout.setHint("Mobile Number                                  " + numberInput.getText().toString().length());
                    break;
                case R.id.input_sms:
                    messageLayout.setHint("Message                                             320/" + messageInput.getText().toString().length());
                    break;

            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Validates after every edit, so error text appears and disappears as the user types.
            // A failing check also pulls focus back to that field.
            switch (view.getId()) {
                case R.id.input_sender_name:
                    validateSenderName();
                    break;
                case R.id.input_sender_number:
                    validateNumber();
                    break;
                case R.id.input_sms:
                    validateMessage();
                    break;

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        database = new RechargeDatabase(this);

        // PREPARE THE PREF Object
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Get User Info from Shared preferences
        id = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);

        brand = pref.getString("KEY_brand", null);
        balance = pref.getString("KEY_balance", null);
        baseUrl = pref.getString("KEY_url", null);


        lockState = pref.getInt("KEY_lock", 0);


        Intent i = getIntent();

        userKey = i.getStringExtra("KEY_userKey");
        serviceId = i.getIntExtra("KEY_serviceId", 0);
        serviceName = i.getStringExtra("KEY_serviceName");


        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        // Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec(serviceName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        tabHost.addTab(spec);

        // Tab 2
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);


        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // A KEY_lock value of 1 shows the secure icon, and any other value shows the unsecured
        // one.
        imageView.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);

        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home button reopens SecondActivity with the user key and clears the task.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewRequestSmsActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // Initialize progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Network checking
        networkChecker = new NetworkChecker(getApplicationContext());
        // This result is not used for sending; submitSms checks connectivity again when the user
        // submits.
        connected = networkChecker.isNetworkAvailable();


        // Initialize text views and others
        senderLayout = findViewById(R.id.input_layout_sender_name);
        numberLayout = findViewById(R.id.input_layout_sender_number);
        messageLayout = findViewById(R.id.input_layout_sms);
        senderInput = findViewById(R.id.input_sender_name);
        numberInput = findViewById(R.id.input_sender_number);
        messageInput = findViewById(R.id.input_sms);
        submitButton = findViewById(R.id.btn_submitSms);

        // Each watcher keeps its own field, so the id switch in ViewTextWatcher knows which field
        // changed.
        senderInput.addTextChangedListener(new ViewTextWatcher(senderInput));
        numberInput.addTextChangedListener(new ViewTextWatcher(numberInput));
        messageInput.addTextChangedListener(new ViewTextWatcher(messageInput));

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the message field triggers a click on the submit
                // button. Returning true consumes the action so that no default handling follows.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        new SessionLoader(NewRequestSmsActivity.this, userKey);
        new ServiceListController(NewRequestSmsActivity.this, userKey);
    }

    /**
     * The checks run in order and stop at the first failure, so focus ends on the first invalid
     * field. Validators after that one do not run and do not show their errors.
     */
    public void submitSms(View view) {
        if (!validateSenderName()) {
            return;
        }

        if (!validateNumber()) {
            return;
        }

        if (!validateMessage()) {
            return;
        }

        // Network checking
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked again at submit time, because it may have changed since
        // onCreate.
        connected = networkChecker.isNetworkAvailable();

        if (connected) {
            // The texts are copied into fields only after all checks pass, because sendSms reads
            // these fields rather than the views.
            senderName = senderInput.getText().toString();
            number = numberInput.getText().toString();
            message = messageInput.getText().toString();

            if (connected) {
                sendSms();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
