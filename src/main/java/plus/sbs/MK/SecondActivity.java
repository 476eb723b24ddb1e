/*
 * Main screen after login: reads cached session values from the "MyPref" preferences, builds a
 * three-column service grid from the local service table plus a three-entry reseller menu, and
 * posts to the dashboard endpoint to refresh balance and profile. The dashboard reply decides what
 * happens next: an expired password or PIN opens a change screen, a near expiry shows a reminder,
 * and a notice can pop up, each reminder gated by a one-shot preference flag reset to 0 once
 * shown. The device lock flow runs reminder dialog, then lock dialog, then an encrypted POST that
 * stores the new lock state. Every request gets its own Volley queue with a 120-second timeout and
 * no retries, and its reply is decrypted with CryptoHelper and read through a "success" code.
 * Codes 2, 3 and any unknown code send the user to FakeActivity in a cleared task.
 */
package plus.sbs.MK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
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

import org.json.JSONObject;

public class SecondActivity extends AppCompatActivity
{

    /**
     * Hex string built by submitDeviceLock just before its request is queued; Volley reads it
     * later from getParams, so it carries the data of the most recent lock submission.
     */
    private String encryptedData;
    /**
     * The initial values are overwritten in onCreate by preference reads whose default is null, so
     * balance, userName, fullName, email, deviceId and baseUrl are null when a key was never
     * stored; balance, fullName, email and mobile are replaced again by a successful dashboard
     * reply.
     */
    private String userName = "", userKey, balance = "0.00", fullName = "",
            email = "", mobile = "", deviceId, baseUrl, brand, notice = "";
    /**
     * pinDays and passDays come from the dashboard reply. lockStatus is KEY_lock read once at
     * creation, currentLockState is KEY_lock reread each time the lock dialog opens, and lockState
     * is the choice being submitted. The four dialog flags are one-shot switches: above 0 means
     * show once, after which the preference is set to 0.
     */
    private int pinDays, passDays, userLevel, lockStatus, currentLockState, lockState, lockReminderState,
            deviceDialogFlag, passDialogFlag, pinDialogFlag, noticeDialogFlag;
    /**
     * One dialog shared by all three requests; every response and error path dismisses it, because
     * it is not cancelable by the user.
     */
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Connectivity snapshot taken in onCreate and retaken on each options-menu selection; the grid
     * click handler and the lock dialog read whichever value was taken last.
     */
    private Boolean online = false;
    /**
     * Kept as fields so that button listeners, which are created before builder.create(), can
     * still cancel the dialog they belong to.
     */
    private AlertDialog deviceLockDialog, reminderDialog, lockDialog;
    private CheckBox lockCheckBox;
    private TextView nameText, emailText, lockTitleText, balanceText;
    private EditText pinEditText;
    private String lockPin;
    private TextInputLayout pinInputLayout;
    private MenuItem noticeMenuItem;
    private GridView gridView;
    private ResellerMenuAdapter gridAdapter;
    private DashboardAdapter dashboardAdapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RechargeDatabase dbHelper;
    /**
     * The title order fixes the positions the reseller grid listener switches on: 0 adds a
     * reseller, 1 opens history, 2 lists resellers.
     */
    private String[] serviceNames, menuTitles = {"Add Reseller", "History", "Resellers"};
    /**
     * Parallel arrays indexed by dashboard tile position; they stay null when the service table is
     * empty.
     */
    private Integer[] serviceIds, serviceEnabled, countryIds;

    /**
     * Prefix for flag image downloads; downloadFlagImage appends the file name plus ".png".
     */
    private String flagBaseUrl = "https://cdn.example/img/flags/";
    private Toolbar toolbar;
    /**
     * Accumulators for cursor rows before they are turned into the parallel arrays.
     */
    private List<String> serviceLabels = new ArrayList<String>();
    private List<Integer> serviceIdList = new ArrayList<Integer>();
    private List<Integer> serviceFlagList = new ArrayList<Integer>();
    private List<Integer> countryIdList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        // Opened here only to read the service table below.
        dbHelper = new RechargeDatabase(this);
        // Initializing Tab Host
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        // setup() must run before tabs are added when the TabHost is not hosted by a TabActivity.
        tabs.setup();

        TabHost.TabSpec spec1 = tabs.newTabSpec("Dashboard");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Dashboard");
        tabs.addTab(spec1);

