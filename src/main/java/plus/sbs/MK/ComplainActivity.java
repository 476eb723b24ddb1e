/*
 * Lists the user's complaints in a RecyclerView, loading them from the server's /complainList
 * endpoint, and opens a screen for filing a new one. onCreate reads the session values and sets up
 * the toolbar, tabs and adapter. It then posts loadComplains to run from the list view's message
 * queue, but only if a network was found at creation. loadComplains sends an encrypted request
 * carrying the page size and merges the decrypted reply into the shared complains list; how it
 * edits the list depends on the page and refreshing fields. The add button hands the user key to
 * ComplainNewActivity and finishes this screen.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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

public class ComplainActivity extends AppCompatActivity {

    private RecyclerView complainList;
    private ArrayList<ComplainItem> complains;
    private ComplainAdapter adapter;
    private String url, userName, brand, deviceId, encryptedData;
    /**
     * This field is static, so it is shared through the class: each new instance overwrites it in
     * onCreate, and the value outlives this activity.
     */
    public static String userKey;
    /**
     * Parallel arrays rebuilt on each reply; index i of each array describes the same complaint.
     */
    private String[] ids, titles, messages, showDates, senders;
    private int[] statuses;
    /**
     * pageSize is sent as OFFSET with every request; id is read from preferences.
     */
    private int userLevel, lockState, id, pageSize = 20;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionDetector;
    private Boolean isOnline = false;
    private FloatingActionButton addButton;
    /**
     * page is set to 1 in onCreate. Values above 1, and the refreshing flag, change how a reply is
     * merged into the list and whether the dialog appears.
     */
    private int page = 0;
    private Boolean refreshing = false;

    protected Handler handler;

    /**
     * The request fields are serialized in the map's toString form, encrypted and passed through
     * bytesToHex into encryptedData before the request is queued, since getParams reads that field
     * when the body is built.
     */
    private void loadComplains() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("OFFSET", String.valueOf(pageSize));

        try {
            CryptoHelper Rhelper = new CryptoHelper();
            byte[] encrypted = Rhelper.encrypt(String.valueOf(params));
            encryptedData = CryptoHelper.bytesToHex(encrypted);

        } catch (Exception ex) {
            Toast.makeText(
                    getApplicationContext(),
                    ex.toString(), Toast.LENGTH_SHORT
            ).show();
        }

        // The blocking dialog is shown only for the first page and not during a refresh; the
        // listeners dismiss it under the same page check.
        if (page < 2 && !refreshing)
            progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url + "/complainList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page < 2)
                            progressDialog.dismiss();
                        try {
                            CryptoHelper Rhelper = new CryptoHelper();
                            byte[] decrypted = Rhelper.decrypt(response);
                            String responseStr = new String(decrypted);

                            JSONObject jObj = new JSONObject(responseStr);
                            int success = jObj.getInt("success");
                            if (success == 1) {

                                // data is a second flag: 1 means the complain array follows, and 0
                                // means there is nothing to add.
                                int complainVal = jObj.getInt("data");
                                if (complainVal == 1) {
                                    JSONArray complain = jObj.getJSONArray("complain");

                                    ids = new String[complain.length()];
                                    titles = new String[complain.length()];
                                    messages = new String[complain.length()];
                                    showDates = new String[complain.length()];
                                    senders = new String[complain.length()];
                                    statuses = new int[complain.length()];

                                    // For later pages, the last list entry is removed before the
                                    // new rows are appended; with 21 entries, index 20 goes and
                                    // notifyItemRemoved(20) reports it.
                                    if (page > 1) {
                                        complains.remove(complains.size() - 1);
                                        adapter.notifyItemRemoved(complains.size());
                                    }

                                    // A refresh replaces the whole list instead of appending to
                                    // it.
                                    if (refreshing)
                                        complains.clear();

                                    for (int i = 0; i < complain.length(); i++) {
                                        JSONObject obj = complain.getJSONObject(i);
                                        ids[i] = obj.getString("id");
                                        titles[i] = obj.getString("title");
                                        messages[i] = obj.getString("message");
                                        showDates[i] = obj.getString("showDate");
                                        senders[i] = obj.getString("sender");
                                        // status is read as an int; a missing or non-numeric value
                                        // throws and is reported by the catch below.
                                        statuses[i] = obj.getInt("status");

                                        complains.add(new ComplainItem(ids[i], titles[i], messages[i], showDates[i], senders[i], statuses[i]));
                                        if (page > 1)
                                            adapter.notifyItemInserted(complains.size());
                                    }

                                    // A full notification follows regardless of the per-row ones,
                                    // so the view matches the list on every page.
                                    adapter.notifyDataSetChanged();
                                    if (page > 1)
                                        adapter.resetLoading();

                                } else if (complainVal == 0) {
                                    // With no more rows, the last entry is dropped if there is
                                    // one, and the removal is reported at the new size; for 5
                                    // entries, index 4 is removed and notified.
                                    if (complains.size() > 0)
                                        complains.remove(complains.size() - 1);
                                    adapter.notifyItemRemoved(complains.size());
                                }
                            } else if (success == 0) {
                                // A server failure is handled like an empty page: the last entry,
                                // if any, is removed, and no message is shown.
                                if (complains.size() > 0)
                                    complains.remove(complains.size() - 1);
                                adapter.notifyItemRemoved(complains.size());
                            } else if (success == 2) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                // Codes 2 and 3 and any unknown value all lead to FakeActivity,
                                // clearing the task so back cannot return here.
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            if (page < 2)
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
                        // Network errors only show a toast, and the list is left unchanged.
                        if (page < 2)
                            progressDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                error.toString(), Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The user name, level and page size travel only inside KEY_DATA; these three
                // fields are sent in clear.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        //Creating request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A queue is created per call and stopped after its request finishes, so its threads end.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        //Timeout of 120 seconds, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to the queue
        requestQueue.add(request);
    }

    /**
     * page and complains must be set before the adapter is built around that list, and all session
     * values must be set before loadComplains runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);

        handler = new Handler();
        complains = new ArrayList<>();

        // Marks the first load, so the dialog is shown and no trailing entry is removed.
        page = 1;

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("Complain");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Complain");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing keys default to null or 0; lockState 1 selects the secure icon, and anything
        // else selects the no-security one.
        id = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // Stored in the static userKey, which the navigation and add-button handlers pass on.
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
        // Home opens SecondActivity with the user key and clears the task.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        // Checked once here; the deferred load below uses this value, not a fresh check.
        isOnline = connectionDetector.isNetworkAvailable();

        new SessionLoader(this, userKey);

        complainList = (RecyclerView) findViewById(R.id.recycler_view_complain);
        // Row changes do not change the RecyclerView's own size, so it can skip relayout when
        // items change.
        complainList.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        complainList.setLayoutManager(linearLayoutManager);

        // The adapter shares the complains list itself, so loadComplains edits that list in place
        // and then notifies the adapter.
        adapter = new ComplainAdapter(this, complains, complainList);
        complainList.setAdapter(adapter);

        // Posting defers the first load to the view's message queue, so it starts after onCreate
        // returns. When offline, only a toast is shown and the list stays empty.
        complainList.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    loadComplains();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            "No Internet Connection.", Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });

        addButton = (FloatingActionButton) findViewById(R.id.btn_add_complain);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after the start means back from the new-complaint screen does
                // not return to this list.
                Intent intent = new Intent(ComplainActivity.this, ComplainNewActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
                finish();
            }
        });
    }
}
