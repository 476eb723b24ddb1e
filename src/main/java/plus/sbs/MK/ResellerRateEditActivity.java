/*
 * Shows one reseller's tariff rows and lets the user edit them. On creation it reads stored login
 * settings and the reseller passed in the intent, then posts an encrypted request to the rsTariff
 * endpoint and builds one table row per returned tariff. Tapping a row opens a dialog prefilled
 * from the parallel arrays that response filled. A valid submit copies the inputs into fields that
 * updateRate then encrypts and posts to rsRateUpd, while the Sync menu item posts to rateSync
 * instead. Each reply is decrypted to JSON whose "success" code picks the outcome: code 1 after an
 * update or sync restarts this activity to reload, and codes 2, 3 or unknown values send the user
 * to FakeActivity in a cleared task.
 */
package plus.sbs.MK;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the tariffs of the latest response in parallel arrays indexed by row, so a row's place in
 * the table leads straight back to its array slot.
 */
public class ResellerRateEditActivity extends AppCompatActivity {

    /**
     * One non-cancelable progress dialog is shared by all three requests; each request shows it
     * before queueing, and both of its listeners dismiss it.
     */
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Login values come from shared preferences and the reseller from the intent. rateRequestData
     * and updateRequestData hold the hex ciphertext that each request's getParams reads when
     * Volley builds the body. syncRates also writes into updateRequestData.
     */
    private String userKey, deviceId, url, brand, userName= "", rsId, rsName, rateRequestData, updateRequestData;
    private Toolbar toolbar;
    /**
     * userLevel is sent unchanged by fetchRates and updateRate, and sent as one less by syncRates;
     * lock only picks the toolbar icon.
     */
    private int userLevel, lock;
    /**
     * Set once in onCreate; only the initial fetch depends on it, and update or sync requests are
     * posted without checking it again.
     */
    private Boolean online = false;

    /**
     * One slot per tariff from the latest rsTariff reply, with every array sized to the tariffs
     * array length. Slot i describes table child i + 1, because child 0 is the header row.
     */
    private int [] serviceIds, types, enables;
    private String [] ids, titles, prefixes, rates, commissions, charges ;

    private String[] tabNames = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    /**
     * Both tables are looked up from the same table_rs_rate id, so the header and the data rows
     * share one TableLayout. rateRow only refers to the row currently being built in the loop.
     */
    private TableLayout headerTable,  rateTable;
    private TableRow headerRow, rateRow;

