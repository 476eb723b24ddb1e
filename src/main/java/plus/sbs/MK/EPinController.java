/*
 * Shows a three-column grid of ePIN services fetched from the server and lets the user check the
 * status of an ePIN request through a dialog. The constructor wires up the views, loads the
 * services once if a network is present, and attaches the grid-click and status-text-click
 * handlers. loadServices fills the adapter list along with parallel id and name arrays, which the
 * grid click reads by position, and asks cacheFlagImage to fetch each service's icon if it is
 * missing. In the dialog, Check runs validatePin, then validateNumber, then checkEpinStatus, which
 * posts the entered values and shows the reply in a second dialog.
 */
package plus.sbs.MK;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EPinController {

    public Activity activity;
    private String flagBaseUrl = "https://cdn.example/img/flags/";
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ArrayList<EPinService> items;
    private EpinAdapter adapter;

    /**
     * checkEpinStatus copies these from the dialog inputs just before queuing the request, because
     * getParams runs later and reads these fields rather than the views.
     */
    private String pin, number;
    /**
     * Parallel arrays filled in the same loop that appends to items, so index i of each matches
     * grid position i.
     */
    private String[] serviceIds,serviceNames;

    private NetworkChecker networkChecker;
    /**
     * Read once in the constructor and again on each Check tap; the grid is not reloaded here when
     * the network comes back later.
     */
    private Boolean connected = false;
    private ProgressDialog progressDialog;

    private LinearLayout topLayout, bottomLayout;

    private TextView statusText, noCardText;

    private EditText pinInput, numberInput;
    private String serverUrl;

    public EPinController(Activity activity) {
        this.activity = activity;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // Base address for both requests in this class; each endpoint is built by appending a path
        // such as /ePin to it.
        serverUrl = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("KEY_url",null);

        networkChecker = new NetworkChecker(activity);
        connected = networkChecker.isNetworkAvailable();

        items = new ArrayList<EPinService>();

        topLayout = (LinearLayout) activity.findViewById(R.id.ll_main);
        bottomLayout = (LinearLayout) activity.findViewById(R.id.ll_bottom);

        statusText = (TextView) activity.findViewById(R.id.check_epin_status);
        noCardText = (TextView) activity.findViewById(R.id.tv_no_card);

        // Three cards per row.
        layoutManager = new GridLayoutManager(activity, 3);

        recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view_epin);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Without a network the grid stays empty, and this class does not try to load it again.
        if (connected) {
            loadServices();
        } else {
            Toast.makeText(activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // Setting OnClick function on the Card item
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the grid, and serviceIds and serviceNames were filled in
                // the same order as items, so this id and name belong to the tapped card.
                String id = serviceIds[position];
                String name = serviceNames[position];
                Intent intent = new Intent(activity,EPinActivity.class);
                intent.putExtra("strServiceId",id);
                intent.putExtra("strServiceName",name);
                activity.startActivity(intent);
            }
        }));

        // Setting OnClick function on the TextView
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_check_epin);
                dialog.setCancelable(false);
                dialog.show();

                pinInput = (EditText) dialog.findViewById(R.id.et_epin);
                numberInput = (EditText) dialog.findViewById(R.id.et_number);
                Button btnCheckEpin = (Button) dialog.findViewById(R.id.btn_check_epin);
                Button btnCancelEpin = (Button) dialog.findViewById(R.id.btn_cancel_epin);

                btnCheckEpin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pin is checked first; if it fails, the number is not checked, so
                        // only one field shows an error at a time.
                        if (!validatePin()) {
                            return;
                        }
                        if (!validateNumber()) {
                            return;
                        }
                        // Connectivity is checked again because the constructor's reading may be
                        // stale; when offline the dialog stays open with its input kept.
                        connected = networkChecker.isNetworkAvailable();
                        if (connected) {
                            // The keyboard is hidden before the dialog is dismissed so it does not
                            // stay over the activity.
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dialog.dismiss();
                            checkEpinStatus();
                        } else {
                            Toast.makeText(activity, "No Internet Connection.", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                btnCancelEpin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    /**
     * Posts to serverUrl + /ePin and branches on the integer success field of the reply: 1 builds
     * the grid, 0 hides both layouts and shows the no-card text, and 2, 3 or any other value shows
     * a toast and restarts into FakeActivity with the task cleared. A parse failure or a Volley
     * error only shows a toast.
     */
    private void loadServices() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/ePin",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // When success is 1 the service list arrives under the key error;
                                // each element needs title and type strings, otherwise getString
                                // throws and the catch below shows the exception text.
                                JSONArray jsonArray = jsonObject.getJSONArray("error");
                                serviceNames = new String[jsonArray.length()];
                                serviceIds = new String[jsonArray.length()];
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    serviceNames[i] = obj.getString("title");
                                    serviceIds[i] = obj.getString("type");
                                    // The icon key is the title lowercased with spaces, hyphens
                                    // and underscores removed, e.g. Top Up-Card_A becomes top
                                    // up-card_a, then topup-card_a, then topupcard_a, then
                                    // topupcarda.
                                    cacheFlagImage(serviceNames[i].toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", ""));
                                    items.add(new EPinService(serviceIds[i], serviceNames[i]));
                                }
                                // A new adapter is built over the shared items list once every row
                                // has been added.
                                adapter = new EpinAdapter(activity, items);
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else if (success == 0) {
                                noCardText.setVisibility(View.VISIBLE);
                                topLayout.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.GONE);
                            } else if (success == 2) {
                                Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(activity, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes the current task's
                                // activities, so Back does not return to this screen.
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
                        } catch (Exception e) {
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // No form fields are added, so the endpoint receives an empty POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        // A new queue is created for each call, and the finished listener stops it after this
        // single request so its dispatcher threads do not linger.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // Timeout of 120,000 ms with zero retries: a slow server gets one attempt of up to two
        // minutes before onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 120, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Asks for focus and, if it is granted, asks for the keyboard so the user can correct the
     * field right away.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds the images folder under external storage at /Android/data/<package>/images, creating
     * it on first use, and downloads title.png only when that file is absent and more than 1 MB is
     * free. A file that is already present is not downloaded again.
     */
    private void cacheFlagImage(String title) {
        String ePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + activity.getPackageName()
                + "/images";

        File dir = new File(ePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String imageFile = ePath + "/" + title + ".png";
        File file = new File(imageFile);

        if (!file.exists()) {
            float freeMemory = availableMemoryMb();
            // The threshold is in megabytes, as returned by availableMemoryMb; for example, 0.8 MB
            // free skips the download and shows a warning instead.
            if (freeMemory > 1) {
                downloadFlagImage(ePath, title);
            } else {
                Toast.makeText(activity, "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads flagBaseUrl + nameFile + .png into path under that same name, so a later
     * cacheFlagImage call with the same key finds the file.
     */
    private void downloadFlagImage(final String path, String nameFile) {
        final String imageName = nameFile + ".png";
        String imageUrl = flagBaseUrl + imageName;
        AndroidNetworking.download(imageUrl, path, imageName)
                .build()
                .startDownload(new DownloadListener() {
                    // Nothing to do on success, because the file is already written at its final
                    // path.
                    @Override
                    public void onDownloadComplete() {
                    }

                    @Override
                    public void onError(ANError error) {
                        // remove a partially written file
                        String filePath = path + "/" + imageName;
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });
    }

    /**
     * Shows the progress dialog and posts KEY_PIN and KEY_NUMBER to serverUrl + /checkEreq. On
     * success 1 it opens a status dialog with the number, amount, request time, transaction id and
     * status; any other success value shows the reply's error text as a toast.
     */
    private void checkEpinStatus() {
        pin = pinInput.getText().toString();
        number = numberInput.getText().toString();

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/checkEreq",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so that every reply path ends with the spinner
                        // closed; the catch dismisses again in case parsing threw.
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                String status = jsonObject.getString("error");
                                String trxid = jsonObject.getString("trxid");
                                String amount = jsonObject.getString("amount");
                                String reqtime = jsonObject.getString("req_time");

                                final Dialog dialog = new Dialog(activity);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_epin_ststus);
                                dialog.setCancelable(false);
                                dialog.show();

                                TextView tvNumber = (TextView) dialog.findViewById(R.id.tv_number);
                                TextView tvAmount = (TextView) dialog.findViewById(R.id.tv_amount);
                                TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status);
                                TextView tvReqTime = (TextView) dialog.findViewById(R.id.tv_req_time);
                                TextView tvTrxId = (TextView) dialog.findViewById(R.id.tv_tid);
                                Button btnClose = (Button) dialog.findViewById(R.id.btn_close);

                                tvNumber.setText(number);
                                tvAmount.setText(amount);
                                tvReqTime.setText(reqtime);
                                tvTrxId.setText(trxid);
                                // The raw code is shown first so an unrecognised status value
                                // stays visible. The checks below replace codes 0 to 5 with a
                                // label and colour, e.g. 4 becomes Complete, and 2 and 5 share the
                                // failed colour.
                                tvStatus.setText(status);


                                if (status.equals("0")) {
                                    tvStatus.setText("Pending");
                                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.pending_color));
                                }

                                if (status.equals("1")) {
                                    tvStatus.setText("Process");
                                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.processed_color));
                                }

                                if (status.equals("2")) {
                                    tvStatus.setText("Failed");
                                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.failed_color));
                                }

                                if (status.equals("3")) {
                                    tvStatus.setText("Cancel");
                                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.canceled_color));
                                }

                                if (status.equals("4")) {
                                    tvStatus.setText("Complete");
                                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.completed_color));
                                }

                                if (status.equals("5")) {
                                    tvStatus.setText("Cancelled");
                                    tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.failed_color));
                                }

                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                Toast.makeText(activity, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Covers both a malformed reply and a missing field, such as error in
                            // the else branch above.
                            progressDialog.dismiss();
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it builds the body, which happens after pin and number were
            // assigned at the top of checkEpinStatus.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_PIN", pin);
                params.put("KEY_NUMBER", number);
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 120, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Accepts one or more digits and nothing else, because matches() must cover the whole text;
     * 12a and an empty field both fail, which sets the error and moves focus to the field.
     */
    private boolean validatePin() {
        Pattern pattern = Pattern.compile("\\d+");
        String pin = pinInput.getText().toString();

        Matcher mString = pattern.matcher(pin);
        boolean match = mString.matches();

        if (!match) {
            pinInput.setError("Enter Valid ePIN");
            focusView(pinInput);
            return false;
        } else {
            pinInput.setError(null);
        }
        return true;
    }

    private boolean validateNumber() {
        // Requires nine or more digits, e.g. 12345678 fails and 123456789 passes.
        Pattern pattern = Pattern.compile("^[0-9]{9,}$");
        String num = numberInput.getText().toString();

        Matcher mString = pattern.matcher(num);
        boolean match = mString.matches();

        if (!match) {
            numberInput.setError("Enter Valid Number");
            focusView(numberInput);
            return false;
        } else {
            numberInput.setError(null);
        }
        return true;
    }

    /**
     * Returns free external storage in megabytes, computed as available blocks times block size
     * divided by 1,048,576; for example, 512 blocks of 4096 bytes give 2,097,152 bytes, which is
     * 2.0.
     */
    private float availableMemoryMb() {
        long availableBlocks;
        long blockSize;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // The Long getters exist only from API 18; older releases use the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
        } else {
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
        }

        return ((availableBlocks * blockSize) / (1024f * 1024f));
    }
}
