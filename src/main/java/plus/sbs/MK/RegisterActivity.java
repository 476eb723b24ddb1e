/*
 * Collects a name, email, phone number and address, checks them on submit, and posts them to the
 * register endpoint under the base URL stored in shared preferences. onCreate reads the brand and
 * base URL from "MyPref", highlights whichever field has focus, and sends both the submit button
 * and the address field's Done key through one click handler. That handler runs the four
 * validators in a fixed order and stops at the first failure, then checks connectivity again
 * before calling register. register copies the field text into fields that getParams reads later
 * and shows a blocking progress dialog; the response or error callback dismisses it and acts on
 * the server's numeric success code.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private EditText nameField, emailField, phoneField, addressField;
    private Button submitButton;
    /**
     * Text captured by register and read by getParams when Volley builds the request body, so it
     * must be set before the request is queued.
     */
    private String name, email, phone, address;
    /**
     * Both come from "MyPref"; if KEY_url was never stored, url is null and string concatenation
     * makes the request path "null/register".
     */
    private String brand, url;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private NetworkChecker connectionDetector;
    /**
     * Checked again on every submit, right before register would be called.
     */
    private Boolean isConnected = false;

    /**
     * Requests focus and, only if the view takes it, forces the soft keyboard visible so the user
     * can fix the flagged field at once.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Sends the form as a POST and routes the user by the "success" code in the JSON reply;
     * callers must validate the fields and check connectivity first.
     */
    private void register() {
        name = nameField.getText().toString();
        email = emailField.getText().toString();
        phone = phoneField.getText().toString();
        address = addressField.getText().toString();

        // The dialog cannot be cancelled, so every callback path below has to dismiss it.
        progressDialog.show();
        // A base of x/api gives x/api/register.
        String REGISTER_URL = url + "/register";
        // POST request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // The body is parsed directly as JSON; a non-JSON body or a missing
                            // "success" key throws into the catch below.
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("success");
                            Intent intent;
                            // On code 1 the server's "error" text is shown as the message, and
                            // FakeActivity starts with the task cleared, so Back cannot return to
                            // this form.
                            if (code == 1) {
                                String msg = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (code == 0) {
                                String msg = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            } else if (code == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (code == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Parsing errors arrive here after the dialog was already dismissed
                            // above; the exception text is shown as the toast.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures, HTTP errors and the 120 s timeout end here; the user
                        // stays on the form.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_NAME", name);
                params.put("KEY_EMAIL", email);
                params.put("KEY_MOBILE", phone);
                params.put("KEY_ADDRESS", address);
                return params;
            }
        };

        // A new queue is created on every call rather than shared across submits.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queueing starts the request in the background; Volley delivers both callbacks on the
        // main thread.
        requestQueue.add(stringRequest);
    }

    /**
     * Trimming makes a name of only spaces fail; on success any earlier error marker is cleared.
     */
    private boolean validateName() {
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError("Enter Name");
            focusView(nameField);
            return false;
        } else {
            nameField.setError(null);
        }
        return true;
    }

    private boolean validateEmail() {
        String email = emailField.getText().toString();
        // Needs one or more letters, digits or + _ . - before "@" and anything after it; "a.b@x"
        // passes, "a b@x" fails; unlike name, the value is not trimmed.
        Pattern pattern = Pattern.compile("^[A-Za-z0-9+_.-]+@(.+)$");
        if (!pattern.matcher(email).matches()) {
            emailField.setError("Enter Valid Email");
            focusView(emailField);
            return false;
        } else {
            emailField.setError(null);
        }
        return true;
    }

    private boolean validatePhone() {
        String phone = phoneField.getText().toString();
        // Only ASCII digits, at least nine of them: "123456789" passes, "12345678" (eight) fails,
        // and a leading "+" fails.
        Pattern pattern = Pattern.compile("^[0-9]{9,}$");
        if (!pattern.matcher(phone).matches()) {
            phoneField.setError("Enter Valid Phone Number");
            focusView(phoneField);
            return false;
        } else {
            phoneField.setError(null);
        }
        return true;
    }

    private boolean validateAddress() {
        // Same check as the name: a blank or whitespace-only address fails.
        if (addressField.getText().toString().trim().isEmpty()) {
            addressField.setError("Enter Address");
            focusView(addressField);
            return false;
        } else {
            addressField.setError(null);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Built here once and reused by every register call.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        isConnected = connectionDetector.isNetworkAvailable();

        // A missing brand leaves the toolbar title null.
        SharedPreferences prf = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prf.getString("KEY_brand", null);
        url = prf.getString("KEY_url", null);

        toolbar = (Toolbar) findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);
        // use the toolbar as the action bar
        setSupportActionBar(toolbar);

        nameField = (EditText) findViewById(R.id.et_name);
        emailField = (EditText) findViewById(R.id.et_email);
        phoneField = (EditText) findViewById(R.id.et_phone);
        addressField = (EditText) findViewById(R.id.et_address);
        submitButton = (Button) findViewById(R.id.btn_submit);

        // Each field swaps between the focused and normal background as focus moves.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.edit_text_focused : R.drawable.edit_text_normal);
            }
        });
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.edit_text_focused : R.drawable.edit_text_normal);
            }
        });
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.edit_text_focused : R.drawable.edit_text_normal);
            }
        });
        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.edit_text_focused : R.drawable.edit_text_normal);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first; a failing validator shows it again through
                // focusView.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Order matters: only the first invalid field gets an error and focus, and later
                // fields are not checked until it is fixed.
                if (!validateName()) {
                    return;
                }

                if (!validateEmail()) {
                    return;
                }

                if (!validatePhone()) {
                    return;
                }

                if (!validateAddress()) {
                    return;
                }

                // Connectivity can change after onCreate, so it is checked again here rather than
                // trusting the stored flag.
                isConnected = connectionDetector.isNetworkAvailable();
                if (isConnected) {
                    register();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The Done key on the last field submits through the same click path; returning true
        // consumes Done, while other actions fall through to default handling.
        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
