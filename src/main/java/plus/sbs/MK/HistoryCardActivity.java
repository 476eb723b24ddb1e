/*
 * Shows the user's card purchase history in a two-tab screen, loading rows from a server through
 * an encrypted POST and listing them in a RecyclerView. onCreate reads saved preferences, builds
 * the toolbar, tabs and list, and posts the first fetchHistory call once the list is laid out.
 * Scrolling to the end adds a null placeholder row, and two seconds later it raises page and limit
 * and fetches again. Swipe-to-refresh resets limit and sets refreshing so that the response clears
 * the list before refilling it. The response handler decrypts the reply, branches on its success
 * code and updates the cards list, which it shares with the adapter, before notifying it.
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

public class HistoryCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * encryptedRequest is assigned in fetchHistory before the request object is built, and
     * getParams reads it only when Volley sends the request.
     */
    private String brand, userName, deviceId, url, encryptedRequest;
    /**
     * These parallel arrays are reallocated for each response, sized to the returned history
     * array, and only index i is read inside the parsing loop.
     */
    private String[] senders, titles, serials, amounts, costs, balances, dateUpdates, pins, types, times, ips, expDates;
    private int userLevel;
    /**
     * Sent to the server as KEY_LIMIT. It starts at 20, grows by 20 on each load-more and is reset
     * to 20 by onRefresh, so the second page asks for 40 rows.
     */
    private int limit = 20;
    private NetworkChecker networkChecker;
    /**
     * Set once in onCreate and reused by every later fetch, so a connection change after launch is
     * not seen.
     */
    private Boolean connected = Boolean.FALSE;
    private int lockState;
    private RechargeDatabase helper;
    private Toolbar toolbar;
    private String[] tabNames = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private ProgressDialog progressDialog;
    private ArrayList<CardItem> cards;
    private RecyclerView recyclerView;
    private HistoryCardAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    protected Handler handler;
    /**
     * Set to 1 in onCreate, so page 1 is the initial load with the blocking dialog. Above 1 means
     * a load-more is running with a placeholder row at the end of cards.
     */
    private int page = 0;
    /**
     * True after a swipe refresh and false once a load-more runs. When true, a successful response
     * clears cards before adding rows.
     */
    private Boolean refreshing = Boolean.FALSE;
    /**
     * Read from the launching intent's extra, sent as the user key form field and passed back when
     * returning to SecondActivity.
     */
    public static String historyUserKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_prepaid);
        helper = new RechargeDatabase(this);
        handler = new Handler();
        cards = new ArrayList<>();
        page = 1;

        TabHost tabs=(TabHost)findViewById(R.id.tabHost);
        // setup() has to run before addTab when the TabHost is not hosted by a TabActivity.
        tabs.setup();

        //Tab 1
        TabHost.TabSpec spec=tabs.newTabSpec("BuyCard History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("BuyCard History");
        tabs.addTab(spec);

        //Tab 2
        spec=tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        // Missing keys fall back to null strings or 0, and those values go straight into the
        // request fields.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        historyUserKey = getIntent().getStringExtra("KEY_userKey");

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only a stored lock value of 1 shows the secure icon; any other value shows the
        // no-security icon.
        imageView.setImageResource(lockState==1?R.drawable.secure:R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", historyUserKey);
                // Clearing the task makes SecondActivity the only activity, so Back does not
                // return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the dialog stays up until the response or error handler dismisses it.
        progressDialog.setCancelable(Boolean.FALSE);

        //Check connection
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isNetworkAvailable();
        new SessionLoader(this, historyUserKey);
        /**
         * RecyclerView implementation
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_card_history);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the same cards list, so each change to cards below is followed by a
        // notify call to keep the view in step.
        adapter = new HistoryCardAdapter(this, cards, recyclerView);
        recyclerView.setAdapter(adapter);

        /**
         * SwipeRefreshLayout implementation for refreshing
         */
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_card_history);
        swipeRefresh.setOnRefreshListener(this);

        // A method to invoke when app starts loading
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    fetchHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A method to implement when scrolling down
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null as a loading placeholder at the bottom
                cards.add(null);
                adapter.notifyItemInserted(cards.size() - 1);

                // The next fetch starts after a 2000 ms delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            // After the first load-more, page is 2 and limit is 40; after the
                            // second, page is 3 and limit is 60.
                            page ++;
                            limit = limit + 20;
                        // Clearing refreshing makes the response append rows instead of clearing
                        // the list first.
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
     * Requests the card purchase history from the server
     */
    private void fetchHistory() {
        //Encrypt process
        Map<String, String> fields = new HashMap<String, String>();
        // The map is encrypted as fields.toString(), which is HashMap's "{key=value, ...}" text,
        // and a HashMap does not define its key order.
        fields.put("KEY_USERNAME", userName);
        fields.put("KEY_USERLEVEL", String.valueOf(userLevel));
        fields.put("KEY_LIMIT", String.valueOf(limit));
        fields.put("KEY_SERVICE", "2");

        try {
            //Encode data
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] data = cryptoHelper.encrypt(fields.toString());
            // The encrypted bytes are sent as a hex string in the KEY_DATA form field.
            encryptedRequest = CryptoHelper.bytesToHex(data); //This is the returned result
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog is shown only for the first page outside a refresh, because a refresh has the
        // swipe indicator and a load-more has the placeholder row.
        if (!(page >1)) {
            if (!refreshing) {
                progressDialog.show();
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Dismissing a dialog that is not showing has no effect, so this also covers a
                // refresh on page 1.
                if (!(page >1)) {
                    progressDialog.dismiss();
                }
                try {
                    //Decrypt our return value
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    byte[] decryptedResponse = cryptoHelper.decrypt(s);

                    //Convert decrypted bytes to string
                    s = new String(decryptedResponse);

                    // JSON Object
                    JSONObject obj = new JSONObject(s);
                    // A success value of 1 means the request was accepted, 0 means there is
                    // nothing to show, and 2, 3 or any other value sends the user to FakeActivity.
                    int success = obj.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        // A data value of 1 means history rows are present; 0 means there are
                        // none.
                        int dataSuccess = obj.getInt(TAG_DATA);

                        if (dataSuccess == 1) {
                            JSONArray theCards = obj.getJSONArray(TAG_CARD);
                            // Initialize arrays
                            senders = new String[theCards.length()];
                            titles = new String[theCards.length()];
                            serials = new String[theCards.length()];
                            pins = new String[theCards.length()];
                            types = new String[theCards.length()];
                            amounts = new String[theCards.length()];
                            costs = new String[theCards.length()];
                            balances = new String[theCards.length()];
                            dateUpdates = new String[theCards.length()];
                            times = new String[theCards.length()];
                            ips = new String[theCards.length()];
                            expDates = new String[theCards.length()];

                            // On a load-more, the last row is the null placeholder. Example: with
                            // 21 rows, remove leaves 20, and notifyItemRemoved(20) reports the
                            // placeholder's old index.
                            if (page > 1) {
                                //remove progress bar item
                                cards.remove(cards.size() -1);
                                adapter.notifyItemRemoved(cards.size());
                            }
                            // The list is cleared after the placeholder is removed and before the
                            // new rows are appended.
                            if (refreshing) {
                                cards.clear();
                            }
                            for (int i = 0; i < theCards.length(); i++) {

                                JSONObject c = theCards.getJSONObject(i);

                                senders[i] = c.getString(TAG_SENDER);
                                titles[i] = c.getString(TAG_TITLE);
                                serials[i] = c.getString(TAG_SERIAL);
                                amounts[i] = c.getString(TAG_AMOUNT);
                                costs[i] = c.getString(TAG_COST);
                                balances[i] = c.getString(TAG_BALANCE);
                                dateUpdates[i] = c.getString(TAG_DATE_UPDATE);
                                pins[i] = c.getString(TAG_PIN);
                                types[i] = c.getString(TAG_TYPE);
                                times[i] = c.getString(TAG_TIME);
                                ips[i] = c.getString(TAG_IP);
                                expDates[i] = c.getString(TAG_EXP_DATE);;

                                // The CardItem argument order differs from the parse order: date
                                // comes before serial, and ip is passed last.
                                CardItem card  = new CardItem(senders[i], titles[i], amounts[i],
                                        costs[i], balances[i], pins[i], dateUpdates[i], serials[i], times[i], expDates[i], ips[i]);
                                cards.add(card);
                                // Each appended row is announced on load-more, and
                                // notifyDataSetChanged below then redraws the whole list.
                                if (page > 1) {
                                    adapter.notifyItemInserted(cards.size() - 1);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (page > 1) {
                                // setLoaded after a load-more lets the adapter fire the next
                                // load-more when the user scrolls to the end again.
                                adapter.setLoaded();
                            }
                        } else if (dataSuccess == 0) {
                            // With no rows, this drops any placeholder, and a refresh empties the
                            // list.
                            removePlaceholder();
                            if (refreshing) {
                                cards.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (success == 0) {
                        // Handled like an empty data result: the placeholder goes, and a refresh
                        // empties the list.
                        removePlaceholder();
                        if (refreshing) {
                            cards.clear();
                            adapter.notifyDataSetChanged();
                        }
                    } else if (success == 2) {//Time Out
                        // A success value of 2 is a session time-out; the new activity replaces
                        // the whole task.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        // A success value of 3 reports a blocked IP and leaves the screen in the
                        // same way.
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // Any other success value is handled as a time-out.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // The catch covers decryption, JSON parsing and missing keys. It dismisses the
                    // dialog, drops the placeholder and re-enables load-more so the list can
                    // recover.
                    if (!(page >1)) {
                        progressDialog.dismiss();
                    }
                    removePlaceholder();
                    adapter.setLoaded();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or time-out gets the same cleanup as a parsing error.
                if (!(page >1)) {
                    progressDialog.dismiss();
                }
                removePlaceholder();
                adapter.setLoaded();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_USER_KEY, historyUserKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);

                return params;
            }
        };
        // A new RequestQueue is created on every fetch.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;//2 minutes
        // A 120000 ms time-out with 0 retries means each fetch makes a single attempt of up to two
        // minutes.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        /**
         * Empty your list and fetch whatever we want
         */
        limit = 20;
        // The response handler reads refreshing to decide whether to clear the list.
        refreshing = Boolean.TRUE;
        swipeRefresh.setRefreshing(true);

        if (connected) {
            fetchHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // fetchHistory only queues an asynchronous request, so the refresh spinner is hidden right
        // away, before the response arrives.
        swipeRefresh.setRefreshing(false);
    }

    /**Tag Variables*/
    private static final String TAG_DATA = "data";
    /**
     * TAG_CARD through TAG_SUCCESS name keys in the decrypted JSON reply, except TAG_USER_KEY,
     * which is a form field name in getParams.
     */
    private static final String TAG_CARD = "history";
    private static final String TAG_SENDER = "sender";
    private static final String TAG_TITLE = "title";
    private static final String TAG_SERIAL = "serial";
    private static final String TAG_AMOUNT = "amount";
    private static final String TAG_COST = "cost";
    private static final String TAG_BALANCE = "bal";
    private static final String TAG_DATE_UPDATE = "date_update";
    private static final String TAG_PIN = "pin";
    private static final String TAG_TYPE = "type";
    private static final String TAG_TIME = "time";
    private static final String TAG_IP = "ip";
    private static final String TAG_EXP_DATE = "exp_date";
    private static final String TAG_USER_KEY = "KEY_USERKEY";
    private static final String TAG_SUCCESS = "success";

    /** Removes the null loading placeholder when it is the last row. */
    private void removePlaceholder() {
        // The check makes the call a no-op when the list is empty or its last row is a real card,
        // so the error paths can call it whatever the page.
        if (cards.size() > 0 && cards.get(cards.size() - 1) == null) {
            cards.remove(cards.size() - 1);
            adapter.notifyItemRemoved(cards.size());
        }
    }
}
