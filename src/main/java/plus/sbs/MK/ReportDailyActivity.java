/*
 * Shows a per-service usage report for one day, or for a range when an end date is passed in.
 * onCreate reads the login values from the "MyPref" preferences and the date, end date, sub-user
 * and user key from the launching intent, then calls fetchDailyReport if the network check passed.
 * fetchDailyReport encrypts the request fields into a hex payload, posts it with the user key and
 * device id to the dayReport endpoint, decrypts the reply and adds a header row per service plus
 * one row per sender to the table. Amounts and costs from every row are summed into the totals and
 * profit. Picking a date only fills the text box; generateDailyReport then relaunches this
 * activity with that date instead of refetching in place.
 */
package plus.sbs.MK;

import android.app.DatePickerDialog;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDailyActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    /**
     * reportDate starts as "" but onCreate overwrites it with the "KEY_date" extra, which is null
     * when the extra is absent. payloadData is written in fetchDailyReport and read later by
     * getParams when Volley builds the request body.
     */
    private String brand,userName,deviceId,baseUrl,userKey,reportDate ="",payloadData;
    /**
     * Both come from intent extras; a null value means the matching key is left out of the
     * encrypted request.
     */
    private String reportTo,subUserName;
    /**
     * userType is sent as KEY_USERLEVEL. lockStatus only chooses the toolbar icon. Both default to
     * 0 when the preference is missing.
     */
    private int userType,lockStatus;

    private EditText dateEditText;

    private RechargeDatabase dbHelper;
    private Toolbar toolbar;

    private TextView headerView;

    private TableLayout tableTotalReport;

    /**
     * These arrays are reallocated for each service in the reply, so after parsing they hold only
     * the last service's rows.
     */
    private double[] amounts;
    private double[] costs;
    /**
     * The totals start at 0 for a new activity instance and are added to across every sender row
     * of every service. profit is set once, after all services are processed.
     */
    private double totalAmount,totalCost,profit;
    private String[] sendNames;
    private int[] serviceIds;
    private String serviceName;
    private TextView totalAmountView,totalCostView,profitView;

    private Calendar calendar;
    private int year,month,dayOfMonth;
    private DatePickerDialog datePickerDialog;

    private NetworkChecker connectionChecker;
    private Boolean hasInternet = false;

    /**
     * Zero-padded parts of the picked date, joined into the text box value.
     */
    private String monthString,dayString,yearString;

    /**
     * The param map is encrypted before the request is built, so getParams sends a payload that is
     * already prepared. The progress dialog is shown here and dismissed by whichever callback
     * Volley runs.
     */
    private void fetchDailyReport() {

        // The map's toString form, braces around comma-separated key=value pairs, is what gets
        // encrypted. HashMap does not fix the order of the pairs.
        Map<String, String> actParams = new HashMap<String, String>();
        actParams.put("KEY_USERNAME",userName);
        actParams.put("KEY_USERLEVEL",String.valueOf(userType));
        actParams.put("KEY_DATE",reportDate);
        // Optional fields: the range end and the sub-user are sent only when present.
        if (reportTo != null)
            actParams.put("KEY_TO",reportTo);
        if (subUserName != null)
            actParams.put("RSUSERNAME",subUserName);
        try {
            CryptoHelper theEncrypter = new CryptoHelper();
            payloadData = CryptoHelper.bytesToHex(theEncrypter.encrypt(actParams.toString()));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog was made non-cancelable in onCreate, so the screen stays blocked until a
        // response or error arrives.
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                baseUrl + "/dayReport", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                // With reportTo null the header is the date followed by " - Usage". Otherwise " to
                // " and the end date are inserted between them.
                headerView.setText(reportDate+(reportTo != null ? " to "+reportTo : "")+" - Usage");

                dateEditText.setText(reportDate);
                try {

                    CryptoHelper aDecrypter = new CryptoHelper();

                    // The raw response string is decrypted, and the resulting bytes are decoded
                    // with the platform default charset before JSON parsing.
                    String decryptedResponse = new String(aDecrypter.decrypt(response));

                    JSONObject j = new JSONObject(decryptedResponse);

                    // 1 builds the table. 0 does nothing further, since the dialog is already
                    // gone. 2, 3 and any other value show a toast and start FakeActivity in a
                    // cleared task.
                    int success = j.getInt("success");

                    if (success==1) {

                        // The expected shape is a "report" array of objects, each holding an int
                        // "service" and a "data" array of objects with "sendName", "amount" and
                        // "cost".
                        JSONArray jArray = j.getJSONArray("report");

                        serviceIds = new int[jArray.length()];

                        for(int i=0; i < jArray.length(); i++) {

                            JSONObject jObject = jArray.getJSONObject(i);
                            serviceIds[i] = jObject.getInt("service");

                            // Reset for each service so an id with no database match shows an
                            // empty name instead of the previous service's name.
                            serviceName = "";
                            Cursor c = dbHelper.queryServiceTitles(String.valueOf(serviceIds[i]));

                            // If the cursor returns several rows, the first column of the last row
                            // wins. The cursor is closed right after.
                            if(c.getCount() > 0) {
                                while(c.moveToNext()){
                                    serviceName = c.getString(0);
                                }

                            }
                            c.close();
                            // New rows are appended after anything already in the table, so each
                            // service's block follows the previous one.
                            tableTotalReport = (TableLayout) findViewById(R.id.table_total_report);
                            // Header row for the service: its name and the bold column labels
                            // "Amount" and "Cost".
                            TableRow tableRow = new TableRow(ReportDailyActivity.this);
                            tableRow.setBackgroundColor(getResources().getColor(R.color.service_bg_color));
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                            tableRow.setLayoutParams(layoutParams);

                            TextView sName = new TextView(ReportDailyActivity.this);
                            sName.setText(serviceName);
                            sName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            sName.setTypeface(null, Typeface.BOLD);
                            sName.setPadding(10, 5, 10, 5);
                            tableRow.addView(sName);

                            TextView amount = new TextView(ReportDailyActivity.this);
                            amount.setText("Amount");
                            amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            amount.setTypeface(null, Typeface.BOLD);
                            amount.setGravity(Gravity.RIGHT);
                            amount.setPadding(10, 5, 10, 5);
                            tableRow.addView(amount);

                            TextView cost = new TextView(ReportDailyActivity.this);
                            cost.setText("Cost");
                            cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            cost.setTypeface(null, Typeface.BOLD);
                            cost.setPadding(20, 5, 10, 5);
                            tableRow.addView(cost);

                            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams
                                    (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

                            tableTotalReport.addView(tableRow, tableRowParams);

                            // Sender rows for this service. An empty "data" array gives a header
                            // with no rows beneath it.
                            JSONArray jsonArray = jObject.getJSONArray("data");

                            amounts = new double[jsonArray.length()];
                            costs = new double[jsonArray.length()];
                            sendNames = new String[jsonArray.length()];

                            for(int j1=0; j1 < jsonArray.length(); j1++) {

                                JSONObject jsonObject1 = jsonArray.getJSONObject(j1);

                                sendNames[j1] = jsonObject1.getString("sendName");

                                amounts[j1] = jsonObject1.getDouble("amount");

                                costs[j1] = jsonObject1.getDouble("cost");

                                // Running totals across all services. For example, rows of 100
                                // amount and 95 cost, and 50 amount and 48 cost, give totals of
                                // 150 and 143, and a profit of 7 at the subtraction below.
                                totalAmount+=amounts[j1];

                                totalCost+=costs[j1];

                                TableRow tableRow1 = new TableRow(ReportDailyActivity.this);
                                TableLayout.LayoutParams tableRowParams1 = new TableLayout.LayoutParams
                                        (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
                                tableRow1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT));
                                tableRow1.setBackgroundColor(Color.WHITE);

                                // Striping restarts at index 0 for each service, so index 0, 2 and
                                // so on are white and 1, 3 and so on use odd_row_color. Each
                                // service's first sender row is therefore white.
                                if (j1 % 2 != 0) {

                                    tableRow1.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

                                } else {

                                    tableRow1.setBackgroundColor(Color.WHITE);
                                }

                                TextView sendNameView = new TextView(ReportDailyActivity.this);

                                sendNameView.setText(String.valueOf(sendNames[j1]));
                                sendNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                sendNameView.setPadding(10, 5, 10, 5);
                                tableRow1.addView(sendNameView);

                                TextView amountView = new TextView(ReportDailyActivity.this);

                                // String.valueOf on a double always prints a decimal part, so 100
                                // shows as "100.0".
                                amountView.setText(String.valueOf(amounts[j1]));
                                amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                amountView.setPadding(10, 5, 10, 5);
                                amountView.setGravity(Gravity.RIGHT);
                                tableRow1.addView(amountView);

                                TextView costView = new TextView(ReportDailyActivity.this);

                                costView.setText(String.valueOf(costs[j1]));
                                costView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                costView.setPadding(10, 5, 10, 5);
                                costView.setGravity(Gravity.RIGHT);
                                tableRow1.addView(costView);

                                tableTotalReport.addView(tableRow1, tableRowParams1);



                            }

                        }

                        // Computed only on success 1. Other codes leave the total and profit views
                        // untouched.
                        profit = totalAmount - totalCost;

                        totalAmountView.setText(String.valueOf(totalAmount));
                        totalCostView.setText(String.valueOf(totalCost));
                        profitView.setText(String.valueOf(profit));
                    }
                    else if(success == 0) {

                    }
                    else if(success == 2){
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportDailyActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else if(success == 3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportDailyActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else{
                        // Any code outside 0 to 3 is treated the same as code 2.
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportDailyActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Reached when decryption fails or a JSON key is missing or has the wrong
                    // type. Rows added before the failure stay in the table, and the totals are
                    // not shown.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(),
                            Toast.LENGTH_SHORT).show();
                    System.out.println("Exception :------->:: " + e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers connection failures and the 120 s timeout set below. There is no retry,
                // so this ends the attempt.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley calls this when it writes the form body, after fetchDailyReport has already
            // set payloadData.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to report url
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", payloadData);

                return params;

            }

        };

        // A new queue is made for each call. The finished listener stops it once this single
        // request completes, so its worker threads do not keep running.
        RequestQueue requestQueue = Volley
                .newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());

        // Set retry policy: 120 s timeout, no retries
        int socketTimeout = 120000;
        // 120000 ms timeout with 0 retries means exactly one attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,

                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        requestQueue.add(strReq);

    }

    /**
     * Hides the keyboard, takes the box text as the date without checking its format, then starts
     * a fresh ReportDailyActivity and finishes this one. KEY_to is not forwarded, so the new
     * screen always requests a single day.
     */
    public void generateDailyReport(View v) {
        InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        iMM.hideSoftInputFromWindow(dateEditText.getWindowToken(), 0);

        reportDate = dateEditText.getText().toString();
        Intent intent = new Intent(this, ReportDailyActivity.class);
        intent.putExtra("KEY_userKey", userKey);
        intent.putExtra("KEY_date",reportDate);
        intent.putExtra("KEY_subUserName",subUserName);
        startActivity(intent);
        finish();
    }
    /**
     * The picker always opens at today's date, not at the date already in the box.
     */
    public void showDatePicker() {
        InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        iMM.hideSoftInputFromWindow(dateEditText.getWindowToken(), 0);

        calendar = Calendar.getInstance();
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);

        datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogStyle,new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year1, int monthOfYear, int startDayOfMonth) {

                yearString = String.valueOf(year1);

                // DatePicker months are 0-based. monthOfYear 2 becomes "3" and then "03", and day
                // 7 becomes "07", giving a box text ending "-03-07".
                monthString=String.valueOf(monthOfYear+1);

                dayString = String.valueOf(startDayOfMonth);

                if(monthString.length()<2)
                    monthString = "0"+monthString;

                if(dayString.length()<2)
                    dayString = "0"+dayString;

                dateEditText.setText(yearString+"-"+monthString+"-"+dayString);

            }

        },year,month,dayOfMonth);

        datePickerDialog.show();
    }
    /**
     * Order matters here: the layout must be set before any findViewById, and the action bar
     * exists only after setSupportActionBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_daily);

        dbHelper = new RechargeDatabase(this);

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Loading...");

        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());

        // Checked once. If no network is found, no request is made and only a toast appears.
        hasInternet = connectionChecker.isNetworkAvailable();

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() must run before tabs are added to a TabHost found by id.
        tabHost.setup();

        TabHost.TabSpec ts1 = tabHost.newTabSpec("Daily Report");
        ts1.setContent(R.id.tab1);
        ts1.setIndicator("Daily Report");

        tabHost.addTab(ts1);

        TabHost.TabSpec ts = tabHost.newTabSpec("Reports");
        ts.setContent(R.id.tab2);
        ts.setIndicator("Reports");

        tabHost.addTab(ts);

        // Missing keys yield null for the strings and 0 for the ints.
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);

        brand = preferences.getString("KEY_brand", null);

        userName = preferences.getString("KEY_userName", null);

        userType = preferences.getInt("KEY_type", 0);

        deviceId = preferences.getString("KEY_deviceId", null);

        baseUrl = preferences.getString("KEY_url", null);

        lockStatus = preferences.getInt("KEY_lock", 0);

        // userKey is forwarded on every relaunch and on home navigation, so each screen passes it
        // along.
        Intent intent = getIntent();

        userKey = intent.getStringExtra("KEY_userKey");

        reportDate = intent.getStringExtra("KEY_date");

        reportTo = intent.getStringExtra("KEY_to");

        subUserName = intent.getStringExtra("KEY_subUserName");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // The title is set before setSupportActionBar so the action bar picks it up.
        toolbar.setTitle(brand);

        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        ImageView securityImageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        // Only the value 1 shows the secure icon. The default 0 and any other value show
        // no_security.
        if (lockStatus == 1) {

            securityImageView.setImageResource(R.drawable.secure);
        } else {
            securityImageView.setImageResource(R.drawable.no_security);
        }

        // Show the home button with its icon in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home icon starts SecondActivity in a cleared task, so Back does not return to this
        // report.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ReportDailyActivity.this, SecondActivity.class);

                intent.putExtra("KEY_userKey", userKey);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
            }
        });

        dateEditText = (EditText) findViewById(R.id.et_date);

        headerView = (TextView)findViewById(R.id.tv_header);

        totalAmountView = (TextView)findViewById(R.id.tv_total_amount);
        totalCostView = (TextView)findViewById(R.id.tv_total_cost);

        profitView = (TextView)findViewById(R.id.tv_profit);

        dateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Focus on the date box opens the picker. Losing focus only restores the normal
                // background.
                if (hasFocus) {

                    v.setBackgroundResource(R.drawable.edit_text_focused);

                    showDatePicker();
                } else {
                    v.setBackgroundResource(R.drawable.edit_text_normal);
                }

            }
        });

        // Built with this activity and the user key. The instance is not kept in a field.
        new SessionLoader(this, userKey);

        // The report loads automatically on creation, which is also how a relaunch from
        // generateDailyReport shows the new date.
        if (hasInternet) {

            fetchDailyReport();

        } else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

    }
}
