/*
 * Builds the console's history and report menus on the given Activity and opens the matching
 * screen when a cell is tapped. It reads the user's name, level, device id and server URL from
 * shared preferences. It fills two GridViews with labels, and every screen it opens receives the
 * user key. A user level above 1 adds a Payment history cell and a Reseller Report cell. Reseller
 * Report first posts an encrypted request for the reseller list, decrypts the reply and shows a
 * spinner dialog. Each tap re-checks connectivity and shows a toast when offline.
 */
package plus.sbs.MK;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionLoader {

    /**
     * The Activity whose layout holds both grids. It launches every screen and dialog.
     */
    public Activity activity;
    /**
     * encryptedData is written by fetchResellerList before the request is queued and read later in
     * getParams. It therefore carries the payload built for the most recent request.
     */
    private String deviceId, userKey, userName, baseUrl, encryptedData;
    private int userType;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Only a snapshot. Each click handler checks connectivity again before acting.
     */
    private Boolean hasConnection = false;

    /**
     * resellerIds and resellerNames are filled index by index from the same server list. Only the
     * names are shown in the spinner and passed on.
     */
    private String[] historyLabels, reportLabels, resellerNames, resellerIds;
    private ArrayList<TextHolder> historyItems = new ArrayList<TextHolder>();
    private ArrayList<ReportItem> reportItems = new ArrayList<ReportItem>();

    private Spinner resellerSpinner;
    private String selectedReseller;

    /**
     * Needs gridView_history and gridView_report to exist in the activity's current layout. It
     * must therefore run after the layout is set, or findViewById returns null.
     */
    public SessionLoader(Activity activity, final String userKey) {

        this.activity = activity;
        this.userKey = userKey;

        // get shared pref data =======================================================================  //

        SharedPreferences sharedPref = this.activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Missing entries fall back to null. A missing level falls back to 0, which selects the
        // shorter menus below.
        userName = sharedPref.getString("KEY_userName", null);
        userType = sharedPref.getInt("KEY_type", 0);
        deviceId = sharedPref.getString("KEY_deviceId", null);
        baseUrl = sharedPref.getString("KEY_url", null);

        //=============================== Progress Dialog =========================================================================== //
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // ============================= check internet ============================================================================ //
        networkChecker = new NetworkChecker(this.activity);
        hasConnection = networkChecker.isNetworkAvailable();

        //========================================================================================= //

        if (userType > 1) {

            historyLabels = new String[]{"History", "SMS", "Prepaid", "BillPay", "Receive", "Payment"};

        } else {

            historyLabels = new String[]{"History", "SMS", "Prepaid", "BillPay", "Receive"};
        }

        // Each label is wrapped in a TextHolder for MainMenuAdapter. The grid's positions match
        // the label indexes.
        for (int i = 0; i < historyLabels.length; i++) {

            historyItems.add(new TextHolder(historyLabels[i]));
        }

        GridView gridView = (GridView) this.activity.findViewById(R.id.gridView_history);
        gridView.setAdapter(new MainMenuAdapter(activity, R.layout.item_grid_history, historyItems));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                hasConnection = networkChecker.isNetworkAvailable();
                if (hasConnection) {

                    if (position == 0) {

                        Intent intent = new Intent(SessionLoader.this.activity, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_number", "0");
                        intent.putExtra("KEY_from", "0");
                        intent.putExtra("KEY_to", "0");
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 1) {

                        Intent intent = new Intent(SessionLoader.this.activity, HistorySMSActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 2) {

                        Intent intent = new Intent(SessionLoader.this.activity, HistoryCardActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 3) {

                        Intent intent = new Intent(SessionLoader.this.activity, HistoryBillActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 4) {

                        Intent intent = new Intent(SessionLoader.this.activity, HistoryReceiveActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        // Receive and Payment screens are both opened with payment type "1".
                        intent.putExtra("KEY_payment_type", "1");
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 5) {

                        Intent intent = new Intent(SessionLoader.this.activity, HistoryPaymentActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_payment_type", "1");
                        SessionLoader.this.activity.startActivity(intent);

                    }

                } else {

                    Toast.makeText(SessionLoader.this.activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });


        // console history finish //


        if (userType > 1) {

            // Position 7, Reseller Report, exists only for levels above 1, so lower levels can
            // never reach the fetch below.
            reportLabels = new String[]{"Daily Report", "30 Days", "This Month", "Last Month", "3 Month", "Total Report", "Bank Report", "Reseller Report"};

        } else {

            reportLabels = new String[]{"Daily Report", "30 Days", "This Month", "Last Month", "3 Month", "Total Report", "Bank Report"};
        }

        for (int i = 0; i < reportLabels.length; i++) {

            reportItems.add(new ReportItem(reportLabels[i]));
        }

        // ================================== Console Report Section ======================== //

        final GridView gridView2 = (GridView) this.activity.findViewById(R.id.gridView_report);
        gridView2.setAdapter(new ReportAdapter(activity, R.layout.item_grid_report, reportItems));

        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                hasConnection = networkChecker.isNetworkAvailable();
                if (hasConnection) {

                    if (position == 0) {

                        // Daily report gets today's date from the device clock in its default time
                        // zone, formatted as yyyy-MM-dd.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        final String date = simpleDateFormat.format(new Date());

                        Intent intent = new Intent(SessionLoader.this.activity, ReportDailyActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_date", date);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 1) {

                        Intent intent = new Intent(SessionLoader.this.activity, ReportThirtyDayActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 2) {

                        Intent intent = new Intent(SessionLoader.this.activity, ReportThisMonthActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 3) {

                        Intent intent = new Intent(SessionLoader.this.activity, ReportLastMonthActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 4) {

                        Intent intent = new Intent(SessionLoader.this.activity, ReportThreeMonthActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 5) {

                        Intent intent = new Intent(SessionLoader.this.activity, ReportTotalActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 6) {

                        Intent intent = new Intent(SessionLoader.this.activity, ReportBankPaymentActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        SessionLoader.this.activity.startActivity(intent);

                    } else if (position == 7) {

                        // The reseller list must come from the server first.
                        // ReportResellerActivity is opened only after the dialog built in
                        // fetchResellerList is submitted.
                        fetchResellerList();


                    }

                } else {

                    Toast.makeText(SessionLoader.this.activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    // ==========================================================//

    private void fetchResellerList() {

        // baseUrl is read from shared preferences in the constructor.
        String url = baseUrl + "/rsListReport";

        Map<String, String> postMap = new HashMap<>();

        // The map's toString form, such as {KEY_USERNAME=..., KEY_USERLEVEL=2}, is the text that
        // gets encrypted. HashMap does not fix the order of the two keys.
        postMap.put("KEY_USERNAME", userName);
        postMap.put("KEY_USERLEVEL", String.valueOf(userType));

        try {

            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] enc = cryptoHelper.encrypt(postMap.toString());

            // The hex form lets the cipher bytes travel as a form field. If encryption throws,
            // only a toast appears and the request still goes out with the previous encryptedData,
            // which is null on the first call.
            encryptedData = CryptoHelper.bytesToHex(enc);

        } catch (Exception e) {

            Toast.makeText(activity,
                    e.toString(),
                    Toast.LENGTH_SHORT).show();
        }

        // Non-cancelable, so the user waits until the success or error listener dismisses it.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        try {

                            // The body is read as hex of the AES ciphertext. The decrypted bytes
                            // become a string and are parsed as a JSON object with a numeric
                            // success field.
                            String decrypt = new String(new CryptoHelper().decrypt(response));

                            JSONObject jsonObject = new JSONObject(decrypt);

                            int success = jsonObject.getInt("success");

                            // Success codes: 1 shows the list, 0 shows "No Reseller". Codes 2 and
                            // 3 and any other value toast a message and restart FakeActivity in a
                            // fresh task.
                            if (success == 1) {

                                JSONArray jsonArray = jsonObject.getJSONArray("list");

                                // Both arrays are sized to the list, so index i in each refers to
                                // the same reseller.
                                resellerIds = new String[jsonArray.length()];
                                resellerNames = new String[jsonArray.length()];

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject rsObject = jsonArray.getJSONObject(i);

                                    resellerIds[i] = rsObject.getString("id");
                                    resellerNames[i] = rsObject.getString("username");

                                }

                                final Dialog dialog = new Dialog(activity);

                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_reseller_list);
                                dialog.getWindow().setLayout(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                dialog.setCancelable(false);
                                dialog.show();

                                // After show(), the window's current attributes are copied, width
                                // and height are set to wrap content, and the result is applied
                                // back to the shown window.
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window window = dialog.getWindow();
                                lp.copyFrom(window.getAttributes());
                                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(lp);

                                resellerSpinner = (Spinner) dialog.findViewById(R.id.spinnerRsList);
                                Button submitBtn = (Button) dialog.findViewById(R.id.btn_sumbit);
                                Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                                        android.R.layout.simple_spinner_item, resellerNames);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                resellerSpinner.setAdapter(adapter);

                                submitBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        // The report screen is keyed by the chosen username from
                                        // resellerNames, not by the matching id.
                                        selectedReseller = resellerSpinner.getSelectedItem().toString();

                                        dialog.dismiss();

                                        Intent intent = new Intent(SessionLoader.this.activity, ReportResellerActivity.class);
                                        intent.putExtra("KEY_userKey", userKey);
                                        intent.putExtra("KEY_subUserName", selectedReseller);
                                        SessionLoader.this.activity.startActivity(intent);
                                    }
                                });

                                cancelBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        dialog.dismiss();
                                    }
                                });

                            } else {

                                if (success == 0) {

                                    Toast.makeText(activity, "No Reseller. ", Toast.LENGTH_SHORT).show();

                                } else if (success == 2) {

                                    Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(activity, FakeActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes every activity in
                                    // the current task, so Back cannot return to the console
                                    // afterwards.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);

                                } else if (success == 3) {

                                    Toast.makeText(activity, " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(activity, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);

                                } else {

                                    Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(activity, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);
                                }
                            }

                        } catch (Exception e) {

                            // Reached on failures from decryption, JSON parsing or dialog setup.
                            // The exception text is shown as a toast.
                            progressDialog.dismiss();

                            Toast.makeText(activity,
                                    e.toString(),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Called for network failures, timeouts and error HTTP statuses. The
                        // progress dialog is closed before the toast.
                        progressDialog.dismiss();

                        Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {

                // Volley calls this when it builds the POST body. By then encryptedData has
                // already been assigned above.
                Map<String, String> params = new HashMap<>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }

        };

        // Each call makes its own queue, and stopping it when the request finishes ends that
        // queue's worker threads, so repeated taps don't leave queues running.
        RequestQueue queue = Volley.newRequestQueue(activity);
        queue.addRequestFinishedListener(finished -> queue.stop());
        // Add the request to the queue...

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // milliseconds 120000 = 2 minutes

        // Queued with a 120000 ms timeout and zero retries. A slow server leads to a single error
        // callback after two minutes, not repeated posts.
        queue.add(stringRequest);

    }

}