        TabHost.TabSpec spec3 = tabs.newTabSpec("Reports");
        spec3.setContent(R.id.tab2);
        spec3.setIndicator("Reports");
        tabs.addTab(spec3);

        // Cached session values from login. Missing strings come back null and missing ints come
        // back 0, so an unset KEY_type means the lowest user level.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);

        balance = pref.getString("KEY_balance", null);
        userName = pref.getString("KEY_userName", null);
        fullName = pref.getString("KEY_fullName", null);
        email = pref.getString("KEY_email", null);
        deviceId = pref.getString("KEY_deviceId", null);
        baseUrl = pref.getString("KEY_url", null);
        userLevel = pref.getInt("KEY_type", 0);
        lockStatus = pref.getInt("KEY_lock", 0);
        lockReminderState = pref.getInt("KEY_lock_reminder", 0);
        deviceDialogFlag = pref.getInt("dialog_device", 0);
        passDialogFlag = pref.getInt("dialog_pass", 0);
        pinDialogFlag = pref.getInt("dialog_pin", 0);
        noticeDialogFlag = pref.getInt("dialog_notice", 0);

        // The session key arrives with the launching intent rather than from preferences, and is
        // forwarded to every started activity and sent with every request.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // The toolbar icon reflects KEY_lock only as read here at creation; a later lock or unlock
        // does not redraw it in this activity.
        if (lockStatus == 1) {
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here; loadDashboard and the grid listener rely on this
        // value until a menu item is selected.
        online = networkChecker.isNetworkAvailable();

        // Built with the activity and the session key; no reference to the created object is kept.
        new SessionLoader(SecondActivity.this, userKey);

        balanceText = (TextView) findViewById(R.id.user_balance);
        nameText = (TextView) findViewById(R.id.user_name);
        emailText = (TextView) findViewById(R.id.email);

        // Columns are read by position: 0 label, 1 service id, 2 enabled flag, 3 country id.
        Cursor cursor = dbHelper.queryServices();
        // looping through entire data
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Extract data.
                String srvLabel = cursor.getString(0);
                int srvId = cursor.getInt(1);
                int srvFlag = cursor.getInt(2);
                int countryId = cursor.getInt(3);

                serviceLabels.add(srvLabel);
                serviceIdList.add(srvId);
                serviceFlagList.add(srvFlag);
                countryIdList.add(countryId);
            }

            // When any row has service id 8, an extra "Package" tile with id 8, enabled 1 and
            // country 0 is appended last. Example: rows "Flexi" (id 3) and "International" (id 8)
            // give three tiles, with "Package" at index 2.
            if (serviceIdList.contains(8)) {
                serviceLabels.add("Package");
                serviceIdList.add(8);
                serviceFlagList.add(1);
                countryIdList.add(0);
            }

            // The lists become arrays in the same order, so adapter position k maps to index k in
            // all four arrays used by the click listener.
            serviceNames = serviceLabels.toArray(new String[serviceLabels.size()]);
            serviceIds = serviceIdList.toArray(new Integer[serviceIdList.size()]);
            serviceEnabled = serviceFlagList.toArray(new Integer[serviceFlagList.size()]);
            countryIds = countryIdList.toArray(new Integer[countryIdList.size()]);

