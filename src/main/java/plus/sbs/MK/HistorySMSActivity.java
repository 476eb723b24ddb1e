/*
 * Shows the user's SMS history as a paged, pull-to-refresh list on the first of two tabs. Session
 * values come from the "MyPref" preferences and the user key from the launching intent.
 * fetchHistory encrypts a field map, posts it to url + "/history", decrypts the JSON reply and
 * adds one SmsItem per row. Three callers start it: a first post after layout, the adapter's
 * load-more callback and swipe-to-refresh. They share page, limit and refreshing, which decide
 * whether the progress dialog appears, whether a trailing null placeholder is removed and whether
 * the list is cleared before new rows are added.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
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

/**
 * Registers itself as the swipe layout's refresh listener, so onRefresh below runs on each
 * pull-down gesture.
 */
public class HistorySMSActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private String brand, userName, deviceId, url, encryptedRequest;
    private int userLevel;
    /**
     * Sent as KEY_LIMIT. It starts at 20, grows by 20 on each load-more (20, 40, 60…) and is set
     * back to 20 by onRefresh.
     */
    private int limit = 20;
    private NetworkChecker networkChecker;
    private Boolean connected = Boolean.FALSE;
    private int lockState;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private ArrayList<SmsItem> smsItems;
    private RecyclerView recyclerView;
    private SmsHistoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    protected Handler handler;
    /**
     * A value of 1 marks the first load, the only case that shows and dismisses the blocking
     * dialog. Above 1, the response treats the last list element as the null placeholder added by
     * load-more.
     */
    private int page = 0;
    /**
     * When true, the next successful reply clears smsItems before adding rows. Load-more sets it
     * back to false.
     */
    private Boolean refreshing = Boolean.FALSE;
    /**
     * Static, so every instance reads and writes one shared value, and the latest onCreate
     * overwrites it.
     */
    public static String userKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_sms);
        handler = new Handler();
        smsItems = new ArrayList<>();
        // Set before any fetch so that the first reply is handled as page 1.
        page = 1;

        TabHost tabs=(TabHost)findViewById(R.id.tabHost);
        tabs.setup();

        //Tab 1
        TabHost.TabSpec spec=tabs.newTabSpec("SMS History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("SMS History");
        tabs.addTab(spec);

        //Tab 2
        spec=tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        // The key comes from the intent rather than preferences. It is sent as KEY_USERKEY and
        // handed back to SecondActivity on Home.
        userKey = getIntent().getStringExtra("KEY_userKey");

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        imageView.setImageResource(lockState==1?R.drawable.secure:R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistorySMSActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK with CLEAR_TASK drops this activity and the rest of its task, so Back
                // cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(Boolean.FALSE);

        //Check connection
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is read once here. Every later fetch decision uses this stored value and
        // does not check again.
        connected = networkChecker.isNetworkAvailable();
        new SessionLoader(this, userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_sms_history);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SmsHistoryAdapter(this, smsItems, recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_sms_history);
        swipeRefresh.setOnRefreshListener(this);

        // load the first page once the list is ready
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // When offline, only a toast appears and the list stays empty until a later
                // refresh or load-more.
                if (connected) {
                    fetchHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // the next page when scrolled near the end
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null as a loading placeholder at the bottom
                smsItems.add(null);
                // The new placeholder's index is size - 1. For example, with 20 rows loaded the
                // placeholder sits at index 20.
                adapter.notifyItemInserted(smsItems.size() - 1);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After the 2000 ms delay the next page is requested. With 20 rows shown,
                        // page becomes 2 and KEY_LIMIT becomes 40, and the reply's rows are
                        // appended because refreshing is false.
                        page ++;
                        limit = limit + 20;
                        refreshing = Boolean.FALSE;
                        if (connected) {
                            fetchHistory();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Requests the SMS history from the server
     */
    private void fetchHistory() {
        // These fields are encrypted as the map's toString text, for example "{KEY_LIMIT=20, …}".
        // HashMap does not fix the order of the entries.
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("KEY_USERNAME", userName);
        fields.put("KEY_USERLEVEL", String.valueOf(userLevel));
        fields.put("KEY_LIMIT", String.valueOf(limit));
        fields.put("KEY_SERVICE", "1");

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] data = cryptoHelper.encrypt(fields.toString());
            encryptedRequest = CryptoHelper.bytesToHex(data);
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog is shown only for the first page and not during a swipe refresh, where the
        // swipe layout has its own indicator.
        if (!(page >1)) {
            if (!refreshing) {
                progressDialog.show();
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // This matches the show condition above. Calling dismiss on a dialog that is not
                // showing does nothing.
                if (!(page >1)) {
                    progressDialog.dismiss();
                }
                try {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The raw body is decrypted before JSON parsing. A decrypt, parse or
                    // missing-key error lands in the catch block below.
                    s = new String(cryptoHelper.decrypt(s));

                    JSONObject obj = new JSONObject(s);
                    int success = obj.getInt("success");
                    if (success == 1) {
                        // A "data" value of 1 means rows are present and 0 means none. Any other
                        // value falls through with no change to the list.
                        int dataSuccess = obj.getInt("data");

                        if (dataSuccess == 1) {
                            JSONArray history = obj.getJSONArray("history");

                            // On later pages the placeholder must leave before new rows are added,
                            // or it would sit in the middle of the list.
                            if (page > 1) {
                                //remove progress bar item
                                smsItems.remove(smsItems.size() -1);
                                adapter.notifyItemRemoved(smsItems.size());
                            }
                            if (refreshing) {
                                smsItems.clear();
                            }
                            for (int i = 0; i < history.length(); i++) {

                                JSONObject c = history.getJSONObject(i);

                                // Every row must carry all nine keys. A missing key throws, and
                                // rows added earlier in the loop stay in the list.
                                smsItems.add(new SmsItem(c.getString("id"), c.getString("sms_sender"), c.getString("receiver"),
                                        c.getString("sms"), c.getString("cost"), c.getString("time"), c.getString("last_update"),
                                        c.getString("ip"), c.getInt("status")));
                            }
                            adapter.notifyDataSetChanged();
                            if (page > 1) {
                                // Called only for later pages, after the placeholder has been
                                // removed.
                                adapter.resetLoading();
                            }
                        } else if (dataSuccess == 0) {
                            // With nothing more to load, the last element is dropped, which is the
                            // placeholder when a load-more is pending. The size check keeps an
                            // empty list from throwing.
                            if (smsItems.size() > 0) {
                                smsItems.remove(smsItems.size() - 1);
                            }
                            adapter.notifyItemRemoved(smsItems.size());
                        }
                    } else if (success == 0) {
                        if (smsItems.size() > 0) {
                            smsItems.remove(smsItems.size() - 1);
                        }
                        adapter.notifyItemRemoved(smsItems.size());
                    } else if (success == 3) {
                        // Code 3 shows the blocked message and moves to FakeActivity, clearing
                        // this task.
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {//Time Out
                        // Any success value other than 0, 1 or 3 is handled as a timeout in the
                        // same way.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    if (!(page >1)) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!(page >1)) {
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
                params.put("KEY_DATA", encryptedRequest);

                return params;
            }
        };
        // Each call builds its own RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 120000 ms timeout with zero retries means the request is sent once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // Resetting the limit makes the refresh ask for the first 20 rows again. refreshing then
        // makes the reply replace the list instead of extending it.
        limit = 20;
        refreshing = Boolean.TRUE;
        swipeRefresh.setRefreshing(true);

        if (connected) {
            fetchHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // The indicator is switched off right after the request is queued, not when the reply
        // arrives.
        swipeRefresh.setRefreshing(false);
    }
}
