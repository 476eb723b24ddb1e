/*
 * Runs the login screen. It prefills the name and password from saved preferences, validates both
 * fields, then asks for a PIN in a modal dialog before posting an encrypted credential payload to
 * the stored base URL plus "/login". Control goes attemptLogin, then showPinDialog, then
 * sendLoginRequest, and fields carry username, password, pin, deviceId and encryptedData between
 * those steps so the request body built later can read them. On a decrypted reply with success
 * code 1, it clears the local service, rate and number tables, refills services and rates from the
 * reply, saves the profile to preferences and opens SecondActivity. Other codes show a message,
 * and codes other than 0 restart into FakeActivity.
 */
package plus.sbs.MK;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in showPinDialog before any of its listeners can fire. The Done handler, the Yes
     * button and the No button all close the dialog through this field.
     */
    private AlertDialog pinDialog;
    /**
     * Read from preferences in onCreate and replaced with "" when absent, so the later setText
     * calls never receive null.
     */
    private String loginName, savedPassword;
    private TextInputLayout nameLayout, passwordLayout, pinLayout;
    private EditText nameInput, passwordInput, pinInput;
    private CheckBox savePasswordCheck;
    private Button loginButton;
    private TextView registerLinkView, loginNameView;
    /**
     * Created in onCreate and queried again just before each login request, so the check reflects
     * the network state at submit time.
     */
    private NetworkChecker connectionChecker;
    /**
     * Values shared across the login steps. username, password and deviceId are set in
     * attemptLogin, pin and encryptedData in the PIN handlers, and getParams reads deviceId and
     * encryptedData when Volley builds the body. brand and baseUrl come from preferences in
     * onCreate.
     */
    private String username, password, pin, deviceId, brand, baseUrl, encryptedData;
    /**
     * Non-cancelable. It is shown when a request is queued and dismissed at the start of
     * onResponse, in the catch block and in the error listener.
     */
    private ProgressDialog progressDialog;
    private RechargeDatabase database;
    private Toolbar toolbar;
    private Boolean hasInternet = false;


    /**
     * The keyboard is forced visible only when requestFocus succeeds, so a view that cannot take
     * focus does not pop up the keyboard.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The checks short-circuit: with both fields empty, only the name error appears and the name
     * field gets focus. The password check runs only after the name passes.
     */
    private void attemptLogin() {
        if (!validateName()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }

        username = nameInput.getText().toString();
        password = passwordInput.getText().toString();

        // Captured here so it is ready both for getParams and for storing as KEY_deviceId after a
        // successful login.
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Nothing is sent yet. The request goes out only after a non-blank PIN is accepted in the
        // dialog.
        showPinDialog();


    }

    private void showPinDialog() {

        // Inflated with no parent because the dialog supplies the container through setView.
        final View pinView = this.getLayoutInflater().inflate(R.layout.dialog_pin, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);


        builder.setView(pinView);
        // Back presses and outside taps do not close the dialog, so only No or a valid PIN
        // dismisses it.
        builder.setCancelable(false);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        loginNameView = (TextView) pinView.findViewById(R.id.login_name);
        // For a username of user1, the label reads "for user1".
        String forLogin = "for " + username;
        loginNameView.setText(forLogin);

        pinInput = (EditText) pinView.findViewById(R.id.et_pin);
        // Numeric keyboard only. validatePin checks just for non-blank input, so the PIN length is
        // not enforced here.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinLayout = (TextInputLayout) pinView.findViewById(R.id.input_layout_pin);
        // The watcher re-runs validatePin after every edit. The error clears as soon as a digit is
        // typed and comes back if the field is emptied.
        pinInput.addTextChangedListener(new ValidationWatcher(pinInput));


        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);


        pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting to the view's queue runs showSoftInput after the current focus event has
                // finished being handled, rather than inside it.
                pinInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        pinInput.requestFocus();


        // Pressing Done on the keyboard repeats the same steps as the Yes button below, so a
        // change to the submit sequence must be made in both places.
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false on an empty PIN leaves the default Done handling in place.
                    // The dialog stays open because cancel is not reached.
                    if (!validatePin()) {
                        return false;
                    }

                    pin = pinInput.getText().toString();
                    pinDialog.cancel();
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Credentials and PIN are sent as one encrypted payload
                    Map<String, String> postLogin = new HashMap<>();
                    postLogin.put("KEY_USERNAME", username);
                    postLogin.put("KEY_PASSWORD", password);
                    postLogin.put("KEY_USERPIN", pin);
                    try {
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        // HashMap.toString yields braces around key=value pairs joined by ", " in
                        // hash order, for example {KEY_USERPIN=1234, KEY_USERNAME=user1,
                        // KEY_PASSWORD=pw}. That text, not JSON, is what gets encrypted.
                        String stringData = postLogin.toString();
                        byte[] encryptedBytes = cryptoHelper.encrypt(stringData);
                        // Kept in a field rather than passed along, because getParams reads it
                        // later when Volley assembles the request body.
                        encryptedData = CryptoHelper.bytesToHex(encryptedBytes);

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    // The network is checked again here instead of trusting the value from
                    // onCreate. When offline, the dialog is already closed and the user must press
                    // login again.
                    hasInternet = connectionChecker.isNetworkAvailable();
                    if (hasInternet) {
                        sendLoginRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }

                }
                return false;
            }
        });

        // Cancels without sending anything. The name and password stay in their fields, so the
        // user can retry right away.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pinDialog.cancel();
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        // Real handler is set on the button after show() so the dialog stays open on invalid input
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        // The dialog must be shown before getButton, because AlertDialog creates its buttons only
        // in show(). An earlier call would return null.
        pinDialog = builder.create();
        pinDialog.show();


        Button b = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's own listener bypasses the dialog's automatic dismiss. An empty
        // PIN therefore shows the error and keeps the dialog open, and only a valid PIN reaches
        // cancel.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validatePin()) {
                    return;
                }

                pin = pinInput.getText().toString();
                pinDialog.cancel();
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Same payload, encryption and network check as the Done handler above.
                Map<String, String> postLogin = new HashMap<>();
                postLogin.put("KEY_USERNAME", username);
                postLogin.put("KEY_PASSWORD", password);
                postLogin.put("KEY_USERPIN", pin);
                try {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String stringData = postLogin.toString();
                    byte[] encryptedBytes = cryptoHelper.encrypt(stringData);
                    encryptedData = CryptoHelper.bytesToHex(encryptedBytes);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                hasInternet = connectionChecker.isNetworkAvailable();
                if (hasInternet) {
                    sendLoginRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendLoginRequest() {

        // Shown before queuing. Every reply or error path dismisses it, so the screen never stays
        // blocked after an answer.
        progressDialog.show();

        // baseUrl is whatever KEY_url held in preferences when onCreate ran. The path "/login" is
        // appended to it directly.
        StringRequest loginRequest = new StringRequest(Request.Method.POST,
                baseUrl + "/login",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();
                        // Both fields are cleared on any server reply, including failure codes, so
                        // a rejected login needs the credentials typed again.
                        nameInput.setText("");
                        passwordInput.setText("");

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The whole response body is decrypted and then parsed as JSON. A
                            // failure in either step, or a missing "success" key, lands in the
                            // catch below and shows the exception text.
                            byte[] decrypted = cryptoHelper.decrypt(response);
                            JSONObject jsonObject = new JSONObject(new String(decrypted));
                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                // Tables are emptied before inserting, so repeated logins do not
                                // pile up duplicate rows. The numbers table is cleared but is not
                                // refilled in this method.
                                database.clearServices();
                                database.clearRates();
                                database.clearNumbers();

                                JSONObject loginData;
                                loginData = jsonObject.optJSONObject("login");
                                String balance = loginData.getString("balance");
                                String userName = loginData.getString("username");
                                String fullName = loginData.getString("fullname");
                                String email = loginData.getString("email");
                                String mobile = loginData.getString("mobile");
                                String userKey = loginData.getString("key");
                                int id = loginData.getInt("id");
                                int type = loginData.getInt("type");
                                int lock = loginData.getInt("lock");

                                // This is the same "MyPref" file onCreate reads, so KEY_userName
                                // and KEY_password written here prefill the fields on the next
                                // launch.
                                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("KEY_fullName", fullName);
                                editor.putString("KEY_mobile", mobile);
                                editor.putString("KEY_email", email);
                                editor.putString("KEY_balance", balance);
                                editor.putString("KEY_deviceId", deviceId);
                                editor.putInt("KEY_id", id);
                                editor.putInt("KEY_type", type);
                                editor.putInt("KEY_lock", lock);
                                // Each successful login resets these four flags to 1.
                                editor.putInt("dialog_device", 1);
                                editor.putInt("dialog_pass", 1);
                                editor.putInt("dialog_pin", 1);
                                editor.putInt("dialog_notice", 1);
                                editor.putString("KEY_userName", userName);
                                // When the box is unchecked, the saved password is removed, so the
                                // password field starts empty next time.
                                if (savePasswordCheck.isChecked()) {
                                    editor.putString("KEY_password", password);
                                } else {
                                    editor.remove("KEY_password");
                                    editor.apply();
                                }
                                // commit writes synchronously, so the preferences are on disk
                                // before the activity switch below.
                                editor.commit();

                                // Preferences are already written when the arrays are read.
                                // Services are inserted before rates, so a parse error in "rates"
                                // still leaves the services inserted.
                                JSONArray serviceData = jsonObject.getJSONArray("services");
                                for (int i = 0; i < serviceData.length(); i++) {
                                    JSONObject serviceRegistry = serviceData.getJSONObject(i);
                                    String serviceTitle = serviceRegistry.getString("title");
                                    String serviceType = serviceRegistry.getString("type");
                                    String serviceEnable = serviceRegistry.getString("enable");
                                    // Every field is read as a string, including numeric-looking
                                    // ones such as min_amnt and max_amnt, and passed to the
                                    // database unchanged.
                                    String serviceMin = serviceRegistry.getString("min_amnt");
                                    String serviceMax = serviceRegistry.getString("max_amnt");
                                    String servicePin = serviceRegistry.getString("require_pin");
                                    String serviceReqId = serviceRegistry.getString("req_id");
                                    String serviceReqIdName = serviceRegistry.getString("req_idname");
                                    String serviceCntCode = serviceRegistry.getString("cnt_code");
                                    database.insertService(
                                            serviceTitle,
                                            serviceType,
                                            serviceEnable,
                                            serviceMin,
                                            serviceMax,
                                            servicePin,
                                            serviceReqId,
                                            serviceReqIdName,
                                            serviceCntCode
                                    );
                                }


                                JSONArray rateData = jsonObject.getJSONArray("rates");
                                for (int i = 0; i < rateData.length(); i++) {
                                    JSONObject rateRegistry = rateData.getJSONObject(i);
                                    String rateServiceId = rateRegistry.getString("service_id");
                                    String rateType = rateRegistry.getString("type");
                                    String ratePrefix = rateRegistry.getString("prefix");
                                    String ratePut = rateRegistry.getString("rate");
                                    String ratecommision = rateRegistry.getString("commision");
                                    String rateCharge = rateRegistry.getString("charge");
                                    String rateEnable = rateRegistry.getString("enable");
                                    String rateName = rateRegistry.getString("name");
                                    database.insertRate(
                                            rateServiceId,
                                            rateType,
                                            ratePrefix,
                                            ratePut,
                                            ratecommision,
                                            rateCharge,
                                            rateEnable,
                                            rateName
                                    );
                                }

                                // The user key travels only as an intent extra and is not saved in
                                // preferences. finish() removes the login screen from the back
                                // stack.
                                Intent i = new Intent(MainActivity.this, SecondActivity.class);
                                i.putExtra("KEY_userKey", userKey);
                                startActivity(i);
                                finish();
                            } else if (success == 0) {
                                // Code 0 means the server rejected the login. Its "error" text is
                                // shown and the user stays on this screen.
                                String errorText = jsonObject.getString("error");
                                // Switches the password field to display characters unmasked from
                                // now on.
                                passwordInput.setTransformationMethod(HideReturnsTransformationMethod
                                        .getInstance());
                                progressDialog.dismiss();
                                Toast.makeText(MainActivity.this, errorText, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                // Code 2 and any unlisted code show the same timeout text. Codes
                                // 2, 3 and others all restart into FakeActivity.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent mainIntent = new Intent(MainActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK discards the current task, so
                                // Back cannot return to this login screen.
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent mainIntent = new Intent(MainActivity.this, FakeActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent mainIntent = new Intent(MainActivity.this, FakeActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);

                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley network failures and the 120-second timeout arrive here and are shown as
                // the error's text.
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {


            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // A new queue is created for each login attempt.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Timeout of 120000 ms with 0 retries: Volley makes exactly one attempt and waits up to
        // two minutes, so it never sends the same login twice on its own.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(loginRequest);
    }

    private boolean validateName() {
        // trim makes a whitespace-only name such as "   " count as empty. setErrorEnabled(false)
        // in the other branch removes both the message and its reserved space.
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameLayout.setError(getString(R.string.err_msg_name));
            focusView(nameInput);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (passwordInput.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(getString(R.string.err_msg_password));
            focusView(passwordInput);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePin() {
        // Only called once showPinDialog has bound pinInput and pinLayout, either from the dialog
        // handlers or from the watcher attached there.
        if (pinInput.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter you pin");
            focusView(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }

        return true;
    }

    private void prepareStorage() {
        // Below 5 MB of free space it only warns; startup continues either way.
        float memory = getFreeMemoryMb();
        if (memory < 5) {
            Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
        }
        // The folder path is built from external storage root + "/Android/data/" + package name +
        // "/images". It is created along with any missing parents when absent.
        String imageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + getApplicationContext().getPackageName() + "/images";
        File imagesDirectory = new File(imageDirectoryPath);
        if (!imagesDirectory.exists()) {
            imagesDirectory.mkdirs();
        }
    }

    private float getFreeMemoryMb() {
        // Measures free space on external storage, not RAM.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // On API 18 and up, the long getters are used. Older versions cast the int results to long
        // before multiplying to avoid int overflow: 4096-byte blocks × 1,000,000 free blocks =
        // 4,096,000,000, which exceeds the int maximum.
        long bytesAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? stat.getBlockSizeLong() * stat.getAvailableBlocksLong()
                : (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        // Bytes become MB by dividing by 1048576. For example, 4,096,000,000 bytes gives about
        // 3906.25.
        return bytesAvailable / (1024.f * 1024.f);
    }

    /**
     * Takes a View argument, the signature layout onClick attributes require. It opens
     * registration without closing this screen.
     */
    public void registration(View v) {
        Intent registrationIntent = new Intent(MainActivity.this, RegisterActivity.class);
        startActivity(registrationIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below. The database is created early so
        // it exists before any login reply arrives.
        setContentView(R.layout.activity_main);
        database = new RechargeDatabase(this);
        TabHost tabhost = (TabHost) this.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is not hosted by a TabActivity.
        tabhost.setup();
        TabSpec tabSpecActivity1 = tabhost.newTabSpec("Login");
        tabSpecActivity1.setContent(R.id.tab1);
        tabSpecActivity1.setIndicator("Login");
        tabhost.addTab(tabSpecActivity1);

        TabSpec tabSpecActivity2 = tabhost.newTabSpec("eCard");
        tabSpecActivity2.setContent(R.id.tab2);
        tabSpecActivity2.setIndicator("eCard");
        tabhost.addTab(tabSpecActivity2);


        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        // brand becomes the toolbar title, or null if KEY_brand was never stored.
        brand = settings.getString("KEY_brand", null);
        baseUrl = settings.getString("KEY_url", null);
        loginName = settings.getString("KEY_userName", null);
        savedPassword = settings.getString("KEY_password", null);
        if (loginName == null) {
            loginName = "";
        }
        if (savedPassword == null) {
            savedPassword = "";
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);

        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_name);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
        nameInput = (EditText) findViewById(R.id.input_name);
        passwordInput = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        savePasswordCheck = (CheckBox) findViewById(R.id.save_password);
        registerLinkView = (TextView) findViewById(R.id.tv_register);

        // The saved values are filled in before the watchers are attached, so prefilling never
        // triggers validation errors on an empty saved name.
        nameInput.setText(loginName);
        passwordInput.setText(savedPassword);

        nameInput.addTextChangedListener(new ValidationWatcher(nameInput));
        passwordInput.addTextChangedListener(new ValidationWatcher(passwordInput));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        // Only an initial reading; the PIN handlers overwrite it right before each send.
        hasInternet = connectionChecker.isNetworkAvailable();

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard goes through the login button, so it follows
                // exactly the same validation and PIN flow as a tap.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordInput.clearFocus();
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Runs on every creation. The storage warning and folder check do not depend on login.
        prepareStorage();
        new EPinController(this);
    }

    /**
     * One instance per field. afterTextChanged picks the matching validator by the target view's
     * id, and ids other than the three listed are ignored.
     */
    private class ValidationWatcher implements TextWatcher {

        private View targetView;

        private ValidationWatcher(View targetView) {
            this.targetView = targetView;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs after every edit, so each field's error message tracks its current contents live.
         */
        public void afterTextChanged(Editable editable) {
            switch (targetView.getId()) {
                case R.id.input_name:
                    validateName();
                    break;
                case R.id.input_password:
                    validatePassword();
                    break;
                case R.id.et_pin:
                    validatePin();
                    break;
            }
        }
    }

}