    /**
     * Views of the currently open edit dialog. They are reassigned on every row click, so the
     * validators and FieldWatcher always act on the newest dialog.
     */
    private TextInputLayout rateLayout, commissionLayout, chargeLayout;
    private EditText rateInput, commissionInput, chargeInput;
    private CheckBox enableCheckBox;
    /**
     * Values accepted by the dialog's Submit handler. updateRate takes no parameters and reads
     * them from here, so they must be set before it is called.
     */
    private String rateId, rateValue, commissionValue, chargeValue;
    private int enableValue;
    /**
     * Refers to the most recently created dialog; both its Cancel and Submit handlers close it
     * through this field.
     */
    private AlertDialog editDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_rate_edit);

        // Missing strings come back null and missing ints as 0. That means userName becomes null
        // when its key is absent, despite its "" initializer, and lock defaults to 0.
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = preferences.getString("KEY_brand", null);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        url = preferences.getString("KEY_url", null);
        lock = preferences.getInt("KEY_lock", 0);

        //Get Client Data ---------------/
        Intent intent = getIntent();
        // The caller must pass these three extras. The update and sync success paths pass the same
        // three again when they restart this activity.
        userKey = intent.getStringExtra("KEY_userKey");
        rsId = intent.getStringExtra("KEY_rsId");
        rsName = intent.getStringExtra("KEY_rsName");

        //Tab Layout
        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // A TabHost found by id, rather than one hosted by a TabActivity, needs setup() before any
        // addTab call.
        tabHost.setup();

        //Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec(rsName +" Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator(rsName +" Rates");
        tabHost.addTab(spec);

        //Tab 2
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        //Tool bar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only a lock value of exactly 1 shows the secure icon; the default 0 and every other
        // value show no_security.
        if (lock == 1)
        {
            secure.setImageResource(R.drawable.secure);
        }
        else
        {
            secure.setImageResource(R.drawable.no_security);
        }
        // The up arrow is drawn with the ic_home drawable. Its tap is handled by the navigation
        // listener set just below, not by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to SecondActivity with only the user key. NEW_TASK together with
                // CLEAR_TASK removes this screen and everything under it, so Back cannot come back
                // here.
                Intent intent = new Intent(ResellerRateEditActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //---load data-----//
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Availability is checked once. When offline, only a toast appears and the table stays
        // empty, but the Sync menu can still post.
        online = networkChecker.isNetworkAvailable();

        // Built with this activity and the user key; no reference to the instance is kept.
        new SessionLoader(this, userKey);
        if (online == true)
        {
            fetchRates();
        }
        else
        {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    private void focusField(View field)
    {
        if(field.requestFocus())
        {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    //Get Reseller Rates ----------------------//
    private void fetchRates() {
        // The payload names the logged-in user, their level, and the reseller by both id and name.
        Map<String, String> requestData = new HashMap<>();
        requestData.put("KEY_USERNAME", userName);
        requestData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        requestData.put("RSID", rsId);
        requestData.put("RSUSERNAME", rsName);

        try {
            //initialization
            CryptoHelper crypto = new CryptoHelper();
            // Map.toString renders the map as "{KEY=value, ...}" in HashMap's unspecified key
            // order. That text is encrypted, hex-encoded into rateRequestData, and later sent as
            // KEY_DATA.
            byte[] ciphertext = crypto.encrypt(requestData.toString());
            rateRequestData= CryptoHelper.bytesToHex(ciphertext); //Encrypted Data
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        // POSTs to the base url read from preferences plus "/rsTariff"; the reply body is
        // ciphertext, not plain JSON.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/rsTariff",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismissed before anything else, so the dialog closes whichever branch or
                        // exception follows.
                        progressDialog.dismiss(); //disable progress dialog

                        //Rate Table --------------/
                        headerTable = (TableLayout)findViewById(R.id.table_rs_rate);
                        headerTable.setBackgroundColor(Color.WHITE);  //define header row
                        headerRow = new TableRow(ResellerRateEditActivity.this);
                        headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));
                        // These FrameLayout params are replaced by the TableLayout.LayoutParams
                        // given to addView when the row joins the table.
                        headerRow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView labelName = new TextView(ResellerRateEditActivity.this);
                        labelName.setText("Name");
                        labelName.setTextColor(getResources().getColor(R.color.header_text_color));
                        labelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        // A left padding of 10 on the first column matches the name cell of every
                        // data row, so the columns line up.
                        labelName.setPadding(10, 15, 5, 15);
                        labelName.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(labelName);// add the column to the table row here

                        TextView labelPrefix = new TextView(ResellerRateEditActivity.this);
                        labelPrefix.setText("Prefix");
                        labelPrefix.setTextColor(getResources().getColor(R.color.header_text_color));
                        labelPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        labelPrefix.setPadding(5, 15, 5, 15);
                        labelPrefix.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(labelPrefix);// add the column to the table row here

                        TextView labelRate = new TextView(ResellerRateEditActivity.this);
                        labelRate.setText("Rate");  // set the text for the header
                        labelRate.setTextColor(getResources().getColor(R.color.header_text_color)); // set the color
                        labelRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        labelRate.setPadding(5, 15, 5, 15); // set the padding (if required)
                        labelRate.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(labelRate); // add the column to the table row here

                        TextView labelCommission = new TextView(ResellerRateEditActivity.this);
                        labelCommission.setText("Com.%");
                        labelCommission.setTextColor(getResources().getColor(R.color.header_text_color));
                        labelCommission.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        labelCommission.setPadding(5, 15, 5, 15);
                        labelCommission.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(labelCommission);// add the column to the table row here

                        TextView labelCharge = new TextView(ResellerRateEditActivity.this);
                        labelCharge.setText("Char.%");
                        labelCharge.setTextColor(getResources().getColor(R.color.header_text_color));
                        labelCharge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        labelCharge.setPadding(5, 15, 5, 15);
                        labelCharge.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(labelCharge);// add the column to the table row here

                        TextView labelDate = new TextView(ResellerRateEditActivity.this);
                        // Blank heading over the icon column; its right padding of 10 mirrors the
                        // first column's left padding.
                        labelDate.setText(" ");
                        labelDate.setTextColor(getResources().getColor(R.color.header_text_color));
                        labelDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        labelDate.setPadding(5, 15, 10, 15);
                        labelDate.setTypeface(null, Typeface.BOLD);
                        headerRow.addView(labelDate); // add the column to the table row here

                        headerTable.addView(headerRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT)); // add the table row to the main table

                        try {
                            CryptoHelper crypto = new CryptoHelper();
                            // The reply is decrypted and turned into a String with the platform
                            // default charset, then parsed as JSON carrying an integer "success"
                            // code.
                            String plaintext = new String(crypto.decrypt(response));

                            JSONObject object = new JSONObject(plaintext);
                            // A missing or non-integer "success" makes getInt throw, which the
                            // catch below turns into an exception toast.
                            int success = object.getInt("success");

                            //-- if success rate exists------//
                            if (success == 1) {
                                // The arrays are allocated fresh for this reply, and row clicks
                                // read them later. Here success 1 with an empty tariffs array
                                // gives a header with no data rows.
                                JSONArray tariffs = object.getJSONArray("tariffs");
                                serviceIds = new int[tariffs.length()];
                                types = new int[tariffs.length()];
                                enables = new int[tariffs.length()];
                                ids = new String[tariffs.length()];
                                titles = new String[tariffs.length()];
                                prefixes = new String[tariffs.length()];
                                rates = new String[tariffs.length()];
                                commissions = new String[tariffs.length()];
                                charges = new String[tariffs.length()];

                                // Every tariff must carry all nine keys, with commission read from
                                // the key "commision". A missing key throws JSONException, and any
                                // rows already added stay on screen.
                                for (int i = 0; i < tariffs.length(); i++) {
                                    JSONObject tariff = tariffs.getJSONObject(i);
                                    serviceIds[i] = tariff.getInt("service_id");
                                    types[i] = tariff.getInt("type");
                                    enables[i] = tariff.getInt("enable");
                                    ids[i] = tariff.getString("id");
                                    titles[i] = tariff.getString("title");
                                    prefixes[i] = tariff.getString("prefix");
                                    rates[i] = tariff.getString("rate");
                                    commissions[i] = tariff.getString("commision");
                                    charges[i] = tariff.getString("charge");

                                    //Rate Table --------------/
                                    rateTable = (TableLayout)findViewById(R.id.table_rs_rate);
                                    rateTable.setBackgroundColor(Color.WHITE);
                                    rateRow = new TableRow(ResellerRateEditActivity.this);
                                    rateRow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));  // define the table row

                                    // Zebra striping by loop index: i = 0 is white, i = 1 gets
                                    // odd_row_color, i = 2 is white again.
                                    if ((i % 2) != 0) {
                                        rateRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                    }
                                    else
                                    {
                                        rateRow.setBackgroundColor(Color.WHITE);
                                    }

                                    //set data in table row---//
                                    final String id = ids[i];
                                    final String title = titles[i];
                                    final String prefix = prefixes[i];
                                    final String rate = rates[i];
                                    final String commission = commissions[i];
                                    final String charge = charges[i];
                                    final int enable= enables[i];
                                    final int serviceId = serviceIds[i];
                                    final int type= types[i];

                                    //Service Name ---//
                                    String detailsTitle= title;
                                    if(serviceId== 8 && type== 1)
                                    {
                                        detailsTitle= title+" prepaid";
                                        titles[i]= detailsTitle;
                                    }
                                    else if (serviceId== 8 && type== 2)
                                    {
                                        detailsTitle= title+" postpaid";
                                    }
                                    else if (serviceId== 32 && type== 1)
                                    {
                                        detailsTitle= title+" cashin";
                                    }
                                    else if (serviceId== 32 && type== 2)
                                    {
                                        detailsTitle= title+" cashout";
                                    }
                                    else if (serviceId== 64 && type== 1)
                                    {
                                        detailsTitle= title+" cashin";
                                    }
                                    else if (serviceId== 64 && type== 2)
                                    {
                                        detailsTitle= title+" cashout";
                                    }
                                    else if (serviceId== 128 && type== 1)
                                    {
                                        detailsTitle= title+" FSIBL";
                                    }
                                    else if (serviceId== 128 && type== 2)
                                    {
                                        detailsTitle= title+" BCBL";
                                    }
                                    else if (serviceId== 128 && type== 3)
                                    {
                                        detailsTitle= title+" JBL";
                                    }
                                    else if (serviceId== 128 && type== 4)
                                    {
                                        detailsTitle= title+" RBL";
                                    }
                                    else if (serviceId== 256 && type== 1)
                                    {
                                        detailsTitle= title+" DBBL";
                                    }
                                    else if (serviceId== 256 && type== 2)
                                    {
                                        detailsTitle= title+" mCash";
                                    }
                                    else if (serviceId== 256 && type== 3)
                                    {
                                        detailsTitle= title+" UCash";
                                    }
                                    else if (serviceId== 256 && type== 4)
                                    {
                                        detailsTitle= title+" MYCash";
                                    }
                                    else if (serviceId== 256 && type== 5)
                                    {
                                        detailsTitle= title+" IFIC";
                                    }
                                    else if (serviceId== 256 && type== 6)
                                    {
                                        detailsTitle= title+" OK";
                                    }

                                    // The name cell is bold and coloured from a hex string, while
                                    // the other cells are black and centred.
                                    TextView label1 = new TextView(ResellerRateEditActivity.this);
                                    label1.setText(detailsTitle);
                                    label1.setTextColor(Color.parseColor("#0D47A1"));  // set the color
                                    label1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    label1.setTypeface(null, Typeface.BOLD);
                                    label1.setPadding(10, 15, 5, 15);
                                    rateRow.addView(label1);// add the column to the table row here

                                    TextView prefixView = new TextView(ResellerRateEditActivity.this);
                                    prefixView.setText(prefix);
                                    prefixView.setTextColor(Color.BLACK); // set the color
                                    prefixView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    prefixView.setPadding(5, 15, 5, 15); // set the padding (if required)
                                    prefixView.setGravity(Gravity.CENTER);
                                    rateRow.addView(prefixView);// add the column to the table row here

                                    TextView rateView = new TextView(ResellerRateEditActivity.this);
                                    rateView.setText(rate);
                                    rateView.setTextColor(Color.BLACK); // set the color
                                    rateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    rateView.setPadding(5, 15, 5, 15); // set the padding (if required)
                                    rateView.setGravity(Gravity.CENTER);
                                    rateRow.addView(rateView); // add the column to the table row here

                                    TextView commissionView = new TextView(ResellerRateEditActivity.this);
                                    commissionView.setText(commission);
                                    commissionView.setTextColor(Color.BLACK);
                                    commissionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    commissionView.setPadding(5, 15, 5, 15);
                                    commissionView.setGravity(Gravity.CENTER);
                                    rateRow.addView(commissionView);// add the column to the table row here

                                    TextView chargeView = new TextView(ResellerRateEditActivity.this);
                                    chargeView.setText(charge);
                                    chargeView.setTextColor(Color.BLACK);
                                    chargeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    chargeView.setPadding(5, 15, 5, 15);
                                    chargeView.setGravity(Gravity.CENTER);
                                    rateRow.addView(chargeView);// add the column to the table row here

                                    ImageView rightIcon = new ImageView(ResellerRateEditActivity.this);
                                    // Any enable value above 0 shows the right icon; 0 or a
                                    // negative value shows the wrong icon.
                                    if (enable > 0) {
                                        rightIcon.setImageResource(R.drawable.right);
                                    } else {
                                        rightIcon.setImageResource(R.drawable.wrong);
                                    }
                                    // The top padding of 25 pushes the icon down toward the text
                                    // baseline of the 15-padded text cells.
                                    rightIcon.setPadding(5, 25, 15, 0);
                                    rateRow.addView(rightIcon);// add the image to the table row here

                                    // The row is added only after its cells, and since the header
                                    // came first its child index ends up as i + 1.
                                    rateTable.addView(rateRow, new TableLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // add the table row to the main table


                                    //Update Rates Dialog --//
                                    rateRow.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // the header row is the first child of the table
                                            final int position= rateTable.indexOfChild(v) - 1;
                                            //Show dialog------/
                                            final String id = ids[position];
                                            final String title = titles[position];
                                            final String prefix = prefixes[position];
                                            final String rate = rates[position];
                                            final String commission = commissions[position];
                                            final String charge = charges[position];
                                            final int enable= enables[position];

                                            LayoutInflater inflater = getLayoutInflater();
                                            // Inflated with a null parent because the AlertDialog
                                            // supplies the container once setView is applied.
                                            View dialogView = inflater.inflate(R.layout.dialog_reseller_rate_edit, null);
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ResellerRateEditActivity.this);
                                            dialogBuilder.setView(dialogView);
                                            // Not cancelable, so Back and outside taps are ignored
                                            // and the dialog closes only through its buttons.
                                            dialogBuilder.setCancelable(false);

                                            // These views are stored in fields rather than locals
                                            // because validateRate, validateCommission,
                                            // validateCharge and FieldWatcher reach them through
                                            // the fields.
                                            rateLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_rate);
                                            commissionLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_commission);
                                            chargeLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_charge);
                                            final EditText editServiceName = (EditText) dialogView.findViewById(R.id.input_serviceName);
                                            final EditText editPrefix = (EditText) dialogView.findViewById(R.id.input_prefix);
                                            rateInput = (EditText) dialogView.findViewById(R.id.input_rate);
                                            commissionInput = (EditText) dialogView.findViewById(R.id.input_commission);
                                            chargeInput = (EditText) dialogView.findViewById(R.id.input_charge);
                                            enableCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_enable);

                                            // A signed decimal key listener accepts digits, a
                                            // leading minus and one decimal point, and blocks
                                            // every other typed character.
                                            rateInput.setKeyListener(DigitsKeyListener.getInstance(true, true));
                                            commissionInput.setKeyListener(DigitsKeyListener.getInstance(true, true));
                                            chargeInput.setKeyListener(DigitsKeyListener.getInstance(true, true));

                                            // The fields are prefilled before the watchers are
                                            // attached, so filling them does not trigger
                                            // validation right away.
                                            editServiceName.setText(title);
                                            editPrefix.setText(prefix);
                                            rateInput.setText(rate);
                                            commissionInput.setText(commission);
                                            chargeInput.setText(charge);

                                            rateInput.addTextChangedListener(new FieldWatcher(rateInput));
                                            commissionInput.addTextChangedListener(new FieldWatcher(commissionInput));
                                            chargeInput.addTextChangedListener(new FieldWatcher(chargeInput));
                                            // The box is checked only when enable is exactly 1.
                                            if (enable == 1){
                                                enableCheckBox.setChecked(true);
                                            }
                                            else {
                                                enableCheckBox.setChecked(false);
                                            }
                                            // Service name and prefix are shown read-only and are
                                            // not part of the update payload.
                                            editServiceName.setEnabled(false);
                                            editPrefix.setEnabled(false);

                                            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Closes the dialog without any request; the chosen
                                                    // values are left unchanged.
                                                    editDialog.cancel();
                                                }
                                            });
                                            // The empty listener is still needed so the dialog
                                            // creates a positive button. Its default click would
                                            // dismiss the dialog, so the button's handler is
                                            // swapped out after show(), which is when getButton
                                            // can return it.
                                            dialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            });

                                            editDialog = dialogBuilder.create();
                                            editDialog.show();

                                            // replaces the default handler so the dialog stays open on invalid input
                                            Button b = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            b.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    // Checks run in order and stop at the first failure,
                                                    // so only that field gets an error and focus. For
                                                    // example, with rate filled and commission empty,
                                                    // the rate error is cleared, commission is flagged,
                                                    // and charge is not checked.
                                                    if (!validateRate()) {
                                                        return;
                                                    }
                                                    else if (!validateCommission()) {
                                                        return;
                                                    }
                                                    else if (!validateCharge()) {
                                                        return;
                                                    }
                                                    else {
                                                        // Here id is the one re-read from ids[position], not
                                                        // the copy from the loop. Input text is stored
                                                        // exactly as typed, and trim is used only to test
                                                        // for emptiness.
                                                        rateId= id;
                                                        rateValue= rateInput.getText().toString();
                                                        commissionValue= commissionInput.getText().toString();
                                                        chargeValue= chargeInput.getText().toString();
                                                        // The checkbox maps to 1 when checked and 0 when
                                                        // not, matching the enable column's 1 for checked.
                                                        if(enableCheckBox.isChecked())
                                                        {
                                                            enableValue= 1;
                                                        }
                                                        else
                                                        {
                                                            enableValue= 0;
                                                        }
                                                        // The edit dialog closes before the request starts,
                                                        // and updateRate's progress dialog covers the wait.
                                                        editDialog.cancel();

                                                        //Post Data-----/
                                                        updateRate();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            else if (success == 0) {
                                // Only a toast is shown; the header row is already in place with
                                // no data rows under it.
                                Toast.makeText(getApplicationContext(), "You Have No Rate . ", Toast.LENGTH_SHORT).show();
                            }

                            // session expired
                            else if (success == 2) {
                                // Codes 2, 3 and any unrecognised value all start FakeActivity
                                // with NEW_TASK and CLEAR_TASK, which clears the back stack. Only
                                // the toast text differs between them.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // Blocked Ip Access
                            else if (success == 3) {

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {

                            progressDialog.dismiss();
                            // Decryption, JSON or missing-key failures show the exception text,
                            // and any rows built before the failure stay visible.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and timeouts only show the Volley error text; the table
                        // stays without data rows.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", rateRequestData);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        // A timeout of 120000 ms with 0 retries means one attempt waiting up to two minutes; the
        // backoff multiplier has no effect without retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    //Update Reseller Rate -------------------------//
    private void updateRate() {

        // On top of the fetch fields, the payload carries the selected tariff id, the three new
        // values as typed, and enable as "0" or "1". The commission goes under the key
        // TRRATECOMMITION.
        Map<String, String> requestData = new HashMap<>();
        requestData.put("KEY_USERNAME", userName);
        requestData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        requestData.put("RSID", rsId);
        requestData.put("RSUSERNAME", rsName);
        requestData.put("TRRATEID", rateId);
        requestData.put("TRRATE", rateValue);
        requestData.put("TRRATECOMMITION", commissionValue);
        requestData.put("TRRATECHARGE", chargeValue);
        requestData.put("TRRATEENABLE", String.valueOf(enableValue));

        try {
            //initialization
            CryptoHelper crypto = new CryptoHelper();
            // Encrypted the same way as in fetchRates, but stored in updateRequestData for this
            // request's getParams.
            byte[] ciphertext = crypto.encrypt(requestData.toString());
            updateRequestData= CryptoHelper.bytesToHex(ciphertext); //Encrypted Data
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // Only the dialog's Submit path calls this, so the posted values have always passed the
        // three emptiness checks.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/rsRateUpd",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();
                        try {

                            CryptoHelper crypto = new CryptoHelper();
                            String plaintext = new String(crypto.decrypt(response));

                            JSONObject object = new JSONObject(plaintext);
                            int success = object.getInt("success");

                            //--rate updated successfully ------------//
                            if (success == 1) {

                                // The server's message is read from the "error" key on success as
                                // well as on failure.
                                String msg = object.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                // Reloads by starting a new instance with the same three extras,
                                // which runs onCreate and fetches again. finish() removes this
                                // copy so Back does not show the stale table.
                                Intent intent = new Intent(ResellerRateEditActivity.this, ResellerRateEditActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_rsId", rsId);
                                intent.putExtra("KEY_rsName", rsName);
                                startActivity(intent);
                                ResellerRateEditActivity.this.finish();
                            }
                            //--rate could not be updated -----------------//
                            else if (success == 0) {

                                // The progress dialog was already dismissed at the top. Only the
                                // message toast appears and the table is untouched, so the user
                                // can tap the row and try again.
                                progressDialog.dismiss();

                                String msg = object.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            }
                            // session expired
                            else if (success == 2) {
                                // Same routing as the fetch reply: expired session, blocked IP and
                                // unknown codes all go to FakeActivity in a cleared task.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // Blocked Ip Access
                            else if (success == 3) {

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            // disable progress dialog
                            progressDialog.dismiss();

                            // Shows the exception text from a failed decrypt or parse; no reload
                            // happens.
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
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", updateRequestData);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        // With 0 retries, each Submit posts the update once and waits up to two minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    //====== Input Validation ====================//
    private boolean validateRate() {
        // Whitespace-only text counts as empty. On failure it sets the error and moves focus with
        // the keyboard shown; otherwise it clears any earlier error. Both the Submit handler and
        // FieldWatcher call it.
        if (rateInput.getText().toString().trim().isEmpty()) {
            rateLayout.setError("Enter Rate");
            focusField(rateInput);
            return false;
        } else {
            // Turning error display off removes both the message and the space the layout reserved
            // for it.
            rateLayout.setErrorEnabled(false);
        }

        return true;
    }
    private boolean validateCommission() {
        // Same rule as validateRate, applied to the commission field and its layout.
        if (commissionInput.getText().toString().trim().isEmpty()) {
            commissionLayout.setError("Enter Commission");
            focusField(commissionInput);
            return false;
        } else {
            commissionLayout.setErrorEnabled(false);
        }

        return true;
    }
    private boolean validateCharge() {
        // Same rule as validateRate, applied to the charge field and its layout.
        if (chargeInput.getText().toString().trim().isEmpty()) {
            chargeLayout.setError("Enter Charge");
            focusField(chargeInput);
            return false;
        } else {
            chargeLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Each watcher is tied to one input and re-runs that field's check after every edit. Emptying
     * the field shows its error at once, and the first character typed clears it.
     */
    private class FieldWatcher implements TextWatcher {
        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Picks the check by the watched view's id; a view with any other id is ignored.
            switch (view.getId()) {

                case R.id.input_rate:
                    validateRate();
                    break;

                case R.id.input_commission:
                    validateCommission();
                    break;

                case R.id.input_charge:
                    validateCharge();
                    break;
            }
        }
    }

    //Default Overrides Method===============//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        // Returning true makes the inflated menu_rate items, including Sync, appear in the
        // toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only action_sync is acted on here. Every item, sync included, still passes to the
        // superclass and returns its result, and home taps go to the toolbar's navigation listener
        // instead.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_sync) {
            syncRates();
        }

        return super.onOptionsItemSelected(item);
    }

    //Sync Reseller Rates -------------------------//
    private void syncRates() {

        // Unlike the other two payloads, the level is sent one lower (a stored 3 is sent as "2"),
        // the reseller goes under KEY_RSNAME, and no reseller id is included.
        Map<String, String> requestData = new HashMap<>();
        requestData.put("KEY_USERNAME", userName);
        requestData.put("KEY_USERLEVEL", String.valueOf(userLevel-1));
        requestData.put("KEY_RSNAME", rsName);

        try {
            //initialization
            CryptoHelper crypto = new CryptoHelper();
            byte[] ciphertext = crypto.encrypt(requestData.toString());
            // The result goes into updateRequestData, the same field updateRate uses; each
            // request's getParams reads whatever it holds when that request is sent.
            updateRequestData= CryptoHelper.bytesToHex(ciphertext); //Encrypted Data
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // Posts to "/rateSync" with the same three form fields and the same
        // decrypt-then-read-success reply handling as the other requests.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/rateSync",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();
                        try {

                            CryptoHelper crypto = new CryptoHelper();
                            String plaintext = new String(crypto.decrypt(response));

                            JSONObject object = new JSONObject(plaintext);
                            int success = object.getInt("success");

                            //--rates synced successfully ------------//
                            if (success == 1) {

                                // On success it shows the reseller name and reloads by restarting
                                // this activity with the same extras, then finishing the old copy.
                                Toast.makeText(getApplicationContext(), "Successfully Sync Rate - "+rsName, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, ResellerRateEditActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_rsId", rsId);
                                intent.putExtra("KEY_rsName", rsName);
                                startActivity(intent);
                                ResellerRateEditActivity.this.finish();
                            }
                            // session expired
                            else if (success == 2) {
                                // This reply has no branch for code 0, so 0 falls to the final
                                // else, which shows the Time Out toast and starts FakeActivity.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // Blocked Ip Access
                            else if (success == 3) {

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            // disable progress dialog
                            progressDialog.dismiss();

                            // A failed decrypt or parse only shows the exception text; no reload
                            // happens.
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
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", updateRequestData);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        // Same single-attempt, two-minute policy as the fetch and update requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
}
