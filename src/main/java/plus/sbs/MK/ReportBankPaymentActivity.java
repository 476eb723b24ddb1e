/*
 * Shows the user's bank payment history as a list and opens a detail dialog when a row is tapped.
 * onCreate reads the brand, user name, device ID, base URL and lock flag from "MyPref" and the
 * user key from the launching intent, sets up two tabs, the toolbar, the progress dialog and the
 * list, then posts loadReports if the network check passed. loadReports posts the credentials to
 * the payReport endpoint, decrypts the reply with CryptoHelper, and fills eight parallel arrays
 * and the adapter's item list from its "report" array. The row click handler reads those arrays by
 * list position, so array index i and list item i must describe the same payment.
 */
package plus.sbs.MK;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportBankPaymentActivity extends AppCompatActivity {
    /**
     * Taken from the launching intent and passed to the request, to SessionLoader and
     * ServiceListController, and back to SecondActivity on home navigation.
     */
    private String userKey;
    private String brand, userName, deviceId;
    private String url;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    /**
     * A value of 1 selects the secure icon; any other value, including the default 0, selects the
     * no-security icon.
     */
    private int lockStatus;
    private RecyclerView recyclerView;
    protected Handler handler;
    private BankPayAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so items added here show up after
     * notifyDataSetChanged.
     */
    private ArrayList<BankPayItem> reportItems;
    private NetworkChecker connectionDetector;
    private Boolean isConnected = false;
    private RechargeDatabase dbHelper;
    /**
     * Parallel arrays indexed by row position; they are null until a load returns code 1.
     */
    private String[] amounts, charges, details, notes, updatedDates,
            createdDates, shortNames;
    private int[] statuses;


    /**
     * Fetches the report for the stored user and device, then fills the arrays and list on code 1
     * or routes the user by the other codes.
     */
    private void loadReports() {
        Map<String, String> params = new HashMap<String, String>();
        progressDialog.show();
        String REPORT_URL = url + "/payReport";
        // POST request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REPORT_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // the response body is encrypted
                    CryptoHelper cipher = new CryptoHelper();
                    // The body is decrypted before JSON parsing; a decryption or parse failure
                    // throws into the catch below.
                    String msg = new String(cipher.decrypt(response));
                    JSONObject jsonObject = new JSONObject(msg);
                    int code = jsonObject.getInt("success");
                    if (code == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("report");
                        // All arrays are sized to the report length and replace any earlier ones;
                        // three entries give indices 0 to 2.
                        amounts = new String[jsonArray.length()];
                        charges = new String[jsonArray.length()];
                        details = new String[jsonArray.length()];
                        notes = new String[jsonArray.length()];
                        updatedDates = new String[jsonArray.length()];
                        createdDates = new String[jsonArray.length()];
                        shortNames = new String[jsonArray.length()];
                        statuses = new int[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            amounts[i] = object.getString("amount");
                            charges[i] = object.getString("charge");
                            details[i] = object.getString("details");
                            notes[i] = object.getString("note");
                            updatedDates[i] = object.getString("updated");
                            createdDates[i] = object.getString("created");
                            shortNames[i] = object.getString("short_name");
                            statuses[i] = object.getInt("status");
                            // Each item is built from the values just stored at index i, so
                            // adapter row i and array index i match.
                            reportItems.add(new BankPayItem(amounts[i], charges[i], details[i], notes[i], updatedDates[i], createdDates[i], shortNames[i], statuses[i]));
                        }
                        // Notified once after the loop, so the list redraws a single time for the
                        // whole batch.
                        adapter.notifyDataSetChanged();
                    } else if (code == 0) {
                        // Code 0 shows the server's message and leaves the screen, possibly with
                        // an empty list.
                        String msg1 = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), msg1, Toast.LENGTH_SHORT).show();
                    } else if (code == 2) {
                        // Codes 2 and 3 and any unknown code each show a message and clear the
                        // task to FakeActivity.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (code == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Also catches a missing key or a non-integer "status" in any entry; items
                    // added before the failing entry stay in the list, but the adapter is not
                    // notified.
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;
            }
        };

        // A new queue per load; 120 s timeout and no retries, as configured next.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout, no retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bank_payment);

        dbHelper = new RechargeDatabase(this);
        handler = new Handler();
        reportItems = new ArrayList<BankPayItem>();

        // A TabHost found by ID needs setup() before tabs are added.
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();

        // The first tab shows the tab1 container under "Bank Report"; the second shows tab2 under
        // "Reports".
        TabHost.TabSpec spec = host.newTabSpec("Bank Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Bank Report");
        host.addTab(spec);

        TabHost.TabSpec spec3 = host.newTabSpec("Reports");
        spec3.setContent(R.id.tab2);
        spec3.setIndicator("Reports");
        host.addTab(spec3);

        SharedPreferences prf = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prf.getString("KEY_brand", null);
        userName = prf.getString("KEY_userName", null);
        deviceId = prf.getString("KEY_deviceId", null);
        url = prf.getString("KEY_url", null);
        lockStatus = prf.getInt("KEY_lock", 0);
        // Null if the launching intent did not include the extra.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // use the toolbar as the action bar
        setSupportActionBar(toolbar);

        // The lock icon lives inside the toolbar layout, so it is looked up from the toolbar.
        ImageView imgLock = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        imgLock.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);

        // The home button shows a home icon and, instead of finishing, starts SecondActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user key goes with it, and the cleared task leaves nothing to return to.
                Intent intent = new Intent(ReportBankPaymentActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Must exist before the posted load runs, because loadReports shows it at once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        // Checked only once; if offline now, the list stays empty until the screen is opened
        // again.
        isConnected = connectionDetector.isNetworkAvailable();
        // Neither instance is kept in a field; nothing in this class uses them afterward.
        new SessionLoader(this, userKey);
        new ServiceListController(this, userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bank_pay);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares reportItems, which starts empty.
        adapter = new BankPayAdapter(this, reportItems);
        recyclerView.setAdapter(adapter);
        // Posting to the view's queue delays the load until after onCreate returns, on the main
        // thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    loadReports();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Rows exist only after a successful load, which is what fills the arrays read here.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Values are copied out of the parallel arrays at the tapped position.
                String amt = amounts[position];
                String chrg = charges[position];
                String detls = details[position];
                String nt = notes[position];
                String updatedD = updatedDates[position];
                String createdD = createdDates[position];
                String shortName = shortNames[position];
                final int statuz = statuses[position];

                // The dialog cannot be cancelled, so it closes only through the close button.
                final Dialog dialog = new Dialog(ReportBankPaymentActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_details_bank_payment);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(false);
                dialog.show();

                // Copying the current attributes keeps everything else as it is; the final size is
                // full width with height fitted to the content, replacing the full-height
                // setLayout above.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                TextView service = (TextView) dialog.findViewById(R.id.tv_service);
                TextView accountNumber = (TextView) dialog.findViewById(R.id.tv_acc_number);
                TextView amount = (TextView) dialog.findViewById(R.id.tv_amount);
                TextView charge = (TextView) dialog.findViewById(R.id.tv_charge);
                TextView status = (TextView) dialog.findViewById(R.id.tv_status);
                TextView submitDate = (TextView) dialog.findViewById(R.id.tv_submit);
                TextView updatedDate = (TextView) dialog.findViewById(R.id.tv_update);
                TextView note = (TextView) dialog.findViewById(R.id.tv_note);
                TextView details = (TextView) dialog.findViewById(R.id.tv_details);
                Button close = (Button) dialog.findViewById(R.id.btn_close);

                // The header text is fixed, and the account-number view shows the short_name
                // value.
                service.setText("Bank Payment Details");
                accountNumber.setText(shortName);
                amount.setText(amt);
                charge.setText(chrg);
                submitDate.setText(createdD);
                updatedDate.setText(updatedD);
                note.setText(nt);
                details.setText(detls);

                // Status 0 maps to Pending, 4 to Complete and 5 to Cancel, each with its own
                // color; any other value leaves the status view as the layout defines it.
                if(statuz == 0) {
                    status.setText("Pending");
                    status.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.pending_color));
                }
                if(statuz == 4) {
                    status.setText("Complete");
                    status.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.completed_color));
                }
                if(statuz == 5) {
                    status.setText("Cancel");
                    status.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.canceled_color));
                }

                // Dismissing drops the dialog; each tap builds a new one.
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }));
    }
}
