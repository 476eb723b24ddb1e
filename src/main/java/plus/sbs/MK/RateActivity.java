/*
 * Shows the user's service rates as a table, built from rate rows stored in the local
 * RechargeDatabase and named with bill titles fetched from the server, and lets the user ask the
 * server to resync rates. onCreate reads session values from the "MyPref" preferences and the user
 * key from the launching intent, then copies every rate row into parallel arrays that share one
 * index per row. When the device is online, loadBillRates posts an encrypted request to baseUrl
 * plus "/billTitel", and only a successful reply builds the table, reading those arrays and using
 * findIndex to name bill-payment rows. The sync menu item calls syncRates, which posts to
 * "/rateSync" and, on every decoded reply, moves to FakeActivity with the task cleared.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the rate arrays between onCreate and the network callbacks; Volley delivers responses on
 * the main thread, so every field here is read and written on that thread.
 */
public class RateActivity extends AppCompatActivity{
    /**
     * Created in onCreate; queried once for all rate rows there, then once per row for its service
     * title inside the bill-title response.
     */
    private RechargeDatabase database;
    /**
     * Consulted once in onCreate; its answer, kept in isOnline, gates only the first loadBillRates
     * call, and syncRates does not check it.
     */
    NetworkChecker connectionChecker;
    /**
     * Non-cancelable, so the user cannot interact until a request's success, error or exception
     * path dismisses it, which can take up to the 120 second timeout.
     */
    private ProgressDialog progressDialog;

    private List<String> serviceNames = new ArrayList<>();
    private List<Integer> unusedIds = new ArrayList<>();
    private List<Integer> unusedLevels = new ArrayList<>();
    /**
     * These buffers get one entry per cursor row in the same pass, so index i of each list
     * describes the same rate row; they are turned into the arrays below once reading ends.
     */
    private List<Integer> typeIds = new ArrayList<>();
    private List<Integer> subTypeIds = new ArrayList<>();
    private List<String> prefixList = new ArrayList<>();
    private List<String> rateList = new ArrayList<>();
    private List<String> commissionList = new ArrayList<>();
    private List<String> charList = new ArrayList<>();
    private List<Integer> statusFlagList = new ArrayList<>();

    /**
     * Array copies of the buffers; they stay null when the rate query returns no rows, and
     * loadBillRates is only started after they are filled.
     */
    Integer[] serviceTypes;
    Integer[] subTypes;

    String[] prefixes;
    String[] rates;
    String[] commissionPercents;
    String[] charPercents;
    Integer[] statusFlags;

    private TableLayout billTable;
    private TableRow dataRow, headerRow;
    private TableLayout headerTable;

    /**
     * userKey comes from the launching intent and the rest of the first line from preferences;
     * currentNumber and serviceName are rewritten for every table row; the two encrypted strings
     * hold hex payloads that getParams reads when each request is sent.
     */
    private String userKey, deviceId, brand, userName, baseUrl,
            currentNumber, serviceName, encryptedSyncData, encryptedBillData;
    /**
     * lockState 1 selects the secure toolbar icon; userId and userLevel fall back to 0 when
     * missing from preferences.
     */
    private int lockState, userId, userLevel;
    /**
     * Filled together from the billPay array, so an index found in billIds by findIndex also
     * selects the matching title.
     */
    private int[] billIds;
    private String[] billTitles;

    private Toolbar toolbar;

    Boolean isOnline = false;

