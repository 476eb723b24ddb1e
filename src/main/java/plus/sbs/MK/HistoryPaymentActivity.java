/*
 * Shows a paginated, filterable list of the signed-in user's payment history, fetched from the
 * server over an encrypted POST. onCreate reads the stored session values and intent extras. It
 * wires up the tabs, toolbar, recycler, swipe refresh and filter menu, then posts the first load
 * once the recycler has been laid out. loadPaymentHistory builds a parameter map, encrypts it and
 * sends it with Volley; on reply it decrypts and parses the JSON into the items list that the
 * adapter renders. Scrolling to the end appends a null loading row and, after a delay, asks for
 * the next page with a larger offset, while pull-to-refresh resets the offset and clears the list
 * when the reply arrives. Picking a filter restarts this activity with a new payment type.
 */
package plus.sbs.MK;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.animation.OvershootInterpolator;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryPaymentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read once in onCreate and reused by the first load, every refresh and every load-more, so a
     * change in connectivity after creation is not picked up.
     */
    private Boolean connected = false;
    /**
     * Set to 1 in onCreate and raised by one per load-more. Values below 2 show or dismiss the
     * progress dialog. Values above 1 remove the placeholder row and notify the adapter per row.
     */
    private int pageIndex = 0;
    /**
     * True after a pull-to-refresh and false after a load-more. When true, the next reply clears
     * items before adding rows, and the progress dialog stays hidden.
     */
    private Boolean refreshing = false;
    /**
     * Sent as OFFSET. It starts at 20, grows by 20 per load-more (20, 40, 60 for pages 1, 2, 3)
     * and goes back to 20 on refresh.
     */
    private int offset=20;
    private int userType, lockStatus;
    private String url, brand, userKey, userName, encryptedData,deviceId,paymentType;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;

    /**
     * Scratch arrays, reallocated on every successful reply to the length of the history array and
     * filled in step with the rows added to items.
     */
    private String[] recipientNames;
    private String[] amounts;
    private String[] actualAmounts;
    private String[] times;
    private String[] notes;
    private String[] types;

    private NetworkChecker connectionDetector;
    private RecyclerView paymentRecycler;
    private PaymentHistoryAdapter adapter;
    /**
     * Shared with PaymentHistoryAdapter, which is given this same list. A null entry at the end is
     * the loading row added by the load-more listener.
     */
    private ArrayList<PaymentHistoryItem2> items;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Delays each load-more request, which runs on the main thread after its wait.
     */
    protected Handler handler;

    private FloatingActionMenu filterMenu;
    private FloatingActionButton fabAll, fabRefund, fabReturned, fabTransfer;

    //  fetching payment history from server
    private void loadPaymentHistory() {

        //Encrypting data
        Map<String, String> params = new HashMap<String, String>();
        // Inner payload. It is encrypted below and travels only as KEY_DATA, unlike the key and
        // device id, which go in plain form in getParams.
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("OFFSET", String.valueOf(offset));
        //for refund and return
        params.put("P_TYPE", String.valueOf(paymentType));

        // encrypting Data
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The whole map is serialised with HashMap.toString, in the form {key=value, ...}, and
            // that text is what gets encrypted.
            byte[] encryptedBytes = cryptoHelper.encrypt(params.toString());
            encryptedData = CryptoHelper.bytesToHex(encryptedBytes);
        } catch (Exception e) {
            // A failure here only shows a toast, and the request below is still sent with whatever
            // encryptedData already holds.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog appears only for the first page, and only when the load did not come from a
        // pull-to-refresh, which shows its own spinner.
        if (pageIndex < 2) {
            if(!refreshing) {
                // Showing progressbar
                progressDialog.show();
            }
        }


        // Creating volley POST request obj
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url + "/paymentHistory", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pageIndex < 2) {
                    // Dismiss the progress dialog
                    progressDialog.dismiss();
                }
                // JSON Data Handling
                try {

                    // Decrypting data
                    CryptoHelper helper = new CryptoHelper();
                    // The reply body is the encrypted form of a JSON object. Decryption or parse
                    // errors fall through to the catch block below.
                    byte[] decryptedBytes1 = helper.decrypt(response);
                    String decryptedData = new String(decryptedBytes1);

                    // Parsing json
                    JSONObject jsonObject = new JSONObject(decryptedData);
                    int success = jsonObject.getInt("success");

                    // success selects the outcome. 1 is a valid reply, checked further through
                    // data. 0 means nothing to show. 2, 3 and any other value show a toast and go
                    // to FakeActivity.
                    if (success == 1) {
                        // Within a valid reply, data 1 means a history array is present and data 0
                        // means it is empty.
                        int status_code = jsonObject.getInt("data");
                        // if data has history
                        if (status_code == 1) {

                            JSONArray jsonArray = jsonObject.getJSONArray("history");

                            recipientNames = new String[jsonArray.length()];
                            amounts = new String[jsonArray.length()];
                            actualAmounts = new String[jsonArray.length()];
                            times = new String[jsonArray.length()];
                            notes = new String[jsonArray.length()];
                            types = new String[jsonArray.length()];

                            // remove progress item
                            if (pageIndex > 1) {
                                // For later pages the last row is the null placeholder added by
                                // onLoadMore. After removal, items.size() equals its old index,
                                // e.g. 21 rows with the placeholder at index 20 leave size 20, and
                                // position 20 is reported removed.
                                items.remove(items.size() - 1);
                                adapter.notifyItemRemoved(items.size());
                            }
                            // clear items for pull to refresh
                            if (refreshing) {
                                // Clearing happens only after a non-empty reply arrives, so the
                                // old rows stay visible while the refresh is in flight.
                                items.clear();
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject recObj = jsonArray.getJSONObject(i);

                                // Each history entry must carry all six string keys. A missing key
                                // throws JSONException, and the catch block handles it after the
                                // rows before it were already added.
                                recipientNames[i] = recObj.getString("bal_to_name");
                                amounts[i] = recObj.getString("amount");
                                actualAmounts[i] = recObj.getString("actual");
                                times[i] = recObj.getString("time");
                                notes[i] = recObj.getString("note");
                                types[i] = recObj.getString("type");

                                items.add(new PaymentHistoryItem2(recipientNames[i], amounts[i], actualAmounts[i],
                                        times[i], notes[i], types[i]));

                                // Per-row insert notices are sent only when appending a later
                                // page. The full refresh below still runs in every case.
                                if(pageIndex > 1){
                                    adapter.notifyItemInserted(items.size() - 1);
                                }
                            }
                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();

                            if (pageIndex > 1) {
                                // Lets the adapter fire its load-more listener again once the
                                // appended page is in place.
                                adapter.resetLoading();
                            }
                        } else if (status_code == 0) {
                            // remove progress item
                            removePlaceholder();
                            // An empty reply to a refresh still clears the list, so the screen
                            // shows no rows rather than stale ones.
                            if (refreshing) {
                                items.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (success == 0) {
                        // remove progress item
                        removePlaceholder();
                        if (refreshing) {
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK drops this activity and every other in the
                        // task, so Back cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Same cleanup as the error listener, so neither the dialog nor the loading
                    // row is left behind after a bad reply.
                    if (pageIndex < 2) {
                        // Dismiss the progress dialog
                        progressDialog.dismiss();
                    }
                    removePlaceholder();
                    // Called on every failure so that scrolling can trigger another load-more
                    // later.
                    adapter.resetLoading();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            // Network failures and timeouts land here. The list keeps its rows, and only the
            // dialog and the placeholder are removed.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismiss the progress dialog
                if (pageIndex < 2) {
                    progressDialog.dismiss();
                }
                removePlaceholder();
                adapter.resetLoading();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // Outer form fields of the POST. Only the user key and device id are sent in plain
                // form; everything else is inside KEY_DATA.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Allows 120 seconds for the reply with zero retries, so a slow request is not sent twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
        // increasing time out
        requestQueue.add(strReq);
    }

    @Override
    public void onRefresh() {

        //  setting up initial index
        offset = 20;
        refreshing = true;
        swipeRefresh.setRefreshing(true);

        if (connected) {
            loadPaymentHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // The spinner is hidden right after the request is queued, not when the reply arrives,
        // because the request runs asynchronously.
        swipeRefresh.setRefreshing(false);
    }

    /*
    creates animation for filter menu
     */

    private void setupMenuAnimation() {

        AnimatorSet set = new AnimatorSet();
        // The icon shrinks from full size to 20% in 50 ms, then grows back in 150 ms.
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The image is swapped at the moment the icon is smallest, so the change from
                // filter to close icon is hidden by the shrink.
                filterMenu.getMenuIconView().setImageResource(filterMenu.isOpened() ?
                        R.drawable.close : R.drawable.filter);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The scale-in pair starts only after the scale-out ends, and the overshoot tension of 2
        // makes it bounce slightly past full size.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        // The menu plays this set every time it opens or closes.
        filterMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * On creating views
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_payment);

        items = new ArrayList<>();
        handler = new Handler();

        // setting pageIndex to 1 as initial
        pageIndex = 1;
        // get tab host object
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup tabHost
        tabHost.setup();

        // setting tab 1
        TabHost.TabSpec ts_payment = tabHost.newTabSpec("Payment History");
        // setting content for tab 1
        ts_payment.setContent(R.id.tab1);
        // setting indicator for tab 1
        ts_payment.setIndicator("Payment History");
        // add tab to tabHost
        tabHost.addTab(ts_payment);

        // setting tab 2
        TabHost.TabSpec ts_report = tabHost.newTabSpec("Reports");
        // setting content for tab 2
        ts_report.setContent(R.id.tab2);
        // setting indicator for tab 2
        ts_report.setIndicator("Reports");
        // add tab to tabHost
        tabHost.addTab(ts_report);

        // get shared Preferences and store data
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        // Default values apply when the preferences were never written: null strings and 0 for the
        // level and lock flag.
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);

        Intent getIntent = getIntent();
        // The user key comes from the starting intent, not from preferences, so every screen that
        // starts this one must pass it, as the filter buttons below do.
        userKey = getIntent.getStringExtra("KEY_userKey");
        paymentType=getIntent.getStringExtra("KEY_payment_type");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // sets brand name to titlebar
        toolbar.setTitle(brand);
        // setting toolbar as action bar
        setSupportActionBar(toolbar);
        // loading security image
        ImageView security = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon; any other value, including the default 0, shows
        // the other one.
        security.setImageResource((lockStatus == 1) ? R.drawable.secure : R.drawable.no_security);

        // enabling action bar home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        //click event for action bar home button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryPaymentActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Returns to SecondActivity as the only activity in a fresh task, passing the user
                // key along.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be dismissed by the user; only the response and error paths close it.
        progressDialog.setCancelable(false);

        // Checking connectivity status
        connectionDetector = new NetworkChecker(getApplicationContext());
        connected = connectionDetector.isNetworkAvailable();

        // Constructed with this activity and the user key at creation time, before the list is set
        // up.
        SessionLoader sessionLoader = new SessionLoader(HistoryPaymentActivity.this, userKey);


        paymentRecycler = (RecyclerView) findViewById(R.id.recycler_view_payment_history);
        paymentRecycler.setHasFixedSize(true);
        paymentRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        // The adapter receives the same items list and the recycler, and reports scrolling to the
        // end through the load-more listener set below.
        adapter = new PaymentHistoryAdapter(this, items, paymentRecycler);
        paymentRecycler.setAdapter(adapter);




        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_payment_history);
        swipeRefresh.setOnRefreshListener(this);
        /*
        loads the first page once the recycler view is ready
         */

        paymentRecycler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    loadPaymentHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        /*
        creating handler for delay to show previous transactions onScroll
         */
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //  logic to load more data when scrolled down


                //  add null item in by using handler to render loading type
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);

                // After a two-second wait the page counters advance. The 20-row step in offset
                // matches the initial value, e.g. the second page sends OFFSET 40 with pageIndex
                // 2.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //setting pageIndex for new request
                        pageIndex = pageIndex + 1;
                        offset = offset + 20;
                        // Marks this as an append, so the reply keeps the existing rows instead of
                        // clearing them.
                        refreshing = false;
                        // loading previous transactions
                        // checking internet connection
                        if (connected) {
                            loadPaymentHistory();
                        } else {

                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }

        });

        /**
         * initializes payment menu
         */
        filterMenu = (FloatingActionMenu) findViewById(R.id.menu_green);
        // Tapping anywhere outside the open menu closes it.
        filterMenu.setClosedOnTouchOutside(true);
        setupMenuAnimation();

        fabAll = (FloatingActionButton) findViewById(R.id.fab_all);
        fabRefund = (FloatingActionButton) findViewById(R.id.fab_refund);
        fabReturned = (FloatingActionButton) findViewById(R.id.fab_returned);
        fabTransfer = (FloatingActionButton) findViewById(R.id.fab_transfer);

        fabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each filter restarts this activity with a new payment type code and finishes the
                // current one, so the list, counters and offset begin afresh. The codes are 0 for
                // all, 1 for transfer, 2 for returned and 3 for refund.
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "0");
                startActivity(intent);
                finish();
            }
        });
        fabRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "3");
                startActivity(intent);
                finish();
            }
        });
        fabReturned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "2");
                startActivity(intent);
                finish();
            }
        });
        fabTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "1");
                startActivity(intent);
                finish();
            }
        });


    }

    /** Removes the null loading placeholder when it is the last row. */
    private void removePlaceholder() {
        // The size check keeps an empty list safe. Only a trailing null is removed, so a real row
        // at the end is never dropped. For example, 5 entries with a null at index 4 become 4
        // entries, and position 4 is reported removed.
        if (items.size() > 0 && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }
    }
}
