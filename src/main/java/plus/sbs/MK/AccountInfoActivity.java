/*
 * Lists the bank accounts the server returns for the user and opens PaymentReqActivity for the
 * account that is tapped. Setup mirrors the access-log screen: preferences and intent values, two
 * tabs, a toolbar whose home button returns to SecondActivity, and a single network check. A
 * posted task then sends user key, device id and user name as plain request parameters to
 * getAccounts and decrypts the reply. Each account is stored both in parallel arrays indexed by
 * row and as an AccountInfo in the list shared with the adapter; the click handler reads the
 * arrays by position to fill the next screen's extras.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class AccountInfoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView accountList;
    private Boolean connected=false;
    private AccountInfoAdapter accountAdapter;
    /**
     * Parallel arrays where index i matches row i, because the fetch loop fills them and the
     * accounts list together in the same order.
     */
    private String[] accountIds,accountNames, accountNumbers, bankNames, shortNames;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Shared with AccountInfoAdapter, so appending here and then notifyDataSetChanged update the
     * list; this class never clears it.
     */
    private ArrayList<AccountInfo> accounts;
    private String userKey, brand, userName, deviceId, baseUrl;
    /**
     * A value of 1 shows the secure icon; the default 0 and any other value show the no-security
     * icon.
     */
    private int lockStatus;
    private RechargeDatabase dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        dbHelper = new RechargeDatabase(this);
        accounts = new ArrayList<>();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so only the response and error callbacks close it.
        progressDialog.setCancelable(false);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Payment Request");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Payment Request");
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);


        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = prefs.getString("KEY_userName",null);
        deviceId = prefs.getString("KEY_deviceId",null);
        brand = prefs.getString("KEY_brand", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);
        // Taken from the launching intent and forwarded to SessionLoader, ServiceListController,
        // the request and both navigation intents.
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
                Intent intent = new Intent(AccountInfoActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        networkChecker = new NetworkChecker(getApplicationContext());
        // Evaluated once here; the posted task uses this value and does not check again.
        connected = networkChecker.isNetworkAvailable();
        // Neither instance is stored, so anything they do happens in their constructors.
        new SessionLoader(this,userKey);
        new ServiceListController(this,userKey);

        accountList = (RecyclerView) findViewById(R.id.recycler_view_acc);
        accountList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        accountList.setLayoutManager(mLayoutManager);
        accountAdapter = new AccountInfoAdapter(this, accounts);
        accountList.setAdapter(accountAdapter);
        // Defers the fetch to a later turn of the main thread's queue, after onCreate has
        // returned.
        accountList.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    fetchAccounts();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tapping an account opens the payment request screen for it
        accountList.addOnItemTouchListener(new RecyclerTouchListener(this, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rows exist only once a successful fetch has filled the accounts list, and by
                // then these arrays hold the matching values at the same position.
                String accId = accountIds[position];
                String accName = accountNames[position];
                String accNumber = accountNumbers[position];
                String bankName = bankNames[position];
                Intent intent = new Intent(AccountInfoActivity.this, PaymentReqActivity.class);
                // The receiving screen gets the user key plus the account's id, name, number and
                // bank name; the short name is not passed.
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_accId", accId);
                intent.putExtra("KEY_accName", accName);
                intent.putExtra("KEY_accNumber", accNumber);
                intent.putExtra("KEY_bankName", bankName);
                startActivity(intent);
            }
        }));
    }

    /**
     * Always shows the dialog, then queues the request. Unlike the access-log fetch, nothing is
     * encrypted on the way out; only the response is decrypted.
     */
    private void fetchAccounts() {

        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                baseUrl + "/getAccounts",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Closed first, so every branch below, including those that leave the
                        // screen, starts with the dialog gone.
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String decrypted = new String(cryptoHelper.decrypt(response));
                            JSONObject jObj = new JSONObject(decrypted);
                            int success = jObj.getInt("success");
                            // Code 1 carries the account list; 0 carries a server message; 2, 3
                            // and any other value clear the task and open FakeActivity.
                            if (success == 1) {
                                JSONArray jsonArray = jObj.getJSONArray("account");
                                // Reallocated on each success, so the arrays hold only the latest
                                // response while accounts keeps its earlier items.
                                accountIds = new String[jsonArray.length()];
                                accountNames = new String[jsonArray.length()];
                                accountNumbers = new String[jsonArray.length()];
                                bankNames = new String[jsonArray.length()];
                                shortNames = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    accountIds[i] = jsonObject.getString("id");
                                    accountNames[i] = jsonObject.getString("acc_name");
                                    accountNumbers[i] = jsonObject.getString("acc_number");
                                    bankNames[i] = jsonObject.getString("bank_name");
                                    shortNames[i] = jsonObject.getString("short_name");
                                    // AccountInfo gets only the name, number and bank; the id and
                                    // short name remain in the arrays.
                                    accounts.add(new AccountInfo(accountNames[i], accountNumbers[i], bankNames[i]));
                                }
                                accountAdapter.notifyDataSetChanged();
                            } else if (success == 0) {
                                // A code-0 reply without an "error" key throws here and ends in
                                // the catch, which toasts the exception text.
                                String errorMsg = jObj.getString("error");
                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            } else if(success == 2){
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else{
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors close the dialog and toast the error; there is no
                // retry.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;
            }

        };

        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout, no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(strReq);

    }
}
