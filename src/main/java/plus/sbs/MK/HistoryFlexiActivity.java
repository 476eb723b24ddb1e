/*
 * Shows the user's recharge history as a paged list fetched from the server, filtered by number or
 * date range. onCreate reads the server address and session values from shared preferences, and
 * reads the user key and filters from the launching intent. loadHistory then posts an encrypted
 * request and turns the decrypted JSON reply into HistoryItem rows shared with the adapter.
 * Reaching the list end appends a null placeholder row, waits two seconds, raises page and limit
 * and loads again, while a swipe refresh resets limit and replaces the list. Choosing a filter
 * restarts this activity with new filter extras rather than reloading in place.
 */
package plus.sbs.MK;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the OnRefreshListener for its own SwipeRefreshLayout, which onCreate registers.
 */
public class HistoryFlexiActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener

{
    private Toolbar toolbar;
    private ProgressDialog progressDialog;

    private NetworkChecker connectionChecker;
    /**
     * Set once in onCreate from NetworkChecker and not rechecked. Refresh, load-more and the first
     * load all read it before calling loadHistory.
     */
    private Boolean isOnline =false;
    /**
     * Server address from shared preferences; loadHistory posts to this value with "/history"
     * appended.
     */
    private String url;
    /**
     * Static, so every instance of this activity shares it, and each onCreate overwrites it from
     * the KEY_userKey extra. It is sent as its own form field beside the encrypted payload, and it
     * is forwarded on home navigation and on every filter restart.
     */
    public static String userKey;
    private int userType;
    private int lockState;
    private String userName;
    private String deviceId;
    /**
     * Hex text of the encrypted filter map. loadHistory builds it before queuing the request, and
     * getParams reads it when Volley sends the request.
     */
    private String encryptedData;
    private String brand;
    private Calendar calendar;
    /**
     * Filled with today's date so the pickers open on it; each picker callback's own parameters
     * shadow these names.
     */
    private int year,monthOfYear,dayOfMonth;
    /**
     * Zero-padded parts of the date just picked, joined as yyyy-MM-dd into the from or to field.
     */
    private String dayText,monthText,yearText;
    /**
     * Row count requested from the server. It starts at 20, grows by 20 with each load-more and
     * returns to 20 on a swipe refresh, so after two load-mores it is 60.
     */
    private int limit=20;
    /**
     * onCreate sets this to 1 and each load-more increments it. Below 2 means a first load that
     * uses the progress dialog; above 1 means a placeholder row was appended and must be replaced
     * by the reply.
     */
    private int page =0;
    private EditText numberField,fromDateField,toDateField;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True during a swipe refresh, so the reply replaces the list and no progress dialog appears;
     * load-more sets it back to false.
     */
    private Boolean refreshing =false;
    private DatePickerDialog datePickerDialog;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton allHistoryFab,byNumberFab,byDateFab;
    private AlertDialog numberDialog,dateDialog;
    /**
     * Sent as KEY_NUMBER, KEY_FROM and KEY_TO, with "0" being what the filter actions pass for an
     * unused filter. onCreate overwrites all three from intent extras, so a launch without those
     * extras leaves them null.
     */
    private String numberFilter ="0";
    private String fromDateFilter ="0";
    private String toDateFilter ="0";

    /**
     * Parallel per-entry arrays, reallocated to the entry count on each reply with data. Index i
     * in every array describes the same entry until it is copied into a HistoryItem.
     */
    private String[] senders;
    private String[] receivers;
    private String[] amounts;
    private String[] costs;
    private String[] balances;
    private String[] transactionIds;
    private String[] lastUpdates;
    private String[] requestTimes;
    private String[] times;
    private int[] serviceIds;
    private int[] statuses;
    private String[] ips;
    private String[] ids;
    private String[] types;

    private RechargeDatabase dbHelper;
    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;
    /**
     * Backing list shared with the adapter; a trailing null entry is the loading placeholder shown
     * while the next page is fetched.
     */
    private ArrayList<HistoryItem> historyItems;
    /**
     * Delays the next-page request by two seconds after the placeholder row appears.
     */
    protected Handler handler;
    /**
     * Title of the current entry's service, looked up in the local database and reset to empty for
     * each entry.
     */
    private String serviceName;


    public HistoryFlexiActivity( )
    {
    }

