/*
 * Drives an international recharge request, from amount choice through local rate pricing to an
 * encrypted submission. onCreate reads the session from shared preferences and operator details
 * from the launching intent, then calls loadAmounts when a network is available. If the server
 * returns preset amounts they fill a three-column grid, and tapping one opens the number dialog;
 * if it returns success 0, loadAmounts opens that dialog itself with an editable amount. The
 * dialog checks the inputs, prices the request from RechargeDatabase rates, and chains
 * showConfirmDialog, then optionally showPinDialog, then submitRequest. These steps pass data
 * through shared fields such as number, amount, typeCode, paymentType and totalCost rather than
 * through parameters.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestInterFlActivity3 extends AppCompatActivity {
    private List<String> labels = new ArrayList<>();
    private List<Integer> spareIds = new ArrayList<>();
    private List<Integer> extraIds = new ArrayList<>();
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    /**
     * paymentType, typeCode, pin, nid and senderName start as empty strings, so submitRequest
     * sends "" for PIN, NID and sender when showPinDialog never collected them.
     */
    private String brand,balance,userName,deviceId,serviceName,countryId,countryName,operatorCode
            ,operatorName,productId,paymentType="",typeCode="",pin="",nid="",senderName="";
    private NetworkChecker networkChecker;
    /**
     * matchedPrefix holds the longest stored prefix found for the entered number by the prefix
     * search, and stays null when no candidate matches; baseUrl comes from shared preferences and
     * is the root of both POST endpoints.
     */
    private String matchedPrefix,baseUrl;
    private Boolean hasInternet = false;
    /**
     * userId, userLevel and lockStatus come from shared preferences in onCreate, and a missing key
     * yields 0; serviceId comes from the intent and decides which rate query is used.
     */
    private int userId, serviceId,userLevel, lockStatus;
    private RechargeDatabase dbHelper;
    private RadioGroup typeGroup;
    private RadioButton radioOne,radioTwo,radioThree;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    /**
     * Holds the grid's rows in the same order as the amounts array, so a RecyclerView position
     * indexes both.
     */
    private ArrayList<AmountItem> amountItems;
    private RecyclerView amountRecyclerView;
    private GridLayoutManager layoutManager;
    private AmountAdapter amountAdapter;
    /**
     * Filled from columns 0 to 4 of queryServiceLimits before each number dialog opens, and 0
     * until then; the three required flags are compared against 1 to decide whether showPinDialog
     * runs.
     */
    private int minAmount,maxAmount,pinRequired,nidRequired,senderNameRequired;
    /**
     * Holds the number dialog that is showing now; each dialog build replaces it, and the
     * validation handlers cancel it before pricing begins.
     */
    private AlertDialog numberDialog;
    /**
     * userKey is posted in the clear next to the encrypted payload; the two encrypted strings are
     * hex text built before each request and read later by that request's getParams.
     */
    private String userKey,encryptedAmountRequest,encryptedRequest;
    private TextInputLayout numberLayout, amountLayout;
    private List<String> prefixList = new ArrayList<>();
    private List<String> savedNumberList = new ArrayList<>();
    private List<String> recentNumberList = new ArrayList<>();
    /**
     * Array copies of the list fields; savedNumbers feeds the autocomplete and the duplicate
     * removal in submitRequest, and recentNumbers is used to trim the stored numbers.
     */
    private String[] savedNumbers, recentNumbers, numberPrefixes;
    /**
     * Count of stored numbers read after a successful submission; once it reaches 50, the first
     * stored number is deleted before the new one is added.
     */
    private int recentCount=0;
    private String number = "", amount;
    /**
     * Price computed from the rate row, shown unrounded in the confirmation dialog through
     * String.valueOf.
     */
    private double totalCost;
    /**
     * Parallel arrays from the amount list; after loading, amounts has one more entry than
     * amountIds, a trailing "Custom" that lines up with the last grid row.
     */
    private String[] amountIds, amounts;
    /**
     * Forces the soft keyboard open only when the view actually takes focus; validators call this
     * so the user lands on the field that failed.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Fetches the preset amounts for the chosen country and operator and fills the grid. It falls
     * back to a free-entry dialog on success 0 and sends the session to FakeActivity on codes 2, 3
     * or any other code.
     */
    private void loadAmounts() {

        // The payload is the HashMap's toString text, braces around comma-separated key=value
        // pairs in no fixed order, and that text is what gets encrypted; the operator key is
        // spelled as the server expects it here.
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", String.valueOf(userName));
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_COUNTRY", countryId);
        data.put("KEY_OPARATOR", operatorCode);
        // If encryption throws, the toast shows the exception and the code still goes on to send
        // the request with whatever encryptedAmountRequest held before.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedAmountRequest =
                    CryptoHelper.bytesToHex(cryptoHelper.encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The progress dialog cannot be cancelled, so every exit path of the response and error
        // listeners dismisses it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/intAmountList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelperDec = new CryptoHelper();
                            // The response body is the cipher text; decrypt turns it back into
                            // bytes, which are read as a JSON object carrying an integer success
                            // code.
                            byte[] decodedData = cryptoHelperDec.decrypt(response);
                            String decryptedData = new String(decodedData);
                            JSONObject obj = new JSONObject(decryptedData);
                            int success = obj.getInt("success");
                            if (success == 1) {
                                JSONArray amountArray = obj.getJSONArray("amount");
                                // Both arrays are sized to the server list; amountItems receives
                                // one row per entry with an empty second field.
                                amountIds = new String[amountArray.length()];
                                amounts = new String[amountArray.length()];
                                for (int i = 0; i < amountArray.length(); i++) {

                                    JSONObject amountRow = amountArray.getJSONObject(i);
                                    amountIds[i] = amountRow.getString("id");
                                    amounts[i] = amountRow.getString("amount");
                                    amountItems.add(new AmountItem(amounts[i], ""));
                                }
                                // Appends the "Custom" sentinel to both the grid rows and amounts
                                // so they keep the same length; for example, a server list of 10
                                // and 20 gives amounts {"10","20","Custom"} and grid positions 0
                                // to 2.
                                amountItems.add(new AmountItem("Custom", ""));
                                List<String> list = new ArrayList<>(Arrays.asList(amounts));
                                list.add("Custom");
                                amounts = list.toArray(new String[list.size()]);
                                // A new adapter is bound each time the list loads, so the grid
                                // shows amountItems as it stands after the appends above.
                                amountAdapter = new AmountAdapter(NewRequestInterFlActivity3.this, amountItems);
                                amountRecyclerView.setAdapter(amountAdapter);
                                amountAdapter.notifyDataSetChanged();

                                // The heading shows the country and operator path followed by the
                                // prompt, only once a list has loaded.
                                TextView amountHeading = (TextView)findViewById(R.id.tv_amount);
                                amountHeading.setText(countryName + " > " + operatorName + " > " + "Choose Amount:");

                            }

                            else if (success == 0) {

                                // Success 0 means no preset list, so the number dialog opens right
                                // away with the amount field editable and blank.
                                progressDialog.dismiss();
                                // Reads the limits for this service; if several rows come back,
                                // the last row's values are the ones kept.
                                Cursor res = dbHelper.queryServiceLimits(String.valueOf(serviceId));
                                if(res.getCount()>0){
                                    while (res.moveToNext()) {
                                        minAmount = res.getInt(0);
                                        maxAmount = res.getInt(1);
                                        pinRequired = res.getInt(2);
                                        nidRequired = res.getInt(3);
                                        senderNameRequired = res.getInt(4);
                                    }

                                }
                                else {
                                    // With no limits row the toast appears, but the dialog below
                                    // still opens using the limits already held, which are 0 on
                                    // first load.
                                    Toast.makeText(getApplicationContext(),"Service Not Available.",
                                            Toast.LENGTH_LONG).show();

                                }
                                // The dialog built here mirrors the grid click dialog in onCreate,
                                // except that only two type radios are looked up and Cancel also
                                // finishes the activity.
                                res.close();
                                LayoutInflater li = getLayoutInflater();
                                View dialogView = li.inflate(R.layout.dialog_number, null);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewRequestInterFlActivity3.this);
                                alertDialogBuilder.setView(dialogView);
                                // The dialog is not cancellable, so only the Ok, Cancel or
                                // keyboard Done paths can close it.
                                alertDialogBuilder.setCancelable(false);

                                TextView optn = dialogView.findViewById(R.id.opt_name);
                                optn.setText(countryName + " > " + operatorName);

                                typeGroup = dialogView.findViewById(R.id.radioGroupType);
                                radioOne = dialogView.findViewById(R.id.radio1);
                                radioTwo = dialogView.findViewById(R.id.radio2);

                                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                                // The digits-only key listener refuses signs and decimal points,
                                // so the amount always parses as a whole number and the number
                                // holds only digits.
                                numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                                // The watcher re-runs validateNumber on each edit of this field,
                                // so the error text clears as soon as the number becomes valid.
                                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                                amountLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_amount);
                                amountInput = (EditText) dialogView.findViewById(R.id.input_amount);
                                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                                // On the amount field the watcher does nothing, because its switch
                                // handles only the number field's id.
                                amountInput.addTextChangedListener(new NumberTextWatcher(amountInput));
                                amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                                TextView tvNote = (TextView)dialogView.findViewById(R.id.tv_custom_amount_note);
                                amountInput.setEnabled(true);
                                amountInput.setText("");
                                tvNote.setText("[ Make sure given amount is valid. ]");

                                // Cleared first so the suggestions reflect only what the database
                                // holds now.
                                savedNumberList.clear();

                                // Each row's first column is a stored number; those numbers become
                                // the autocomplete suggestions and the list checked for duplicates
                                // after submission.
                                Cursor res2 = dbHelper.queryNumbers();
                                if(res2.getCount()>0){
                                    while (res2.moveToNext()) {
                                        String temp = res2.getString(0);
                                        savedNumberList.add(temp);
                                    }
                                    if (savedNumberList!=null) {
                                        savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);
                                        //adapter for suggestion view
                                        ArrayAdapter<String> nameAdapter =
                                                new ArrayAdapter<String>(NewRequestInterFlActivity3.this,
                                                        android.R.layout.select_dialog_item, savedNumbers);
                                        // Suggestions appear only after five characters have been
                                        // typed.
                                        numberInput.setThreshold(5);

                                        //set adapter to AutoCompleteTextView
                                        numberInput.setAdapter(nameAdapter);
                                    }
                                }
                                res2.close();
                                // Pressing Done on the keyboard runs the same validate, price and
                                // confirm path as the Ok button, and returns true only when it
                                // gets past validation.
                                amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                                            // Order matters: the not-empty check must come before
                                            // the min and max checks, because those call
                                            // Integer.parseInt, which throws on an empty string.
                                            if (!validateNumber()) {
                                                return false;
                                            }

                                            if (!validateAmountNotEmpty()) {
                                                return false;
                                            }

                                            if (!validateMinAmount()) {
                                                return false;
                                            }

                                            if (!validateMaxAmount()) {
                                                return false;
                                            }

                                            // The number dialog is cancelled before pricing, so a
                                            // "Rate Not Available." toast leaves the user on the
                                            // screen behind it.
                                            numberDialog.cancel();

                                            // typeCode is the 1-based position of the checked
                                            // radio among the group's children; for example, the
                                            // second radio gives "2", which is passed to the
                                            // prefix and rate queries.
                                            int selectedId = typeGroup.getCheckedRadioButtonId();
                                            View radioButton = typeGroup.findViewById(selectedId);
                                            RadioButton typeBtn = (RadioButton) dialogView.findViewById(selectedId);
                                            int idx = typeGroup.indexOfChild(radioButton) + 1;
                                            typeCode = String.valueOf(idx);
                                            if(typeCode.isEmpty()) {
                                                typeCode = "1";
                                                paymentType = "Prepaid";
                                            }

                                            // paymentType takes the checked radio's label, which
                                            // the confirmation dialog shows.
                                            paymentType =  (String) typeBtn.getText();
                                            number = numberInput.getText().toString();
                                            amount = amountInput.getText().toString();
                                            Cursor res3 = null;
                                            // Service 8 looks up its rate by the number's dialing
                                            // prefix; every other service looks it up by operator
                                            // code and product id.
                                            if (serviceId == 8) {
                                                Cursor res = dbHelper.queryPrefixes(String.valueOf(serviceId), typeCode);
                                                if(res.getCount()>0){
                                                    prefixList.clear();
                                                    while (res.moveToNext()) {
                                                        String temp = res.getString(0);
                                                        prefixList.add(temp);
                                                    }
                                                    numberPrefixes = prefixList.toArray(new String[prefixList.size()]);
                                                    // Reset so a prefix matched on an earlier attempt
                                                    // cannot carry over when nothing matches this time.
                                                    matchedPrefix = null;

                                                    // longest stored prefix, shorter than the number itself
                                                    int l = number.length();
                                                    // Worked case: for "8801712" the candidates tried
                                                    // are "880171", then "88017", "8801" and so on down
                                                    // to the empty string, and the first one found in
                                                    // numberPrefixes wins, so the longest match is
                                                    // chosen.
                                                    String cc = number;
                                                    loop:
                                                    for (int i = 0; i < l; i++) {
                                                        cc = cc.substring(0, cc.length() - 1);
                                                        for (int j = 0; j < numberPrefixes.length; j++) {
                                                            if (numberPrefixes[j].equals(cc)) {
                                                                matchedPrefix = cc;
                                                                break loop;
                                                            }
                                                        }
                                                    }

                                                    // Runs only when at least one prefix row exists, and
                                                    // is passed null when no candidate matched; with no
                                                    // prefix rows res3 stays null and the rate toast
                                                    // appears.
                                                    res3 = dbHelper.queryRateByPrefix(String.valueOf(serviceId),typeCode,matchedPrefix);

                                                }
                                                res.close();

                                            }
                                            else {
                                                res3 = dbHelper.queryRateByPrefixes(String.valueOf(serviceId),typeCode,operatorCode,productId);
                                            }
                                            // If several rate rows come back, totalCost ends up
                                            // computed from the last one.
                                            if(res3 != null && res3.getCount()>0){
                                                while (res3.moveToNext()) {
                                                    double pCost = res3.getDouble(0);
                                                    double pComm = res3.getDouble(1);
                                                    double tax = res3.getDouble(2);
                                                    res3.getInt(3);
                                                    // Columns 0 to 2 are unit cost, commission percent
                                                    // and tax percent. For example, amount 100 at cost
                                                    // 1.2 gives base 120, and 5% commission with 2% tax
                                                    // gives 120 - 6 + 2.4 = 116.4.
                                                    double baseCost = Integer.parseInt(amount)*pCost;
                                                    totalCost = baseCost - baseCost*pComm/100 + baseCost*tax/100;
                                                }
                                                // showConfirmDialog reads number, amount,
                                                // paymentType and totalCost from fields, so all of
                                                // them must be assigned before this call.
                                                showConfirmDialog();

                                            }
                                            else {
                                                Toast.makeText(getApplicationContext(), "Rate Not Available.",Toast.LENGTH_SHORT).show();
                                            }
                                            if (res3 != null) {
                                                res3.close();
                                            }

                                            // Returning true consumes the Done action; the false
                                            // returns above let the keyboard handle it as usual.
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                // The builder's listener is empty and gets replaced after show,
                                // because a button wired through the builder closes the dialog on
                                // every click, even when validation fails.
                                alertDialogBuilder.setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                            }
                                        });
                                // Cancel in this path also finishes the activity, since with no
                                // amount grid there is nothing behind the dialog to return to.
                                alertDialogBuilder.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                numberDialog.cancel();
                                                getWindow().setSoftInputMode(
                                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                                finish();
                                            }
                                        });
                                numberDialog = alertDialogBuilder.create();
                                numberDialog.show();

                                // getButton returns the real button only after show, which is why
                                // this wiring comes after numberDialog.show().
                                Button dialog_btn = numberDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                // Ok runs the same sequence as the Done handler, but the dialog
                                // stays open whenever a check fails, because this listener
                                // replaced the auto-dismissing one.
                                dialog_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {


                                        //////validate mobile number entered//////
                                        if (!validateNumber()) {
                                            return;
                                        }

                                        //////validate amount not empty//////
                                        if (!validateAmountNotEmpty()) {
                                            return;
                                        }

                                        //////validate min amount//////
                                        if (!validateMinAmount()) {
                                            return;
                                        }

                                        //////validate max amount//////
                                        if (!validateMaxAmount()) {
                                            return;
                                        }
                                        // Only a fully valid entry reaches this point, so
                                        // cancelling here cannot discard input that still shows an
                                        // error.
                                        numberDialog.cancel();
                                        int selectedId = typeGroup.getCheckedRadioButtonId();
                                        View radioButton = typeGroup.findViewById(selectedId);
                                        RadioButton typeBtn = (RadioButton) dialogView.findViewById(selectedId);
                                        int idx = typeGroup.indexOfChild(radioButton) + 1;
                                        typeCode = String.valueOf(idx);
                                        if(typeCode.isEmpty()) {
                                            typeCode = "1";
                                            paymentType = "Prepaid";
                                        }

                                        paymentType =  (String) typeBtn.getText();
                                        number = numberInput.getText().toString();
                                        amount = amountInput.getText().toString();
                                        Cursor res3 = null;
                                        // Same prefix-or-operator choice as the Done handler:
                                        // service 8 prices by dialing prefix, every other service
                                        // by operator and product.
                                        if (serviceId == 8) {
                                            Cursor res = dbHelper.queryPrefixes(String.valueOf(serviceId), typeCode);
                                            if(res.getCount()>0){
                                                prefixList.clear();
                                                while (res.moveToNext()) {
                                                    String temp = res.getString(0);
                                                    prefixList.add(temp);
                                                }
                                                numberPrefixes = prefixList.toArray(new String[prefixList.size()]);
                                                matchedPrefix = null;

                                                // longest stored prefix, shorter than the number itself
                                                int l = number.length();
                                                String cc = number;
                                                loop:
                                                for (int i = 0; i < l; i++) {
                                                    cc = cc.substring(0, cc.length() - 1);
                                                    for (int j = 0; j < numberPrefixes.length; j++) {
                                                        if (numberPrefixes[j].equals(cc)) {
                                                            matchedPrefix = cc;
                                                            break loop;
                                                        }
                                                    }
                                                }

                                                res3 = dbHelper.queryRateByPrefix(String.valueOf(serviceId),typeCode,matchedPrefix);

                                            }
                                            res.close();

                                        }
                                        else {
                                            res3 = dbHelper.queryRateByPrefixes(String.valueOf(serviceId),typeCode,operatorCode,productId);
                                        }
                                        if(res3 != null && res3.getCount()>0){
                                            while (res3.moveToNext()) {
                                                double pCost = res3.getDouble(0);
                                                double pComm = res3.getDouble(1);
                                                double tax = res3.getDouble(2);
                                                res3.getInt(3);
                                                // Same pricing formula as above: the amount times
                                                // the unit cost, less the commission percent, plus
                                                // the tax percent of that base.
                                                double baseCost = Integer.parseInt(amount)*pCost;
                                                totalCost = baseCost - baseCost*pComm/100 + baseCost*tax/100;
                                            }
                                            showConfirmDialog();

                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(), "Rate Not Available.",Toast.LENGTH_SHORT).show();
                                        }
                                        if (res3 != null) {
                                            res3.close();
                                        }

                                    }
                                });
                            }

                            else if (success == 2) {
                                // Codes 2, 3 and any unknown code all clear the task and open
                                // FakeActivity; they differ only in the toast text.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(NewRequestInterFlActivity3.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            // Network failures and timeouts arrive here; the dialog is dismissed so the screen
            // does not stay blocked.
            @Override
            public void onErrorResponse(VolleyError error) {
                //displaying the error in toast if occurred
                progressDialog.dismiss();
                Toast.makeText(NewRequestInterFlActivity3.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley calls getParams when it builds the POST body, after this method has already
            // set encryptedAmountRequest, so the latest value is the one sent.
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();
                //Adding parameters
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedAmountRequest);

                //returning parameters
                return params;
            }
        };
        // A new queue is made for each call, and the finished listener stops it after this one
        // request completes so its worker threads do not stay alive.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // A 120000 ms timeout with zero retries means a slow POST is never sent a second time on
        // its own.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        120000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to request queue
        requestQueue.add(request);
    }

    /**
     * Shows the request summary and routes the user on: to showPinDialog when any extra field is
     * required, otherwise straight to submitRequest when a network is present.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_international);
        // Not cancellable, so the user must press one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
        TextView country = (TextView) dialog.findViewById(R.id.text_country);
        TextView operator = (TextView) dialog.findViewById(R.id.text_operator);
        TextView amnt = (TextView) dialog.findViewById(R.id.text_amount);
        TextView payType = (TextView) dialog.findViewById(R.id.text_type);
        TextView cost = (TextView) dialog.findViewById(R.id.text_cost);
        TextView num = (TextView) dialog.findViewById(R.id.text_number);
        country.setText(countryName);
        operator.setText(operatorName);
        amnt.setText(amount);
        payType.setText(paymentType);
        num.setText(number);
        // The cost is printed with String.valueOf on the double, with no rounding or currency
        // formatting, for example "116.4".
        cost.setText(String.valueOf(totalCost));
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        // The button reads "Next" rather than its layout text whenever another dialog will follow.
        if (pinRequired==1 || nidRequired==1 || senderNameRequired==1) {
            dialogButton.setText("Next");
        }
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Network availability is checked again at confirm time, and the result gates only
                // the direct submit branch.
                hasInternet = networkChecker.isNetworkAvailable();
                if (pinRequired==1 || nidRequired==1 || senderNameRequired==1) {
                    showPinDialog();
                } else if (hasInternet) {
                    submitRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing returns the user to the screen behind, since the number dialog was
                // already cancelled; they must start the entry again.
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects whichever of PIN, NID and sender name the service limits require, stores them in
     * fields, and then submits.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();
        LinearLayout pinLayout = dialog.findViewById(R.id.ll_pin);
        LinearLayout nidLayout = dialog.findViewById(R.id.ll_v_id);
        LinearLayout senderLayout = dialog.findViewById(R.id.ll_sender_name);
        final EditText pinReq = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nIdReq = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameReq = (EditText) dialog.findViewById(R.id.et_NID_name);
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        // PIN and NID accept digits only, while the sender name field keeps its layout input type.
        pinReq.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinReq.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nIdReq.setInputType(InputType.TYPE_CLASS_NUMBER);
        nIdReq.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinReq.requestFocus();
        // Each input row is made visible only when its flag equals 1, so the user sees just the
        // fields the service requires.
        if (pinRequired==1) {
            pinLayout.setVisibility(View.VISIBLE);
        }
        if (nidRequired==1) {
            nidLayout.setVisibility(View.VISIBLE);
        }
        if (senderNameRequired==1) {
            senderLayout.setVisibility(View.VISIBLE);
        }
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only required values are copied; the others keep their earlier values, which are
                // "" unless an earlier pass through this dialog set them. The entered text is not
                // checked before submitting.
                if (pinRequired==1) {
                    pin = pinReq.getText().toString();
                }
                if (nidRequired==1) {
                    nid = nIdReq.getText().toString();
                }
                if (senderNameRequired==1) {
                    senderName = senderNameReq.getText().toString();
                }
                dialog.dismiss();
                submitRequest();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Encrypts the full request built from the shared fields and posts it. On success it updates
     * the stored number list and returns to SecondActivity.
     */
    private void submitRequest() {

        // Every value comes from fields filled by the dialogs, so this must run only after the
        // number dialog, and showPinDialog when required, have set them.
        Map<String, String> datal = new HashMap<>();
        datal.put("KEY_USERID", String.valueOf(userId));
        datal.put("KEY_USERNAME", userName);
        datal.put("KEY_USERLEVEL", String.valueOf(userLevel));
        datal.put("KEY_SERVICE", String.valueOf(serviceId));
        datal.put("KEY_NUMBER", number);
        datal.put("KEY_AMOUNT", amount);
        datal.put("KEY_TYPE", typeCode);
        datal.put("KEY_COUNTRY", countryId);
        datal.put("KEY_OPERATOR", operatorCode);
        datal.put("KEY_PIN", pin);
        datal.put("KEY_NID", nid);
        datal.put("KEY_SENDER", senderName);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // As in loadAmounts, a failed encryption only shows a toast, and the POST below is
            // still sent with the previous encryptedRequest value.
            encryptedRequest =
                    CryptoHelper.bytesToHex(cryptoHelper.encrypt(datal.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        // Posts to the request endpoint with the same plain userKey and device id and the hex
        // payload, as the amount list call does.
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/intRequest",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelperDec = new CryptoHelper();
                            byte[] decodedData = cryptoHelperDec.decrypt(response);
                            String decryptedData = new String(decodedData);
                            JSONObject obj = new JSONObject(decryptedData);
                            int success = obj.getInt("success");
                            // Even on success the server's "error" string is shown, since it
                            // carries the message meant for the user.
                            if (success == 1) {
                                String error = obj.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                                // Deleting any stored copy of this number first means the insert
                                // below re-adds it, so each number is stored once and moves to the
                                // latest position.
                                if (savedNumbers != null) {
                                    for (String savedNumber : savedNumbers) {
                                        if (savedNumber.equals(number)) {
                                            dbHelper.deleteNumber(savedNumber);
                                        }
                                    }
                                }
                                // The stored numbers are read again after the deletion.
                                // recentNumberList is not cleared here, so it adds to anything
                                // from earlier runs during this activity's life.
                                Cursor res4 = dbHelper.queryNumbers();
                                if(res4.getCount()>0){
                                    while (res4.moveToNext()) {
                                        String temp = res4.getString(0);
                                        recentNumberList.add(temp);
                                    }
                                    recentNumbers = recentNumberList.toArray(new String[recentNumberList.size()]);
                                    recentCount = recentNumbers.length;
                                }
                                res4.close();

                                // drop the oldest saved number once the list is full
                                if (recentCount>49) {
                                    dbHelper.deleteNumber(recentNumbers[0]);}
                                dbHelper.insertNumber(number);
                                // Clearing the task sends the user to SecondActivity with no way
                                // back to this screen.
                                Intent mainIntent = new Intent(NewRequestInterFlActivity3.this, SecondActivity.class);
                                mainIntent.putExtra("KEY_userKey", userKey);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);

                            }

                            else if (success == 0) {
                                // Success 0 keeps the user on this screen with the server's
                                // message, so they can change the entry and try again.
                                String error = obj.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            }

                            else if (success == 2) {
                                // Codes 2, 3 and unknown codes behave as in loadAmounts: toast,
                                // clear the task, open FakeActivity.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }

                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //displaying the error in toast if occurred
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();
                //Adding parameters
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);

                //returning parameters
                return params;
            }
        };
        // As with the amount list, a single-use queue is stopped once its request finishes, and
        // zero retries keep the POST from being sent twice.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        120000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to request queue
        requestQueue.add(request);
    }
    //validating mobile number
    private boolean validateNumber() {
        String number = numberInput.getText().toString();
        // Accepts 9 to 16 digits, each optionally followed by -, +, /, or whitespace, with the
        // same characters allowed at the start; for example "01712345678" (11 digits) passes and
        // "12345678" (8) fails, as does anything over 16 digits.
        String NUMBER_PATTERN = "^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$";
        Pattern pattern = Pattern.compile(NUMBER_PATTERN);
        if (!pattern.matcher(number).matches()) {
            numberLayout.setError("Minimum 9 digit");
            focusView(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }
    ///validating min amount
    private boolean validateMinAmount() {
        String amountText = amountInput.getText().toString();
        int amount = Integer.parseInt(amountText);
        // With no limits loaded minAmount is 0, so any non-negative amount passes.
        if (amount < minAmount) {
            amountLayout.setError("Minimum Amount " + minAmount);
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }
    ///validating max amount
    private boolean validateMaxAmount() {
        String amountText = amountInput.getText().toString();
        int amount = Integer.parseInt(amountText);
        // The bound is inclusive: an amount equal to maxAmount passes.
        if (amount > maxAmount) {
            amountLayout.setError("Maximum Amount " + maxAmount);
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }
    ///validating amount not empty
    private boolean validateAmountNotEmpty() {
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
     * Restores the session from preferences and the operator details from the intent, builds the
     * tabs and toolbar, then loads amounts and wires grid taps to the number dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_inter_fl_activity3);
        //for local database
        dbHelper = new RechargeDatabase(this);
        amountItems = new ArrayList<>();
        //for shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        balance = sharedPreferences.getString("KEY_balance", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        //get data from previous intent
        Intent intent = getIntent();
        // These extras identify the service, country, operator and product chosen on earlier
        // screens, and they feed every query and request in this activity.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId",0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        countryId = intent.getStringExtra("KEY_countryId");
        countryName = intent.getStringExtra("KEY_countryName");
        operatorCode = intent.getStringExtra("KEY_operatorCode");
        operatorName = intent.getStringExtra("KEY_operatorName");
        productId = intent.getStringExtra("KEY_pId");
        //tabs
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must be called before addTab on a TabHost that was found in a layout rather than
        // hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(serviceName);
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(serviceName);
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);
        //toolbar
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // use the toolbar as the action bar
        setSupportActionBar(toolbar);
        ImageView imgSecure = toolbar.findViewById(R.id.image_view_secure);
        // lockStatus 1 shows the secure icon; any other value, including the default 0, shows the
        // other one.
        imgSecure.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        //click listener on home button of toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(NewRequestInterFlActivity3.this, SecondActivity.class);
                mainIntent.putExtra("KEY_userKey",userKey);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);

            }
        });
        // The progress dialog is created before loadAmounts runs below, because loadAmounts shows
        // it straight away.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isNetworkAvailable();
        // Both helpers are constructed with this activity and the user key, and neither instance
        // is kept in a field.
        new SessionLoader(this, userKey);
        new ServiceListController(this, userKey);

        ///////////////////////////////////RECYCLER VIEW OF AMOUNT/////////////////////////////////////////////
        layoutManager = new GridLayoutManager(this, 3);
        amountRecyclerView = findViewById(R.id.recycler_view_amount);
        amountRecyclerView.setHasFixedSize(true);
        amountRecyclerView.setLayoutManager(layoutManager);

        // Without a network no request is made, so the grid stays empty and amounts stays null
        // until the activity is restarted.
        if (hasInternet) {
            loadAmounts();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.",Toast.LENGTH_SHORT).show();
        }
        // Tapping a grid cell reloads the limits and opens the number dialog for the tapped
        // amount.
        amountRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                new RecyclerTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Relies on amounts lining up with the grid rows, including the trailing
                        // "Custom" sentinel added by loadAmounts.
                        amount = amounts[position];

                        // Limits are read on every tap, so edits to the database between taps are
                        // picked up.
                        Cursor res = dbHelper.queryServiceLimits(String.valueOf(serviceId));
                        if(res.getCount()>0){
                            while (res.moveToNext()) {
                                minAmount = res.getInt(0);
                                maxAmount = res.getInt(1);
                                pinRequired = res.getInt(2);
                                nidRequired = res.getInt(3);
                                senderNameRequired = res.getInt(4);
                            }

                        }
                        else {
                            Toast.makeText(getApplicationContext(),"Service Not Available.",
                                    Toast.LENGTH_LONG).show();

                        }
                        res.close();

                        LayoutInflater li = getLayoutInflater();
                        View dialogView = li.inflate(R.layout.dialog_number, null);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewRequestInterFlActivity3.this);
                        alertDialogBuilder.setView(dialogView);
                        alertDialogBuilder.setCancelable(false);

                        TextView optn = dialogView.findViewById(R.id.opt_name);
                        optn.setText(countryName + " > " + operatorName);

                        typeGroup = dialogView.findViewById(R.id.radioGroupType);
                        radioOne = dialogView.findViewById(R.id.radio1);
                        radioTwo = dialogView.findViewById(R.id.radio2);
                        radioThree = dialogView.findViewById(R.id.radio3);
                        // A third type radio is made visible only when the operator name contains
                        // that text; otherwise the group offers the first two.
                        if (operatorName.contains("GrameenPhone")) {
                            radioThree.setVisibility(View.VISIBLE);
                        }

                        numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                        numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                        numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                        amountLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_amount);
                        amountInput = (EditText) dialogView.findViewById(R.id.input_amount);
                        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        amountInput.addTextChangedListener(new NumberTextWatcher(amountInput));
                        amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                        TextView tvNote = (TextView)dialogView.findViewById(R.id.tv_custom_amount_note);
                        // A "Custom" tap opens an empty, editable amount; a preset tap locks the
                        // field to that value, which still goes through the min and max checks.
                        if(amount.equals("Custom")) {
                            amountInput.setEnabled(true);
                            amountInput.setText("");
                            tvNote.setText("[ Make sure given amount is valid. ]");
                        }
                        else {
                            amountInput.setEnabled(false);
                            amountInput.setText(amount);
                            tvNote.setText("");
                        }
                        // Rebuilt on each tap so numbers saved by an earlier submission show up as
                        // suggestions.
                        savedNumberList.clear();

                        Cursor res2 = dbHelper.queryNumbers();
                        if(res2.getCount()>0){
                            while (res2.moveToNext()) {
                                String temp = res2.getString(0);
                                savedNumberList.add(temp);
                            }
                            if (savedNumberList!=null) {
                                savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);
                                //adapter for suggestion view
                                ArrayAdapter<String> nameAdapter =
                                        new ArrayAdapter<String>(NewRequestInterFlActivity3.this,
                                                android.R.layout.select_dialog_item, savedNumbers);
                                numberInput.setThreshold(5);

                                //set adapter to AutoCompleteTextView
                                numberInput.setAdapter(nameAdapter);
                            }
                        }
                        res2.close();
                        // Same Done handling as in loadAmounts: validate, read the type and
                        // inputs, price, then confirm.
                        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {

                                    if (!validateNumber()) {
                                        return false;
                                    }

                                    if (!validateAmountNotEmpty()) {
                                        return false;
                                    }

                                    if (!validateMinAmount()) {
                                        return false;
                                    }

                                    if (!validateMaxAmount()) {
                                        return false;
                                    }

                                    numberDialog.cancel();

                                    int selectedId = typeGroup.getCheckedRadioButtonId();
                                    View radioButton = typeGroup.findViewById(selectedId);
                                    RadioButton typeBtn = (RadioButton) dialogView.findViewById(selectedId);
                                    int idx = typeGroup.indexOfChild(radioButton) + 1;
                                    typeCode = String.valueOf(idx);
                                    // typeCode was just set from an integer, so it is never empty
                                    // at this point; the type always follows the checked radio.
                                    if(typeCode.isEmpty()) {
                                        typeCode = "1";
                                        paymentType = "Prepaid";
                                    }

                                    paymentType =  (String) typeBtn.getText();
                                    number = numberInput.getText().toString();
                                    amount = amountInput.getText().toString();
                                    Cursor res3 = null;
                                    // Service 8 prices by dialing prefix; other services use the
                                    // operator and product rate query.
                                    if (serviceId == 8) {
                                        Cursor res = dbHelper.queryPrefixes(String.valueOf(serviceId), typeCode);
                                        if(res.getCount()>0){
                                            prefixList.clear();
                                            while (res.moveToNext()) {
                                                String temp = res.getString(0);
                                                prefixList.add(temp);
                                            }
                                            numberPrefixes = prefixList.toArray(new String[prefixList.size()]);
                                            matchedPrefix = null;

                                            // longest stored prefix, shorter than the number itself
                                            int l = number.length();
                                            String cc = number;
                                            loop:
                                            for (int i = 0; i < l; i++) {
                                                cc = cc.substring(0, cc.length() - 1);
                                                for (int j = 0; j < numberPrefixes.length; j++) {
                                                    if (numberPrefixes[j].equals(cc)) {
                                                        matchedPrefix = cc;
                                                        break loop;
                                                    }
                                                }
                                            }

                                            res3 = dbHelper.queryRateByPrefix(String.valueOf(serviceId),typeCode,matchedPrefix);

                                        }
                                        res.close();

                                    }
                                    else {
                                        res3 = dbHelper.queryRateByPrefixes(String.valueOf(serviceId),typeCode,operatorCode,productId);
                                    }
                                    if(res3 != null && res3.getCount()>0){
                                        while (res3.moveToNext()) {
                                            double pCost = res3.getDouble(0);
                                            double pComm = res3.getDouble(1);
                                            double tax = res3.getDouble(2);
                                            res3.getInt(3);
                                            // Commission and tax are both percentages of the same
                                            // base; for example, 50 at cost 2.0 with 10%
                                            // commission and 0% tax gives 100 - 10 = 90.
                                            double baseCost = Integer.parseInt(amount)*pCost;
                                            totalCost = baseCost - baseCost*pComm/100 + baseCost*tax/100;
                                        }
                                        showConfirmDialog();

                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Rate Not Available.",Toast.LENGTH_SHORT).show();
                                    }
                                    if (res3 != null) {
                                        res3.close();
                                    }

                                    // Done is consumed only when validation passes, even when no
                                    // rate is found.
                                    return true;
                                }
                                return false;
                            }
                        });
                        // Left empty on purpose and overridden after show, so failed validation
                        // keeps the dialog open.
                        alertDialogBuilder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                        // Unlike the success 0 dialog, Cancel here only closes the dialog and
                        // hides the keyboard, leaving the amount grid usable.
                        alertDialogBuilder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        numberDialog.cancel();
                                        getWindow().setSoftInputMode(
                                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                    }
                                });
                        numberDialog = alertDialogBuilder.create();
                        numberDialog.show();

                        // Wired after show because the dialog creates its buttons only then.
                        Button dialog_btn = numberDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        dialog_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                //////validate mobile number entered//////
                                if (!validateNumber()) {
                                    return;
                                }

                                //////validate amount not empty//////
                                if (!validateAmountNotEmpty()) {
                                    return;
                                }

                                //////validate min amount//////
                                if (!validateMinAmount()) {
                                    return;
                                }

                                //////validate max amount//////
                                if (!validateMaxAmount()) {
                                    return;
                                }
                                // Reached only after all four checks pass; the steps below repeat
                                // the Done handler's pricing.
                                numberDialog.cancel();

                                int selectedId = typeGroup.getCheckedRadioButtonId();
                                View radioButton = typeGroup.findViewById(selectedId);
                                RadioButton typeBtn = (RadioButton) dialogView.findViewById(selectedId);
                                int idx = typeGroup.indexOfChild(radioButton) + 1;
                                typeCode = String.valueOf(idx);
                                if(typeCode.isEmpty()) {
                                    typeCode = "1";
                                    paymentType = "Prepaid";
                                }

                                paymentType =  (String) typeBtn.getText();
                                number = numberInput.getText().toString();
                                amount = amountInput.getText().toString();
                                Cursor res3 = null;
                                // Same rule as in the Done handler: service 8 prices by dialing
                                // prefix, other services by operator and product.
                                if (serviceId == 8) {
                                    Cursor res = dbHelper.queryPrefixes(String.valueOf(serviceId), typeCode);
                                    if(res.getCount()>0){
                                        prefixList.clear();
                                        while (res.moveToNext()) {
                                            String temp = res.getString(0);
                                            prefixList.add(temp);
                                        }
                                        numberPrefixes = prefixList.toArray(new String[prefixList.size()]);
                                        matchedPrefix = null;

                                        // longest stored prefix, shorter than the number itself
                                        int l = number.length();
                                        String cc = number;
                                        loop:
                                        for (int i = 0; i < l; i++) {
                                            // Each pass drops the last character, so the full
                                            // number itself is never compared against the
                                            // prefixes.
                                            cc = cc.substring(0, cc.length() - 1);
                                            for (int j = 0; j < numberPrefixes.length; j++) {
                                                if (numberPrefixes[j].equals(cc)) {
                                                    matchedPrefix = cc;
                                                    break loop;
                                                }
                                            }
                                        }

                                        res3 = dbHelper.queryRateByPrefix(String.valueOf(serviceId),typeCode,matchedPrefix);

                                    }
                                    res.close();

                                }
                                else {
                                    res3 = dbHelper.queryRateByPrefixes(String.valueOf(serviceId),typeCode,operatorCode,productId);
                                }
                                if(res3 != null && res3.getCount()>0){
                                    while (res3.moveToNext()) {
                                        double pCost = res3.getDouble(0);
                                        double pComm = res3.getDouble(1);
                                        double tax = res3.getDouble(2);
                                        res3.getInt(3);
                                        // For example, 200 at cost 0.5 with 4% commission and 1%
                                        // tax gives base 100 and total 100 - 4 + 1 = 97.
                                        double baseCost = Integer.parseInt(amount)*pCost;
                                        totalCost = baseCost - baseCost*pComm/100 + baseCost*tax/100;
                                    }
                                    showConfirmDialog();

                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "Rate Not Available.",Toast.LENGTH_SHORT).show();
                                }
                                if (res3 != null) {
                                    res3.close();
                                }

                            }
                        });
                    }
                }));
    }
    /**
     * Re-validates a field as the user types; it is attached to both inputs, but its switch acts
     * only on the number field.
     */
    private class NumberTextWatcher implements TextWatcher {

        /**
         * The watched view, kept so afterTextChanged can tell by its id which field changed.
         */
        private View view;

        private NumberTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Only the number field has a case; edits to the amount field fall through with no
            // action, so amount errors update only on submit.
            switch (view.getId()) {
                case R.id.input_number:
                    validateNumber();
                    break;
            }
        }
    }

}
