/*
 * Collects a utility bill payment from the user and submits it to the server in two encrypted POST
 * calls. onCreate reads the session from shared preferences and the launching intent, reads this
 * service's limits and extra-input flags from the local database, and fetches the provider list
 * into the spinner. Tapping pay runs submitBillPay, which checks the four required fields, copies
 * them into fields and opens a confirmation dialog. If the service needs a PIN, NID or sender
 * name, a second dialog gathers them before submitBillPayRequest sends everything. Both requests
 * share the encryptedPayload field, which getParams reads when Volley sends, and both route the
 * server's success code to a toast, the home screen or FakeActivity.
 */
package plus.sbs.MK;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestBillPayActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and used there only to read the service's limits row.
     */
    private RechargeDatabase dbHelper;
    private Toolbar toolbar;
    /**
     * Both come from shared preferences; lockStatus 1 picks the secure toolbar icon, any other
     * value the other icon.
     */
    private int userId, lockStatus;
    /**
     * encryptedPayload holds the hex text of the latest encrypted request map and is read by each
     * request's getParams; baseUrl is the server root that the endpoint paths are appended to.
     */
    private String balance, deviceId, brand, userName, baseUrl, encryptedPayload;
    private int userLevel;
    private String userKey;
    private int serviceId, minAmount;
    private int maxAmount;
    /**
     * Each flag is 1 when the service needs that extra input, read from columns 2 to 4 of the
     * limits cursor; any other value leaves that input out.
     */
    private int pinRequired, nidRequired, senderNameRequired;
    private String serviceName;
    private String[] tabTitles = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private Spinner providerSpinner;
    private List<String> providerNameList = new ArrayList<>();
    /**
     * Parallel arrays indexed by spinner position: index 0 is the placeholder with id "0", and
     * each later index holds the next provider from the server in reply order.
     */
    private String[] providerIds, providerNames;
    private List<Integer> providerIdList = new ArrayList<>();
    private List<Integer> serviceIdList = new ArrayList<Integer>();
    private TextInputLayout accountNoLayout, accountNameLayout, areaNameLayout, amountLayout, descLayout;
    private EditText accountNoInput, accountNameInput, areaNameInput, amountInput, descInput;
    private Button payButton;
    private Boolean internetAvailable = false;
    private NetworkChecker networkChecker;
    private ProgressDialog progressDialog;
    /**
     * Set by the spinner listener and stays null until the spinner reports a selection.
     */
    private String selectedProviderId;
    private String selectedProviderName;
    /**
     * Form values captured by submitBillPay just before the confirmation dialog; these captured
     * values are what the dialogs show and what the request sends.
     */
    private String accountNo, accountName, areaName, amount, note;
    private String pinValue, nidValue, senderName;

    {
        // Extras default to empty strings, so the request map carries empty values for extras the
        // service does not ask for.
        nidValue = "";
        senderName = "";
        pinValue = "";
    }

    /**
     * Moves focus to the failing field and, only when focus is granted, asks the window to keep
     * the soft keyboard shown.
     */
    private void focusInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Fetches the bill providers for this user and fills the spinner, with a placeholder entry put
     * in front.
     */
    private void loadProviders() {
        // The map's toString text, in the form {KEY_USERID=7, KEY_USERNAME=...}, is what gets
        // encrypted and hex-encoded; HashMap gives no fixed key order.
        Map<String, String> map= new HashMap<>();
        map.put("KEY_USERID", String.valueOf(userId));
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            encryptedPayload = CryptoHelper.bytesToHex(
                    new CryptoHelper().encrypt(map.toString())
            );
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so the user waits until the success or error listener
        // dismisses it.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/billTitel",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The body is decrypted with CryptoHelper and parsed as JSON; a bad
                            // body or a missing "success" key throws into the catch below.
                            String message = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(message);
                            int success = jsonObject.getInt("success");
                            // Code 1 carries the provider array under "billPay", each item with an
                            // "id" and a "title".
                            if (success == 1) {
                                JSONArray providerJSONArray = jsonObject.getJSONArray("billPay");
                                providerIds = new String[providerJSONArray.length()];
                                providerNames = new String[providerJSONArray.length()];
                                for (int i = 0; i < providerJSONArray.length(); i++) {
                                    JSONObject service = providerJSONArray.getJSONObject(i);
                                    providerIds[i] = service.getString("id");
                                    providerNames[i] = service.getString("title");
                                }
                                // Putting the placeholder in front of both arrays keeps ids and
                                // names aligned: with three providers both arrays grow to length
                                // 4, position 0 pairs "0" with "- Select Provider -", and position
                                // 2 is the second provider.
                                List<String> listId = new LinkedList<>(Arrays.asList(providerIds));
                                listId.add(0, "0");
                                providerIds = listId.toArray(new String[listId.size()]);

                                List<String> listName = new LinkedList<>(Arrays.asList(providerNames));
                                listName.add(0, "- Select Provider -");
                                providerNames = listName.toArray(new String[listName.size()]);
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(NewRequestBillPayActivity.this,
                                        android.R.layout.simple_spinner_item, providerNames);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // When the spinner reports its first item, selectedProviderId
                                // becomes "0", which submitBillPay rejects until a real provider
                                // is picked.
                                providerSpinner.setAdapter(arrayAdapter);
                            } else if (success == 0) {
                                // Code 0 only shows a toast and leaves the spinner without
                                // providers.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // Codes 2, 3 and any other value send the user to FakeActivity;
                                // NEW_TASK with CLEAR_TASK empties the back stack so Back cannot
                                // return here.
                                Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            // Decrypt, JSON and missing-key errors end here and show the exception
                            // text; the spinner keeps whatever adapter it had.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and the 120-second timeout end here, with the Volley
                        // error text shown.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("KEY_USERKEY", userKey);
                map.put("KEY_DEVICE", deviceId);
                map.put("KEY_DATA", encryptedPayload);
                return map;
            }
        };
        // A new request queue is created on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120000 ms socket timeout and 0 retries, so a slow reply is never resent; the backoff
        // multiplier only matters when retries are allowed.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the captured values for review; the dialog cannot be closed by Back or an outside tap,
     * only by its two buttons.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_bill_dialog1);
        dialog.setCancelable(false);
        dialog.show();

        final TextView textServiceTitle = (TextView) dialog.findViewById(R.id.text_provider);
        final TextView textAccountNo = (TextView) dialog.findViewById(R.id.text_acc_number);
        final TextView textAccountName = (TextView) dialog.findViewById(R.id.text_acc_name);
        final TextView textAreaName = (TextView) dialog.findViewById(R.id.text_area_name);
        final TextView textAmount = (TextView) dialog.findViewById(R.id.text_amount);
        final TextView textDesc = (TextView) dialog.findViewById(R.id.text_desc);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        textServiceTitle.setText(selectedProviderName);
        textAccountNo.setText(accountNo);
        textAccountName.setText(accountName);
        textAreaName.setText(areaName);
        textAmount.setText(amount);
        textDesc.setText(note);

        // When any extra is required, the confirm step leads on to a second dialog, so its label
        // becomes Next.
        if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
            btnConfirm.setText("Next");
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same test as the label above, so the label and the action always match.
                if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
                    showPinDialog();
                } else {
                    submitBillPayRequest();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Gathers the extras for services that need them; each row is made visible only when its flag
     * is 1.
     */
    private void showPinDialog() {
        final Dialog pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.confirm_dialog2);
        pinDialog.setCancelable(false);
        pinDialog.show();

        LinearLayout layoutPin = (LinearLayout) pinDialog.findViewById(R.id.ll_pin);
        LinearLayout layoutNID = (LinearLayout) pinDialog.findViewById(R.id.ll_v_id);
        LinearLayout layoutSender = (LinearLayout) pinDialog.findViewById(R.id.ll_sender_name);
        final EditText inputPin = (EditText) pinDialog.findViewById(R.id.et_pinRequired);
        final EditText inputNID = (EditText) pinDialog.findViewById(R.id.et_NID);
        final EditText inputSender = (EditText) pinDialog.findViewById(R.id.et_NID_name);
        Button btnConfirm = (Button) pinDialog.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) pinDialog.findViewById(R.id.btn_cancel);

        // PIN and NID accept digits only, since the DigitsKeyListener allows no sign and no
        // decimal point.
        inputPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputPin.setKeyListener(DigitsKeyListener.getInstance(false, false));
        inputNID.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputNID.setKeyListener(DigitsKeyListener.getInstance(false, false));
        inputPin.requestFocus();

        if (pinRequired == 1) {
            layoutPin.setVisibility(View.VISIBLE);
        }
        if (nidRequired == 1) {
            layoutNID.setVisibility(View.VISIBLE);
        }
        if (senderNameRequired == 1) {
            layoutSender.setVisibility(View.VISIBLE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only required fields are read, so an extra that is not asked for keeps its
                // earlier value, empty by default.
                if (pinRequired == 1) {
                    pinValue = inputPin.getText().toString();
                }
                if (nidRequired == 1) {
                    nidValue = inputNID.getText().toString();
                }
                if (senderNameRequired == 1) {
                    senderName = inputSender.getText().toString();
                }
                pinDialog.dismiss();
                // The dialog is closed before sending, so the shared progress dialog is the only
                // thing on screen while the request runs.
                submitBillPayRequest();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });
    }

    /**
     * Sends the payment with the service code fixed at "4", the selected provider id, the captured
     * form values and the extras.
     */
    private void submitBillPayRequest() {
        Map<String, String> map= new HashMap<>();
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userLevel));
        map.put("KEY_SERVICE", "4");
        map.put("KEY_PROVIDER", selectedProviderId);
        map.put("KEY_AC_TITLE", accountName);
        map.put("KEY_AC_AREA", areaName);
        map.put("KEY_RECEIVER", accountNo);
        map.put("KEY_AMOUNT", amount);
        map.put("KEY_NOTE", note);
        map.put("KEY_PIN", pinValue);
        map.put("KEY_NID", nidValue);
        map.put("KEY_SENDER", senderName);
        try {
            // Same encryption as the provider load, producing the payload the getParams below
            // sends.
            encryptedPayload = CryptoHelper.bytesToHex(
                    new CryptoHelper().encrypt(map.toString())
            );
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/billPayReq",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String message = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(message);
                            int success = jsonObject.getInt("success");
                            // On code 1 the server's "error" field holds the message shown, then
                            // the user goes to SecondActivity with the session key and a cleared
                            // back stack.
                            if (success == 1) {
                                String info = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestBillPayActivity.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 0) {
                                // Code 0 shows the server's message and keeps this screen and its
                                // form, so the user can correct the values and submit again.
                                String info = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
                            } else if (success == 2) {
                                // Codes 2, 3 and any other value send the user to FakeActivity
                                // with a cleared task, as in the provider load.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            // Reached when the reply cannot be decrypted or parsed, or lacks the
                            // keys read above.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        map.put("KEY_USERKEY",userKey);
                        map.put("KEY_DEVICE", deviceId);
                        map.put("KEY_DATA", encryptedPayload);
                        return map;
                    }
                };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Same single-attempt policy as the provider load, so Volley never resubmits a timed-out
        // payment.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Closes this screen; the View parameter gives it the click-handler signature.
     */
    public void cancelBillPay(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_pay);

        dbHelper = new RechargeDatabase(this);

        // Session values stored under MyPref; missing keys give 0 for the ints and null for the
        // strings.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        balance = sharedPreferences.getString("KEY_balance", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // The user key and the service come from the launching intent rather than preferences;
        // serviceId defaults to 0 when the extra is absent.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        // The first tab's tag and label are both the service name from the intent.
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec(serviceName);
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator(serviceName);
        tabHost.addTab(tabSpec1);

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");
        tabHost.addTab(tabSpec2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // The toolbar icon shows the lock state read from preferences.
        if (lockStatus == 1) {
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow opens SecondActivity with the user key and clears the task, instead of
        // just finishing this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestBillPayActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Shared by both requests; it must exist before loadProviders, which shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        providerSpinner = (Spinner) findViewById(R.id.spinnerProvider);

        // Connectivity is checked only once here; the providers load only if it was available when
        // the screen opened.
        networkChecker = new NetworkChecker(getApplicationContext());
        internetAvailable = networkChecker.isNetworkAvailable();

        accountNoLayout =  (TextInputLayout) findViewById(R.id.input_layout_acc_no);
        accountNameLayout =  (TextInputLayout) findViewById(R.id.input_layout_acc_name);
        areaNameLayout =  (TextInputLayout) findViewById(R.id.input_layout_area_name);
        amountLayout =  (TextInputLayout) findViewById(R.id.input_layout_amount);
        descLayout =  (TextInputLayout) findViewById(R.id.input_layout_desc);
        accountNoInput = (EditText) findViewById(R.id.input_acc_no);
        accountNameInput = (EditText) findViewById(R.id.input_acc_name);
        areaNameInput = (EditText) findViewById(R.id.input_area_name);
        amountInput = (EditText) findViewById(R.id.input_amount);
        descInput = (EditText) findViewById(R.id.input_desc);
        payButton = (Button) findViewById(R.id.btn_bill_pay);

        // Each watcher re-runs its field's check after every edit, so an error clears as soon as
        // the field has non-blank text; the description gets no watcher and no check.
        accountNoInput.addTextChangedListener(new FieldWatcher(accountNoInput));
        accountNameInput.addTextChangedListener(new FieldWatcher(accountNameInput));
        areaNameInput.addTextChangedListener(new FieldWatcher(areaNameInput));
        amountInput.addTextChangedListener(new FieldWatcher(amountInput));

        // Done on the amount keyboard clicks the pay button, taking the same path as a tap; any
        // other action is left to default handling.
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    payButton.performClick();
                    return true;
                }
                return false;
            }
        });

        new SessionLoader(this, userKey);
        new ServiceListController(this, userKey);

        if (internetAvailable) {
            // The request only starts here; Volley delivers the reply later on the main thread,
            // after onCreate has finished and the spinner listener below is set.
            loadProviders();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // Columns 0 to 4 are min amount, max amount and the PIN, NID and sender-name flags; if
        // several rows come back, the last row's values are kept.
        Cursor c = dbHelper.queryServiceLimits(String.valueOf(serviceId));
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                minAmount = c.getInt(0);
                maxAmount = c.getInt(1);
                pinRequired = c.getInt(2);
                nidRequired = c.getInt(3);
                senderNameRequired = c.getInt(4);
            }
        } else {
            // With no row, the limits and flags stay 0, so the confirm dialog submits directly
            // without asking for extras.
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        // Closed here because nothing reads the cursor after this point.
        c.close();

        // Copies the id and name at the chosen position from the parallel arrays.
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                selectedProviderId = providerIds[position];
                selectedProviderName = providerNames[position];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

    }

    /**
     * Checks the provider first, then the fields in screen order, stopping at the first failure,
     * and only then captures the values and opens the confirmation.
     */
    public void submitBillPay(View view) {

        // No provider is selected while the provider list has not been loaded
        if (selectedProviderId == null || Integer.parseInt(selectedProviderId) < 1) {
            Toast.makeText(getApplicationContext(), "Please Select Provider.", Toast.LENGTH_SHORT).show();
        } else {
            // Stopping at the first invalid field means only that field shows an error and takes
            // focus.
            if (!validateAccountNo()) {
                return;
            }
            if (!validateAccountName()) {
                return;
            }
            if (!validateAreaName()) {
                return;
            }
            if (!validateAmount()) {
                return;
            }
            // Captured after every check passes; the description is optional and may be empty.
            accountNo = accountNoInput.getText().toString();
            accountName = accountNameInput.getText().toString();
            areaName = areaNameInput.getText().toString();
            amount = amountInput.getText().toString();
            note = descInput.getText().toString();

            showConfirmDialog();
        }
    }

    /**
     * Blank or whitespace-only text fails; on a pass, setErrorEnabled(false) clears the error and
     * the space kept for it.
     */
    private boolean validateAccountNo() {
        if (accountNoInput.getText().toString().trim().isEmpty()) {
            accountNoLayout.setError("Enter Account Number/ID");
            focusInput(accountNoInput);
            return false;
        }
        accountNoLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Same rule as the account number check: any non-blank text passes.
     */
    private boolean validateAccountName() {
        if (accountNameInput.getText().toString().trim().isEmpty()) {
            accountNameLayout.setError("Enter Account Name");
            focusInput(accountNameInput);
            return false;
        }
        accountNameLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Same rule: non-blank text passes, and a failure focuses this field.
     */
    private boolean validateAreaName() {
        if (areaNameInput.getText().toString().trim().isEmpty()) {
            areaNameLayout.setError("Enter Area Name");
            focusInput(areaNameInput);
            return false;
        }
        areaNameLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Any non-blank text passes this check.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError("Enter Amount");
            focusInput(amountInput);
            return false;
        }
        amountLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Each field gets its own watcher, which picks that field's check by the watched view's id.
     */
    private class FieldWatcher implements TextWatcher {

        private View watchedView;
        private FieldWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // An id not listed in the switch runs no check.
            switch (watchedView.getId()) {
                case R.id.input_acc_no:
                    validateAccountNo();
                    break;
                case R.id.input_acc_name:
                    validateAccountName();
                    break;
                case R.id.input_area_name:
                    validateAreaName();
                    break;
                case R.id.input_amount:
                    validateAmount();
                    break;
            }
        }
    }
}
