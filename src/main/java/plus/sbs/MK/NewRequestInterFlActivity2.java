/*
 * Lists the operators offered in one country as a three-column grid and opens the next request
 * step for the operator the user taps. onCreate reads the user profile from the "MyPref"
 * preferences and the service and country from the launching intent, then builds the tabs, toolbar
 * and grid. It calls loadOperators only when a network is available. loadOperators posts an
 * encrypted request, decrypts the reply, and fills the parallel opId/opName/opPid arrays and the
 * operatorItems list in the same order, starting a flag image download for each operator on the
 * way. A tap on grid position n reads index n of those arrays, so taps depend on a handled success
 * reply.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestInterFlActivity2 extends AppCompatActivity {

    // OperatorItem Array
    private ArrayList<OperatorItem> operatorItems;
    private OperatorListAdapter adapter_operator;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean connected = false;

    /**
     * Parallel arrays rebuilt from each successful reply; index i in all three describes the
     * operator shown at grid position i.
     */
    private String[] opId;
    private String[] opName;
    private String[] opPid;
    /**
     * Hex form of the encrypted request body; loadOperators sets it before queuing the request,
     * and getParams reads it when Volley builds the body.
     */
    private String payload;

    private Toolbar toolbar;

    private RechargeDatabase dbHelper;

    private int lockState;
    private String brand;
    private String balance;
    private String userKey, serviceName, countryId, countryName;
    private int serviceId;

    private int id, userType;
    private String userName, deviceId, baseUrl;

    /**
     * Prefix for flag downloads; downloadFlag appends the normalised operator code plus ".png".
     */
    private String flagBaseUrl = "https://cdn.example/img/flags/";

    private List<String> operatorNamesList = new ArrayList<String>();
    private List<Integer> operatorCodesList = new ArrayList<Integer>();
    private List<Integer> pidsList = new ArrayList<Integer>();


    /**
     * Makes sure a flag image for the given code exists under <external
     * storage>/Android/data/<package>/images, creating that folder first if needed. A missing file
     * is downloaded only when more than 1 MB of external storage is free; otherwise the user sees
     * a low-memory toast and no download starts. An existing file is never downloaded again.
     */
    private void ensureFlagImage(final String filename) {
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext().getPackageName() + "/images";
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }

        final String filePath = dirPath + "/" + filename + ".png";

        File file = new File(filePath);
        if (!file.exists()) {
            // freeStorageMb returns megabytes as a float, so 1.5 passes this check and exactly 1.0
            // does not.
            if (freeStorageMb() > 1) {
                downloadFlag(dirPath, filename);
            } else {
                Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an asynchronous download of flagBaseUrl + filename + ".png" into dirPath under the
     * same file name, so a later ensureFlagImage call finds it by that path.
     */
    private void downloadFlag(final String dirPath, final String filename) {
        final String fileName = filename+".png";
        AndroidNetworking.download(flagBaseUrl + fileName, dirPath, fileName).build().startDownload(new DownloadListener() {
            // The library has already written the file into dirPath by this point, so nothing more
            // is needed here.
            @Override
            public void onDownloadComplete() {

            }

            // Deletes any partly written file on failure, so the exists() check in ensureFlagImage
            // misses it and the next load tries the download again.
            @Override
            public void onError(ANError error) {
                // Remove a partially downloaded file
                String filePath = dirPath + "/" + fileName;
                File file = new File(filePath);
                if (file.exists()){
                    file.delete();
                }
            }
        });
    }



    // Load OPERATORS
    private void loadOperators() {

        // POST parameters payload
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("KEY_USERNAME", String.valueOf(userName));
        postParam.put("KEY_USERLEVEL", String.valueOf(userType));
        postParam.put("KEY_COUNTRY", countryId);

        // The plaintext that gets encrypted is the HashMap's toString form, such as
        // "{KEY_COUNTRY=..., KEY_USERNAME=..., ...}". The key order in it depends on HashMap.
        try {
            // Encrypt data on the fly
            CryptoHelper crypto = new CryptoHelper();
            byte[] byteData = crypto.encrypt(postParam.toString());
            payload = CryptoHelper.bytesToHex(byteData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        // The dialog cannot be cancelled, so every branch of both listeners below has to dismiss
        // it.
        progressDialog.show();
        // Prepare the Request
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                baseUrl + "/intOptList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Response handling
                        try {


                            CryptoHelper crypto = new CryptoHelper();
                            byte[] byteData = crypto.decrypt(response);
                            String decrypt = new String(byteData);
                            // The decrypted bytes become a string with the platform default
                            // charset and are then parsed as one JSON object.
                            JSONObject responseObj = new JSONObject(decrypt);
                            // Codes: 1 lists the operators, 0 means there are none, 3 means the IP
                            // is blocked, and 2 or any other value is handled as a time-out. Codes
                            // 2, 3 and other values all send the user to FakeActivity.
                            int success = responseObj.getInt("success");
                            if (success == 1) {

                                // Each entry must have "oid", "name" and "pid". A missing key
                                // makes getString throw, which the catch below turns into a toast.
                                JSONArray temp = responseObj.getJSONArray("oparator");

                                opId = new String[temp.length()];
                                opName = new String[temp.length()];
                                opPid = new String[temp.length()];

                                for (int i = 0; i < temp.length(); i++) {

                                    final JSONObject operator = temp.getJSONObject(i);

                                    opId[i] = operator.getString("oid");
                                    opName[i] = operator.getString("name");
                                    opPid[i] = operator.getString("pid");

                                    // Fetch the operator's image and add the operator to the list
                                    final String operatorCodeF  = opName[i].toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
                                    ensureFlagImage(operatorCodeF);
                                    operatorItems.add(new OperatorItem(opId[i], opName[i]));
                                }

                                // A new adapter is attached on each success, over the
                                // operatorItems list filled in the loop above.
                                adapter_operator = new OperatorListAdapter(NewRequestInterFlActivity2.this, operatorItems);
                                recyclerView.setAdapter(adapter_operator);
                                adapter_operator.notifyDataSetChanged();

                                TextView textView = (TextView) findViewById(R.id.tv_operator);
                                textView.setText(countryName+" > Choose Operator:");


                                progressDialog.dismiss();

                            } else if (success == 0) {
                                progressDialog.dismiss();
                                Toast.makeText(NewRequestInterFlActivity2.this, "No Operator", Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                // The new-task and clear-task flags empty the back stack, so Back
                                // cannot return to this screen.
                                Intent intent = new Intent(NewRequestInterFlActivity2.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success == 3) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestInterFlActivity2.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestInterFlActivity2.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(NewRequestInterFlActivity2.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            // Volley calls this for network failures, HTTP errors and the time-out set below.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling
                progressDialog.dismiss();
                Toast.makeText(NewRequestInterFlActivity2.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }
        ) {

            // Volley calls getParams to build the form-encoded POST body. The server receives the
            // user key, the device id and the encrypted payload as three form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("KEY_USERKEY", userKey);
                headers.put("KEY_DEVICE", deviceId);
                headers.put("KEY_DATA", payload);
                return headers;
            }
        };



        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Set the Time Out
        int socketTimeout = 120000;
        // Waits up to 120000 ms (120 s). The retry count of 0 means a time-out goes straight to
        // the error listener without a second attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);

    }

    /**
     * Returns free external storage in megabytes (bytes / 1048576). API 18 and later use the long
     * getters. Older APIs cast to long before multiplying so that the product cannot overflow an
     * int. Example: 1000 free blocks of 4096 bytes give 4,096,000 bytes, about 3.9 MB.
     */
    private float freeStorageMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long sdAvailSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdAvailSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            sdAvailSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        return sdAvailSize / 1048576f;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_inter_fl_activity2);

        dbHelper=new RechargeDatabase(this);

        // Initializing the OperatorItem list
        operatorItems = new ArrayList<OperatorItem>();

        // The defaults are null or 0 when the login data was never stored.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Get User Info from Shared preferences
        id = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);

        brand = pref.getString("KEY_brand", null);
        balance = pref.getString("KEY_balance", null);
        baseUrl = pref.getString("KEY_url", null);


        lockState = pref.getInt("KEY_lock", 0);

        // The service and country come from the previous step's intent and are passed on unchanged
        // to the next step.
        Intent i = getIntent();
        userKey = i.getStringExtra("KEY_userKey");
        serviceId = i.getIntExtra("KEY_serviceId", 0);
        serviceName = i.getStringExtra("KEY_serviceName");
        countryId = i.getStringExtra("KEY_countryId");
        countryName = i.getStringExtra("KEY_countryName");

        // Two tabs: the first is labelled with the service name and holds tab1, and the second is
        // "Reports" and holds tab2.
        TabHost tabHost =  findViewById(R.id.tabHost);
        tabHost.setup();

        // Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec(serviceName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        tabHost.addTab(spec);

        // Tab 2
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // A KEY_lock value of 1 shows the secure icon, and any other value shows the unsecured
        // one.
        imageView.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);

        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home button reopens SecondActivity with the user key and clears the task, so this
        // screen is not kept on the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewRequestInterFlActivity2.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // Initialize progress dialog
        progressDialog = new ProgressDialog(this);
        // The dialog is created here, before loadOperators runs below, because loadOperators shows
        // it at once.
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Network checking
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only once, at creation; without a network the grid stays empty
        // and only a toast is shown.
        connected = networkChecker.isNetworkAvailable();
        new SessionLoader(NewRequestInterFlActivity2.this, userKey);
        new ServiceListController(NewRequestInterFlActivity2.this, userKey);


        // Grid with three columns. The RecyclerView must be set up before a reply can arrive,
        // because the response handler attaches the adapter to it.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_operator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);



        if (connected) {
            loadOperators();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
        }

        // Open the next step for the selected operator
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(NewRequestInterFlActivity2.this, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // position indexes the arrays from the latest successful reply, in the same order
                // as operatorItems.
                String selectedOpId = opId[position];
                String selectedOpName = opName[position];
                String selectedOpPid = opPid[position];

                // The next step receives everything this screen received, plus the chosen
                // operator's oid, name and pid.
                Intent intent = new Intent(NewRequestInterFlActivity2.this, NewRequestInterFlActivity3.class);
                intent.putExtra("KEY_userKey" ,userKey);
                intent.putExtra("KEY_serviceId", serviceId);
                intent.putExtra("KEY_serviceName", serviceName);
                intent.putExtra("KEY_countryId", countryId);
                intent.putExtra("KEY_countryName", countryName);
                intent.putExtra("KEY_operatorCode", selectedOpId);
                intent.putExtra("KEY_operatorName", selectedOpName);
                intent.putExtra("KEY_pId", selectedOpPid);
                startActivity(intent);
            }
        }));

    }
}
