/*
 * Lets a user pick an operator and a card amount, confirm with a PIN, and buy a prepaid card from
 * a server, then view, print or share the card details. onCreate reads session values from
 * preferences and intent extras, builds the tabs and toolbar, and fetches the operator list;
 * choosing a real operator calls loadAmounts, whose spinner selection sets amount. submitBuyCard
 * opens a PIN dialog whose confirm path calls buyCard, which encrypts the purchase fields before
 * posting them. Each response is decrypted by CryptoHelper and parsed as JSON keyed on an integer
 * "success" code. Fields such as selectedOperator, amount, pin and the card values carry state
 * between these callbacks, so selection, PIN entry and purchase must happen in that order.
 */
package plus.sbs.MK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class NewRequestCardActivity extends AppCompatActivity {

  private Spinner operatorSpinner;
  private Spinner amountSpinner;
  /**
   * One non-cancelable progress dialog is shared by all three requests; each is shown before its
   * request is queued and dismissed by its response or error handler.
   */
  private ProgressDialog progressDialog;
  private RechargeDatabase database;

  private EditText pinEdit;
  private TextInputLayout pinLayout;
  private AlertDialog pinDialog;

  private List<String> stringItems = new ArrayList<>();
  private List<Integer> intItems = new ArrayList<>();
  private List<Integer> intItems2 = new ArrayList<>();
  private String[] menuItems = {"History", "SMS", "Prepaid", "BillPay", "Report"};

  private String brand;
  private String baseUrl;
  private int userType;
  private int userId;
  private int lockState;

  private String userName;

  private String deviceId;
  private String userKey;

  /**
   * The card fields below are filled from a successful buyCard response and later read by the
   * share text and preparePrintView.
   */
  private String operator;
  private String pin;
  private String cardType;
  private String cardAmount;
  private String serial;
  private String cardPin;
  /**
   * Holds the print WebView from preparePrintView until its page has finished loading, then reset
   * to null.
   */
  private WebView printView;

  /**
   * Parallel to operatorTitles by index; after loadOperators, index 0 holds the placeholder id
   * "0". Stays null until a successful operator response arrives.
   */
  private String[] operatorIds;
  private String[] operatorTitles;
  /**
   * "0" means no operator chosen yet; submitBuyCard parses this and rejects any value below 1.
   */
  private String selectedOperator = "0";

  /**
   * Parallel to amountLabels by index, with no placeholder entry, unlike the operator arrays.
   */
  private String[] amountIds;
  private String[] amountLabels;
  /**
   * Holds the id of the chosen amount, not its label; null until the amount spinner reports a
   * selection.
   */
  private String amount;

  /**
   * Hex string of the encrypted purchase fields; buyCard sets it before queuing the request, and
   * getParams reads it when the request is sent.
   */
  private String encryptedData;
  private String serviceName;
  private NetworkChecker networkChecker;
  /**
   * Network availability snapshot taken in onCreate and again on each submitBuyCard; the PIN
   * dialog handlers read the value captured at that time.
   */
  private Boolean connected = false;
  private Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_prepaid);
    database = new RechargeDatabase(NewRequestCardActivity.this);
    // Session values saved elsewhere; missing ints default to 0 and missing strings to null.
    SharedPreferences prefs=getSharedPreferences("MyPref",MODE_PRIVATE);
    userId = prefs.getInt("KEY_id", 0);
    userName = prefs.getString("KEY_userName", null);
    userType = prefs.getInt("KEY_type", 0);
    deviceId = prefs.getString("KEY_deviceId", null);
    brand = prefs.getString("KEY_brand", null);
    baseUrl = prefs.getString("KEY_url", null);
    lockState = prefs.getInt("KEY_lock", 0);

    Intent intent = getIntent();
    // userKey is sent with every request and passed back to SecondActivity on navigation.
    userKey = intent.getStringExtra("KEY_userKey");
    serviceName = intent.getStringExtra("KEY_serviceName");


    TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
    tabHost.setup();

    // The first tab is labelled with the service name passed in by the caller.
    TabHost.TabSpec tabSpec1 = tabHost.newTabSpec(serviceName);
    tabSpec1.setContent(R.id.tab1);
    tabSpec1.setIndicator(serviceName);
    tabHost.addTab(tabSpec1);

    TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
    tabSpec2.setContent(R.id.tab2);
    tabSpec2.setIndicator("Reports");
    tabHost.addTab(tabSpec2);


    //Toolbar
    toolbar = (Toolbar) findViewById(R.id.tool_bar);
    // Only a lock state of 1 shows the secure icon; any other value shows the other drawable.
    toolbar.setTitle(brand);
    setSupportActionBar(toolbar);
    ((ImageView) toolbar.findViewById(R.id.image_view_secure)).setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);

    //Enable Backward navigation
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
    // Home navigation starts SecondActivity with a fresh task, clearing this activity from the
    // back stack, and passes userKey along.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(NewRequestCardActivity.this, SecondActivity.class);
        intent.putExtra("KEY_userKey", userKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Loading.....");
    // Non-cancelable so the user cannot dismiss it while a request is in flight.
    progressDialog.setCancelable(false);

    operatorSpinner = (Spinner) findViewById(R.id.spinnerOperator);
    amountSpinner = (Spinner) findViewById(R.id.spinnerAmount);

    networkChecker = new NetworkChecker(getApplicationContext());
    connected = networkChecker.isNetworkAvailable();
    // Both are constructed for their side effects; the instances are not kept.
    new SessionLoader(NewRequestCardActivity.this, userKey);
    new ServiceListController(NewRequestCardActivity.this, userKey);

    // Operators are fetched only when the network is available at creation; otherwise the operator
    // spinner gets no adapter.
    if (connected) {
      loadOperators();
    } else {
      Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }


    operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Index 0 is the placeholder id "0", so the spinner's initial selection and any
        // reselection of the placeholder leave selectedOperator unchanged and fetch nothing. A
        // real id, e.g. "5", is stored and triggers loadAmounts. Every id must be a numeric
        // string, because parseInt is applied to it.
        if (Integer.parseInt(operatorIds[i]) > 0) {
          selectedOperator = operatorIds[i];
          if (connected) {
            loadAmounts();
          } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the server id at the chosen position; the displayed label is not kept.
        amount = amountIds[i];
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
  }

  private void requestFocusAndShowKeyboard(View view) {
    // The soft input mode changes only when the view actually takes focus.
    if (view.requestFocus()) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  public void submitBuyCard(View view) {
    // Network state is checked again on every tap, and the dialog handlers below reuse this value.
    networkChecker = new NetworkChecker(getApplicationContext());
    connected = networkChecker.isNetworkAvailable();
    // Only the operator is checked here; an amount is not required at this point.
    if (Integer.parseInt(selectedOperator) < 1) {
      Toast.makeText(getApplicationContext(), "Please Select Operator.", Toast.LENGTH_SHORT).show();
      return;
    }
    if (connected) {
      // A new dialog is built on each tap, which replaces pinEdit, pinLayout and pinDialog, so
      // validatePin always reads the latest dialog.
      View pinView = getLayoutInflater().inflate(R.layout.dialog_pin, null);
      AlertDialog.Builder pinBdr = new AlertDialog.Builder(this);
      pinBdr.setView(pinView);
      pinBdr.setCancelable(false);

      pinEdit = (EditText) pinView.findViewById(R.id.et_pin);
      pinLayout = (TextInputLayout) pinView.findViewById(R.id.input_layout_pin);
      // Validating on each edit clears the error once text is typed and shows it again if the
      // field is emptied.
      pinEdit.addTextChangedListener(new PinTextWatcher(pinEdit));
      pinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Posting defers the keyboard request until the current focus change has been processed
          // by the view.
          pinEdit.post(new Runnable() {
            @Override
            public void run() {
              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
            }
          });
        }
      });
      pinEdit.requestFocus();

      pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // The IME Done action follows the same path as the Yes button. Returning false on an
          // invalid PIN leaves the dialog open and the default editor handling in place.
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!validatePin()) {
              return false;
            }
            // The PIN is copied into a field before the dialog closes, because buyCard reads it
            // from there.
            pin = pinEdit.getText().toString();
            pinDialog.cancel();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (connected) {
              buyCard();
            } else {
              Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
            return true;
          }
          return false;
        }
      });

      pinBdr.setNegativeButton("No", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // Cancelling discards the entered PIN; no request is made.
          pinDialog.cancel();
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
      });

      // Real handler is set after show() so the dialog stays open on invalid PIN
      pinBdr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
      });
      pinDialog = pinBdr.create();
      pinDialog.show();

      // getButton returns the button only after show(), so this override must come after the call
      // above.
      pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!validatePin()) {
            return;
          }
          pin = pinEdit.getText().toString();
          pinDialog.cancel();
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          if (connected) {
            buyCard();
          } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else {
      Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }
  }

  public void cancelBuyCard(View view) {
    finish();
  }

  /**
   * Fetches the operator list and fills the operator spinner, adding a placeholder entry first.
   */
  private void loadOperators() {
    progressDialog.show();
    StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/getCardOpt",
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            progressDialog.dismiss();
            try {

              CryptoHelper cryptoHelper = new CryptoHelper();
              // The body is decrypted before parsing; a decryption failure, bad JSON or a missing
              // key all land in the catch block below.
              String _response = new String(cryptoHelper.decrypt(response));
              JSONObject jObj = new JSONObject(_response);
              int success = jObj.getInt("success");
              // Code 1 carries data and code 0 carries a server error message. Codes 2 and 3, and
              // any other value, show a toast and then start FakeActivity in a cleared task.
              if (success == 1) {
                JSONArray opList = jObj.getJSONArray("opList");
                operatorIds = new String[opList.length()];
                operatorTitles = new String[opList.length()];
                for (int i = 0; i < opList.length(); i++) {
                  JSONObject jsonobject = opList.getJSONObject(i);
                  operatorIds[i] = jsonobject.getString("id");
                  operatorTitles[i] = jsonobject.getString("title");
                }
                // Prepending the placeholder keeps array indexes equal to spinner positions.
                // Example: ids ["5","7"] with titles ["A","B"] become ["0","5","7"] and ["- Select
                // Operator -","A","B"], so position 2 yields "7".
                List wordList = new LinkedList(Arrays.asList(operatorIds));
                wordList.add(0, "0");
                operatorIds = (String[]) wordList.toArray(new String[wordList.size()]);
                wordList = new LinkedList(Arrays.asList(operatorTitles));
                wordList.add(0, "- Select Operator -");
                operatorTitles = (String[]) wordList.toArray(new String[wordList.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(NewRequestCardActivity.this, android.R.layout.simple_spinner_item, operatorTitles);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                operatorSpinner.setAdapter(adapter);

              } else if (success == 0) {
                String msg = jObj.getString("error");
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
              } else if (success == 2) {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              } else if (success == 3) {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              } else {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              }
            } catch (Exception e) {
              progressDialog.dismiss();
              // The exception's text is shown to the user as is.
              Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
          }
        }
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERKEY", userKey);
        params.put("KEY_DEVICE", deviceId);
        return params;
      }
    };

    // A new request queue is created for each request instead of a shared one.
    RequestQueue queue = Volley.newRequestQueue(NewRequestCardActivity.this);
    // 120000 ms timeout with zero retries, so a timed-out request goes to the error listener and
    // is not sent again.
    request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
  }


  /**
   * Fetches the amounts for selectedOperator. With no placeholder entry, the spinner's initial
   * selection immediately sets amount to the first id.
   */
  private void loadAmounts() {
    progressDialog.show();
    StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/getcardAmount",
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            progressDialog.dismiss();
            try {

              CryptoHelper cryptoHelper = new CryptoHelper();
              String _response = new String(cryptoHelper.decrypt(response));
              JSONObject jObj = new JSONObject(_response);
              int success = jObj.getInt("success");
              if (success == 1) {
                // The key "amount" names both the array and each entry's display label.
                JSONArray amountList = jObj.getJSONArray("amount");
                amountIds = new String[amountList.length()];
                amountLabels = new String[amountList.length()];
                for (int i = 0; i < amountList.length(); i++) {
                  JSONObject jsonobject = amountList.getJSONObject(i);
                  amountIds[i] = jsonobject.getString("id");
                  amountLabels[i] = jsonobject.getString("amount");
                }
                // Replacing the adapter resets the selection; amount keeps its previous value
                // until the spinner reports the new selection.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(NewRequestCardActivity.this, android.R.layout.simple_spinner_item, amountLabels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                amountSpinner.setAdapter(adapter);
              } else if (success == 0) {
                String msg = jObj.getString("error");
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
              } else if (success == 2) {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              } else if (success == 3) {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              } else {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              }
            } catch (Exception e) {
              progressDialog.dismiss();
              Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
          }
        }
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERKEY", userKey);
        params.put("KEY_DEVICE", deviceId);
        params.put("KEY_OPERATOR", selectedOperator);
        return params;
      }
    };

    RequestQueue queue = Volley.newRequestQueue(NewRequestCardActivity.this);
    request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
  }

  /**
   * Relies on selectedOperator, amount and pin having been set by the spinner listeners and the
   * PIN dialog.
   */
  private void buyCard() {
    Map<String, String> prms = new HashMap<>();
    prms.put("KEY_USERNAME", userName);
    prms.put("KEY_USERLEVEL", String.valueOf(userType));
    // The service code sent here is fixed.
    prms.put("KEY_SERVICE", "2");
    prms.put("KEY_OPERATOR", selectedOperator);
    prms.put("KEY_AMOUNT", amount);
    prms.put("KEY_PIN", pin);

    // The purchase details are sent encrypted as a single KEY_DATA field
    try {
      CryptoHelper cryptoH = new CryptoHelper();
      // HashMap.toString produces "{key=value, ...}" with no guaranteed key order; that string is
      // encrypted and then hex-encoded.
      byte[] encryptedBytes = cryptoH.encrypt(prms.toString());
      encryptedData = CryptoHelper.bytesToHex(encryptedBytes);
    } catch (Exception e) {
      Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
    }

    progressDialog.show();
    StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/buyCard",
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            progressDialog.dismiss();
            try {
              CryptoHelper cryptoHelper = new CryptoHelper();
              String _response = new String(cryptoHelper.decrypt(response));
              JSONObject jObj = new JSONObject(_response);
              int success = jObj.getInt("success");

              if (success == 1) {
                // optJSONObject returns null when "card" is missing; the getString call on the
                // next line then throws and is handled by the catch block.
                JSONObject card = jObj.optJSONObject("card");
                operator = card.getString("operator");
                cardType = card.getString("type");
                cardAmount = card.getString("amount");
                serial = card.getString("serial");
                cardPin = card.getString("pin");

                final Dialog dialog = new Dialog(NewRequestCardActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_prepaidcard);
                // Non-cancelable, so only the three buttons below can close it.
                dialog.setCancelable(false);
                dialog.show();

                TextView operatorView = (TextView) dialog.findViewById(R.id.text_operator);
                TextView typeView = (TextView) dialog.findViewById(R.id.text_type);
                TextView amountView = (TextView) dialog.findViewById(R.id.text_amount);
                TextView serialView = (TextView) dialog.findViewById(R.id.text_serial);
                TextView pinView = (TextView) dialog.findViewById(R.id.text_pin);

                operatorView.setText(operator);
                typeView.setText(cardType);
                amountView.setText(cardAmount);
                serialView.setText(serial);
                pinView.setText(cardPin);

                Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
                Button btnPrint = (Button) dialog.findViewById(R.id.btn_print);
                Button btnSend = (Button) dialog.findViewById(R.id.btn_send);

                // OK returns to SecondActivity in a fresh task, which ends this purchase screen.
                btnOk.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(NewRequestCardActivity.this, SecondActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                  }
                });
                // Printing builds an off-screen WebView from the stored card fields.
                btnPrint.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                    dialog.dismiss();
                    preparePrintView();

                  }
                });
                btnSend.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                    dialog.dismiss();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text includes the card PIN along with the other card fields.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Brand: " + brand + "\nOperator: " + operator + "\nType: " + cardType + "\nAmount: " + cardAmount + "\nSerial: " + serial + "\nPIN: " + cardPin);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                  }
                });

              } else if (success == 0) {
                String msg = jObj.getString("error");
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
              } else if (success == 2) {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              } else if (success == 3) {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              } else {
                Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NewRequestCardActivity.this.startActivity(intent);
              }

            } catch (Exception e) {
              progressDialog.dismiss();
              Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(NewRequestCardActivity.this.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
          }
        }
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERKEY", userKey);
        params.put("KEY_DEVICE", deviceId);
        params.put("KEY_DATA", encryptedData);
        return params;
      }
    };

    RequestQueue queue = Volley.newRequestQueue(NewRequestCardActivity.this);
    request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
  }

  /**
   * Renders the card fields as HTML in an off-screen WebView. Printing waits for the page load to
   * complete.
   */
  private void preparePrintView() {
    WebView mWebView = new WebView(NewRequestCardActivity.this);
    mWebView.setWebViewClient(new WebViewClient() {
      // Returning false lets the WebView handle any URL load itself.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        printWebView(view);
        printView = null;
      }
    });
    // The field values are concatenated into the markup without escaping.
    String html = "<html><body><h1>Brand: " + brand + "</h1><h1>Operator: " + operator + "</h1><h1>Type: " + cardType + "</h1><h1>Amount: " + cardAmount + "</h1><h1>Serial: " + serial + "</h1><h1>PIN: " + cardPin + "</h1></body></html>";
    // The HTML loads with a null base URL and UTF-8 encoding.
    mWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    // Keep a reference so the WebView is not collected before printing
    printView = mWebView;
  }

  /**
   * Opens the system print flow for the WebView's content, naming the job after the app name plus
   * "Print" and using default attributes.
   */
  private void printWebView(WebView webView) {
    // Get a PrintManager instance
    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
    // Get a print adapter instance
    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
    // Create a print job with name and adapter instance
    String jobName = getString(R.string.app_name) + "Print";

    printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
  }

  /**
   * Checks only that the PIN is non-blank after trimming, so "  " fails while any other text
   * passes; length and characters are not checked. On failure it shows the error and refocuses the
   * field.
   */
  private boolean validatePin() {
    if (pinEdit.getText().toString().trim().isEmpty()) {
      pinLayout.setError("Enter PIN");
      requestFocusAndShowKeyboard(pinEdit);
      return false;
    } else {
      // Disabling the error state also clears a message set by an earlier failed check.
      pinLayout.setErrorEnabled(false);
    }
    return true;
  }

  /**
   * Validates the bound view on each text change, choosing the check by the view's id.
   */
  private class PinTextWatcher implements TextWatcher {

    private View pinView;

    private PinTextWatcher(View view) {
      pinView = view;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Only et_pin is handled; a view with any other id is ignored.
      switch (pinView.getId()) {
        case R.id.et_pin:
          validatePin();
          break;
      }
    }
  }
}
