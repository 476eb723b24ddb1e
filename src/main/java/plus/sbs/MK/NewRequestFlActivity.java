/*
 * Runs a single request screen: the user enters a phone number and an amount for the service
 * chosen in the launching intent, the request is priced from locally stored prefix rates, then
 * confirmed and posted encrypted to the server. onCreate reads preferences and intent extras, sets
 * up the type choice (a radio group or a partner spinner) according to serviceId, and loads recent
 * numbers and service limits from RechargeDatabase. clickContinueButton captures type, number and
 * amount and calls calculateCost, which validates, prices and opens showConfirmDialog; that leads
 * either to showPinDialog or straight to sendRequest. Fields such as type, number, amount, cost,
 * pin, nid and senderName are filled by earlier steps and read by later ones, so this call order
 * must hold.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Also registers as the partner spinner's selection listener, but those callbacks are empty, so
 * the selection is read on demand in clickContinueButton.
 */
public class NewRequestFlActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private TextView typeLabel;
    private LinearLayout radioLayout, springLayout;
    private RadioGroup typeRadioGroup;
    private RadioButton radioCashIn, radioCashOut, radioThird;
    private Spinner partnerSpinner;
    private TextInputLayout numberLayout, amountLayout;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private Toolbar toolbar;
    private Button flexiButton;

    private ProgressDialog loadingDialog;
    private RechargeDatabase database;
    private NetworkChecker connectionChecker;

    /**
     * serviceId comes from the intent extra "KEY_serviceId" and decides the validation pattern,
     * the type widgets shown and which rates and limits are queried.
     */
    private int serviceId, userId, userLevel, lockStatus;
    /**
     * Filled from the last row of queryServiceLimits in onCreate; they stay 0 when no row exists.
     */
    private int minAmount, maxAmount, pinRequired, nidRequired, senderNameRequired;
    private double cost;
    private String serviceName;
    /**
     * type holds the 1-based index of the chosen radio button or spinner item as a string;
     * calculateCost turns an empty value into "1".
     */
    private String type = "", typeName = "", number, amount = "", userKey, userName, deviceId, brand, balance, url, prefix;
    /**
     * pin, nid and senderName start as "" and are sent that way unless showPinDialog collects
     * them.
     */
    private String encryptedData, pin = "", nid = "", senderName = "";
    /**
     * numberArray holds the recent numbers loaded in onCreate; it feeds autocomplete, and after a
     * success it is used to delete the stored copy of the number just sent.
     */
    private String[] prefixes, numberArray, recentNumberArray;
    private String[] bankPartners = {"FSIBL", "BCBL", "JBL", "RBL"};
    private String[] walletPartners = {"GP Wallet", "DBBL", "mCash", "UCash", "MYCash", "IFIC", "OK Banking"};
    private List<String> unusedStringList = new ArrayList<>(), prefixList = new ArrayList<>();
    private List<Integer> unusedIntegerListX = new ArrayList<>(), unusedIntegerListY = new ArrayList<>();
    /**
     * reportNumberList is filled only after a successful response, when the stored numbers are
     * reloaded to check the count.
     */
    private List<String> recentNumberList = new ArrayList<>(), reportNumberList = new ArrayList<>();
    private int recentNumberCount = 0;
    private Boolean internetConnected = false;

    /**
     * Forces the soft keyboard visible only if the view actually took focus, so the user can
     * correct the field that failed validation.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * One watcher class serves both inputs; it keeps the view it was attached to and picks the
     * validator by that view's id, so each field is rechecked after every edit.
     */
    private class InputTextWatcher implements TextWatcher {

        private View view;

        private InputTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads numberInput even when the amount field fires, so the hint always shows the
            // current digit count of the number, e.g. 11 typed digits end the hint with "11".
            numberLayout.setHint("Mobile Number                                  " + String.valueOf(numberInput.getText().toString().length()));
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.input_number:
                    validateNumber();
                    break;
                case R.id.input_amount:
                    validateAmount();
                    break;
            }
        }
    }

    /**
     * Each check returns early, and the order matters: validateMinAmount and validateMaxAmount
     * parse amount with Integer.parseInt, so validateAmount must first reject an empty field.
     */
    private void calculateCost() {
        if (!validateNumber()) {
            return;
        }
        if (!validateAmount()) {
            return;
        }
        if (!validateMinAmount()) {
            return;
        }
        if (!validateMaxAmount()) {
            return;
        }
        // Services without a radio group or spinner never set type, so they are priced as type
        // "1".
        if (type.isEmpty()) {
            type = "1";
        }
        // Prefixes are looked up per service and type; with no rows at all the user only gets the
        // "Prefix Not Available." toast.
        Cursor cursor = database.queryPrefixes(String.valueOf(serviceId), type);
        if (cursor.getCount() > 0) {
            prefixList.clear();
            while (cursor.moveToNext()) {
                String prefix = cursor.getString(0);
                prefixList.add(prefix);
            }
            prefixes = prefixList.toArray(new String[prefixList.size()]);
            prefix = null;
            // Shorten the number one digit at a time until it matches a known prefix
            String longPrefix = number;
            int len = number.length(), matchFound = 0;
            for (int x = 0; x < len && matchFound == 0; x++) {
                longPrefix = longPrefix.substring(0, longPrefix.length() - 1);
                for (int n = 0; n < prefixes.length; n++) {
                    if (prefixes[n].equals(longPrefix)) {
                        matchFound = 1;
                        prefix = longPrefix;
                        break;
                    }
                }
            }
            // Rate, commission, VAT and a flexi value are read for the matched prefix; when there
            // is no row, no dialog opens.
            Cursor cursor1 = database.queryRateByPrefix(String.valueOf(serviceId), type, prefix);
            if (cursor1.getCount() > 0) {
                while (cursor1.moveToNext()) {
                    Double rate = cursor1.getDouble(0);
                    Double commission = cursor1.getDouble(1);
                    Double vat = cursor1.getDouble(2);
                    int flexi = cursor1.getInt(3);
                    double d = Integer.parseInt(amount);
                    // Cost is amount times rate, minus commission percent and plus VAT percent of
                    // that product. Example: amount 100, rate 1, commission 2, vat 0 gives 100 - 2
                    // + 0 = 98. If several rows match, the last row's values win.
                    cost = d * rate - (d * rate * commission / 100) + (d * rate * vat / 100);
                }
                showConfirmDialog();
            } else {
                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_LONG).show();
            }
            cursor1.close();
        } else {
            Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_LONG).show();
        }
        cursor.close();
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so only its two buttons close it;
     * typeName is empty for services without a type choice.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(NewRequestFlActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog1);
        dialog.setCancelable(false);
        dialog.show();
        TextView numberLabel = (TextView) dialog.findViewById(R.id.text_number);
        TextView amountLabel = (TextView) dialog.findViewById(R.id.text_amount);
        TextView typeLabel = (TextView) dialog.findViewById(R.id.text_type);
        TextView costLabel = (TextView) dialog.findViewById(R.id.text_cost);
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        numberLabel.setText(number);
        amountLabel.setText(amount);
        typeLabel.setText(typeName);
        costLabel.setText(String.valueOf(cost));
        // When any extra field is required, the confirm button only moves on to showPinDialog, so
        // its label becomes "Next".
        if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
            confirmButton.setText("Next");
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
                    showPinDialog();
                } else {
                    // Connectivity is checked again at confirm time, because the dialog may have
                    // stayed open while the network changed.
                    internetConnected = connectionChecker.isNetworkAvailable();
                    if (internetConnected) {
                        sendRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A second non-cancellable dialog collects the PIN, ID number and sender name as the service
     * limits require, then sends the request.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(NewRequestFlActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();
        LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout senderNameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText pinInput = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidInput = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameInput = (EditText) dialog.findViewById(R.id.et_NID_name);
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Only digits are accepted, with no sign and no decimal point.
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinInput.requestFocus();
        // Parsed once when the dialog opens; amount has already passed the min and max checks.
        final int amountValue = Integer.parseInt(amount);
        if (pinRequired == 1) {
            pinLayout.setVisibility(LinearLayout.VISIBLE);
        }
        // The ID and sender name fields show only for amounts above 4999, so 5000 shows them and
        // 4999 does not.
        if (amountValue > 4999 & nidRequired == 1) {
            nidLayout.setVisibility(LinearLayout.VISIBLE);
        }
        if (amountValue > 4999 & senderNameRequired == 1) {
            senderNameLayout.setVisibility(LinearLayout.VISIBLE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each value is read under the same condition that made its field visible;
                // otherwise the field keeps its current value, which is "" on a fresh activity.
                if (pinRequired == 1) {
                    pin = pinInput.getText().toString();
                }
                if (amountValue > 4999 & nidRequired == 1) {
                    nid = nidInput.getText().toString();
                }
                if (amountValue > 4999 & senderNameRequired == 1) {
                    senderName = senderNameInput.getText().toString();
                }
                dialog.dismiss();
                internetConnected = connectionChecker.isNetworkAvailable();
                if (internetConnected) {
                    sendRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * All request details go into one map whose toString form is encrypted and hex-encoded into
     * encryptedData, and only that string travels as the payload; the map order follows HashMap
     * iteration.
     */
    private void sendRequest() {
        final Map<String, String> map = new HashMap<>();
        map.put("KEY_USERID", String.valueOf(userId));
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userLevel));
        map.put("KEY_SERVICE", String.valueOf(serviceId));
        map.put("KEY_NUMBER", number);
        map.put("KEY_AMOUNT", amount);
        map.put("KEY_TYPE", type);
        map.put("KEY_PIN", pin);
        map.put("KEY_NID", nid);
        map.put("KEY_SENDER", senderName);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] encodedBytes = cryptoHelper.encrypt(map.toString());
            encryptedData = CryptoHelper.bytesToHex(encodedBytes);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
        loadingDialog.show();
        // Form parameters carry the user key and device id as plain values alongside the encrypted
        // payload, posted to the stored base url plus "/request".
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/request",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is decrypted and parsed as JSON; "success" selects the
                        // outcome: 1 done, 0 server message, 3 blocked IP, and 2 or any other
                        // value treated as a timeout.
                        loadingDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            byte[] decodedBytes = cryptoHelper.decrypt(response);
                            String decodedData = new String(decodedBytes);
                            JSONObject jsonObject = new JSONObject(decodedData);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // Even on success the message shown to the user is read from the
                                // "error" key.
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                // Removes the stored copy of this number so the insert below
                                // leaves no duplicate.
                                if (numberArray != null) {
                                    for (String recent : numberArray) {
                                        if (recent.equals(number)) {
                                            database.deleteNumber(recent);
                                        }
                                    }
                                }
                                // The stored numbers are reloaded after that delete, so the count
                                // reflects it.
                                Cursor cursor = database.queryNumbers();
                                if (cursor.getCount() > 0) {
                                    while (cursor.moveToNext()) {
                                        String recentNumber = cursor.getString(0);
                                        reportNumberList.add(recentNumber);
                                    }
                                    recentNumberArray = reportNumberList.toArray(new String[reportNumberList.size()]);
                                    recentNumberCount = recentNumberArray.length;
                                }
                                cursor.close();
                                // With 50 or more stored numbers, the first row returned by
                                // queryNumbers is deleted before inserting, which keeps the count
                                // from growing past 50.
                                if (recentNumberCount > 49) {
                                    database.deleteNumber(recentNumberArray[0]);
                                }
                                database.insertNumber(number);
                                // The activity restarts itself with the same extras and finishes,
                                // which clears the form and reloads the updated recent numbers and
                                // limits.
                                Intent intent = new Intent(NewRequestFlActivity.this, NewRequestFlActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", serviceId);
                                intent.putExtra("KEY_serviceName", serviceName);
                                startActivity(intent);
                                finish();
                            } else if (success == 0) {
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                // Outcomes 2, 3 and unknown values all clear the task and open
                                // FakeActivity, so the user cannot go back to this screen.
                                Intent intent = new Intent(NewRequestFlActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestFlActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(NewRequestFlActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and timeouts only close the progress dialog and report
                        // the error; the form keeps its values so the user can try again.
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // A new queue is built for each request, and the finished-listener stops it once the
        // single request completes so it does not stay running.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // 120000 ms gives the server two minutes, and zero retries means the POST is never resent
        // automatically.
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * The default pattern accepts 11 digits starting with 01 and a non-zero third digit, e.g.
     * 01712345678; serviceId 64 also allows 12 digits; serviceId above 256 accepts 9 to 16 digits
     * with optional -, +, / or whitespace between them. matches() requires the whole text to fit.
     */
    private boolean validateNumber() {
        String myPattern = "^?01[1-9]\\d{8}$";
        if (serviceId == 64) {
            myPattern = "^?01[1-9]\\d{8,9}$";
        }
        if (serviceId > 256) {
            myPattern = "^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$";
        }
        Pattern pattern = Pattern.compile(myPattern);
        // Reads the field directly, so the watcher can validate while typing; calculateCost relies
        // on number having been copied from the same text.
        Matcher matcher = pattern.matcher(numberInput.getText().toString());
        if (!matcher.matches()) {
            numberLayout.setError(getString(R.string.err_msg_number));
            focusView(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only checks presence; whitespace-only text counts as empty, and numeric format is left to
     * the number input type.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError(getString(R.string.err_msg_amount));
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Checks the amount field set by clickContinueButton, not the live input; an amount equal to
     * minAmount passes.
     */
    private boolean validateMinAmount() {
        if (Integer.parseInt(amount) < minAmount) {
            amountLayout.setError("Minimum Amount " + minAmount);
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Likewise, an amount equal to maxAmount passes; when no limits row was found maxAmount is 0,
     * so every positive amount fails here.
     */
    private boolean validateMaxAmount() {
        if (Integer.parseInt(amount) > maxAmount) {
            amountLayout.setError("Maximum Amount " + maxAmount);
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Entry point for the continue button and the keyboard Done action; it captures type, number
     * and amount into fields before any pricing starts.
     */
    public void clickContinueButton(View v) {
        int selectedId = 0, radioId = 0;
        View radioButton;
        if (serviceId == 8 || serviceId == 32 || serviceId == 64) {
            selectedId = typeRadioGroup.getCheckedRadioButtonId();
            radioButton = typeRadioGroup.findViewById(selectedId);
            // type is the checked button's position in the group plus one, e.g. the second radio
            // gives "2", and typeName is that button's label.
            radioId = typeRadioGroup.indexOfChild(radioButton);
            type = String.valueOf(radioId + 1);
            RadioButton btn = (RadioButton) findViewById(selectedId);
            typeName = (String) btn.getText();
        }
        if (serviceId == 128 || serviceId == 256) {
            // For partner services type is the spinner position plus one, e.g. the third partner
            // gives "3".
            int index = partnerSpinner.getSelectedItemPosition();
            type = String.valueOf(index + 1);
            typeName = partnerSpinner.getSelectedItem().toString();
        }
        number = numberInput.getText().toString();
        amount = amountInput.getText().toString();
        // Pricing and the later dialogs start only when a connection is available.
        internetConnected = connectionChecker.isNetworkAvailable();
        if (internetConnected) {
            calculateCost();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences supply the logged-in user's id, name, level, device id, toolbar brand,
        // server url and lock flag; the intent supplies the user key and the service id and name.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request);

        database = new RechargeDatabase(this);

        loadingDialog = new ProgressDialog(NewRequestFlActivity.this);
        loadingDialog.setMessage("Loading.....");
        loadingDialog.setCancelable(false);

        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        balance = pref.getString("KEY_balance", null);
        url = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");

        // Two tabs are built: the first is named after the service and the second holds reports.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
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
        // The toolbar icon reflects the stored lock flag, showing the secure image only when it
        // equals 1.
        imageView.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Home navigation clears the task and opens SecondActivity with the user key, instead of
        // simply returning.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestFlActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        connectionChecker = new NetworkChecker(getApplicationContext());
        internetConnected = connectionChecker.isNetworkAvailable();
        new SessionLoader(NewRequestFlActivity.this, userKey);

        typeLabel = (TextView) findViewById(R.id.type_text);
        partnerSpinner = (Spinner) findViewById(R.id.spinnerType);
        typeRadioGroup = (RadioGroup) findViewById(R.id.radioGroupType);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        numberInput = (AutoCompleteTextView) findViewById(R.id.input_number);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput = (EditText) findViewById(R.id.input_amount);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        flexiButton = (Button) findViewById(R.id.btn_flexi);
        radioLayout = (LinearLayout) findViewById(R.id.layout_radio);
        springLayout = (LinearLayout) findViewById(R.id.layout_spring);

        numberInput.addTextChangedListener(new InputTextWatcher(numberInput));
        amountInput.addTextChangedListener(new InputTextWatcher(amountInput));
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Done key on the amount keyboard runs the same path as tapping the continue
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    flexiButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // With no type widgets, type stays "" and calculateCost falls back to "1".
        if (serviceId > 256) {
            typeLabel.setVisibility(TextView.GONE);
            typeRadioGroup.setVisibility(RadioGroup.GONE);
        }
        // Services 32 and 64 relabel the first two radio buttons and show the third, which changes
        // what typeName reports.
        if (serviceId == 32) {
            radioCashIn = (RadioButton) findViewById(R.id.radio1);
            radioCashIn.setText("Cash In");
            radioCashOut = (RadioButton) findViewById(R.id.radio2);
            radioCashOut.setText("Cash Out");
            radioThird = (RadioButton) findViewById(R.id.radio3);
            radioThird.setVisibility(Button.VISIBLE);
        }
        if (serviceId == 64) {
            radioCashIn = (RadioButton) findViewById(R.id.radio1);
            radioCashIn.setText("Cash In");
            radioCashOut = (RadioButton) findViewById(R.id.radio2);
            radioCashOut.setText("Cash Out");
            radioThird = (RadioButton) findViewById(R.id.radio3);
            radioThird.setVisibility(Button.VISIBLE);
        }
        // Services 128 and 256 swap the radio group for a spinner of partner names;
        // clickContinueButton reads the spinner instead of the radio group for these ids.
        if (serviceId == 128) {
            radioLayout.setVisibility(LinearLayout.GONE);
            springLayout.setVisibility(LinearLayout.VISIBLE);
            typeLabel.setText("Select Partner : ");
            partnerSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bankPartners);
            bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(bankAdapter);
        }
        if (serviceId == 256) {
            radioLayout.setVisibility(LinearLayout.GONE);
            springLayout.setVisibility(LinearLayout.VISIBLE);
            typeLabel.setText("Select Partner : ");
            partnerSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> walletAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, walletPartners);
            walletAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(walletAdapter);
        }

        new SessionLoader(NewRequestFlActivity.this, userKey);
        new ServiceListController(NewRequestFlActivity.this, userKey);

        // Stored recent numbers feed the number field's autocomplete, which suggests matches after
        // 5 typed characters.
        Cursor cursor = database.queryNumbers();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String recentNumber = cursor.getString(0);
                recentNumberList.add(recentNumber);
            }
            if (recentNumberList != null) {
                numberArray = recentNumberList.toArray(new String[recentNumberList.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, numberArray);
                numberInput.setThreshold(5);
                numberInput.setAdapter(adapter);
            }
        }
        cursor.close();

        // Only the last limits row is kept; with none, the limits and required flags stay 0 and a
        // toast warns that the service is unavailable.
        Cursor cursor1 = database.queryServiceLimits(String.valueOf(serviceId));
        if (cursor1.getCount() > 0) {
            while (cursor1.moveToNext()) {
                minAmount = cursor1.getInt(0);
                maxAmount = cursor1.getInt(1);
                pinRequired = cursor1.getInt(2);
                nidRequired = cursor1.getInt(3);
                senderNameRequired = cursor1.getInt(4);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        cursor1.close();
    }

    /**
     * Left empty because the chosen spinner item is read when the continue button is pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
