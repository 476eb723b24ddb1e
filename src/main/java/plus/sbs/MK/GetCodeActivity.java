/*
 * Shows a code fetched from the server for the logged-in user. onCreate builds two tabs, reads the
 * session values from "MyPref" and the userKey extra, checks connectivity once and posts fetchCode
 * to run after setup. fetchCode encrypts the username and level, posts them with userKey and
 * deviceId to baseUrl + "/getCode", decrypts the reply and, on success, writes its "code" field
 * into codeText; blocked or unknown replies restart the app at FakeActivity.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

public class GetCodeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView codeText;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean connected = false;
    /**
     * requestData is set by fetchCode before the request is queued and read by getParams when
     * Volley builds the body.
     */
    private String userKey, brand, userName, deviceId, baseUrl, requestData;
    private int userLevel, lockStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_code);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Code");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Code");
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);
        // userKey comes only from the starting Intent; it is sent with the request and handed to
        // SecondActivity by the home button.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView iV = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // KEY_lock equal to 1 shows the secure icon; any other value, including the default 0,
        // shows no_security.
        iV.setImageResource(lockStatus==1?R.drawable.secure:R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GetCodeActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task leaves SecondActivity as the only screen, so Back cannot
                // return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked once, before the fetch; if offline, only a toast appears and the code is not
        // requested again while the screen stays open.
        connected = networkChecker.isNetworkAvailable();
        // Constructed with this activity and userKey; no reference to it is kept.
        new SessionLoader(GetCodeActivity.this, userKey);

        codeText = (TextView) findViewById(R.id.tv_code);
        // Posting defers the fetch to a later pass of the UI thread's message queue, so onCreate
        // returns and the screen is set up before the dialog is shown.
        codeText.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    fetchCode();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void fetchCode() {
        // Map.toString gives {KEY_USERNAME=..., KEY_USERLEVEL=...} in HashMap order; that text,
        // not JSON, is what gets encrypted.
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("KEY_USERNAME", userName);
        jsonParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The encrypted bytes are hex encoded so they can travel as an ordinary form field.
            requestData = CryptoHelper.bytesToHex(cryptoHelper.encrypt(jsonParams.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                baseUrl + "/getCode",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The reply is encrypted too; it is decrypted and turned into a String
                            // with the platform default charset before JSON parsing.
                            String decrypted = new String(cryptoHelper.decrypt(response));
                            JSONObject jObj = new JSONObject(decrypted);
                            int success = jObj.getInt("success");
                            // On 1 the code replaces the text in tv_code; on 0 the server's
                            // "error" text is shown and the screen stays.
                            if (success == 1) {
                                codeText.setText(jObj.getString("code"));
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), jObj.getString("error"), Toast.LENGTH_SHORT).show();
                            } else if (success == 3) {
                                // 3 and every other value clear the task and restart at
                                // FakeActivity, differing only in the toast.
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Decryption errors, JSON errors and a missing "success" or "code" key
                            // end here with the exception text.
                            progressDialog.dismiss();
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
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestData);
                return params;
            }

        };

        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 120-second timeout with no retries, so each open of the screen makes at most one
        // attempt.
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(strReq);
    }
}
