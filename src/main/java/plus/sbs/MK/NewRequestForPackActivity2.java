/*
 * Lets a user pick a package amount for one operator, enter a phone number, see a locally computed
 * cost and send the order to a server. onCreate reads the session from shared preferences and the
 * intent, and requestAmountList posts an encrypted query to /pkgAmountList to fill a two-column
 * grid. Tapping a grid cell opens a number dialog. A valid number is matched against prefixes and
 * rates in RechargeDatabase to set calculatedCost, then showConfirmDialog, optionally
 * showPinDialog, and finally submitRequest post the order to /request. The chosen amount, number,
 * cost and the service flags loaded at the end of onCreate pass between these steps only through
 * fields.
 */
package plus.sbs.MK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each step of the flow stores its result in fields that a later step reads, so a change to one
 * step's output must be matched in the steps after it.
 */
public class NewRequestForPackActivity2 extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private String baseUrl;
    /**
     * Read from shared preferences with 0 as the default when missing; userLevel is sent as
     * KEY_USERLEVEL in both requests.
     */
    private int userId, userLevel;
    /**
     * The two encrypted fields hold the hex form of an encrypted parameter map. Each is set just
     * before its request is queued and is read by getParams when Volley builds the body.
     */
    private String userName, userKey, deviceId,  brand, balance,encryptedAmountRequest, encryptedRequest;
    private int securityLock;
    private RecyclerView amountRecyclerView;
    private AmountPackAdapter amountAdapter;
    private ArrayList<AmountPackItem> amountItems;
    /**
     * amounts and amountDescriptions are index-aligned arrays from the last amount reply, and a
     * tapped grid position is used directly as an index into them; prefixes holds the prefixes for
     * the current service and type.
     */
    private String[] amountIds, amounts,amountDescriptions,prefixes;
    private int serviceId;
    private String serviceName;
    /**
     * Points at the number dialog of the latest grid tap; the Done, Ok and Cancel handlers close
     * it through this field.
     */
    private AlertDialog amountDialog;
    private TextInputLayout numberInputLayout;
    private EditText numberEditText;
    private String operatorId, operatorName;
    private NetworkChecker connectionChecker;
    /**
     * Filled from columns 0 to 4 of queryServiceLimits; requiresPin, requiresNid and
     * requiresSenderName equal 1 when the PIN dialog must show that field, and all stay 0 when no
     * row is found.
     */
    private int serviceCode, serviceMode, requiresPin, requiresNid, requiresSenderName;
    /**
     * Cost shown in the confirm dialog, recomputed from the rate table after each accepted number.
     */
    private double calculatedCost;
    private RechargeDatabase dbHelper;
    /**
     * type stays "1" throughout: it selects the prefix and rate rows, is sent as KEY_TYPE, and the
     * confirm dialog labels it Prepaid. pin, nid and senderName start empty, so submitRequest has
     * a value for each key even when the PIN dialog is skipped.
     */
    private String number = "" , prefix,type="1", amount, pin="", nid = "", senderName="";
    private List<String> selectedStrings = new ArrayList<>();
    private List<Integer> selectedIntegers = new ArrayList<>();
    private List<Integer> extraIntegers = new ArrayList<>();
    private Boolean hasInternet = false;
    private List<String> prefixList = new ArrayList<>();
    private GridLayoutManager layoutManager;
    private Toolbar toolbar;
    /**
     * Only when the view actually takes focus is the window told to keep the soft keyboard shown,
     * so a rejected number leaves the cursor in the field with the keyboard up.
     */
    private void requestFocusWithKeyboard(View view) {
        boolean focus = view.requestFocus();
        if (focus) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Builds a map of user name, level and operator id, turns it into its toString form, encrypts
     * it and hex-encodes it. Only that hex string, the user key and the device id go out as form
     * fields.
     */
    private void requestAmountList(){
        Map<String, String> Params = new HashMap<String, String>();
        Params.put("KEY_USERNAME", String.valueOf(userName));
        Params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        Params.put("KEY_OPARATOR", operatorId);
        try {
            // AbstractMap.toString yields "{KEY=value, KEY=value}", and HashMap gives no fixed key
            // order, so the server side must not depend on order.
            String kString = Params.toString();
            CryptoHelper crypto= new CryptoHelper();
            byte[] p = crypto.encrypt(kString);
            encryptedAmountRequest = CryptoHelper.bytesToHex(p);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // Non-cancelable progress dialog shown before queueing and dismissed in every response and
        // error path, so the user cannot act while the call is in flight.
        progressDialog.show();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, baseUrl+"/pkgAmountList", new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper crypto = new CryptoHelper();
                    // The reply body is itself encrypted; the decrypted bytes become a String in
                    // the platform default charset, which is parsed as JSON carrying an integer
                    // "success" code.
                    String responseDecrypt =  new String(crypto.decrypt(response));
                    JSONObject jsonObject = new JSONObject(responseDecrypt);
                    int success = jsonObject.getInt("success");
                    // Code 1 carries the "amount" array, and 0 means the operator has no amounts.
                    // 2, 3 and any other value send the user to FakeActivity.
                    if (success == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("amount");
                        amountIds = new String[jsonArray.length()];
                        amounts = new String[jsonArray.length()];
                        amountDescriptions = new String[jsonArray.length()];
                        for (int count = 0; count < jsonArray.length(); count++) {
                            JSONObject JO = jsonArray.getJSONObject(count);
                            amountIds[count] = JO.getString("id");
                            amounts[count] = JO.getString("amount");
                            amountDescriptions[count] = JO.getString("description");
                            // Items are appended to amountItems, and the adapter built next shows
                            // that whole list in the grid.
                            amountItems.add(new AmountPackItem(amounts[count],amountDescriptions[count]));
                        }
                        amountAdapter = new AmountPackAdapter(NewRequestForPackActivity2.this, amountItems);
                        amountRecyclerView.setAdapter(amountAdapter);
                        amountAdapter.notifyDataSetChanged();
                        TextView tv = (TextView) findViewById(R.id.tv_amount);
                        // Header shows the operator name followed by the prompt, for example "X >
                        // Choose Amount:" for operator X.
                        tv.setText(operatorName+" > Choose Amount:");
                    } else if (success == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(NewRequestForPackActivity2.this, "No Amount", Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new  Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK finishes this activity and every other one in
                        // the task, so Back cannot return here.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent i = new  Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new  Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }catch (Exception e){
                    // Reached on a decryption failure, malformed JSON or a missing key; the dialog
                    // is dismissed again and the exception text is shown.
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestForPackActivity2.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures and the timeout set below both arrive here.
                progressDialog.dismiss();
                Toast.makeText(NewRequestForPackActivity2.this, volleyError.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        ){

            // Volley calls getParams when it builds the body after queue.add, so it reads the
            // encryptedAmountRequest value set at the top of the method.
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params=new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedAmountRequest);
                return params;
            }
        };
        // A new request queue is created for each call.
        RequestQueue queue= Volley.newRequestQueue(NewRequestForPackActivity2.this);
        // 120000 ms timeout with 0 retries, so a slow server is waited on for up to two minutes
        // and the POST is never sent twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
    /**
     * Shows a non-cancelable summary of operator, amount, number and cost, all taken from fields
     * set by the number dialog; only its two buttons close it.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_pack);
        dialog.setCancelable(false);
        dialog.show();
        final TextView textOperator = (TextView) dialog.findViewById(R.id.text_operator);
        final TextView textAmount = (TextView) dialog.findViewById(R.id.text_amount);
        final TextView textType = (TextView) dialog.findViewById(R.id.text_type);
        final TextView textCost = (TextView) dialog.findViewById(R.id.text_cost);
        final TextView textNumber = (TextView) dialog.findViewById(R.id.text_number);
        textOperator.setText(operatorName);
        textAmount.setText(amount);
        textType.setText("Prepaid");
        textNumber.setText(number);
        // String.valueOf on a double prints at least one decimal, for example 98.0, or 100.94 for
        // the worked cost in onCreate.
        textCost.setText(String.valueOf(calculatedCost));
        Button confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        // When any extra field is needed, the button reads Next and leads to showPinDialog instead
        // of sending.
        if(requiresPin==1 || requiresNid==1 || requiresSenderName==1){
            confirm.setText("Next");
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(requiresPin==1 || requiresNid==1 || requiresSenderName==1) {
                    showPinDialog();
                } else {
                    // Connectivity is checked again at send time, because it may have changed
                    // since onCreate.
                    hasInternet = connectionChecker.isNetworkAvailable();
                    if(hasInternet){
                        submitRequest();
                    }else {
                        Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Second non-cancelable dialog collecting PIN, NID and sender name; only the rows whose flag
     * is 1 are made visible here.
     */
    private void showPinDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();
        final LinearLayout pinView = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        final LinearLayout nidView = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        final LinearLayout senderNameView = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText pinField = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidField = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText nameField = (EditText) dialog.findViewById(R.id.et_NID_name);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // DigitsKeyListener with sign and decimal both false lets only the digits 0 to 9 into the
        // PIN and NID fields.
        pinField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidField.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        // Set up the buttons
        final Button confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        pinField.requestFocus();
        if(requiresPin == 1) {
            pinView.setVisibility(View.VISIBLE);
        }
        if(requiresNid == 1) {
            nidView.setVisibility(View.VISIBLE);
        }
        if(requiresSenderName == 1) {
            senderNameView.setVisibility(View.VISIBLE);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the fields whose flag is set are copied into the shared fields; the others
                // keep their earlier values, which start empty.
                if (requiresPin == 1) {
                    pin = pinField.getText().toString();
                }
                if (requiresNid == 1) {
                    nid = nidField.getText().toString();
                }
                if (requiresSenderName == 1) {
                    senderName = nameField.getText().toString();
                }
                dialog.dismiss();
                // The entered values go straight to submitRequest with no further checks.
                submitRequest();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Gathers the order from fields set by the earlier steps: user, service, number, amount, type
     * and the optional PIN, NID and sender name. It encrypts them the same way as
     * requestAmountList and posts them to /request.
     */
    private void submitRequest(){
        Map<String, String> Params = new HashMap<String, String>();
        Params.put("KEY_USERID", String.valueOf(userId));
        Params.put("KEY_USERNAME", userName);
        Params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        Params.put("KEY_SERVICE", String.valueOf(serviceId));
        Params.put("KEY_NUMBER", number);
        Params.put("KEY_AMOUNT", amount);
        Params.put("KEY_TYPE", type);
        Params.put("KEY_PIN", pin);
        Params.put("KEY_NID", nid);
        Params.put("KEY_SENDER", senderName);
        try {
            String kString = Params.toString();
            CryptoHelper crypto= new CryptoHelper();
            byte[] p = crypto.encrypt(kString);
            encryptedRequest = CryptoHelper.bytesToHex(p);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, baseUrl+"/request", new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper crypto = new CryptoHelper();
                    String responseDecrypt =  new String(crypto.decrypt(response));
                    JSONObject jsonObject = new JSONObject(responseDecrypt);
                    int success = jsonObject.getInt("success");
                    // On success the server text under the "error" key is shown as a toast, then
                    // the user returns to SecondActivity in a fresh task with the user key.
                    if (success == 1) {
                        String message = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(NewRequestForPackActivity2.this, SecondActivity.class);
                        i.putExtra("KEY_userKey", userKey);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (success == 0) {
                        String message = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new  Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent i = new  Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new  Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }catch (Exception e){
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        ){

            @Override
            protected Map<String, String> getParams() {
                // Only the user key, device id and the encrypted order leave in plain form fields.
                Map<String,String> params=new HashMap<>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedRequest);
                return params;
            }
        };
        RequestQueue queue= Volley.newRequestQueue(NewRequestForPackActivity2.this);
        // No retries, so an order that timed out is not posted a second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
    /**
     * Accepts 9 to 16 digits, each optionally followed by -, +, / or whitespace, and such
     * characters are also allowed before the first digit. "017 1234 5678" has 11 digits and
     * passes, while "12345678" has 8 and fails, which sets the error text and refocuses the field.
     * A false result also stops both confirm paths.
     */
    private boolean validateNumber() {
        Pattern pattern= Pattern.compile("^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$");
        Matcher matcher=pattern.matcher(numberEditText.getText().toString());
        if (!matcher.matches()) {
            numberInputLayout.setError(getString(R.string.err_msg_number));
            requestFocusWithKeyboard(numberEditText);
            return false;
        } else {
            // Disabling the error clears the message and the space reserved for it under the
            // field.
            numberInputLayout.setErrorEnabled(false);
            return true;
        }
    }
    /**
     * Revalidates on every edit, so the error text appears and clears while the user types.
     */
    private class NumberTextWatcher implements TextWatcher {
        private View view;
        private NumberTextWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        public void afterTextChanged(Editable editable) {
            // Checking the view id limits this watcher to validating the et_number field.
            switch (view.getId()) {
                case R.id.et_number:
                    validateNumber();
                    break;
            }
        }
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity2);
        // The database helper, the amountItems list and the progress dialog must exist before
        // requestAmountList runs, because it shows the dialog and its reply fills the list.
        dbHelper = new RechargeDatabase(this);
        amountItems = new ArrayList<>();
        // Session values are stored under "MyPref"; missing ints become 0 and missing strings
        // null.
        SharedPreferences sp = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userId = sp.getInt("KEY_id", 0); // int id value
        userName = sp.getString("KEY_userName", null);
        userLevel=  sp.getInt("KEY_type", 0);
        deviceId = sp.getString("KEY_deviceId", null); // device id
        brand = sp.getString("KEY_brand", null);
        balance= sp.getString("KEY_balance", null); // balance
        baseUrl = sp.getString( "KEY_url", null);  //base URL
        securityLock= sp.getInt( "KEY_lock", 0);
        final Intent intent= getIntent();
        // The user key comes from the intent rather than preferences and is handed back to
        // SecondActivity whenever this screen exits.
        userKey=intent.getStringExtra("KEY_userKey");
        serviceId=intent.getIntExtra("KEY_serviceId",0);
        serviceName=intent.getStringExtra("KEY_serviceName");
        operatorId=intent.getStringExtra("KEY_operatorId");
        operatorName=intent.getStringExtra("KEY_operatorName");
        // Two tabs: the first is named after the service and shows tab1, the second is Reports and
        // shows tab2.
        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(serviceName);
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(serviceName);
        tabHost.addTab(tabSpec);
        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Reports");
        tabSpec3.setContent(R.id.tab2);
        tabSpec3.setIndicator("Reports");
        tabHost.addTab(tabSpec3);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imgSecure= (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 selects the secure icon; any other value selects no_security.
        imgSecure.setImageResource(securityLock == 1?R.drawable.secure:R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The toolbar home button goes to SecondActivity in a cleared task instead of simply
        // finishing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NewRequestForPackActivity2.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
        this.progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        this.hasInternet=connectionChecker.isNetworkAvailable();
        SessionLoader sessionLoader= new SessionLoader(this,userKey);
        ServiceListController serviceList= new ServiceListController(this,userKey);
        // Two columns of amount cards.
        layoutManager = new GridLayoutManager (this,2);
        amountRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_amount_pack);
        amountRecyclerView.setHasFixedSize(true);
        amountRecyclerView.setLayoutManager(layoutManager);
        // The amount list is requested only when the network is up at creation; otherwise the grid
        // stays empty until the screen is opened again.
        if(hasInternet){
            requestAmountList();
        }else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }
        // Each tap on a grid cell builds a fresh number dialog for that amount.
        amountRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the arrays from the latest amount reply.
                amount = amounts[position];
                String amountDescription = amountDescriptions[position];
                View mView = getLayoutInflater().inflate(R.layout.dialog_number_pack, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(NewRequestForPackActivity2.this);
                alertDialogBuilderUserInput.setView(mView);
                alertDialogBuilderUserInput.setCancelable(false);
                TextView title= (TextView) mView.findViewById(R.id.opt_name);
                title.setText(operatorName + " > Amount: " + amount);
                TextView description= (TextView) mView.findViewById(R.id.desc);
                description.setText(amountDescription );
                // These fields are repointed to the newest dialog's views, so validateNumber
                // always checks the dialog currently open.
                numberInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_number);
                numberEditText = (EditText) mView.findViewById(R.id.et_number);
                numberEditText.addTextChangedListener(new NumberTextWatcher(numberEditText));
                numberEditText.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // The keyboard Done key runs the same steps as the Ok button. Returning
                        // false for an invalid number leaves the event to default handling, and
                        // true marks it consumed.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!validateNumber()) {
                                return false;
                            }
                            // The dialog is closed before the database lookups, so any later toast
                            // or confirm dialog appears over the activity.
                            amountDialog.cancel();
                            number = numberEditText.getText().toString();
                            // Loads every prefix for this service and type; with none, the user
                            // sees "Prefix Not Available" and no cost is computed.
                            Cursor cursor= dbHelper.queryPrefixes(String.valueOf(serviceId),type);
                            if (cursor.getCount()>0) {
                                prefixList.clear();
                                while (cursor.moveToNext()) {
                                    String prefix = cursor.getString(0);
                                    prefixList.add(prefix);
                                }
                                prefixes = prefixList.toArray(new String[prefixList.size()]);
                                // Reset so that a number with no matching prefix leaves null here
                                // instead of the prefix of an earlier number.
                                prefix = null;
                                int num = number.length();
                                String limitedNumber = number;
                                boolean formatted = false;
                                // drop trailing digits until the rest matches a known prefix
                                for (int counter = 0; counter < num; counter++) {
                                    // Example: for number 01712345678 and a stored prefix 017, the
                                    // first pass already compares 0171234567, so the whole number
                                    // is never tested. After eight drops 017 matches and the next
                                    // pass breaks, so the longest matching leading part wins.
                                    if (formatted == false) {
                                        limitedNumber = limitedNumber.substring(0, limitedNumber.length() - 1);
                                        for (int subCounter = 0; subCounter < prefixes.length; subCounter++) {
                                            if (prefixes[subCounter].equals(limitedNumber)) {
                                                formatted = true;
                                                prefix = limitedNumber;
                                                break;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // Rate rows for the matched prefix; when several rows come back,
                                // each overwrites calculatedCost and the last one wins.
                                Cursor cursor2= dbHelper.queryRateByPrefix(String.valueOf(serviceId),type,prefix);
                                if (cursor2.getCount()>0) {
                                    while (cursor2.moveToNext()) {
                                        double salesBalance = cursor2.getDouble (0);
                                        double salesCommission = cursor2.getDouble (1);
                                        double salesVatTax = cursor2.getDouble (2);
                                        int salesType = cursor2.getInt (3);
                                        // amount must parse as an int. Cost is amount × balance,
                                        // minus commission percent, plus VAT percent of that
                                        // product: amount 100, balance 0.98, commission 2 and VAT
                                        // 5 give 98 − 1.96 + 4.9 = 100.94.
                                        double amntInt =  Integer.parseInt(amount);
                                        double subTotal = amntInt * salesBalance;
                                        double commission = subTotal * salesCommission / 100;
                                        double vatTax = subTotal * salesVatTax / 100;
                                        calculatedCost = subTotal - commission + vatTax;
                                    }
                                    // The confirm dialog opens only when at least one rate row
                                    // existed.
                                    showConfirmDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(),"Rate Not Available." ,Toast.LENGTH_SHORT).show();
                                }
                                // Both cursors are closed on every path through this handler.
                                cursor2.close();
                            } else {
                                Toast.makeText(getApplicationContext(),"Prefix Not Available." ,Toast.LENGTH_SHORT).show();
                            }
                            cursor.close();
                            return true;
                        }
                        return false;
                    }
                });
                // Cancel also hides the keyboard that requestFocusWithKeyboard may have forced
                // visible.
                alertDialogBuilderUserInput.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                amountDialog.cancel();
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                // An empty listener is enough to make the builder create the Ok button; the real
                // handler is attached after show.
                alertDialogBuilderUserInput.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                            }
                        });
                amountDialog = alertDialogBuilderUserInput.create();
                amountDialog.show();
                // getButton returns the button only after show. Setting its click listener here
                // replaces the default handler, which would dismiss the dialog on any click, so an
                // invalid number keeps the dialog open.
                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!validateNumber()) {
                            return;
                        }
                        // Same steps as the Done handler above; a change to prefix matching or
                        // pricing must be made in both places.
                        amountDialog.cancel();
                        number = numberEditText.getText().toString();
                        Cursor cursor= dbHelper.queryPrefixes(String.valueOf(serviceId),type);
                        if (cursor.getCount()>0) {
                            prefixList.clear();
                            while (cursor.moveToNext()) {
                                String prefix = cursor.getString(0);
                                prefixList.add(prefix);
                            }
                            prefixes = prefixList.toArray(new String[prefixList.size()]);
                            prefix = null;
                            int num = number.length();
                            String limitedNumber = number;
                            boolean formatted = false;
                            // drop trailing digits until the rest matches a known prefix
                            for (int counter = 0; counter < num; counter++) {
                                if (formatted == false) {
                                    limitedNumber = limitedNumber.substring(0, limitedNumber.length() - 1);
                                    for (int subCounter = 0; subCounter < prefixes.length; subCounter++) {
                                        if (prefixes[subCounter].equals(limitedNumber)) {
                                            formatted = true;
                                            prefix = limitedNumber;
                                            break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            // If the prefix loop found no match, prefix is null here and is passed
                            // to the rate query as is.
                            Cursor cursor2= dbHelper.queryRateByPrefix(String.valueOf(serviceId),type,prefix);
                            if (cursor2.getCount()>0) {
                                while (cursor2.moveToNext()) {
                                    double salesBalance = cursor2.getDouble (0);
                                    double salesCommission = cursor2.getDouble (1);
                                    double salesVatTax = cursor2.getDouble (2);
                                    int salesType = cursor2.getInt (3);
                                    // Same cost formula as the Done path, for example 100 × 0.98 −
                                    // 1.96 + 4.9 = 100.94.
                                    double amntInt =  Integer.parseInt(amount);
                                    double subTotal = amntInt * salesBalance;
                                    double commission = subTotal * salesCommission / 100;
                                    double vatTax = subTotal * salesVatTax / 100;
                                    calculatedCost = subTotal - commission + vatTax;
                                }
                                showConfirmDialog();
                            } else {
                                Toast.makeText(getApplicationContext(),"Rate Not Available." ,Toast.LENGTH_SHORT).show();
                            }
                            cursor2.close();
                        } else {
                            Toast.makeText(getApplicationContext(),"Prefix Not Available." ,Toast.LENGTH_SHORT).show();
                        }
                        cursor.close();
                    }
                });
            }
        }));
        // Service flags are read last in onCreate. Volley delivers replies on the main thread
        // after onCreate returns, and the dialogs need user taps, so the flags are set before any
        // dialog reads them. With several rows, the last one wins.
        Cursor cursor= dbHelper.queryServiceLimits(String.valueOf(serviceId));
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                serviceCode = cursor.getInt (0);
                serviceMode = cursor.getInt (1);
                requiresPin = cursor.getInt (2);
                requiresNid = cursor.getInt (3);
                requiresSenderName = cursor.getInt (4);
            }
        } else {
            Toast.makeText(getApplicationContext(),"Service Not Available." ,Toast.LENGTH_LONG).show();
        }
        cursor.close();
    }
}