            for (int k = 0; k < serviceNames.length; k++) {
                // Image file name is the lowercased label with spaces removed, e.g. "Bill Pay"
                // becomes "billpay", looked up as billpay.png.
                String fileName = serviceNames[k].toLowerCase().replaceAll(" ", "");
                cacheFlagImage(fileName);
            }
        } else {
            // With an empty table the arrays stay null, buildDashboardItems returns no tiles, and
            // no click can reach the listener's array reads.
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_SHORT).show();
        }
        // Closed on both branches, after the rows have been copied.
        cursor.close();

        // Grid layout for the dashboard
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_dash);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // create an Object for Adapter
        dashboardAdapter = new DashboardAdapter(this, buildDashboardItems());
        // set the adapter object to the Recyclerview
        recyclerView.setAdapter(dashboardAdapter);
        dashboardAdapter.notifyDataSetChanged();

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A flag of 0 (or below) marks the service disabled; the tap then only
                        // shows a toast with its name.
                        if (serviceEnabled[position] > 0) {
                            String serviceName = serviceNames[position];
                            int serviceId = serviceIds[position];
                            int countryId = countryIds[position];
                            Intent intent;

                            // Routing order: country id 50 goes to the flexi screen with the
                            // shared extras, any other positive country id goes to the
                            // international screen with country extras, and country 0 is routed by
                            // service id.
                            if (countryId == 50) {
                                intent = new Intent(SecondActivity.this, NewRequestFlActivity.class);
                            } else if (countryId > 0) {
                                // This branch puts the three shared extras itself plus the country
                                // ones, then returns so the shared block below is skipped.
                                intent = new Intent(SecondActivity.this, NewRequestInterFlActivity2.class);

                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", serviceId);
                                intent.putExtra("KEY_serviceName", serviceName);
                                // The country id travels as a String, while the service id is sent
                                // as an int.
                                intent.putExtra("KEY_countryId", String.valueOf(countryId));
                                intent.putExtra("KEY_countryName", serviceName);

                                startActivity(intent);
                                return;
                            } else {
                                // Service ids 1, 2 and 4 each have their own screen; id 8 depends
                                // on the label; any other id falls through to the flexi screen.
                                if (serviceId == 1) {
                                    intent = new Intent(SecondActivity.this, NewRequestSmsActivity.class);
                                } else if (serviceId == 2) {
                                    intent = new Intent(SecondActivity.this, NewRequestCardActivity.class);
                                } else if (serviceId == 4) {
                                    intent = new Intent(SecondActivity.this, NewRequestBillPayActivity.class);
                                } else if ((serviceId == 8) && (serviceName != "Package")) {
                                    intent = new Intent(SecondActivity.this, NewRequestInterFlActivity1.class);
                                } else if ((serviceId == 8) && (serviceName == "Package")) {
                                    intent = new Intent(SecondActivity.this, NewRequestForPackActivity1.class);
                                } else {
                                    intent = new Intent(SecondActivity.this, NewRequestFlActivity.class);
                                }
                            }

                            // Extras shared by every non-international route: session key, service
                            // id and label.
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceId);
                            intent.putExtra("KEY_serviceName", serviceName);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), serviceNames[position] + " is disabled.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }));

        gridView = (GridView) findViewById(R.id.gridView1);
        // The reseller menu uses the three fixed titles; its positions match menuTitles.
        gridAdapter = new ResellerMenuAdapter(this, R.layout.item_grid_bar, buildMenuItems());
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Uses the connectivity value from the most recent check; offline, every position
                // only shows a toast.
                if (online) {
                    if (position == 0) {
                        // Adding resellers and listing them need a level above 1, while history is
                        // open to all levels. With an unset KEY_type the level is 0, so both are
                        // refused.
                        if (userLevel > 1) {
                            Intent intent = new Intent(SecondActivity.this, ResellerAddActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), "You have no permission.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (position == 1) {
                        Intent intent = new Intent(SecondActivity.this, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        // History opens with "0" for number, from and to, passed as strings.
                        intent.putExtra("KEY_number", "0");
                        intent.putExtra("KEY_from", "0");
                        intent.putExtra("KEY_to", "0");
                        startActivity(intent);
                    }
                    if (position == 2) {
                        if (userLevel > 1) {
                            Intent intent = new Intent(SecondActivity.this, ResellersActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), "You have no permission.", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The dashboard is only requested when online at creation; otherwise the header keeps the
        // cached values and no expiry or notice checks run.
        if (online) {
            loadDashboard();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // The lock reminder needs all three: account unlocked, the user has not ticked the skip
        // box (KEY_lock_reminder 0), and the one-shot flag set. The flag is written back as 0
        // straight away, so a later onCreate will not show it again unless that preference is set
        // above 0 again.
        if (lockStatus == 0 && lockReminderState == 0 && deviceDialogFlag > 0) {
            showDeviceLockReminder();
            SharedPreferences pref2 = getSharedPreferences("MyPref", MODE_PRIVATE);
            SharedPreferences.Editor editor2 = pref2.edit();
            editor2.putInt("dialog_device", 0);
            editor2.commit();
        }
    }

    /**
     * Builds one tile per service in array order, so a tile's adapter position equals the index
     * the click listener reads; with no services loaded it returns an empty list.
     */
    private ArrayList<ServiceItem> buildDashboardItems() {
        ArrayList<ServiceItem> buttons = new ArrayList<ServiceItem>();

        // no services were loaded when the service table is empty
        if (serviceIds == null) {
            return buttons;
        }
        for (int l = 0; l < serviceIds.length; l++) {
            buttons.add(new ServiceItem(serviceIds[l], serviceNames[l]));
        }
        return buttons;
    }

    /**
     * One TextHolder per menu title, in title order.
     */
    private ArrayList<TextHolder> buildMenuItems() {
        ArrayList<TextHolder> list = new ArrayList<TextHolder>();

        for (int l = 0; l < menuTitles.length; l++) {
            list.add(new TextHolder(menuTitles[l]));
        }
        return list;
    }

    /**
     * Makes sure a flag PNG for the given name exists under the app's folder on external storage.
     * The directory is created when missing, and a download starts only when the file is absent
     * and more than 1 MB is free. Example: "billpay" maps to
     * <external>/Android/data/<package>/images/billpay.png.
     */
    private void cacheFlagImage(String fileName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + getApplicationContext().getPackageName() + "/images";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String filePath = path + "/" + fileName + ".png";
        File nFile = new File(filePath);

        if (!nFile.exists()) {
            float numSpace = getFreeSpaceMb();
            // getFreeSpaceMb returns megabytes, so this needs more than 1 MB available; otherwise
            // the user is told memory is low and nothing is fetched.
            if (numSpace > 1) {
                // download file here
                downloadFlagImage(path, fileName);
            } else {
                Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an asynchronous download and returns at once; completion is not reported anywhere.
     */
    private void downloadFlagImage(String path, final String fileName){
        String fLink = fileName + ".png";

        // Fetches flagBaseUrl + name.png and saves it under the same name in path, which is the
        // file cacheFlagImage checks for.
        AndroidNetworking.download(flagBaseUrl + fLink, path, fLink).build().startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
            }

            // Deleting a partial file on error keeps the existence check in cacheFlagImage
            // meaningful, so the next onCreate tries the download again.
            @Override
            public void onError(ANError anError) {
                // remove a partially downloaded file
                File file = new File(path + "/" + fLink);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Posts the session key, device id and user name to baseUrl + "/deshboard". A success reply
     * refreshes the header and cached profile, then runs the expiry checks and the one-shot
     * notice. Other codes show an error or move to FakeActivity.
     */
    private void loadDashboard() {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/deshboard",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Dismissing the progress dialog
                        progressDialog.dismiss();

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The body is an encrypted string; CryptoHelper turns it into bytes,
                            // which are decoded with the platform default charset and parsed as
                            // JSON.
                            byte[] dbyte = cryptoHelper.decrypt(response);
                            String data = new String(dbyte);
                            JSONObject jsonObject = new JSONObject(data);
                            // Codes: 1 success, 0 error with an "error" message, 2 timeout, 3 IP
                            // blocked; anything else is treated like a timeout.
                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                balance = jsonObject.getString("balance");
                                fullName = jsonObject.getString("fullname");
                                email = jsonObject.getString("email");
                                mobile = jsonObject.getString("mobile");
                                notice = jsonObject.getString("notice");
                                pinDays = jsonObject.getInt("pinDate");
                                passDays = jsonObject.getInt("passDate");

                                // noticeMenuItem is assigned in onCreateOptionsMenu; an empty
                                // notice hides the menu entry, while a non-empty one leaves its
                                // visibility unchanged.
                                if (notice.isEmpty()) {
                                    noticeMenuItem.setVisible(false);
                                }

                                // Balance is shown as "TK. " followed by the server string as
                                // received.
                                balanceText.setText("TK. " + balance);
                                emailText.setText(email);
                                // if not empty load full name else load user name
                                if (!fullName.isEmpty()) {
                                    nameText.setText(fullName);
                                } else {
                                    nameText.setText(userName);
                                }

                                // Caches the refreshed profile for the next launch; deviceId is
                                // written back unchanged from what was read at creation.
                                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("KEY_fullName", fullName);
                                editor.putString("KEY_mobile", mobile);
                                editor.putString("KEY_email", email);
                                editor.putString("KEY_balance", balance);
                                editor.putString("KEY_deviceId", deviceId);
                                editor.commit();

                                // Priority: both values at or below 1 opens the password screen,
                                // then password alone, then PIN alone, and only when neither is
                                // expired are reminders considered. Example: passDays 5 and
                                // pinDays 1 opens PinActivity with "PIN Expired".
                                if (pinDays <= 1 && passDays <= 1) {
                                    Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);
                                    Toast.makeText(getApplicationContext(), " Password & PIN Expired. ", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (passDays <= 1) {
                                        Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                                        intent.putExtra("KEY_userKey", userKey);
                                        startActivity(intent);
                                        Toast.makeText(getApplicationContext(), " Password Expired. ", Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (pinDays <= 1) {
                                            Intent intent = new Intent(SecondActivity.this, PinActivity.class);
                                            intent.putExtra("KEY_userKey", userKey);
                                            startActivity(intent);
                                            Toast.makeText(getApplicationContext(), " PIN Expired. ", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Since the day counts are ints, only a value of
                                            // exactly 2 qualifies. The password reminder takes
                                            // precedence, so at most one reminder appears per
                                            // dashboard load, and each clears its own one-shot
                                            // flag after showing.
                                            if ((passDays > 1) && (passDays <= 2) && (passDialogFlag > 0)) {
                                                showPasswordReminder();
                                                SharedPreferences pref2 = getSharedPreferences("MyPref", MODE_PRIVATE);
                                                SharedPreferences.Editor editor2 = pref2.edit();
                                                editor2.putInt("dialog_pass", 0);
                                                editor2.commit();
                                                try {
                                                    // Pauses 100 ms after the reminder is shown and
                                                    // before the notice check below.
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if ((pinDays > 1) && (pinDays <= 2) && (pinDialogFlag > 0)) {
                                                showPinReminder();
                                                SharedPreferences pref2 = getSharedPreferences("MyPref", MODE_PRIVATE);
                                                SharedPreferences.Editor editor2 = pref2.edit();
                                                editor2.putInt("dialog_pin", 0);
                                                editor2.commit();
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Runs after the expiry branch whatever it did, so the notice can
                                // appear even when a change screen was just started; the flag is
                                // cleared after showing.
                                if (noticeDialogFlag > 0) {
                                    showNoticeDialog();
                                    SharedPreferences pref1 = getSharedPreferences("MyPref", MODE_PRIVATE);
                                    SharedPreferences.Editor editor1 = pref1.edit();
                                    editor1.putInt("dialog_notice", 0);
                                    editor1.commit();
                                }
                            } else {
                                if (success == 0) {
                                    // Code 0 carries a server-supplied message shown as is.
                                    String error = jsonObject.getString("error");
                                    progressDialog.dismiss();
                                    Toast.makeText(SecondActivity.this, error, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (success == 2) {
                                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes every activity
                                        // in the task, so Back cannot return to this screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    } else {
                                        if (success == 3) {
                                            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        } else {
                                            // Any unrecognised code is handled exactly like code
                                            // 2.
                                            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Decryption, JSON parsing or a missing key all end here and show the
                            // exception text.
                            progressDialog.dismiss();
                            Toast.makeText(SecondActivity.this, e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Dismissing the progress dialog
                        progressDialog.dismiss();
                        //Showing toast
                        Toast.makeText(SecondActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters
                params.put("KEY_USERKEY", userKey);
                // StringRequest sends these as form fields in the POST body.
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);

                //returning parameters
                return params;
            }
        };
        // A new queue per request; the finish listener stops it once this single request
        // completes, so its worker threads do not stay running.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        //Adding request to the queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 120, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /*
        Show PIN change reminder shortly before the PIN expires.
     */
    private void showPinReminder (){
        // Non-cancelable reminder reusing the PIN reminder layout; only its two buttons close it,
        // and pinDays (2 when reached from loadDashboard) goes into the message.
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_pin_remainder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(alertLayout);
        builder.setCancelable(false);

        TextView ptitle = (TextView) alertLayout.findViewById(R.id.tv_title_pin_expire);
        TextView pdate = (TextView) alertLayout.findViewById(R.id.tv_pin_ex_date);

        ptitle.setText("PIN Change Notice");
        pdate.setText("PIN expire within " + pinDays + " days");

        // Later only closes the dialog; the one-shot flag was already cleared by the caller, so
        // the reminder does not come back by itself.
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reminderDialog.cancel();
            }
        });
        // An empty listener just to create the button; its real handler is set after show, because
        // getButton returns the button only once the dialog is shown, and the replacement also
        // bypasses the default auto-dismiss.
        builder.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        reminderDialog = builder.create();
        reminderDialog.show();

        //Overriding the handler immediately after show.
        Button pbutton = reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the reminder before opening the PIN change screen.
                reminderDialog.cancel();
                Intent intent = new Intent(SecondActivity.this, PinActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }
        });
    }

    /*
        Show password change reminder shortly before the password expires.
     */
    private void showPasswordReminder (){
        // Same layout and flow as the PIN reminder, with password wording and passDays; Change Now
        // opens PasswordActivity.
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_pin_remainder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(alertLayout);
        builder.setCancelable(false);

        TextView ptitle = (TextView) alertLayout.findViewById(R.id.tv_title_pin_expire);
        TextView pdate = (TextView) alertLayout.findViewById(R.id.tv_pin_ex_date);

        ptitle.setText("Password Change Notice");
        pdate.setText("Password expire within " + passDays + " days");

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only closes; the caller already cleared dialog_pass.
                reminderDialog.cancel();
            }
        });
        builder.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        reminderDialog = builder.create();
        reminderDialog.show();

        //Overriding the handler immediately after show.
        Button pbutton = reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the reminder, then opens the password change screen with the session key.
                reminderDialog.cancel();
                Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }
        });
    }

    private void showDeviceLockReminder ()
    {
        // Non-cancelable prompt to lock the account. Both buttons store the checkbox as
        // KEY_lock_reminder (1 skips future reminders, 0 keeps them), and Lock Now goes on to the
        // lock dialog.
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_device_lock_remainder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(alertLayout);
        builder.setCancelable(false);

        final CheckBox checkBox = (CheckBox) alertLayout.findViewById(R.id.cb_deviceLock);

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (checkBox.isChecked()) {
                    // Storing 1 makes the lockReminderState check in onCreate fail on later
                    // launches, so the reminder stops appearing.
                    lockReminderState = 1;//skip device lock reminder
                } else {
                    lockReminderState = 0;
                }

                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("KEY_lock_reminder", lockReminderState);
                editor.commit();

                deviceLockDialog.cancel();
            }
        });
        // Empty placeholder; the real handler is attached after show so that it can close this
        // dialog and then chain to the lock dialog.
        builder.setPositiveButton("Lock Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        deviceLockDialog = builder.create();
        deviceLockDialog.show();

        //Overriding the handler immediately after show.
        Button pbutton = deviceLockDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkBox.isChecked()) {
                    lockReminderState = 1;
                } else {
                    lockReminderState = 0;
                }

                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("KEY_lock_reminder", lockReminderState);
                editor.commit();

                deviceLockDialog.cancel();
                // The lock dialog opens only after this one is cancelled, so the two are never
                // shown together.
                showDeviceLockDialog();
            }
        });
    }

    private void showNoticeDialog()
    {
        // Cancelable, untitled dialog showing the last received notice text with a close button.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notice);

        // Set to fill the screen before show; the attributes below then change it after show to
        // full width and content height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView noticeText = (TextView) dialog.findViewById(R.id.tv_notice);
        Button nButton = (Button) dialog.findViewById(R.id.btn_notice_close);

        // Shows the notice from the last dashboard reply, which is still "" when no reply has
        // arrived yet.
        noticeText.setText(notice);

        nButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showDeviceLockDialog ()
    {
        // KEY_lock is reread here rather than taken from lockStatus, so a lock change committed by
        // submitDeviceLock is reflected the next time this opens.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        currentLockState = pref.getInt("KEY_lock", 0);
        //finding lock status
        LayoutInflater inflater = getLayoutInflater();
        // Asks for a PIN and a lock choice. Both the keyboard Done action and Ok validate the PIN,
        // capture PIN and checkbox, close the dialog, hide the keyboard, and submit when online.
        View alertLayout = inflater.inflate(R.layout.dialog_device_lock, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(alertLayout);
        builder.setCancelable(false);

        lockTitleText = (TextView) alertLayout.findViewById(R.id.title_lock_device);
        lockCheckBox = (CheckBox) alertLayout.findViewById(R.id.cb_deviceLock);
        pinInputLayout = (TextInputLayout) alertLayout.findViewById(R.id.input_layout_pin);
        pinEditText = (EditText) alertLayout.findViewById(R.id.et_pin_lock);

// add a listener to the View
        pinEditText.addTextChangedListener(new PinTextWatcher(pinEditText));
        // Accepts digits only, with no sign and no decimal point.
        pinEditText.setKeyListener(DigitsKeyListener.getInstance(false, false));

        // The checkbox starts as the current state: checked means locked. Submitting it unchanged
        // re-sends the same state, and unchecking requests an unlock.
        if (currentLockState == 1)
        {
            lockCheckBox.setChecked(true);
            lockTitleText.setText("Unlock Account");
        }
        else
        {
            lockCheckBox.setChecked(false);
            lockTitleText.setText("Lock Account");
        }

        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Lets the keyboard's Done key submit the same way the Ok button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!validatePin()) {
                        // Returning false leaves the Done action to the default handling while the
                        // error is shown.
                        return false;
                    }

                    lockPin = pinEditText.getText().toString();

                    if (lockCheckBox.isChecked()) {
                        lockState = 1;//lock device
                    } else {
                        lockState = 0;
                    }

                    // The dialog closes before the request is sent, so a failed request shows only
                    // a toast, and the user has to reopen the dialog.
                    lockDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Uses the connectivity value from the last check; offline, the PIN and choice
                    // are dropped after the toast.
                    if (online) {
                        submitDeviceLock();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                return false;
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel does not touch any stored state.
                lockDialog.cancel();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        lockDialog = builder.create();
        lockDialog.show();

        //Overriding the handler immediately after show.
        Button pbutton = lockDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Real Ok handler; an empty PIN returns early and keeps the dialog open, since this click
        // listener replaces the default dismiss.
        pbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!validatePin()) {
                    return;
                }

                lockPin = pinEditText.getText().toString();

                if (lockCheckBox.isChecked()) {
                    lockState = 1;//lock device
                } else {
                    lockState = 0;
                }

                lockDialog.cancel();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (online) {
                    submitDeviceLock();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Packs user name, level, chosen lock state and PIN into a map, encrypts its string form,
     * hex-encodes it into encryptedData, and posts it to baseUrl + "/rsLock" with the session key
     * and device id. On success the chosen state is stored as KEY_lock.
     */
    private void submitDeviceLock()
    {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("LOCK", String.valueOf(lockState));
        params.put("KEY_USERPIN", lockPin);

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // HashMap.toString yields "{key=value, ...}" in no fixed key order; that text is what
            // gets encrypted.
            byte[] encrypted = cryptoHelper.encrypt(params.toString());
            encryptedData = CryptoHelper.bytesToHex(encrypted);
        } catch (Exception e) {
            // An encryption failure shows a toast, and execution still continues on to build and
            // send the request.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/rsLock",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Dismissing the progress dialog
                        progressDialog.dismiss();

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            byte[] dbyte = cryptoHelper.decrypt(response);
                            String data = new String(dbyte);
                            JSONObject jsonObject = new JSONObject(data);

                            int success = jsonObject.getInt("success");

                            if (success == 1)
                            {
                                // The message follows lockState as captured from the checkbox when
                                // the dialog closed.
                                if (lockState == 1 ){
                                    Toast.makeText(getApplicationContext(), "Your device is locked successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Your device is unlocked successfully", Toast.LENGTH_SHORT).show();
                                }

                                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // Only the preference is updated; the lockStatus field and the
                                // toolbar icon keep their onCreate values.
                                editor.putInt("KEY_lock", lockState);
                                editor.commit();
                            } else {
                                if (success == 0) {
                                    // Code 0 gets a fixed message here; unlike loadDashboard, no
                                    // server text is read.
                                    Toast.makeText(getApplicationContext(), "Wrong information", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (success == 2) {
                                        // Codes 2, 3 and any other value leave the session for
                                        // FakeActivity in a cleared task, the same as in
                                        // loadDashboard.
                                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    } else {
                                        if (success == 3) {
                                            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        } else {
                                            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                }

 }
                        } catch (Exception e) {
                            // Decryption or JSON failures show the exception text; the stored lock
                            // state stays as it was.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Dismissing the progress dialog
                        progressDialog.dismiss();
                        //Showing toast
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // The encrypted payload prepared at the top of submitDeviceLock, read only when
                // Volley builds the request body.
                params.put("KEY_DATA", encryptedData);

                //returning parameters
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        //Adding request to the queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 120, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Posts key, device and user name to baseUrl + "/logout". Any non-error reply, whatever its
     * content, ends the session locally.
     */
    private void logout() {
        Map<String, String> params = new HashMap<>();

        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/logout",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Dismissing the progress dialog
                        progressDialog.dismiss();

                        // Leaves for FakeActivity in a cleared task before wiping preferences.
                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // clear everything but keep the server url
                        editor.clear().commit();
                        // Clear is committed first, then the server URL is written back in a
                        // second commit, so KEY_url is the only entry left for the next login.
                        editor.putString("KEY_url", baseUrl).commit();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Dismissing the progress dialog
                        progressDialog.dismiss();
                        //Showing toast
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);

                //returning parameters
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        //Adding request to the queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 120, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Watches the PIN field of the lock dialog and reruns validatePin after each change; the
     * switch acts only on et_pin_lock.
     */
    private class PinTextWatcher implements TextWatcher
    {
        private View view;

        private PinTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_pin_lock:
                    validatePin();
                    break;
            }
        }
    }

    /**
     * Needs pinEditText and pinInputLayout from the most recent showDeviceLockDialog. Text that is
     * empty or only spaces sets the "Enter PIN" error, moves focus and returns false; otherwise it
     * clears the error and returns true.
     */
    private boolean validatePin()
    {
        if (pinEditText.getText().toString().trim().isEmpty()) {
            pinInputLayout.setError("Enter PIN");
            requestInputFocus(pinEditText);
            return false;
        } else {
            pinInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually accepted focus.
     */
    private void requestInputFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Free space on the external storage root in megabytes: block size times available blocks
     * divided by 1,048,576. Example: 4096-byte blocks with 512 available gives 2,097,152 bytes,
     * which is 2.0 MB.
     */
    private float getFreeSpaceMb() {
        float freeSpace = 0.0F;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 and later have the long getters, so large volumes do not overflow.
            freeSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1048576.0f;
        }
        //noinspection deprecation
        else {
            // Casting the block size to long before multiplying keeps the int product from
            // overflowing on older APIs.
            freeSpace =  (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1048576.0f;
        }

        return freeSpace;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so that loadDashboard can hide the notice entry when the reply carries no notice.
        noticeMenuItem = menu.findItem(R.id.action_notice);// kept so it can be hidden when there is no notice
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Connectivity is checked again here, and the shared online field is updated for the grid
        // and lock dialog as well.
        networkChecker = new NetworkChecker(getApplicationContext());
        online = networkChecker.isNetworkAvailable();
        int id = item.getItemId();

        // Offline, no item is acted on, logout included; only the toast at the end appears.
        if (online) {
            if (id == R.id.action_notice) {
                showNoticeDialog();
            }

            if (id == R.id.action_complain) {
                Intent intent = new Intent(SecondActivity.this, ComplainActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }

            if (id == R.id.action_profile) {
                Intent intent = new Intent(SecondActivity.this, ProfileActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }

            if (id == R.id.action_pin) {
                Intent intent = new Intent(SecondActivity.this, PinActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }

            if (id == R.id.action_pass) {
                Intent intent = new Intent(SecondActivity.this, PasswordActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }

            if (id == R.id.action_rate) {
                Intent intent = new Intent(SecondActivity.this, RateActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }

            if (id == R.id.action_logs) {
                Intent intent = new Intent(SecondActivity.this, AccessLogsActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
            }

            // Opens the lock dialog directly, skipping the reminder.
            if (id == R.id.action_deviceLock) {
                showDeviceLockDialog();
            }

            if (id == R.id.action_code) {
                if (online) {
                    Intent intent = new Intent(this, GetCodeActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }

            if (id == R.id.action_pay_req) {
                if (online) {
                    Intent intent = new Intent(SecondActivity.this, AccountInfoActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }

        // Logout confirmation: the positive "Close" button only closes the app's activities, while
        // the negative "Logout" button calls the server and wipes stored data.
        if (id == R.id.action_logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Clear Data");
            builder.setMessage("Are you sure? You want to clear your all data?");
            builder.setCancelable(false);
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // finishAffinity closes this activity and the ones below it in the task with
                    // the same affinity; stored preferences stay as they are.
                    finishAffinity();
                }
            });
            builder.setNegativeButton("Logout", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    logout();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    } else {
        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }
        // Returns true for every item, handled or not, so the selection counts as consumed.
        return true;
    }
}
