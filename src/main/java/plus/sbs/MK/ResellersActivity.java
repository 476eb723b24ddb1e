/*
 * Shows the signed-in user's resellers in a RecyclerView, loaded from the server's "/rsList"
 * endpoint. onCreate reads the session settings from the "MyPref" shared preferences and the user
 * key from the launching intent. It then builds the tabs, toolbar and list, and posts a first
 * load. loadResellers encrypts the username, level and row limit into a hex payload and POSTs it
 * with the user key and device id. It then decrypts the reply and updates the list. Swipe refresh
 * and the adapter's load-more callback set pageLimit, pageNumber and reloading before calling
 * loadResellers, and the response handler reads the same fields to choose between clearing,
 * appending or dropping a footer row.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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

public class ResellersActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only used to delay each load-more request by 2000 ms.
     */
    protected Handler handler;
    /**
     * Backing list shared with the adapter by reference. While a later page loads, its last
     * element is a null placeholder added by onLoadMore.
     */
    private ArrayList<Reseller> resellers;
    private RecyclerView recyclerView;
    private ResellerAdapter adapter;
    private Toolbar toolbar;
    private String userName = "";
    /**
     * Parallel arrays rebuilt for every successful reply. Index i in each one describes the same
     * row.
     */
    private String[] ids;
    private String[] usernames;
    private String[] balances;
    private String[] mobiles;
    private String[] emails;
    private int[] statuses;
    private String filterText = "";
    private String sortText = "";
    private String statusText = "";
    private String headerText = "";
    private String footerText = "";
    /**
     * Sent as KEY_LIMIT. It starts at 20, goes back to 20 on swipe refresh and grows by 20 on each
     * load-more, so the second request asks for 40.
     */
    private int pageLimit = 20;
    /**
     * Static and set from the launching intent in onCreate. It is sent with every request and
     * passed on to SecondActivity and ResellerAddActivity.
     */
    public static String userKey;
    private String brand;
    private String deviceId;
    private int userLevel;
    private String url;
    private NetworkChecker networkMonitor;
    /**
     * Sampled once in onCreate and not updated anywhere in this class, so a connection lost later
     * is not noticed here.
     */
    private Boolean online = false;
    /**
     * True after a swipe refresh, so the reply clears the old rows and no progress dialog is
     * shown. A load-more sets it back to false so rows are appended.
     */
    private Boolean reloading = false;
    private RechargeDatabase helper;
    /**
     * Hex-encoded encrypted request body. loadResellers writes it and getParams reads it when
     * Volley builds the POST.
     */
    private String data;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int lockState;
    private FloatingActionButton addButton;
    private String[] tabNames = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private ProgressDialog progressDialog;
    /**
     * Stays 0 until onCreate sets it to 1, and each load-more adds 1. Values above 1 mean a null
     * footer row is in the list and the adapter's page calls run.
     */
    private int pageNumber = 0;

    @Override
    public void onRefresh() {
        pageLimit = 20;
        reloading = true;
        swipeRefreshLayout.setRefreshing(true);
        if (online) {
            loadResellers();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Builds and queues one POST. All list changes happen later, in the Volley response callback
     * on the main thread.
     */
    private void loadResellers() {

        // The encrypted text is the HashMap's toString form, such as {KEY_LIMIT=20, ...}, not
        // JSON. Entry order follows HashMap hashing.
        Map<String, String> jsonValues = new HashMap<String, String>();
        jsonValues.put("KEY_USERNAME", userName);
        jsonValues.put("KEY_USERLEVEL", String.valueOf(userLevel));
        jsonValues.put("KEY_LIMIT", String.valueOf(pageLimit));
        try {
            data = CryptoHelper.bytesToHex(new CryptoHelper().encrypt(jsonValues.toString()));
        } catch (Exception er) {
            Toast.makeText(getApplicationContext(), er.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog appears only for the first page outside a swipe reload. Later pages
        // show the footer row instead.
        if (pageNumber < 2 && !reloading) {
            progressDialog.show();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url + "/rsList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Mirrors the show condition on pageNumber, so a dialog shown for the
                        // first page is always closed here.
                        if (pageNumber < 2) {
                            progressDialog.dismiss();
                        }
                        try {

                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The reply is ciphertext. It is decrypted first, then parsed as JSON
                            // whose "success" field picks the branch.
                            String decryptedResponse = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonResponse = new JSONObject(decryptedResponse);
                            int success = jsonResponse.getInt("success");

                            // success 1 with inner "data" 1 carries rows, and 1 with data 0 or
                            // plain 0 means no rows. 2, 3 or any other value ends the session by
                            // moving to FakeActivity.
                            switch (success) {
                                case 1:
                                    int code = jsonResponse.getInt("data");
                                    switch (code) {
                                        case 1:
                                            JSONArray dataArray = jsonResponse.getJSONArray("list");
                                            // Sized to this reply's row count only.
                                            ids = new String[dataArray.length()];
                                            usernames = new String[dataArray.length()];
                                            balances = new String[dataArray.length()];
                                            mobiles = new String[dataArray.length()];
                                            emails = new String[dataArray.length()];
                                            statuses = new int[dataArray.length()];

                                            // On later pages the last element is the null footer
                                            // from onLoadMore. It must be removed before rows are
                                            // appended, or it would stay in the middle of the
                                            // list.
                                            if (pageNumber > 1) {
                                                resellers.remove(resellers.size() - 1);
                                                adapter.notifyItemRemoved(resellers.size());
                                            }

                                            // A swipe refresh drops all earlier rows, so the list
                                            // shows only this reply.
                                            if (reloading) {
                                                resellers.clear();
                                            }

                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject resellerObject = dataArray.getJSONObject(i);
                                                ids[i] = resellerObject.getString("id");
                                                usernames[i] = resellerObject.getString("username");
                                                balances[i] = resellerObject.getString("balance");
                                                mobiles[i] = resellerObject.getString("mobile");
                                                emails[i] = resellerObject.getString("email");
                                                statuses[i] = resellerObject.getInt("status");

                                                // The last argument is i + 1, the row's 1-based
                                                // place within this reply. The first row of every
                                                // reply gets 1.
                                                resellers.add(new Reseller(ids[i], usernames[i], balances[i], mobiles[i], emails[i], statuses[i], i + 1));
                                                if (pageNumber > 1) {
                                                    adapter.notifyItemInserted(resellers.size() - 1);
                                                }
                                            }
                                            // Redraws every row, including ones already shown.
                                            adapter.notifyDataSetChanged();
                                            if (pageNumber > 1) {
                                                // Runs only for replies that a load-more started.
                                                adapter.setLoaded();
                                            }
                                            break;
                                        case 0:
                                            // Only the null footer of a load-more is dropped; a
                                            // swipe reload with no rows empties the list.
                                            removePlaceholder();
                                            if (reloading) {
                                                resellers.clear();
                                                adapter.notifyDataSetChanged();
                                            }
                                            break;
                                    }
                                    break;
                                case 0:
                                    removePlaceholder();
                                    if (reloading) {
                                        resellers.clear();
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case 2:

                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    // CLEAR_TASK with NEW_TASK makes FakeActivity the only
                                    // activity in the task, so Back cannot return to this screen.
                                    startActivity(new Intent(ResellersActivity.this, FakeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                                case 3:

                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(ResellersActivity.this, FakeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(ResellersActivity.this, FakeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    break;
                            }
                        } catch (Exception e) {
                            if (pageNumber < 2) {
                                progressDialog.dismiss();
                            }
                            removePlaceholder();
                            adapter.setLoaded();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (pageNumber < 2) {
                            progressDialog.dismiss();
                        }
                        removePlaceholder();
                        adapter.setLoaded();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", data);
                return params;
            }
        };

        // Each call creates its own request queue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // 120000 ms timeout with 0 retries and a backoff multiplier of 1: a single attempt that
        // waits up to two minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resellers);
        resellers = new ArrayList<>();
        helper = new RechargeDatabase(this);
        handler = new Handler();
        // Marks the first page. The later checks treat 1 as "no footer row present".
        pageNumber = 1;
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec ts = tabHost.newTabSpec("Resellers");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Resellers");
        tabHost.addTab(ts);

        TabHost.TabSpec ts2 = tabHost.newTabSpec("Reports");
        ts2.setContent(R.id.tab2);
        ts2.setIndicator("Reports");
        tabHost.addTab(ts2);

        // Missing keys give null strings and 0 ints. A missing KEY_url makes the request address
        // "null/rsList".
        SharedPreferences prefsServ = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefsServ.getString("KEY_brand", null);
        userName = prefsServ.getString("KEY_userName", null);
        deviceId = prefsServ.getString("KEY_deviceId", null);
        url = prefsServ.getString("KEY_url", null);
        userLevel = prefsServ.getInt("KEY_type", 0);
        lockState = prefsServ.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockIcon = toolbar.findViewById(R.id.image_view_secure);
        // KEY_lock equal to 1 shows the secure icon. Any other value, including the default 0,
        // shows no_security.
        lockIcon.setImageResource((lockState == 1) ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home icon restarts SecondActivity in a fresh task, carrying the user key forward.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ResellersActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user waits until the response or error callback dismisses it.
        progressDialog.setCancelable(false);

        networkMonitor = new NetworkChecker(getApplicationContext());
        online = networkMonitor.isNetworkAvailable();
        new SessionLoader(this, userKey);

        recyclerView = findViewById(R.id.recycler_view__resellers);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the same resellers list, so the in-place edits in the response handler
        // show up after the notify calls.
        adapter = new ResellerAdapter(this, resellers, recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_resellers);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting delays the first load until the current main-thread work, including onCreate,
        // has finished.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    loadResellers();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Adds the null footer at once, then waits 2 s before asking for more. The first load-more
        // moves pageNumber from 1 to 2 and pageLimit from 20 to 40.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null , so the adapter will check view_type and show progress bar at bottom
                resellers.add(null);
                adapter.notifyItemInserted(resellers.size() - 1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageNumber = pageNumber + 1;
                        pageLimit = pageLimit + 20;
                        // Clears any earlier refresh flag so the reply appends rows after the
                        // removed footer.
                        reloading = false;

                        if (online) {
                            loadResellers();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });

        addButton = findViewById(R.id.btn_add_reseller);
        // Opens ResellerAddActivity on top of this screen without clearing the task, so Back
        // returns here.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(ResellersActivity.this, ResellerAddActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }
        });
    }

    /** Removes the null loading placeholder when it is the last row. */
    private void removePlaceholder() {
        if (resellers.size() > 0 && resellers.get(resellers.size() - 1) == null) {
            resellers.remove(resellers.size() - 1);
            adapter.notifyItemRemoved(resellers.size());
        }
    }
}