    /**
     * Asks for focus, and only if focus is granted sets the window to keep the soft keyboard
     * visible.
     */
    private void showSoftInput(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds and encrypts the filter map, shows the dialog for a first load, and queues a POST;
     * the listeners below handle the reply asynchronously.
     */
    private void loadHistory()
    {

        // The map's toString form, braces and key=value pairs in HashMap iteration order, is what
        // gets encrypted, not JSON.
        Map<String,String> postData =new HashMap<String,String>();
        postData.put("KEY_USERNAME",userName);
        postData.put("KEY_USERLEVEL",String.valueOf(userType));
        postData.put("KEY_LIMIT",String.valueOf(limit));
        postData.put("KEY_NUMBER",numberFilter);
        postData.put("KEY_FROM",fromDateFilter);
        postData.put("KEY_TO",toDateFilter);
        try {
            // A failure here only shows a toast; the request below is still built and sent with
            // whatever encryptedData currently holds.
            encryptedData = CryptoHelper.bytesToHex(new CryptoHelper().encrypt(postData.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Only a first page that is not a refresh shows the blocking dialog. A refresh has its own
        // spinner, and later pages have the placeholder row.
        if (page<2&&!refreshing) {
            progressDialog.show();
        }

        StringRequest sr = new StringRequest(Request.Method.POST,
                url+"/history",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Runs for any page below 2, including a refresh that never showed the
                        // dialog; dismissing a dialog that is not showing does nothing.
                        if (page<2) {
                            progressDialog.dismiss();
                        }
                        try {

                            CryptoHelper helper = new CryptoHelper();
                            // Decrypts with a new CryptoHelper and parses JSON. Any failure in
                            // decryption, parsing or a missing key goes to the catch block below.
                            String decryptedData = new String(helper.decrypt(response));

                            JSONObject jsonObject = new JSONObject(decryptedData);
                            // 1 carries a data flag, 0 is handled like an empty result, and 2, 3
                            // and every other value end the session with a toast.
                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                int data = jsonObject.getInt("data");
                                // data 1 means a history array follows and data 0 means none; any
                                // other value matches no case and changes nothing.
                                switch (data) {
                                    case 1:
                                        JSONArray jsonArray = jsonObject.getJSONArray("history");

                                        senders = new String[jsonArray.length()];
                                        ids = new String[jsonArray.length()];
                                        receivers = new String[jsonArray.length()];
                                        amounts = new String[jsonArray.length()];
                                        types = new String[jsonArray.length()];
                                        costs = new String[jsonArray.length()];
                                        balances = new String[jsonArray.length()];
                                        transactionIds = new String[jsonArray.length()];
                                        lastUpdates = new String[jsonArray.length()];
                                        times = new String[jsonArray.length()];
                                        serviceIds = new int[jsonArray.length()];
                                        statuses = new int[jsonArray.length()];
                                        ips = new String[jsonArray.length()];
                                        requestTimes = new String[jsonArray.length()];

                                        // On a load-more reply, the null added by onLoadMore is
                                        // still the last row, so it goes first. The notify
                                        // position is the new size because that was the removed
                                        // row's index.
                                        if (page>1)
                                        {
                                            // remove the loading placeholder
                                            historyItems.remove(historyItems.size() - 1);
                                            historyAdapter.notifyItemRemoved(historyItems.size());
                                        }

                                        // A refresh drops the current rows so the reply replaces
                                        // the list instead of extending it.
                                        if(refreshing)
                                        {
                                            historyItems.clear();
                                        }

                                        // Every key read here must exist, and service_id and
                                        // status must be integers. A bad entry throws, which ends
                                        // the loop and leaves rows added so far in the list.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject entry = jsonArray.getJSONObject(i);

                                            senders[i] = entry.getString("sender");
                                            ids[i] = entry.getString("id");
                                            receivers[i] = entry.getString("receiver");
                                            amounts[i] = entry.getString("amount");
                                            types[i] = entry.getString("type");
                                            costs[i] = entry.getString("cost");
                                            balances[i] = entry.getString("bal");
                                            transactionIds[i] = entry.getString("transactionid");
                                            lastUpdates[i] = entry.getString("last_update");
                                            times[i] = entry.getString("time");
                                            serviceIds[i] = entry.getInt("service_id");
                                            statuses[i] = entry.getInt("status");
                                            ips[i] = entry.getString("ip");
                                            requestTimes[i] = entry.getString("req_time");

                                            serviceName = "";
                                            // Maps the numeric service id to a title. With several
                                            // matching rows the last row's first column wins; with
                                            // none the name stays empty.
                                            Cursor titles = dbHelper.queryServiceTitles(String.valueOf(serviceIds[i]));
                                            if (titles.getCount() > 0) {
                                                while (titles.moveToNext()) {
                                                    serviceName = titles.getString(0);
                                                }
                                            }
                                            titles.close();

                                            // Arguments are positional, so their order here, not
                                            // the parse order above, decides which HistoryItem
                                            // field receives each value.
                                            historyItems.add(new HistoryItem(
                                                    senders[i],
                                                    ids[i],
                                                    receivers[i],
                                                    amounts[i],
                                                    costs[i],
                                                    balances[i],
                                                    transactionIds[i],
                                                    times[i],
                                                    serviceName,
                                                    types[i],
                                                    lastUpdates[i],
                                                    ips[i],
                                                    serviceIds[i],
                                                    statuses[i],
                                                    requestTimes[i]
                                            ));

                                            // Per-row insert notices are sent only for appended
                                            // pages; the full notifyDataSetChanged below runs in
                                            // every case.
                                            if (page>1)
                                            {
                                                historyAdapter.notifyItemInserted(historyItems.size() - 1);
                                            }
                                        }

                                        historyAdapter.notifyDataSetChanged();
                                        if (page>1)
                                        {
                                            // Called once a later page is appended, and also on
                                            // both failure paths, pairing with the load-more that
                                            // added the placeholder.
                                            historyAdapter.resetLoading();
                                        }


                                        break;

                                    case 0:
                                        // For an empty result, drop any placeholder, and on a
                                        // refresh empty the list so the screen shows no stale
                                        // rows.
                                        removePlaceholder();
                                        if (refreshing) {
                                            historyItems.clear();
                                            historyAdapter.notifyDataSetChanged();
                                        }

                                        break;
                                }

                            } else {
                                // Handled the same way as data 0.
                                if (success == 0) {

                                    removePlaceholder();
                                    if (refreshing) {
                                        historyItems.clear();
                                        historyAdapter.notifyDataSetChanged();
                                    }

                                }
                                else {
                                    // Codes 2 and 3, and any other code in the final else, show a
                                    // toast and start FakeActivity. It starts in a new task that
                                    // clears the existing one, so Back cannot return here.
                                    if (success == 2) {

                                        Toast.makeText(getApplicationContext(), " " + "Time Out. " + "", Toast.LENGTH_SHORT).show();
                                        Intent fakeIntent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(fakeIntent);
                                    } else {
                                        if (success == 3) {

                                            Toast.makeText(getApplicationContext(), " " + "Ops! Your IP was blocked! " + "", Toast.LENGTH_SHORT).show();
                                            Intent fakeIntent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                            fakeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(fakeIntent);
                                        } else {

                                            Toast.makeText(getApplicationContext(), " " + "Time Out. " + "", Toast.LENGTH_SHORT).show();
                                            Intent fakeIntent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                            fakeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(fakeIntent);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Decrypt or parse failures undo the loading state as the network
                            // error path does: dismiss the dialog, remove the placeholder and call
                            // resetLoading.
                            if (page<2) {
                                progressDialog.dismiss();
                            }
                            removePlaceholder();
                            historyAdapter.resetLoading();

                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley errors, including the two-minute timeout, arrive here; the same
                        // cleanup runs as for a bad reply, then the error text is shown.
                        if (page<2) {
                            progressDialog.dismiss();
                        }
                        removePlaceholder();
                        historyAdapter.resetLoading();

                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

                    }
                }
        )
        {
            @Override
            protected Map<String,String> getParams()
            {
                // Volley calls this when it sends the request, so it reads the encryptedData set
                // above. The user key and device id travel as separate form fields next to it.
                Map<String,String> params = new HashMap<String,String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // A new queue is created on each call rather than reused.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // 120000 ms timeout with zero retries, so a slow reply is awaited for up to two minutes
        // and a failure is reported once and not resent.
        sr.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(sr);


    }

    /**
     * Shrinks the menu icon to 20% in 50 ms, then grows it back over 150 ms, swapping the image as
     * growth starts.
     */
    private void setupToggleAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // isOpened is read when the grow phase begins, choosing the close icon while open
                // and the filter icon while closed.
                fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.drawable.close : R.drawable.filter);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // Growth begins only after the shrink ends. The overshoot interpolator with tension 2
        // applies to both phases, so each briefly passes its target before settling.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        fabMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Accepts only three or more ASCII digits, so "" and "12" fail and "123" passes. On failure it
     * sets the error, refocuses the field and raises the keyboard.
     */
    private boolean validateNumber() {

        Pattern pattern =Pattern.compile("^[0-9]{3,}$");
        String number = numberField.getText().toString();

        if (!pattern.matcher(number).matches()) {

            // NumberWatcher calls this on every edit, so the error shows while fewer than three
            // digits are typed.
            numberField.setError("Minimum 3 digit");

            showSoftInput(numberField);
            return false;
        } else {
            // Clears any message left by an earlier invalid edit.
            numberField.setError(null);
        }

        return true;
    }

    /**
     * Swipe handler: resets the page size and marks a refresh so the reply replaces the list.
     */
    @Override
    public void onRefresh() {

        limit =20;
        refreshing = true;
        swipeRefreshLayout.setRefreshing(true);

        if (isOnline) {

            loadHistory();

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }


        // loadHistory only queues the request, so the spinner is turned off right away rather than
        // when the reply arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Opens a picker preset to today and writes the chosen date into the from field as yyyy-MM-dd.
     */
    public void showFromDatePicker()
    {
        calendar =Calendar.getInstance();
        dayOfMonth =calendar.get(Calendar.DAY_OF_MONTH);
        monthOfYear = calendar.get(Calendar.MONTH);
        year=calendar.get(Calendar.YEAR);

        datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                yearText = String.valueOf(year);

                // DatePicker months are zero-based, so 1 is added. Single digits are then
                // left-padded, turning month index 2 and day 5 into "03" and "05".
                monthText =String.valueOf(monthOfYear+1);
                dayText =String.valueOf(dayOfMonth);

                if (monthText.length()<2)
                {
                    monthText="0"+monthText;
                }

                if (dayText.length()<2)
                {
                    dayText="0"+dayText;
                }

                fromDateField.setText(yearText+"-"+monthText+"-"+dayText);

            }
        }, year, monthOfYear, dayOfMonth);


        datePickerDialog.show();

    }

    /**
     * Same steps as showFromDatePicker, but the result goes into the to field.
     */
    public void showToDatePicker()
    {

        calendar =Calendar.getInstance();
        dayOfMonth =calendar.get(Calendar.DAY_OF_MONTH);
        monthOfYear = calendar.get(Calendar.MONTH);
        year=calendar.get(Calendar.YEAR);

        datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                yearText = String.valueOf(year);

                monthText =String.valueOf(monthOfYear+1);
                dayText =String.valueOf(dayOfMonth);

                if (monthText.length()<2)
                {
                    monthText="0"+monthText;
                }

                if (dayText.length()<2)
                {
                    dayText="0"+dayText;
                }

                toDateField.setText(yearText+"-"+monthText+"-"+dayText);

            }
        }, year, monthOfYear, dayOfMonth);


        datePickerDialog.show();
    }


    /**
     * Setup order matters. Filters come from the intent, and the adapter and listeners exist,
     * before the posted first load runs loadHistory.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        dbHelper =new RechargeDatabase(this);

        handler = new Handler();
        historyItems =new ArrayList<>();

        // Starting at 1 makes the first loadHistory count as page 1 and show the progress dialog.
        page =1;


        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        //Tab 1 recharge history
        TabHost.TabSpec spec = host.newTabSpec("Recharge History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Recharge History");
        host.addTab(spec);
        //Tab 2 reports
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Values stored by other screens; a missing key yields null for strings and 0 for ints.
        SharedPreferences sharedpreferences = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        brand =sharedpreferences.getString("KEY_brand",null);
        userName = sharedpreferences.getString("KEY_userName",null);
        userType =sharedpreferences.getInt("KEY_type",0);
        deviceId = sharedpreferences.getString("KEY_deviceId",null);
        url =sharedpreferences.getString("KEY_url",null);
        lockState =sharedpreferences.getInt("KEY_lock",0);

        Intent receivedIntent = getIntent();
        // Set by the filter actions below or by the screen that opened this one; a missing extra
        // gives null.
        userKey = receivedIntent.getStringExtra("KEY_userKey");
        numberFilter =receivedIntent.getStringExtra("KEY_number");
        fromDateFilter =receivedIntent.getStringExtra("KEY_from");
        toDateFilter =receivedIntent.getStringExtra("KEY_to");



        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        toolbar.setTitle( brand );

        setSupportActionBar(toolbar);

        ImageView secure =(ImageView) toolbar.findViewById(R.id.image_view_secure) ;
        // Lock state 1 shows the secure icon; any other value shows the no-security icon.
        if (lockState ==1)
        {
            secure.setImageResource(R.drawable.secure);
        }
        else
        {
            secure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_home );

        // Home navigation opens SecondActivity as the only activity in a fresh task, passing the
        // user key along.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryFlexiActivity.this, SecondActivity.class);

                intent.putExtra("KEY_userKey", userKey);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } );




        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot close it during the first load; only the dismiss
        // calls in loadHistory close it.
        progressDialog.setCancelable(false);

        connectionChecker =new NetworkChecker(getApplicationContext());
        // Checked only here; later connectivity changes do not reach refresh or load-more.
        isOnline=connectionChecker.isNetworkAvailable();


        // Built with this activity and the user key; the instance is not kept.
        new SessionLoader(this,userKey);

        //setup recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_history);
        // Tells RecyclerView that item changes do not alter its own size, so it can skip a full
        // relayout for them.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter shares historyItems, so changes made in loadHistory appear after the notify
        // calls there.
        historyAdapter = new HistoryAdapter(this,historyItems, recyclerView);
        recyclerView.setAdapter(historyAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_fl_history);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting defers the first request until the view's queued work runs, after onCreate has
        // finished wiring everything.
        recyclerView.post(new Runnable() {
                              @Override
                              public void run() {

                                  if (isOnline)
                                  {
                                      // load initial
                                      loadHistory();
                                  }
                                  else
                                  {
                                      Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                                  }
                              }
                          }
        );

        // The adapter calls this when more rows are wanted. The placeholder is added at once, and
        // the request follows two seconds later.
        historyAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // add null as a placeholder row while the next page loads
                historyItems.add(null);
                // The null row's index is size - 1; loadHistory or removePlaceholder later removes
                // it.
                historyAdapter.notifyItemInserted(historyItems.size() - 1);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Example: after the first page, page 1 and limit 20 become page 2 and
                        // limit 40; the next load-more gives 3 and 60.
                        page = page + 1;
                        limit = limit + 20;
                        // Marks this as an append so the reply keeps the current rows and the
                        // dialog stays hidden.
                        refreshing =false;

                        if (isOnline)
                        {
                            loadHistory();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);



            }
        });

        fabMenu =(FloatingActionMenu) findViewById(R.id.menu_action_history);
        // Touching outside the open menu closes it.
        fabMenu.setClosedOnTouchOutside(true);
        setupToggleAnimation();

        allHistoryFab =(FloatingActionButton) findViewById(R.id.fab_all_history);
        byNumberFab =(FloatingActionButton)findViewById(R.id.fab_by_number);
        byDateFab =(FloatingActionButton)findViewById(R.id.fab_by_date);

        // Clears all filters by restarting this activity with "0" for each filter and finishing
        // the current instance.
        allHistoryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);

                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_number", "0");
                intent.putExtra("KEY_from", "0");
                intent.putExtra("KEY_to", "0");

                startActivity(intent);
                finish();
            }
        });

        byNumberFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is rebuilt on every tap, and numberField is repointed to this
                // dialog's field, which validateNumber reads.
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_history_number, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                numberField =(EditText) dialogView.findViewById(R.id.et_number);
                numberField.addTextChangedListener(new NumberWatcher(numberField));
                // Digits only, with no sign or decimal point.
                numberField.setKeyListener(DigitsKeyListener.getInstance(false, false));
                TextView optName =(TextView) dialogView.findViewById(R.id.opt_name);
                optName.setText( "Find By Number");
                // Keyboard Done runs the same validation and restart as the Ok button; returning
                // false on invalid input leaves the action unhandled.
                numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

                        boolean handled = false;
                        if (id == EditorInfo.IME_ACTION_DONE) {

                            if (!validateNumber()) {
                                return false;
                            }

                            numberFilter =numberField.getText().toString();
                            Intent intent =new Intent(HistoryFlexiActivity.this,HistoryFlexiActivity.class);

                            intent.putExtra("KEY_userKey",userKey);
                            intent.putExtra("KEY_number",numberFilter);
                            intent.putExtra("KEY_from", "0");
                            intent.putExtra("KEY_to", "0");

                            startActivity(intent);
                            finish();

                            handled = true;
                        }


                        return handled;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        numberDialog.cancel();
                        // showSoftInput may have set the keyboard to always visible, so cancelling
                        // switches it to always hidden.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                // The empty listener only makes the button appear. The real handler is attached
                // after show below, because AlertDialog's own button handling would close the
                // dialog even on invalid input.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                numberDialog = builder.create();
                numberDialog.show();

                // getButton returns the button only after show, so this must follow
                // numberDialog.show(). Replacing its click listener keeps the dialog open when
                // validation fails.
                numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {


                        if (!validateNumber()) {
                            return;
                        }

                        // Restarts with only the number filter set; both date filters go as "0".
                        numberFilter =numberField.getText().toString();
                        Intent intent =new Intent(HistoryFlexiActivity.this,HistoryFlexiActivity.class);

                        intent.putExtra("KEY_userKey",userKey);
                        intent.putExtra("KEY_number",numberFilter);
                        intent.putExtra("KEY_from", "0");
                        intent.putExtra("KEY_to", "0");

                        startActivity(intent);
                        finish();
                    }
                });

            }
        });

        byDateFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilt on each tap like the number dialog, with fromDateField and toDateField
                // repointed to the new views.
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_history_date, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView optName =(TextView) dialogView.findViewById(R.id.opt_name);
                optName.setText("Find By Date");


                fromDateField =(EditText)dialogView.findViewById(R.id.et_from_date);
                toDateField =(EditText)dialogView.findViewById(R.id.et_to_date);

                // open a date picker when a date field gains focus
                fromDateField.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean focus)
                    {
                        // Each time the field gains focus a fresh picker opens, and the background
                        // follows the focus state.
                        if(focus) {
                            v.setBackgroundResource(R.drawable.edit_text_focused);
                            showFromDatePicker();
                        }
                        else
                        {
                            v.setBackgroundResource(R.drawable.edit_text_normal);
                        }

                    }
                });

                toDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean focus) {
                        if(focus) {
                            v.setBackgroundResource(R.drawable.edit_text_focused);
                            showToDatePicker();
                        }
                        else
                        {
                            v.setBackgroundResource(R.drawable.edit_text_normal);
                        }

                    }
                });

                // Both fields start at today, in the same yyyy-MM-dd form the pickers write, using
                // the device's default locale and time zone.
                SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");
                String today =df.format(new Date());

                fromDateField.setText(today);
                toDateField.setText(today);


                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dateDialog.cancel();

                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    }
                });

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dateDialog = builder.create();
                dateDialog.show();

                // Same after-show override as the number dialog. The field texts are passed on as
                // typed or picked, and the number filter is reset to "0".
                dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        fromDateFilter =fromDateField.getText().toString();
                        toDateFilter =toDateField.getText().toString();
                        Intent intent =new Intent(HistoryFlexiActivity.this,HistoryFlexiActivity.class);

                        intent.putExtra("KEY_userKey",userKey);
                        intent.putExtra("KEY_number","0");
                        intent.putExtra("KEY_from",fromDateFilter);
                        intent.putExtra("KEY_to",toDateFilter);


                        startActivity(intent);
                        finish();
                    }
                });

            }
        });

    }

    /**
     * Runs validation after each edit; the switch on the view id makes any view other than the
     * number field a no-op.
     */
    private class NumberWatcher implements TextWatcher {

        private View view;

        private NumberWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {

                case R.id.et_number:
                    validateNumber();
                    break;


            }
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        }
    }

    /** Removes the null loading placeholder when it is the last row. */
    private void removePlaceholder() {
        // The null check makes this a no-op when the list is empty or its last row holds data.
        // Example: 21 rows ending in null become 20, and position 20 is reported removed.
        if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
            historyItems.remove(historyItems.size() - 1);
            historyAdapter.notifyItemRemoved(historyItems.size());
        }
    }
}
