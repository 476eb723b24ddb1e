/*
 * Lets a logged-in user submit a complaint with a subject and a message. onCreate reads session
 * values from the "MyPref" preferences and the userKey extra, builds two tabs and wires the submit
 * button; a valid submit made while online calls sendComplain, which encrypts the fields and posts
 * them to url + "/complainNew". The decrypted reply's success code decides whether to return to
 * ComplainActivity, stay and show the error, or restart at FakeActivity. Back leaves through
 * backToComplains, the toolbar home button through SecondActivity.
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
import android.widget.Button;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplainNewActivity extends AppCompatActivity {
    /**
     * Session values are filled in onCreate; title and messageText are set by the submit click and
     * read by sendComplain, and encryptedData is set by sendComplain and read later by getParams.
     */
    private String url, userName, userKey, deviceId, brand, encryptedData, title, messageText;
    private int userLevel, lockState;
    private Toolbar toolbar;
    private TextInputLayout titleLayout, messageLayout;
    private EditText titleInput, messageInput;
    private Button submitButton;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean isOnline = false;

    /**
     * Two layers of parameters: username, level, title and message are encrypted into
     * encryptedData, while the outer POST carries only userKey, deviceId and that hex string.
     */
    private void sendComplain() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("TITLE", title);
        params.put("MESSAGE", messageText);

        try {
            CryptoHelper Rhelper = new CryptoHelper();
            // String.valueOf on the HashMap gives its toString form, e.g. {TITLE=Late,
            // MESSAGE=..., ...}; entry order follows HashMap hashing, not insertion order.
            byte[] encrypted = Rhelper.encrypt(String.valueOf(params));
            encryptedData = CryptoHelper.bytesToHex(encrypted);

        } catch (Exception ex) {
            Toast.makeText(
                    getApplicationContext(),
                    ex.toString(), Toast.LENGTH_SHORT
            ).show();
        }

        // Shown before queuing; each response and error path below dismisses it, and
        // setCancelable(false) keeps the user from closing it meanwhile.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, url + "/complainNew",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper Rhelper = new CryptoHelper();
                            byte[] decrypted = Rhelper.decrypt(response);
                            // The reply body is itself encrypted; it is decrypted with
                            // CryptoHelper and turned into a String with the platform default
                            // charset before JSON parsing.
                            String responseStr = new String(decrypted);

                            JSONObject jObj = new JSONObject(responseStr);
                            int success = jObj.getInt("success");
                            // success 1 means accepted: the server's text arrives in the "error"
                            // field, read with optString so a missing field gives an empty toast
                            // instead of an exception.
                            if (success == 1) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        jObj.optString("error"), Toast.LENGTH_SHORT
                                ).show();
                                backToComplains();
                            } else if (success == 0) {
                                // 0 keeps the screen open with the inputs intact, so the user can
                                // correct them and submit again.
                                String errorMsg = jObj.getString("error");
                                Toast.makeText(
                                        getApplicationContext(),
                                        errorMsg, Toast.LENGTH_SHORT
                                ).show();
                            } else if (success == 3) {
                                // 3 and any other code clear the task and restart at FakeActivity;
                                // only the toast text differs.
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception ex) {
                            // Decryption failures, JSON errors and a missing "success" key all
                            // land here and show the exception text.
                            progressDialog.dismiss();
                            Toast.makeText(
                                    getApplicationContext(),
                                    ex.toString(), Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                error.toString(), Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        ) {
            // Volley calls this when it builds the body, after sendComplain has already set
            // encryptedData.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        //Creating request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        //Timeout of 120 seconds, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to the queue
        requestQueue.add(request);
    }

    //ComplainActivity finished itself when it opened this screen: start it again
    private void backToComplains() {
        Intent intent = new Intent(ComplainNewActivity.this, ComplainActivity.class);
        intent.putExtra("KEY_userKey", userKey);
        startActivity(intent);
        finish();
    }

    /**
     * Back goes through backToComplains, so it opens ComplainActivity with the userKey and
     * finishes this screen instead of only popping it.
     */
    @Override
    public void onBackPressed() {
        backToComplains();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_new);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("New Complain");
        spec.setContent(R.id.tab1);
        spec.setIndicator("New Complain");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // Missing strings read as null and missing ints as 0, so a missing KEY_lock shows the
        // no_security icon.
        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // userKey comes only from the starting Intent; it is sent with each request and passed on
        // to ComplainActivity and SecondActivity.
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        if (lockState == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainNewActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task makes SecondActivity the only screen left, so Back from there
                // cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Constructed with this activity and userKey; no reference to it is kept.
        new SessionLoader(this, userKey);

        titleLayout = (TextInputLayout) findViewById(R.id.input_layout_complain_title);
        messageLayout = (TextInputLayout) findViewById(R.id.input_layout_complain_message);
        titleInput = (EditText) findViewById(R.id.et_complain_title);
        messageInput = (EditText) findViewById(R.id.et_complain_message);
        submitButton = (Button) findViewById(R.id.btn_complain_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed, so input made only of spaces counts as empty.
                title = titleInput.getText().toString().trim();
                messageText = messageInput.getText().toString().trim();
                if (title.isEmpty()) {
                    titleLayout.setError("Enter the subject");
                    return;
                }
                // Disabling the error removes a message left from an earlier failed attempt once
                // the field is valid.
                titleLayout.setErrorEnabled(false);
                if (messageText.isEmpty()) {
                    messageLayout.setError("Enter the message");
                    return;
                }
                messageLayout.setErrorEnabled(false);

                // Connectivity is checked on each click, so a connection regained after the screen
                // opened is noticed.
                networkChecker = new NetworkChecker(getApplicationContext());
                isOnline = networkChecker.isNetworkAvailable();
                if (isOnline) {
                    sendComplain();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "No Internet Connection.", Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
    }
}
