/*
 * Lets the user change the password, checking each field as it is edited. onCreate reads user data
 * from the MyPref preferences and the user key from the intent, builds the tabs and toolbar and,
 * when online, calls loadPassOptions to fetch the minimum password length into minPassLength. Each
 * field has a ValidationWatcher that reruns that field's check on every edit. changePass runs the
 * three checks in order, copies the texts into fields and calls submitPassChange. Server replies
 * with codes other than 0 and 1 go to endSession, which leaves for FakeActivity.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {

    NetworkChecker internetChecker;
    /**
     * Server address from preferences; each request path is appended to it.
     */
    private String url;
    private Boolean hasInternet = false;
    private String brand;
    private int userLevel;
    private int lockState;
    /**
     * Minimum length for the new password as sent by the server; it stays 0 until loadPassOptions
     * succeeds, so until then any non-empty password passes validateNewPass.
     */
    private int minPassLength;
    private String userName;
    private String userKey;
    private String deviceId;
    private ProgressDialog progressDialog;
    /**
     * Hex text of the encrypted change request; submitPassChange sets it before queueing, and
     * getParams reads it back.
     */
    private String encryptedData;

    private TextInputLayout oldPassLayout;
    private TextInputLayout newPassLayout;
    private TextInputLayout confirmPassLayout;
    private EditText oldPassEdit;
    private EditText newPassEdit;
    private EditText confirmPassEdit;
    private Button submitButton;

    private Toolbar toolbar;
    /**
     * oldPass, newPass and confirmPass are copies of the three fields taken in changePass just
     * before submitting.
     */
    private String oldPass;
    private String newPass;
    private String confirmPass;

    /**
     * Moves focus to the view and, only when focus was granted, asks the window to keep the soft
     * keyboard shown.
     */
    private void requestFocusWithKeyboard(View view){
        if (view.requestFocus())
        {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Asks the server for the pass_len option. The option name goes as a plain form field rather
     * than encrypted data; only the reply is decrypted.
     */
    private void loadPassOptions(){
        progressDialog.show();
        String sessionUrl = url + "/options";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, sessionUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first, so every branch below, endSession included, runs with
                        // the dialog already closed.
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(response);
                            int j_success = obj.getInt("success");
                            if (j_success == 1) {
                                // options holds the minimum length as an integer; with 6,
                                // validateNewPass then rejects a 5-character password.
                                minPassLength = obj.getInt("options");
                            } else if (j_success == 0) {
                                // Code 0 carries a readable message in the error field, which is
                                // shown while the user stays on this screen.
                                String outPut = obj.getString("error");
                                Toast.makeText(getApplicationContext(), outPut, Toast.LENGTH_SHORT).show();
                            } else {
                                endSession(j_success);
                            }
                        } catch (Exception ex){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> urlParams = new HashMap<String, String>();
                urlParams.put("KEY_USERKEY", userKey);
                urlParams.put("KEY_DEVICE", deviceId);
                urlParams.put("KEY_OPTION", "pass_len");
                return urlParams;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // One attempt with a two-minute time out, the same policy as submitPassChange.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Sends the user name, level and all three passwords as the encrypted toString form of this
     * map, carried in the KEY_DATA form field.
     */
    private void submitPassChange() {
        Map<String, String> keyList = new HashMap<String, String>();
        keyList.put("KEY_USERNAME", userName);
        keyList.put("KEY_USERLEVEL", String.valueOf(userLevel));
        keyList.put("KEY_PASS", oldPass);
        keyList.put("KEY_NEWPASS", newPass);
        keyList.put("KEY_CONPASS", confirmPass);

        try{
            CryptoHelper cryptoHelper = new CryptoHelper();
            // On failure only a toast is shown, and the request below is still sent.
            encryptedData = CryptoHelper.bytesToHex(cryptoHelper.encrypt(keyList.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        String sessionUrl = url + "/passChange";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, sessionUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(response);
                            int j_success = obj.getInt("success");
                            // On code 1 the message, read from the error field here too, is shown
                            // and the task is cleared and restarted at FakeActivity, so the user
                            // leaves this screen.
                            if (j_success == 1) {
                                String outPut = obj.getString("error");
                                Toast.makeText(getApplicationContext(), outPut, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (j_success == 0) {
                                String outPut = obj.getString("error");
                                Toast.makeText(getApplicationContext(), outPut, Toast.LENGTH_SHORT).show();
                            } else {
                                endSession(j_success);
                            }
                        } catch (Exception ex){
                            // A decrypt or JSON failure lands here; the dialog was already
                            // dismissed above, so this call finds it closed.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> urlParams = new HashMap<String, String>();
                urlParams.put("KEY_USERKEY", userKey);
                urlParams.put("KEY_DEVICE", deviceId);
                urlParams.put("KEY_DATA", encryptedData);
                return urlParams;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    // 2 time out, 3 blocked IP, any other code time out: back to the start
    private void endSession(int j_success) {
        // Only the toast differs between the codes; each code clears the task and starts
        // FakeActivity.
        if (j_success == 3) {
            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(PasswordActivity.this, FakeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The progress dialog is created before loadPassOptions, which shows it, and the watchers are
     * attached only after all fields are found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        TabHost tab = (TabHost)findViewById(R.id.tabHost);
        tab.setup();
        TabHost.TabSpec spec = tab.newTabSpec("Change password");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Change password");
        tab.addTab(spec);
        TabHost.TabSpec spec2 = tab.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tab.addTab(spec2);


        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockImage = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // 1 shows the secure icon; any other value, including the default 0, shows no_security.
        if (lockState == 1){
            lockImage.setImageResource(R.drawable.secure);
        }else{
            lockImage.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Up opens SecondActivity with the user key and clears the task, instead of going back
        // through the stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PasswordActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        internetChecker = new NetworkChecker(getApplicationContext());
        hasInternet = internetChecker.isNetworkAvailable();

        oldPassLayout = (TextInputLayout) findViewById(R.id.input_layout_old_pass);
        newPassLayout = (TextInputLayout) findViewById(R.id.input_layout_new_pass);
        confirmPassLayout = (TextInputLayout) findViewById(R.id.input_layout_con_pass);
        oldPassEdit = (EditText) findViewById(R.id.input_old_pass);
        newPassEdit = (EditText) findViewById(R.id.input_new_pass);
        confirmPassEdit = (EditText) findViewById(R.id.input_con_pass);
        submitButton = (Button) findViewById(R.id.btn_submitChangePass);

        // Pressing Done on the confirm field acts like tapping the submit button; any other editor
        // action is left to the default handling.
        confirmPassEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    submitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Each watcher holds its own field, so afterTextChanged can pick the matching check by
        // view id.
        oldPassEdit.addTextChangedListener(new ValidationWatcher(oldPassEdit));
        newPassEdit.addTextChangedListener(new ValidationWatcher(newPassEdit));
        confirmPassEdit.addTextChangedListener(new ValidationWatcher(confirmPassEdit));


        // Both objects are constructed with this activity and the user key; the references are not
        // stored.
        new SessionLoader(this, userKey);
        new ServiceListController(this, userKey);

        // Checked once; when offline, minPassLength stays 0.
        if (hasInternet) {
            loadPassOptions();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty or blank-only input fails; otherwise the error is cleared. Like the other checks, a
     * failure sets an error on the layout and moves focus with the keyboard to the field.
     */
    private boolean validateOldPass(){
        if (oldPassEdit.getText().toString().trim().isEmpty()){
            oldPassLayout.setError("Enter Current Password");
            requestFocusWithKeyboard(oldPassEdit);
            return false;
        }else{
            oldPassLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateNewPass(){
        // Trimmed, so leading and trailing spaces do not count toward the length; with
        // minPassLength 6, "abc12" fails and "abc123" passes.
        String pass = newPassEdit.getText().toString().trim();
        if (pass.isEmpty()){
            newPassLayout.setError("Enter New Password");
            requestFocusWithKeyboard(newPassEdit);
            return false;
        }else{
            if (pass.length() >= minPassLength){
                newPassLayout.setErrorEnabled(false);
            }else {
                newPassLayout.setError("Password not less then " + String.valueOf(minPassLength) + " character.");
                requestFocusWithKeyboard(newPassEdit);
                return false;
            }
        }
        return true;
    }

    private boolean validateConfirmPass(){
        // Both texts are trimmed before comparing, so "secret " in one field matches "secret" in
        // the other.
        String pass = confirmPassEdit.getText().toString().trim();
        String newPassText = newPassEdit.getText().toString().trim();
        if (pass.isEmpty()){
            confirmPassLayout.setError("Enter confirm Password");
            requestFocusWithKeyboard(confirmPassEdit);
            return false;
        }else{
            if (pass.equals(newPassText)){
                confirmPassLayout.setErrorEnabled(false);
            }else {
                confirmPassLayout.setError("Not match confirm Password.");
                requestFocusWithKeyboard(confirmPassEdit);
                return false;
            }
        }
        return true;
    }

    /**
     * Work happens only in afterTextChanged; the other two callbacks do nothing.
     */
    private class ValidationWatcher implements TextWatcher {

        private View view;

        private ValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit rechecks only its own field, so changing the new password does not recheck
            // the confirm field.
            if (view.getId() == R.id.input_old_pass) {
                validateOldPass();
            } else if (view.getId() == R.id.input_new_pass) {
                validateNewPass();
            } else if (view.getId() == R.id.input_con_pass) {
                validateConfirmPass();
            }
        }
    }

    /**
     * Closes this screen without sending anything.
     */
    public void cancelUpdatePass(View view){
        finish();
    }

    /**
     * Stops at the first failed check, so only one error is raised per tap and focus goes to that
     * field.
     */
    public void changePass(View view){
        if (!validateOldPass()){
            return;
        }
        if (!validateNewPass()){
            return;
        }
        if (!validateConfirmPass()){
            return;
        }

        // Connectivity is checked again here, since the result from onCreate may no longer hold.
        internetChecker = new NetworkChecker(getApplicationContext());
        hasInternet = internetChecker.isNetworkAvailable();

        if (hasInternet) {
            // The texts are taken as typed, without trimming.
            oldPass = oldPassEdit.getText().toString();
            newPass = newPassEdit.getText().toString();
            confirmPass = confirmPassEdit.getText().toString();
            submitPassChange();
        } else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