    /**
     * Builds the tabs, restores session values and navigation, then reads the rate rows; the rows
     * must be copied into arrays before loadBillRates is started, because its response reads those
     * arrays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        database = new RechargeDatabase(this);

        TabHost tabhost = (TabHost) findViewById(R.id.tabHost);
        // setup must run before addTab because this TabHost is taken from the layout rather than
        // hosted by a TabActivity.
        tabhost.setup();
        TabHost.TabSpec tabSpec = tabhost.newTabSpec("My Rates");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("My Rates");
        tabhost.addTab(tabSpec);
        tabSpec = tabhost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabhost.addTab(tabSpec);

        // Missing keys give 0 for the integers and null for the strings; a null baseUrl would make
        // the request URLs start with "null".
        SharedPreferences preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = preferences.getInt("KEY_id", 0);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type",0);
        deviceId = preferences.getString("KEY_deviceId", null);
        brand = preferences.getString("KEY_brand",null);
        baseUrl = preferences.getString("KEY_url",null);
        lockState = preferences.getInt("KEY_lock",0);

        // The user key is not stored in preferences, so it is carried from screen to screen by
        // intent extras, including the home navigation below.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        ImageView imageSecurity = (ImageView)toolbar.findViewById(R.id.image_view_secure);

        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        // Any lockState other than 1, including the default 0, shows the no_security icon.
        if(lockState == 1){
            imageSecurity.setImageResource(R.drawable.secure);
        }
        else {
            imageSecurity.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home arrow returns to SecondActivity with the user key; clearing the task means Back
        // will not come back to this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RateActivity.this,SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //progress dialog
        progressDialog = new ProgressDialog(this);
        // Shared by both requests; each shows it just before queueing its request.
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //check Internet Connection
        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isNetworkAvailable();

        // Created with this activity and the user key; neither reference is stored.
        new SessionLoader(this,userKey);
        new ServiceListController(this,userKey);

        // Columns read below: 0 type id, 1 subtype id, 2 prefix, 3 rate, 4 commission percent, 5
        // char percent, 6 status flag.
        Cursor cursor = database.queryRates();

        if(cursor.getCount() > 0){
            while (cursor.moveToNext()){
                int typeId = cursor.getInt(0);
                int subTypeId = cursor.getInt(1);
                cursor.getString(2);
                String rate = cursor.getString(3);
                String commissionPercent = cursor.getString(4);
                String charPercent = cursor.getString(5);
                int statusFlag = cursor.getInt(6);
                String prefix = cursor.getString(2);
                // Adding all seven values in one step keeps the lists aligned by index, which the
                // table builder relies on when it reads rates[i] next to serviceTypes[i].
                typeIds.add(typeId);
                subTypeIds.add(subTypeId);
                prefixList.add(prefix);
                rateList.add(rate);
                commissionList.add(commissionPercent);
                charList.add(charPercent);
                statusFlagList.add(statusFlag);
            }
            // Closed on both branches, once reading is finished.
            cursor.close();

            // toArray with a presized array copies into that array, giving fixed arrays the
            // response callback can index directly.
            serviceTypes = typeIds.toArray(new Integer[typeIds.size()]);
            subTypes = subTypeIds.toArray(new Integer[subTypeIds.size()]);

            prefixes = prefixList.toArray(new String[prefixList.size()]);
            rates = rateList.toArray(new String[rateList.size()]);
            commissionPercents = commissionList.toArray(new String[commissionList.size()]);
            charPercents = charList.toArray(new String[charList.size()]);
            statusFlags = statusFlagList.toArray(new Integer[statusFlagList.size()]);

            // Reached only with at least one rate row; when offline a toast is shown and the table
            // stays empty.
            if(isOnline)
                loadBillRates();
            else
                Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }
        else {
            // With no stored rates the arrays stay null and no request is made.
            cursor.close();
            Toast.makeText(getApplicationContext(),"Rate not available.",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        return true;
    }

    /**
     * The sync item starts a request, but the call still falls through to the base class, whose
     * return value is used for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sync) {
            syncRates();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Encrypts the user's id, name and level, posts them with the user key and device id, and on a
     * success reply fills the table with one header row and one row per stored rate.
     */
    private void loadBillRates() {
        // The plaintext that gets encrypted is this map's toString, such as {KEY_USERNAME=...,
        // KEY_USERID=5, ...}, with entry order set by HashMap hashing rather than insertion order.
        Map<String, String> bill = new HashMap<String, String>();
        bill.put("KEY_USERID",String.valueOf(userId));
        bill.put("KEY_USERNAME",userName);
        bill.put("KEY_USERLEVEL",String.valueOf(userLevel));
        // If encryption throws, its text is toasted and the request is still sent; KEY_DATA then
        // carries whatever encryptedBillData already held, null on the first call.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] cip = cryptoHelper.encrypt(bill.toString());

            encryptedBillData = CryptoHelper.bytesToHex(cip);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // POST to baseUrl plus "/billTitel"; the response body is an encrypted string that is
        // decrypted below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/billTitel",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first so the dialog closes however the decode turns out.
                        progressDialog.dismiss();
                        // The header and the data rows are added to the same table_ac_data layout;
                        // the header goes in before decrypting, so it appears even when the reply
                        // fails to decode.
                        headerTable = (TableLayout) findViewById(R.id.table_ac_data);
                        headerTable.setBackgroundColor(Color.WHITE);

                        // Six header cells in the order the data rows use: service, prefix, rate,
                        // commission, char and a blank heading over the status icon column.
                        headerRow = new TableRow(RateActivity.this);
                        headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));
                        headerRow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView serviceHead = new TextView(RateActivity.this);
                        serviceHead.setText("Service Name");
                        serviceHead.setTextColor(getResources().getColor(R.color.header_text_color));
                        serviceHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        // The first cell gets 10 left padding and the last cell 10 right padding,
                        // matching the outer padding of the data row cells.
                        serviceHead.setPadding(10, 10, 5, 10);
                        serviceHead.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(serviceHead);

                        TextView prefixHead = new TextView(RateActivity.this);
                        prefixHead.setText("Prefix");
                        prefixHead.setTextColor(getResources().getColor(R.color.header_text_color));
                        prefixHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        prefixHead.setPadding(5, 10, 5, 10);
                        prefixHead.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(prefixHead);

                        TextView rateHead = new TextView(RateActivity.this);
                        rateHead.setText("Rate");
                        rateHead.setTextColor(getResources().getColor(R.color.header_text_color));
                        rateHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        rateHead.setPadding(5, 10, 5, 10);
                        rateHead.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(rateHead);

                        TextView comHead = new TextView(RateActivity.this);
                        comHead.setText("Com.%");
                        comHead.setTextColor(getResources().getColor(R.color.header_text_color));
                        comHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        comHead.setPadding(5, 10, 5, 10);
                        comHead.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(comHead);

                        TextView charHead = new TextView(RateActivity.this);
                        charHead.setText("Char.%");
                        charHead.setTextColor(getResources().getColor(R.color.header_text_color));
                        charHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        charHead.setPadding(5, 10, 5, 10);
                        charHead.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(charHead);

                        TextView statusHead = new TextView(RateActivity.this);
                        statusHead.setText(" ");
                        statusHead.setTextColor(getResources().getColor(R.color.header_text_color));
                        statusHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        statusHead.setPadding(5, 10, 10, 10);
                        statusHead.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(statusHead);

                        headerTable.addView(headerRow, new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.MATCH_PARENT));

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The decrypted bytes are turned into a String with the platform
                            // default charset before JSON parsing.
                            String decrypted = new String(cryptoHelper.decrypt(response));

                            JSONObject jsnobject = new JSONObject(decrypted);
                            // 1 builds the rows; 0 only shows a toast; 2, 3 and any other value
                            // show a toast and move to FakeActivity.
                            int flag = jsnobject.getInt("success");
                            if (flag == 1) {
                                JSONArray billPays = jsnobject.getJSONArray("billPay");

                                // Sized to the billPay array; an empty array gives zero-length
                                // arrays, so every type 4 row then shows "BillPay(Error)".
                                billIds = new int[billPays.length()];
                                billTitles = new String[billPays.length()];
                                for (int i = 0; i < billPays.length(); i++) {
                                    JSONObject object = billPays.getJSONObject(i);
                                    billIds[i] = object.getInt("id");
                                    billTitles[i] = object.getString("title");
                                }

                                // One table row per stored rate row, in cursor order, reading the
                                // arrays built in onCreate at the same index i.
                                for (int i = 0; i < serviceTypes.length; i++) {
                                    serviceName = "";
                                    // When several title rows come back, the last one's column 0
                                    // wins; with none, the name stays the empty string.
                                    Cursor serviceTitle = database.queryServiceTitles(String.valueOf(serviceTypes[i]));

                                    if(serviceTitle.getCount() > 0) {
                                        while (serviceTitle.moveToNext()) {
                                            serviceName = serviceTitle.getString(0);
                                        }
                                    }
                                    serviceTitle.close();
                                    billTable = (TableLayout) findViewById(R.id.table_ac_data);
                                    billTable.setBackgroundColor(Color.WHITE);

                                    dataRow = new TableRow(RateActivity.this);
                                    dataRow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                            ViewGroup.LayoutParams.FILL_PARENT));

                                    // Zebra striping: row 0 is white, row 1 gets odd_row_color,
                                    // row 2 white again.
                                    if (i % 2 != 0) {
                                        dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                    } else
                                        dataRow.setBackgroundColor(Color.WHITE);

                                    // For type 4 the prefix column holds a bill id. Example:
                                    // prefixes[i] "12" with billIds {3, 12} gives index 1, so the
                                    // name becomes billTitles[1] and the prefix cell shows "0";
                                    // with no match the raw "12" is shown instead.
                                    if(serviceTypes[i] == 4){
                                        String billNumber = prefixes[i];
                                        int billIndex = findIndex(billIds,billNumber);
                                        if(billIndex != -1){
                                            serviceName = billTitles[billIndex];
                                            currentNumber = "0";
                                        }
                                        else {
                                            serviceName = "BillPay(Error)";
                                            currentNumber = billNumber;
                                        }
                                    }
                                    else{
                                        currentNumber = prefixes[i];
                                        serviceName = serviceName;
                                    }

                                    // Unboxes this row's type and subtype, which together choose
                                    // the name suffix below.
                                    int typeId = serviceTypes[i];
                                    int subtypeId = subTypes[i];

                                    // Each (type, subtype) pair listed adds a fixed suffix; for
                                    // example type 8 subtype 2 turns a title "X" into "X
                                    // postpaid", while type 4 and any unlisted pair keep the name
                                    // unchanged.
                                    if (typeId == 8 && subtypeId == 1) {
                                        serviceName = serviceName + " prepaid";
                                    }
                                    else if (typeId == 8 && subtypeId == 2) {
                                        serviceName = serviceName + " postpaid";
                                    }
                                    else if (typeId == 32 && subtypeId == 1) {
                                        serviceName = serviceName + " cashin";
                                    }
                                    else if (typeId == 32 && subtypeId == 2) {
                                        serviceName = serviceName + " cashout";
                                    }
                                    else if (typeId == 64 && subtypeId == 1) {
                                        serviceName = serviceName + " cashin";
                                    }
                                    else if (typeId == 64 && subtypeId == 2) {
                                        serviceName = serviceName + " cashout";
                                    }
                                    else if (typeId == 128 && subtypeId == 1) {
                                        serviceName = serviceName + " FSIBL";
                                    }
                                    else if (typeId == 128 && subtypeId == 2) {
                                        serviceName = serviceName + " BCBL";
                                    }
                                    else if (typeId == 128 && subtypeId == 3) {
                                        serviceName = serviceName + " JBL";
                                    }
                                    else if (typeId == 128 && subtypeId == 4) {
                                        serviceName = serviceName + " RBL";
                                    }
                                    else if (typeId == 256 && subtypeId == 1) {
                                        serviceName = serviceName + " DBBL";
                                    }
                                    else if (typeId == 256 && subtypeId == 2) {
                                        serviceName = serviceName + " mCash";
                                    }
                                    else if (typeId == 256 && subtypeId == 3) {
                                        serviceName = serviceName + " UCash";
                                    }
                                    else if (typeId == 256 && subtypeId == 4) {
                                        serviceName = serviceName + " MYCash";
                                    }
                                    else if (typeId == 256 && subtypeId == 5) {
                                        serviceName = serviceName + " IFIC";
                                    }
                                    else if (typeId == 256 && subtypeId == 6) {
                                        serviceName = serviceName + " OK";
                                    }
                                    else{
                                        serviceName = serviceName;
                                    }

                                    // Data cells follow the header order; the service name is bold
                                    // and left-aligned, and the remaining text cells are centred.
                                    TextView serviceColumn = new TextView(RateActivity.this);
                                    serviceColumn.setText(serviceName);
                                    serviceColumn.setTextColor(Color.BLACK);
                                    serviceColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                                    serviceColumn.setTypeface(null, Typeface.BOLD);
                                    serviceColumn.setPadding(10, 10, 5, 10);
                                    dataRow.addView(serviceColumn);

                                    TextView prefixColumn = new TextView(RateActivity.this);
                                    prefixColumn.setText(currentNumber);
                                    prefixColumn.setTextColor(Color.BLACK);
                                    prefixColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                                    prefixColumn.setPadding(5, 10, 5, 10);
                                    prefixColumn.setGravity(Gravity.CENTER);
                                    dataRow.addView(prefixColumn);

                                    TextView rateColumn = new TextView(RateActivity.this);
                                    rateColumn.setText(rates[i]);
                                    rateColumn.setTextColor(Color.BLACK);
                                    rateColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                                    rateColumn.setPadding(5, 10, 5, 10);
                                    rateColumn.setGravity(Gravity.CENTER);
                                    dataRow.addView(rateColumn);

                                    TextView commissionColumn = new TextView(RateActivity.this);
                                    commissionColumn.setText(commissionPercents[i]);
                                    commissionColumn.setTextColor(Color.BLACK);
                                    commissionColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                                    commissionColumn.setPadding(5, 10, 5, 10);
                                    commissionColumn.setGravity(Gravity.CENTER);
                                    dataRow.addView(commissionColumn);

                                    TextView chargeColumn = new TextView(RateActivity.this);
                                    chargeColumn.setText(charPercents[i]);
                                    chargeColumn.setTextColor(Color.BLACK);
                                    chargeColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                                    chargeColumn.setPadding(5, 10, 5, 10);
                                    chargeColumn.setGravity(Gravity.CENTER);
                                    dataRow.addView(chargeColumn);

                                    ImageView iv = new ImageView(RateActivity.this);

                                    // A status flag above 0 shows the right icon; 0 or a negative
                                    // value shows the wrong icon.
                                    if (statusFlags[i] > 0) {
                                        iv.setImageResource(R.drawable.right);
                                    } else {
                                        iv.setImageResource(R.drawable.wrong);
                                    }

                                    // The extra top padding of 20 and zero bottom padding line the
                                    // icon up with the text cells' 10-unit padding.
                                    iv.setPadding(5, 20, 10, 0);
                                    dataRow.addView(iv);

                                    billTable.addView(dataRow, new TableLayout.LayoutParams(
                                            TableLayout.LayoutParams.MATCH_PARENT,
                                            TableLayout.LayoutParams.MATCH_PARENT));
                                }
                            }
                            else if (flag == 0) {
                                // Flag 0 only shows a toast and keeps the user on this screen with
                                // just the header row.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            }
                            else if (flag == 2){
                                // Flag 2 and the later cases leave this screen for FakeActivity,
                                // clearing the task so Back cannot return here.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if (flag == 3){
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any decrypt, JSON or number-parse failure ends up here; rows already
                            // added stay in the table and the rows after them are not built.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached on a network error or after the 120 second timeout, since no
                        // retries are set.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Volley calls this when it builds the POST body, after the encryption above has set
            // encryptedBillData.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedBillData);
                return params;
            }
        };
        // A new queue is created for every call rather than shared between requests.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120000 ms socket timeout, 0 retries and the default backoff multiplier, so a slow server
        // gets one attempt of up to two minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Sends an encrypted sync request to "/rateSync"; success and every flag reply move to
     * FakeActivity, while exceptions and network errors stay here with a toast.
     */
    private void syncRates() {
        // Unlike the bill request this payload carries no user id; the user name goes in twice, as
        // KEY_USERNAME and KEY_RSNAME.
        Map<String, String> bill = new HashMap<String, String>();
        bill.put("KEY_USERNAME",userName);
        bill.put("KEY_USERLEVEL",String.valueOf(userLevel));
        bill.put("KEY_RSNAME",userName);
        try {
            // As in loadBillRates, an encryption failure is toasted and the request is still sent
            // with the previous encryptedSyncData.
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] cip = cryptoHelper.encrypt(bill.toString());

            encryptedSyncData = CryptoHelper.bytesToHex(cip);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/rateSync",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String decrypted = new String(cryptoHelper.decrypt(response));

                            JSONObject jsnobject = new JSONObject(decrypted);
                            int flag = jsnobject.getInt("success");
                            // Success shows a toast, then leaves this screen just like the failure
                            // flags below.
                            if (flag == 1) {
                                Toast.makeText(getApplicationContext(), "Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if (flag == 2){
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if (flag == 3){
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Decrypt or JSON failures stay on this screen with the exception text
                            // shown in a toast.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Read by Volley when it sends the request, so KEY_DATA is the value set at the top of
            // syncRates.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedSyncData);
                return params;
            }
        };
        // Same per-call queue and two-minute, no-retry policy as loadBillRates.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Linear scan that returns the last index whose value equals t parsed as an int, or -1 when
     * none matches. Example: arr {5, 7, 7} with t "7" gives 2.
     */
    public int findIndex(int arr[], String t)
    {
        int index = -1;

        for(int i = 0;i<arr.length;i++){
            // t is parsed once per element; a non-numeric or null t throws NumberFormatException,
            // which in the response callback lands in its catch. With an empty arr the loop never
            // runs, so -1 is returned without parsing.
            if (arr[i] == Integer.parseInt(t)) {
                index = i;
            }
        }
        // Because the loop does not stop at the first match, duplicate ids resolve to their last
        // position.
        return index;
    }
}
