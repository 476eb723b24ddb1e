/*
 * Runs a two-tab screen whose first tab lets the signed-in user change a PIN, with live field
 * validation and two POST requests to a server whose base URL comes from shared preferences.
 * onCreate reads the session values, builds the toolbar and tabs, attaches a ValidationWatcher to
 * each PIN field and, when a network is available, calls loadPinOptions to fetch the minimum PIN
 * length into minPinLength. changePin runs the three validators in order, copies the fields into
 * oldPin, newPin and confirmPin, and calls submitPinChange, which encrypts them into encryptedData
 * and posts it. Both responses are decrypted, parsed as JSON and dispatched on an integer success
 * code; codes 2, 3 and any unlisted value open FakeActivity on a cleared task.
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

public class PinActivity extends AppCompatActivity {

    /**
     * Created in onCreate and replaced with a fresh instance in changePin, so the network check is
     * repeated at submit time.
     */
    NetworkChecker internetChecker;
    private String url;
    /**
     * Holds the most recent network check: first from onCreate, then from each changePin call that
     * gets past validation.
     */
    private Boolean hasInternet = false;
    private String brand;
    private int userLevel;
    /**
     * Read from preferences; 1 shows the secure icon in the toolbar, and any other value,
     * including the default 0, shows the no-security icon.
     */
    private int lockState;
    /**
     * Stays 0 until loadPinOptions gets success code 1, so until then any non-empty new PIN passes
     * the length check.
     */
    private int minPinLength;
    private int accountId;
    private String userName;
    /**
     * Taken from the launching intent rather than from preferences; it is sent with both requests
     * and handed back to SecondActivity when the user navigates home.
     */
    private String userKey;
    private String deviceId;
    private ProgressDialog progressDialog;
    /**
     * Written by submitPinChange before its request is queued, and read by that request's
     * getParams when Volley builds the form body.
     */
    private String encryptedData;

    private TextInputLayout oldPinLayout;
    private TextInputLayout newPinLayout;
    private TextInputLayout confirmPinLayout;
    private EditText oldPinEdit;
    private EditText newPinEdit;
    private EditText confirmPinEdit;
    private Button submitButton;

    private TextInputLayout passLayout;
    private EditText passEdit;

    private Toolbar toolbar;
    /**
     * These three are filled in changePin just before submitPinChange, which reads them into the
     * payload.
     */
    private String oldPin;
    private String newPin;
    private String confirmPin;

    /**
     * The soft keyboard is forced visible only when the view actually takes focus; the soft-input
     * mode is set on the whole window and stays in effect afterwards.
     */
    private void requestFocusWithKeyboard(View view){
        if (view.requestFocus())
        {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Posts to url + "/options" asking for the PIN length option, and on success code 1 stores the
     * returned int in minPinLength for validateNewPin to use.
     */
    private void loadPinOptions(){
        Map<String, String> keyList = new HashMap<String, String>();
        // The dialog was made non-cancelable in onCreate, so it stays up until the success, error
        // or catch path dismisses it.
        progressDialog.show();
        String sessionUrl = url + "/options";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, sessionUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Intent intent;
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The body is decrypted before it is parsed, so a body that fails to
                            // decrypt or is not valid JSON ends in the catch block and its
                            // exception text is shown as a toast.
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(response);
                            int j_success = obj.getInt("success");
                            if (j_success == 1) {
                                // The "options" value is read with getInt, so a non-numeric value
                                // throws and ends in the catch block, leaving minPinLength at 0.
                                minPinLength = obj.getInt("options");
                            } else if (j_success == 0) {
                                String outPut = obj.getString("error");
                                Toast.makeText(getApplicationContext(), outPut, Toast.LENGTH_SHORT).show();
                            }
                            else if (j_success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK drops the existing back stack,
                                // so Back cannot return to this screen after the redirect.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // blocked IP
                            else if (j_success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // other error
                            else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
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
            // Sent as form fields; the user key and device id go in plain text, and KEY_OPTION
            // names which option the server should return.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> urlParams = new HashMap<String, String>();
                urlParams.put("KEY_USERKEY", userKey);
                urlParams.put("KEY_DEVICE", deviceId);
                urlParams.put("KEY_OPTION", "pin_len");
                return urlParams;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 120000 ms timeout with 0 retries means a slow server produces a single error callback
        // after two minutes rather than a resend.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Packs the three PINs with the user name and level into one map, encrypts its text form, and
     * posts the hex result as KEY_DATA to url + "/pinChange".
     */
    private void submitPinChange() {
        Map<String, String> keyList = new HashMap<String, String>();
        keyList.put("KEY_USERNAME", userName);
        keyList.put("KEY_USERLEVEL", String.valueOf(userLevel));
        keyList.put("KEY_PIN", oldPin);
        keyList.put("KEY_NEWPIN", newPin);
        keyList.put("KEY_CONPIN", confirmPin);

        try{
            CryptoHelper cryptoHelper = new CryptoHelper();
            // HashMap.toString gives text like "{KEY_PIN=1234, KEY_NEWPIN=5678, ...}" with entries
            // in hash order, not insertion order; that string is encrypted and the bytes are
            // hex-encoded for sending as a form field.
            encryptedData = CryptoHelper.bytesToHex(cryptoHelper.encrypt(keyList.toString()));
        } catch (Exception ex) {
            // An encryption failure is only reported by toast; the dialog is still shown and the
            // request below is still built and sent.
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        String sessionUrl = url + "/pinChange";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, sessionUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Intent intent;
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(response);
                            int j_success = obj.getInt("success");
                            // Code 1 shows the message from the "error" field and then leaves for
                            // FakeActivity, just as codes 2 and 3 do, while code 0 shows the
                            // message and keeps the user on this screen.
                            if (j_success == 1) {
                                String outPut = obj.getString("error");
                                Toast.makeText(getApplicationContext(), outPut, Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (j_success == 0) {
                                String outPut = obj.getString("error");
                                Toast.makeText(getApplicationContext(), outPut, Toast.LENGTH_SHORT).show();
                            }
                            else if (j_success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // blocked IP
                            else if (j_success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // other error
                            else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(PinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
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
                // Only this field holds the encrypted payload; the user key and device id are sent
                // in plain text alongside it.
                urlParams.put("KEY_DATA", encryptedData);
                return urlParams;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Same policy as the options request: one attempt with a two-minute timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        TabHost tab = (TabHost)findViewById(R.id.tabHost);
        tab.setup();
        // Tab one holds the PIN form built below, and tab two is bound to the R.id.tab2 layout.
        TabHost.TabSpec spec = tab.newTabSpec("Change pin");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Change pin");
        tab.addTab(spec);
        TabHost.TabSpec spec2 = tab.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tab.addTab(spec2);


        // Missing keys fall back to 0 or null; a null url is concatenated as the text "null",
        // giving "null/options" as the request address.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        accountId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id. tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockImage = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockState == 1){
            lockImage.setImageResource(R.drawable.secure);
        }else{
            lockImage.setImageResource(R.drawable.no_security);
        }
        // The up affordance shows the home drawable, and the click listener below sends the user
        // to SecondActivity on a cleared task instead of finishing this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PinActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // One dialog instance is shared by both requests, so every response path has to dismiss
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        internetChecker = new NetworkChecker(getApplicationContext());
        hasInternet = internetChecker.isNetworkAvailable();

        oldPinLayout = (TextInputLayout) findViewById(R.id.input_layout_old_pin);
        newPinLayout = (TextInputLayout) findViewById(R.id.input_layout_new_pin);
        confirmPinLayout = (TextInputLayout) findViewById(R.id.input_layout_con_pin);
        oldPinEdit = (EditText) findViewById(R.id.input_old_pin);
        newPinEdit = (EditText) findViewById(R.id.input_new_pin);
        confirmPinEdit = (EditText) findViewById(R.id.input_con_pin);
        submitButton = (Button) findViewById(R.id.btn_submitChangePin);

        // Pressing Done on the confirm field clicks the submit button and consumes the action; any
        // other IME action returns false and is left to the default handling.
        confirmPinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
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

        // Each watcher revalidates its own field after every edit, so errors appear while typing;
        // the confirm field is rechecked only when it changes, not when the new PIN is edited.
        oldPinEdit.addTextChangedListener(new ValidationWatcher(oldPinEdit));
        newPinEdit.addTextChangedListener(new ValidationWatcher(newPinEdit));
        confirmPinEdit.addTextChangedListener(new ValidationWatcher(confirmPinEdit));


        SessionLoader sessionLoader = new SessionLoader(this, userKey);
        ServiceListController controller = new ServiceListController(this, userKey);

        // Without a network the options request is skipped, so minPinLength stays 0 for the rest
        // of this activity's life.
        if (hasInternet) {
            loadPinOptions();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All the validators follow the same pattern: on failure they set the layout's error, focus
     * the field with the keyboard and return false; on success they clear the error by disabling
     * it.
     */
    private boolean validateOldPin(){
        if (oldPinEdit.getText().toString().trim().isEmpty()){
            oldPinLayout.setError("Enter Current PIN");
            requestFocusWithKeyboard(oldPinEdit);
            return false;
        }else{
            oldPinLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateNewPin(){
        String num = newPinEdit.getText().toString().trim();
        if (num.isEmpty()){
            newPinLayout.setError("Enter New PIN");
            requestFocusWithKeyboard(newPinEdit);
            return false;
        }else{
            // With minPinLength 4, "123" (length 3) fails with "PIN not less then 4 character.",
            // while "1234" passes; trimming happens first, so " 123 " also fails.
            if (num.length() >= minPinLength){
                newPinLayout.setErrorEnabled(false);
            }else {
                newPinLayout.setError("PIN not less then " + String.valueOf(minPinLength) + " character.");
                requestFocusWithKeyboard(newPinEdit);
                return false;
            }
        }
        return true;
    }

    private boolean validateConfirmPin(){
        String num = confirmPinEdit.getText().toString().trim();
        String newPinText = newPinEdit.getText().toString().trim();
        if (num.isEmpty()){
            confirmPinLayout.setError("Enter confirm PIN");
            requestFocusWithKeyboard(confirmPinEdit);
            return false;
        }else{
            // Both sides are trimmed before comparing, so "1234 " in the confirm field matches
            // "1234" in the new PIN field.
            if (num.equals(newPinText)){
                confirmPinLayout.setErrorEnabled(false);
            }else {
                confirmPinLayout.setError("Not match confirm PIN.");
                requestFocusWithKeyboard(confirmPinEdit);
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same empty check to passEdit and passLayout, and is reached only through the
     * et_pass case in ValidationWatcher.
     */
    private boolean validatePassword(){
        if (passEdit.getText().toString().trim().isEmpty()){
            passLayout.setError("Enter you pass");
            requestFocusWithKeyboard(passEdit);
            return false;
        }else{
            passLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Remembers the view it was attached to, so one class can serve several fields; only
     * afterTextChanged acts, and it picks a validator by that view's id.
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
            // An id not listed here falls through the switch, so nothing is validated for it.
            switch (view.getId()) {
                case R.id.input_old_pin:
                    validateOldPin();
                    break;
                case R.id.input_new_pin:
                    validateNewPin();
                    break;
                case R.id.input_con_pin:
                    validateConfirmPin();
                    break;
                case R.id.et_pass:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * finish closes this activity and returns to whatever is below it on the back stack.
     */
    public void cancelUpdatePin(View view){
        finish();
    }

    /**
     * The validators run in order and stop at the first failure, so focus lands on the earliest
     * invalid field and no request is sent.
     */
    public void changePin(View view){
        if (!validateOldPin()){
            return;
        }
        if (!validateNewPin()){
            return;
        }
        if (!validateConfirmPin()){
            return;
        }

        // The network is checked again here, so a connection lost after onCreate is caught before
        // anything is posted.
        internetChecker = new NetworkChecker(getApplicationContext());
        hasInternet = internetChecker.isNetworkAvailable();

        if (hasInternet) {
            // The values are read without trim, so they are sent exactly as typed, while the
            // validators above compared trimmed text.
            oldPin = oldPinEdit.getText().toString();
            newPin = newPinEdit.getText().toString();
            confirmPin = confirmPinEdit.getText().toString();
            submitPinChange();
        } else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
