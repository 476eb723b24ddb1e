/*
 * Validates an ePIN and a target number, then posts them with the service id from the starting
 * Intent and reads the reply. onCreate reads the extras and server address, checks connectivity
 * once and wires the submit button; the keyboard's Done action on the number field clicks the same
 * button. A tap runs validatePin, then validateNumber, then requestEpin, and the reply's success
 * code decides whether the screen finishes, stays open, or restarts the app at FakeActivity.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * Redeems an ePIN of one eCard service (chosen on the login screen's eCard tab) for a number. Opened
 * before login, so it has no session: a plain POST /ePinReq, whose reply is plain JSON.
 */
public class EPinActivity extends AppCompatActivity {

    private String serviceId, serviceName;
    private String pin, number;
    private String serverUrl;

    private EditText pinInput, numberInput;
    private Button submitButton;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;

    private NetworkChecker networkChecker;
    /**
     * Set once in onCreate, so a connection lost or regained while the screen is open is not
     * noticed until it is reopened.
     */
    private Boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epin);

        // Either extra may be absent, giving null; serviceName becomes the toolbar title and
        // serviceId is sent as KEY_SERVICE.
        serviceId = getIntent().getStringExtra("strServiceId");
        serviceName = getIntent().getStringExtra("strServiceName");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        serverUrl = getSharedPreferences("MyPref", MODE_PRIVATE).getString("KEY_url", null);

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isNetworkAvailable();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(serviceName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home just finishes, returning to whichever screen started this one.
                finish();
            }
        });

        pinInput = (EditText) findViewById(R.id.et_epin);
        numberInput = (EditText) findViewById(R.id.et_number);
        submitButton = (Button) findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin is checked before the number, so with both wrong only the pin error and
                // focus appear.
                if (!validatePin()) {
                    return;
                }
                if (!validateNumber()) {
                    return;
                }
                if (connected) {
                    // Hides the keyboard that focusView may have forced visible after an earlier
                    // failed validation.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    requestEpin();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Routing Done through performClick runs the same validation and network check
                    // as tapping the button; returning true marks the action as handled.
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void requestEpin() {
        // Read at send time and kept in fields because getParams runs later, when Volley builds
        // the body.
        pin = pinInput.getText().toString();
        number = numberInput.getText().toString();

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/ePinReq",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            // On 1 the server's message is in the "error" field; the screen
                            // finishes after showing it.
                            if (success == 1) {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                                finish();
                            } else if (success == 0) {
                                // 0 keeps the inputs so the user can correct them.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                            } else if (success == 2) {
                                // 2, 3 and any other code all clear the task and restart at
                                // FakeActivity; 2 and unknown codes show the same time-out toast.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Parsing failures and a missing "success" or "error" key end here;
                            // the dialog was already dismissed at the top of onResponse.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_SERVICE", serviceId);
                params.put("KEY_PIN", pin);
                params.put("KEY_NUMBER", number);
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 1000 * 120 ms is a 120-second timeout with zero retries, so one tap sends the ePIN to
        // the server at most once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 120, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * requestFocus returns true only if the view took focus; only then is the keyboard forced
     * visible.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validatePin() {
        // matches() needs the whole text to fit, so "1234" passes while "12a4", "" or " 1234"
        // fail.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher mString = pattern.matcher(pinInput.getText().toString());

        if (!mString.matches()) {
            pinInput.setError("Enter Valid ePIN");
            focusView(pinInput);
            return false;
        } else {
            // Clearing the error removes the message left by a previous failed attempt.
            pinInput.setError(null);
        }
        return true;
    }

    private boolean validateNumber() {
        // Nine or more digits and nothing else: "123456789" passes, while "12345678" and
        // "+123456789" fail.
        Pattern pattern = Pattern.compile("^[0-9]{9,}$");
        Matcher mString = pattern.matcher(numberInput.getText().toString());

        if (!mString.matches()) {
            numberInput.setError("Enter Valid Number");
            focusView(numberInput);
            return false;
        } else {
            numberInput.setError(null);
        }
        return true;
    }
}
