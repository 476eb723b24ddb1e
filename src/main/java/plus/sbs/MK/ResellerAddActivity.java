/*
 * Lets a logged-in user create a reseller account. The screen reads session values from shared
 * preferences and builds one permission checkbox per row of the local services table. It then asks
 * the server for the PIN length so it can prefill a random PIN, a random five-character password
 * and the balance. On submit, addReseller turns the checkboxes into a status and a permission sum,
 * runs the four field validators in order and, if they pass and the network was up at creation,
 * submitReseller encrypts every value into one hex string and posts it. Both server calls decrypt
 * the reply as JSON and branch on its success code, and codes other than 0 and 1 send the user to
 * FakeActivity in a fresh task.
 */
package plus.sbs.MK;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class ResellerAddActivity extends AppCompatActivity {

    private TextInputLayout userLayout;
    private TextInputLayout passLayout;
    private TextInputLayout pinLayout;
    private TextInputLayout balanceLayout;
    private EditText userInput;
    private EditText passInput;
    private EditText pinInput;
    private EditText balanceInput;
    private CheckBox activeCheckBox;
    /**
     * Labels, service ids and statuses filled from the same cursor rows, so index i in each array
     * describes the same service and the same checkbox.
     */
    private String[] permissionLabels;
    private Integer[] permissionIdArray;
    private Integer[] permissionStatuses;
    private AppCompatCheckBox[] permissionCheckBoxes;
    /**
     * Read from preferences in onCreate and sent as KEY_USERNAME, so it can be null if the
     * preference was never written.
     */
    private String userName = "";
    private String brand;
    private String userKey;
    private String deviceId;
    private String serverUrl;
    private ProgressDialog progressDialog;
    /**
     * Sampled once in onCreate; addReseller reuses this cached value and does not re-check the
     * network.
     */
    private Boolean isConnected = false;
    private NetworkChecker connectionChecker;
    private Toolbar toolbar;
    private int userLevel;
    private String[] menuLabels = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private List<String> permissionNames = new ArrayList<>();
    private List<Integer> permissionIds = new ArrayList<>();
    private List<Integer> permissionStatusList = new ArrayList<>();
    private int lockState;
    private RechargeDatabase dbHelper;
    /**
     * These four hold the raw field text copied by addReseller right before submitReseller reads
     * them.
     */
    private String resellerUserName = "";
    private String resellerPassword = "";
    private String resellerPin = "";
    private String balance = "0.00";
    /**
     * Stays 0 until the options request succeeds, and while it is 0 validatePin accepts any
     * non-empty PIN.
     */
    private int pinLength;
    /**
     * Set only when the personal info dialog is submitted, otherwise sent as empty strings.
     */
    private String fullName = "";
    private String mobile = "";
    private String email = "";
    private String note = "";
    /**
     * 1 when the active checkbox is ticked, 0 otherwise.
     */
    private int resellerStatus = 0;
    /**
     * Sum of the view ids of the ticked permission checkboxes, and those ids are the service ids
     * from the database.
     */
    private int permissionBits = 0;
    /**
     * Written by submitReseller before the request is queued and read later by getParams when
     * Volley builds the POST body.
     */
    private String encryptedData;

    /**
     * Forces the soft keyboard visible only when the view actually took focus, so a failed
     * validator moves the user straight to the bad field.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks the trimmed text, so "  abc  " counts as "abc" (length 3) and fails the
     * five-character minimum, and only a passing value clears the error.
     */
    private boolean validateUserName() {
        String user = userInput.getText().toString().trim();
        if (user.isEmpty()) {
            userLayout.setError("Enter User Name");
            focusAndShowKeyboard(userInput);
            return false;
        }
        if (user.length() < 5) {
            userLayout.setError("Minimum Length 5 character.");
            focusAndShowKeyboard(userInput);
            return false;
        } else {
            userLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same rule as the user name: the trimmed password must be non-empty and at least five
     * characters long.
     */
    private boolean validatePassword() {
        String pass = passInput.getText().toString().trim();
        if (pass.isEmpty()) {
            passLayout.setError("Enter Password");
            focusAndShowKeyboard(passInput);
            return false;
        }
        if (pass.length() < 5) {
            passLayout.setError("Minimum Length 5 character.");
            focusAndShowKeyboard(passInput);
            return false;
        } else {
            passLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The minimum comes from the server-supplied pinLength; with pinLength 4, "123" fails and
     * "1234" passes.
     */
    private boolean validatePin() {
        String pin = pinInput.getText().toString().trim();
        if (pin.isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusAndShowKeyboard(pinInput);
            return false;
        }
        if (pin.length() < pinLength) {
            pinLayout.setError("Minimum Length " + String.valueOf(pinLength) + " character.");
            focusAndShowKeyboard(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only checks that the balance is non-empty; the text is not parsed as a number here.
     */
    private boolean validateBalance() {
        String startBalance = balanceInput.getText().toString().trim();
        if (startBalance.isEmpty()) {
            balanceLayout.setError("Enter Starting Balance");
            focusAndShowKeyboard(balanceInput);
            return false;
        } else {
            balanceLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Shows the blocking progress dialog, posts KEY_OPTION=pin_len to /options, and on success
     * prefills the password, PIN and balance fields.
     */
    private void fetchPinOptions() {
        progressDialog.show();
        StringRequest fetchOptionsRequest = new StringRequest(Request.Method.POST, serverUrl + "/options",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String fetchedResponse) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper crypto = new CryptoHelper();
                            // The reply body is encrypted text that CryptoHelper turns back into
                            // JSON bytes, and any failure here falls into the catch below.
                            String decryptedResponse = new String(crypto.decrypt(fetchedResponse));
                            JSONObject jsonResponse = new JSONObject(decryptedResponse);

                            int status = jsonResponse.getInt("success");
                            if (status == 1) {
                                // Assigned before pinInput.setText, because setting the text fires
                                // the PIN watcher, which validates against this length.
                                pinLength = jsonResponse.getInt("options");
                                Random rng = new SecureRandom();
                                char[] pinDigits = new char[pinLength];
                                // nextInt(9) gives 0 to 8, so the first digit is 1 to 9 and the
                                // PIN never starts with zero; a length of 0 makes this line throw,
                                // which reaches the catch and shows the exception text.
                                pinDigits[0] = (char) (rng.nextInt(9) + '1');
                                for (int i = 1; i < pinLength; i++) {
                                    pinDigits[i] = (char) (rng.nextInt(10) + '0');
                                }
                                // random password generation
                                SecureRandom randomSecure = new SecureRandom();
                                StringBuilder passwordBuilder = new StringBuilder();
                                String allowedChars = "!#&*()_-+=";
                                while (passwordBuilder.length() < 5) {
                                    // Draws any char from 0 to 65534 and keeps it only if it is an
                                    // ASCII letter, an ASCII digit or one of the listed symbols,
                                    // looping until five are kept.
                                    char nextChar = (char) (randomSecure.nextInt(Character.MAX_VALUE));
                                    if ((nextChar >= 'a' && nextChar <= 'z') ||
                                            (nextChar >= 'A' && nextChar <= 'Z') ||
                                            (nextChar >= '0' && nextChar <= '9') ||
                                            allowedChars.contains(String.valueOf(nextChar))) {
                                        passwordBuilder.append(nextChar);
                                    }
                                }
                                // Filling the fields this way triggers each FieldWatcher, so the
                                // generated values are validated as soon as they are set.
                                passInput.setText(passwordBuilder.toString());
                                // end random password generation
                                pinInput.setText(new String(pinDigits));
                                // Fills the balance with the field's current value, which is
                                // "0.00" unless addReseller has already overwritten it.
                                balanceInput.setText(balance);
                            } else if (status == 0) {
                                String errorMessage = jsonResponse.getString("error");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else if (status == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent timeoutIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                                timeoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(timeoutIntent);
                            } else if (status == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent blockedIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                                blockedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(blockedIntent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent timeoutIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                                timeoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(timeoutIntent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_OPTION", "pin_len");
                return params;
            }
        };
        RequestQueue volleyQueue = Volley.newRequestQueue(this);
        // 120-second timeout with zero retries, so a slow server produces a single error callback
        // and no repeated request.
        fetchOptionsRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyQueue.add(fetchOptionsRequest);
    }

    /**
     * Packs every reseller value into one map, encrypts its text form, and posts the result with
     * the session key and device id to /resellerAdd.
     */
    private void submitReseller() {
        Map<String, String> resellerParams = new HashMap<>();
        resellerParams.put("KEY_USERNAME", userName);
        resellerParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        resellerParams.put("RSUSERNAME", resellerUserName);
        resellerParams.put("PASSWORD", resellerPassword);
        resellerParams.put("FULLNAME", fullName);
        resellerParams.put("MOBILE", mobile);
        resellerParams.put("EMAIL", email);
        resellerParams.put("NOTE", note);
        resellerParams.put("BALANCE", balance);
        resellerParams.put("PIN", resellerPin);
        resellerParams.put("STATUS", String.valueOf(resellerStatus));
        resellerParams.put("PER", String.valueOf(permissionBits));
        try {
            CryptoHelper encryptor = new CryptoHelper();
            // HashMap.toString produces text like {PIN=1234, BALANCE=0.00, ...}; the key order is
            // not fixed, and this whole string is what gets encrypted.
            byte[] encryptedBytes = encryptor.encrypt(resellerParams.toString());
            // The encrypted bytes are sent as hex text because form parameters must be strings.
            encryptedData = CryptoHelper.bytesToHex(encryptedBytes);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest addResellerRequest = new StringRequest(Request.Method.POST, serverUrl + "/resellerAdd",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String fetchedResponse) {
                        progressDialog.dismiss();
                        // Cleared on every reply so the next submit rebuilds the sum from the
                        // checkboxes.
                        permissionBits = 0;
                        try {
                            CryptoHelper crypto = new CryptoHelper();
                            String decryptedResponse = new String(crypto.decrypt(fetchedResponse));
                            JSONObject jsonResponse = new JSONObject(decryptedResponse);

                            int status = jsonResponse.getInt("success");
                            // On success the server's message is still read from the "error" key,
                            // then the reseller list opens with the same user key and this screen
                            // finishes.
                            if (status == 1) {
                                String errorMessage = jsonResponse.getString("error");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                Intent redirectIntent = new Intent(ResellerAddActivity.this, ResellersActivity.class);
                                redirectIntent.putExtra("KEY_userKey", userKey);
                                startActivity(redirectIntent);
                                finish();
                            } else if (status == 0) {
                                // The dialog was already dismissed at the top of the listener, so
                                // this second dismiss has no further visible effect.
                                progressDialog.dismiss();
                                String errorMessage = jsonResponse.getString("error");
                                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else if (status == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent timeoutIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                                timeoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(timeoutIntent);
                            } else if (status == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent blockedIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                                blockedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(blockedIntent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent timeoutIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                                timeoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(timeoutIntent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Network failures show a fixed message instead of the Volley error text.
                        Toast.makeText(getApplicationContext(), "Not add reseller something is error please try again.", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // encryptedData is read here rather than captured earlier, so it must be set
                // before the request is queued, which the code above does.
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue volleyQueue = Volley.newRequestQueue(this);
        addResellerRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyQueue.add(addResellerRequest);
    }

    /**
     * Click handler for the add button: the permission check runs first, then the validators stop
     * at the first failing field, so only that field gets the error and focus.
     */
    public void addReseller(View view) {
        if (activeCheckBox.isChecked()) {
            resellerStatus = 1;
        } else {
            resellerStatus = 0;
        }

        permissionBits = 0;
        // Adds the ids of the ticked boxes; with services 1 and 4 ticked, permissionBits becomes
        // 5.
        for (int index = 0; index < permissionIdArray.length; index++) {
            if (permissionCheckBoxes[index].isChecked()) {
                int permissionValue = permissionCheckBoxes[index].getId();
                permissionBits += permissionValue;
            }
        }

        // A sum of 0 means no permission is ticked, and the form is refused before any field is
        // validated.
        if (permissionBits > 0) {
            if (!validateUserName()) {
                return;
            }
            if (!validatePassword()) {
                return;
            }
            if (!validatePin()) {
                return;
            }
            if (!validateBalance()) {
                return;
            }
            // Validation trimmed the text, but the raw text is stored, so spaces around a value
            // are sent exactly as typed.
            resellerUserName = userInput.getText().toString();
            resellerPassword = passInput.getText().toString();
            resellerPin = pinInput.getText().toString();
            balance = balanceInput.getText().toString();

            // Uses the connectivity value sampled in onCreate.
            if (isConnected) {
                submitReseller();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please Select Permission. ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Click handler that closes the screen and discards anything typed.
     */
    public void cancelAdd(View view){
        finish();
    }

    /**
     * Builds the two tabs and toolbar, loads the session, creates the permission checkboxes from
     * the database and, if online, starts the PIN options request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_add);
        dbHelper = new RechargeDatabase(this);

        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();

        TabHost.TabSpec addResellerTab = tabs.newTabSpec("Add Reseller");
        addResellerTab.setContent(R.id.tab1);
        addResellerTab.setIndicator("Add Reseller");
        tabs.addTab(addResellerTab);

        TabHost.TabSpec reportsTab = tabs.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabs.addTab(reportsTab);

        // Missing preferences give null strings and 0 for the user level and lock state.
        SharedPreferences sessionPrefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sessionPrefs.getString("KEY_brand", null);
        userName = sessionPrefs.getString("KEY_userName", null);
        userLevel = sessionPrefs.getInt("KEY_type", 0);
        deviceId = sessionPrefs.getString("KEY_deviceId", null);
        serverUrl = sessionPrefs.getString("KEY_url", null);
        lockState = sessionPrefs.getInt("KEY_lock", 0);
        // The session key arrives from the launching intent and is passed on to every screen this
        // one opens.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView securitySection = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lock state of 1 shows the secure icon, and any other value shows the no-security icon.
        securitySection.setImageResource((lockState == 1) ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home button opens SecondActivity in a cleared task and passes the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResellerAddActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Created before fetchPinOptions runs, since that request shows it immediately, and it
        // cannot be dismissed by the user while a request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        isConnected = connectionChecker.isNetworkAvailable();
        new SessionLoader(this, userKey);

        userLayout = (TextInputLayout) findViewById(R.id.input_layout_user);
        passLayout = (TextInputLayout) findViewById(R.id.input_layout_pass);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        balanceLayout = (TextInputLayout) findViewById(R.id.input_layout_balance);

        userInput = (EditText) findViewById(R.id.input_user);
        passInput = (EditText) findViewById(R.id.input_pass);
        pinInput = (EditText) findViewById(R.id.input_pin);
        balanceInput = (EditText) findViewById(R.id.input_balance);

        activeCheckBox = (CheckBox) findViewById(R.id.checkBox_active);

        // Column 0 is the service name, column 1 its id and column 2 its status, collected into
        // the three parallel lists.
        Cursor servicesCursor = dbHelper.queryServices();
        if (servicesCursor.getCount() > 0) {
            while (servicesCursor.moveToNext()) {
                String serviceName = servicesCursor.getString(0);
                int serviceId = servicesCursor.getInt(1);
                int serviceStatus = servicesCursor.getInt(2);
                permissionNames.add(serviceName);
                permissionIds.add(serviceId);
                permissionStatusList.add(serviceStatus);
            }
            permissionLabels = permissionNames.toArray(new String[permissionNames.size()]);
            permissionIdArray = permissionIds.toArray(new Integer[permissionIds.size()]);
            permissionStatuses = permissionStatusList.toArray(new Integer[permissionStatusList.size()]);
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_SHORT).show();
            // With no services, an empty id array keeps the checkbox loop and addReseller's loop
            // from running, so the label and status arrays are never read while null.
            permissionIdArray = new Integer[0];
        }
        servicesCursor.close();

        ViewGroup checkboxContainer = (ViewGroup) findViewById(R.id.checkbox_container);
        permissionCheckBoxes = new AppCompatCheckBox[permissionIdArray.length];
        for (int i = 0; i < permissionIdArray.length; i++) {
            permissionCheckBoxes[i] = new AppCompatCheckBox(this);
            permissionCheckBoxes[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            permissionCheckBoxes[i].setText(permissionLabels[i]);
            // The service id becomes the view id, which is the value addReseller adds to the
            // permission sum.
            permissionCheckBoxes[i].setId(permissionIdArray[i]);

            // Only services with a positive status start ticked and can be toggled; the others
            // stay disabled and unticked, so they never add to the sum.
            if (permissionStatuses[i] > 0) {
                permissionCheckBoxes[i].setEnabled(true);
                permissionCheckBoxes[i].setChecked(true);
            } else {
                permissionCheckBoxes[i].setEnabled(false);
                permissionCheckBoxes[i].setChecked(false);
            }
            checkboxContainer.addView(permissionCheckBoxes[i]);
        }

        // Watchers are attached after the views are found and before fetchPinOptions fills them,
        // so the prefilled values are validated too.
        userInput.addTextChangedListener(new FieldWatcher(userInput));
        passInput.addTextChangedListener(new FieldWatcher(passInput));
        pinInput.addTextChangedListener(new FieldWatcher(pinInput));
        balanceInput.addTextChangedListener(new FieldWatcher(balanceInput));

        // The options request is made only if the network was available when the screen opened,
        // and offline the fields stay empty.
        if (isConnected) {
            ResellerAddActivity.this.fetchPinOptions();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Click handler that opens a dialog for the optional personal fields; the values are saved
     * only when Submit is pressed, and Cancel keeps the earlier values.
     */
    public void personalInfo(View view) {
        LayoutInflater dialogInflater = this.getLayoutInflater();
        View customDialogView = dialogInflater.inflate(R.layout.dialog_personal_data, null);
        AlertDialog.Builder personalInfoDialog = new AlertDialog.Builder(this);
        personalInfoDialog.setView(customDialogView);
        final EditText nameField = (EditText) customDialogView.findViewById(R.id.et_name);
        final EditText mobileField = (EditText) customDialogView.findViewById(R.id.et_mobile);
        final EditText emailField = (EditText) customDialogView.findViewById(R.id.et_email);
        final EditText noteField = (EditText) customDialogView.findViewById(R.id.et_note);
        personalInfoDialog.setNegativeButton("Cancel", null);
        personalInfoDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fullName = nameField.getText().toString();
                mobile = mobileField.getText().toString();
                email = emailField.getText().toString();
                note = noteField.getText().toString();
                // Closes the dialog after copying the four fields, which submitReseller reads on
                // the next submit.
                dialog.cancel();
            }
        });
        personalInfoDialog.show();
    }

    /**
     * Re-runs the validator for the field it was attached to after every edit, so errors appear
     * and clear while typing.
     */
    private class FieldWatcher implements TextWatcher {

        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Matches on the view id given to the constructor, and a view with any other id
            // triggers no check.
            switch (view.getId()) {
                case R.id.input_user:
                    validateUserName();
                    break;
                case R.id.input_pass:
                    validatePassword();
                    break;
                case R.id.input_pin:
                    validatePin();
                    break;
                case R.id.input_balance:
                    validateBalance();
                    break;
            }
        }
    }

}
