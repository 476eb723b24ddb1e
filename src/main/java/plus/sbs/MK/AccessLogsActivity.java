/*
 * Shows the signed-in user's access history as a list. On creation it reads session values from
 * shared preferences and the launching intent, builds two tabs, and sets up a toolbar whose home
 * button returns to SecondActivity. Once onCreate has returned, a posted task sends one request to
 * the accessLogs endpoint, but only if a network was found. The request carries an encrypted hex
 * payload built from the user name and level, plus the user key and device id. The decrypted
 * response is turned into AccessLog items, which are appended to the list the adapter displays;
 * status codes other than 1 and 0 clear the task and open FakeActivity.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessLogsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView logList;
    /**
     * Set once in onCreate from NetworkChecker, and read by the posted task to decide whether to
     * fetch at all, so a connection that appears later does not start a load.
     */
    private Boolean connected=false;
    private AccessLogAdapter logAdapter;
    /**
     * Parallel arrays with one slot per entry of the latest successful response, reallocated on
     * each success and used only to build the AccessLog objects.
     */
    private String[] dates, ips, events, logDetails;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * The same list instance is handed to AccessLogAdapter, so adding to it and then calling
     * notifyDataSetChanged is how entries reach the screen; this class appends but never clears it.
     */
    private ArrayList<AccessLog> logs;
    protected Handler handler;
    /**
     * Set to 1 in onCreate and never changed here; any value below 2 is what lets fetchAccessLogs
     * show and dismiss the progress dialog.
     */
    private int loadStage;
    /**
     * Written by fetchAccessLogs before the request is queued and read later by the request's
     * parameter map; if encryption throws, it keeps its previous value, which is null on the first
     * call.
     */
    private String userKey, brand, userName, deviceId, baseUrl, requestData;
    /**
     * A value of 1 picks the secure icon; any other value, including the default 0 when the
     * preference is absent, picks the no-security icon.
     */
    private int userLevel,lockStatus=0;
    /**
     * Only blocks showing the dialog; dismissal depends on loadStage alone.
     */
    private Boolean silent=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_logs);

        logs = new ArrayList<>();
        handler = new Handler();
        loadStage = 1;

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Access Logs");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Access Logs");
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);


        // Missing string keys come back null, and a null baseUrl would be concatenated into a URL
        // beginning "null/accessLogs".
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);
        // The user key comes only from the launching intent. It is passed on to SessionLoader, to
        // the home button's intent and to every request.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView iV;
        iV = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        iV.setImageResource(lockStatus==1?R.drawable.secure:R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccessLogsActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // CLEAR_TASK together with NEW_TASK discards this activity and the rest of the
                // task, so pressing back does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so only the response and error callbacks close it.
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isNetworkAvailable();
        // The new SessionLoader is not stored, so anything it does happens from its constructor.
        new SessionLoader(AccessLogsActivity.this,userKey);

        logList = (RecyclerView) findViewById(R.id.recycler_view_logs);
        logList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        logList.setLayoutManager(mLayoutManager);
        logAdapter = new AccessLogAdapter(this, logs, logList);
        logList.setAdapter(logAdapter);
        // Posting runs the fetch on a later turn of the main thread's queue, after onCreate has
        // finished and the adapter is attached.
        logList.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    fetchAccessLogs();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Builds the encrypted payload, shows the dialog when allowed, and queues the request; results
     * arrive later on the callbacks below, not as a return value.
     */
    private void fetchAccessLogs() {
        // The map's toString form is what gets encrypted, e.g. {KEY_USERNAME=u1, KEY_USERLEVEL=2}
        // in HashMap iteration order.
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("KEY_USERNAME", userName);
        // The level is sent as text, so a missing preference gives "0".
        jsonParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            // Encrypted, hex-encoded request payload
            CryptoHelper cryptoHelper =new CryptoHelper();
            requestData =  CryptoHelper.bytesToHex(cryptoHelper.encrypt(jsonParams.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // With loadStage 1 and silent false, as set here, the dialog always shows.
        if (loadStage<2 && silent!=true){
            progressDialog.show();
        }
        StringRequest strReq = new StringRequest(Request.Method.POST,
                baseUrl + "/accessLogs",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (loadStage<2){
                            progressDialog.dismiss();
                        }
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The body is decrypted before JSON parsing; any failure in
                            // decrypting, parsing or a missing key falls through to the catch
                            // below.
                            String decrypted = new String(cryptoHelper.decrypt(response));
                            JSONObject jObj = new JSONObject(decrypted);
                            int success = jObj.getInt("success");
                            // Code 1 carries data and 0 means no entries; 2, 3 and every other
                            // value clear the task and move to FakeActivity.
                            if (success == 1) {
                                JSONArray jsonArray = jObj.getJSONArray("access");
                                // An empty array gives empty arrays, and notifyDataSetChanged then
                                // runs with nothing added.
                                dates = new String[jsonArray.length()];
                                ips = new String[jsonArray.length()];
                                events = new String[jsonArray.length()];
                                logDetails = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    dates[i] = jsonObject.getString("date");
                                    ips[i] = jsonObject.getString("ip");
                                    events[i] = jsonObject.getString("event");
                                    // getString throws when a key is missing, so with three
                                    // entries where the third lacks "log", two items are added to
                                    // logs but notifyDataSetChanged is skipped.
                                    logDetails[i] = jsonObject.getString("log");
                                    // AccessLog takes ip first and then date, an order that
                                    // differs from the field declarations.
                                    logs.add(new AccessLog(ips[i], dates[i], events[i], logDetails[i]));
                                }
                                logAdapter.notifyDataSetChanged();
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), " No Access Logs", Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AccessLogsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AccessLogsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }else{
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AccessLogsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            if (loadStage<2){
                                progressDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Both network and server errors end here: the dialog closes, the error text is
                // toasted and nothing is retried.
                if (loadStage<2){
                    progressDialog.dismiss();
                }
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
        // 120 s timeout, no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(strReq);

    }
}
