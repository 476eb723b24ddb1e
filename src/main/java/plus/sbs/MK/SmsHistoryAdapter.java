/*
 * Shows a paged list of sent SMS records and, on a tap, fetches and shows a details dialog for
 * that record. Null entries become spinner rows, and a scroll listener requests the next page near
 * the end until resetLoading is called. Each SMS row gets a label and colour from its numeric
 * status. A tap reads the user key from HistorySMSActivity and the device id and base URL from the
 * "MyPref" preferences, then checks the network. showDetails encrypts the record id, posts it with
 * Volley to the userAll endpoint, decrypts the reply and acts on its success code. The request
 * values and the progress dialog live in adapter fields, so every row's click overwrites the same
 * state.
 */
package plus.sbs.MK;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.Map;

import org.json.JSONObject;

public class SmsHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<SmsItem> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set after a load-more call and cleared only by resetLoading; blocks repeated requests while
     * a page is loading.
     */
    private boolean loading;
    /**
     * Rows before the end at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int totalItemCount;
    private int lastVisibleItem;

    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;

    /**
     * Shared by all rows: written on each click and in showDetails, then read when Volley builds
     * the request body in getParams.
     */
    private String url, encryptedData, userKey, deviceId;
    /**
     * Created anew on each click and dismissed from the response or error callback.
     */
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean isConnected = false;

    public SmsHistoryAdapter(Context context, ArrayList<SmsItem> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // Only a LinearLayoutManager gets the paging scroll listener.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Example: 12 rows with the last visible at 7 gives 12 <= 12, so a page is
                    // requested; at 6 it is not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Close to the end of the list: ask for more items
                        if (loadMoreListener != null) {

                            loadMoreListener.onLoadMore();
                        }

                        // Set even without a listener, so nothing more is requested until
                        // resetLoading.
                        loading = true;
                    }
                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are spinner rows; all others are SMS rows.
        return this.items.get(position) != null ? viewTypeItem : viewTypeProgress ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_sms_history, parent, false);

            vh = new SmsViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any holder other than an SmsViewHolder is cast as the progress holder.
        if (holder instanceof SmsViewHolder) {

            final SmsItem singleItem = this.items.get(position);

            String number = singleItem.getNumber();
            String cost = singleItem.getCost();
            String sms = singleItem.getSms();
            int status = singleItem.getStatus();
            String time = singleItem.getTime();

            SmsViewHolder mySmsViewHolder = (SmsViewHolder) holder;
            // Colour and icon are the same for every SMS row and are set again on each bind.
            mySmsViewHolder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
            mySmsViewHolder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
            mySmsViewHolder.image.setImageResource(R.drawable.sms);
            mySmsViewHolder.numberText.setText(number);
            mySmsViewHolder.costText.setText(cost);
            mySmsViewHolder.smsText.setText(sms);
            // Status 0 to 4 each set the time, label, size and colour; the time is written only
            // inside these branches, so any other status leaves both the time and status views as
            // they were.
            if (status == 0) {
                mySmsViewHolder.timeText.setText(time);
                mySmsViewHolder.statusText.setText("PENDING");
                mySmsViewHolder.statusText.setTextSize(10);
                mySmsViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }
            if (status == 1) {
                mySmsViewHolder.timeText.setText(time);
                mySmsViewHolder.statusText.setText("Process");
                mySmsViewHolder.statusText.setTextSize(10);
                mySmsViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }
            if (status == 2) {
                mySmsViewHolder.timeText.setText(time);
                mySmsViewHolder.statusText.setText("Failed");
                mySmsViewHolder.statusText.setTextSize(10);
                mySmsViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }
            if (status == 3) {
                mySmsViewHolder.timeText.setText(time);
                mySmsViewHolder.statusText.setText("Cancel");
                mySmsViewHolder.statusText.setTextSize(10);
                mySmsViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }
            if (status == 4) {
                mySmsViewHolder.timeText.setText(time);
                mySmsViewHolder.statusText.setText("Complete");
                // Complete uses text size 11; the other statuses use 10.
                mySmsViewHolder.statusText.setTextSize(11);
                mySmsViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            // The click handler and showDetails read this record, so a row must be bound before it
            // can be clicked.
            mySmsViewHolder.item = singleItem;

        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    public void resetLoading() {
        this.loading = false;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }


    public class SmsViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public ImageView image;
        public TextView numberText;
        public TextView costText;
        public TextView smsText;
        public TextView timeText;
        public TextView statusText;
        public SmsItem item;

        public SmsViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            image = (ImageView) itemView.findViewById(R.id.image_sms_history);
            numberText = (TextView) itemView.findViewById(R.id.tv_sms_number);
            costText = (TextView) itemView.findViewById(R.id.tv_sms_cost);
            smsText = (TextView) itemView.findViewById(R.id.tv_sms);
            timeText = (TextView) itemView.findViewById(R.id.tv_sms_time);
            statusText = (TextView) itemView.findViewById(R.id.tv_sms_status);

            // Runs per tap and rebuilds the key, device id, URL and progress dialog each time
            // before any request.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read from a static field of HistorySMSActivity at tap time.
                    userKey = HistorySMSActivity.userKey;

                    SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    // Both are null when the keys have not been stored.
                    deviceId = prefs.getString("KEY_deviceId", null);
                    url = prefs.getString("KEY_url", null);

                    // Prepare proggress bar
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Loading.....");
                    progressDialog.setCancelable(false);
                    networkChecker = new NetworkChecker(context);

                    // showDetails runs only when NetworkChecker reports a network; otherwise a
                    // toast is shown and nothing is sent.
                    isConnected = networkChecker.isNetworkAvailable();

                    if (isConnected) {

                        showDetails();

                    } else {
                        Toast.makeText(context,"No Internet Connection." , Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        private void showDetails() {

            // Copied into final locals so the response callback shows the record that was tapped,
            // even if the holder is rebound to another record before the reply arrives.
            final String smsId = item.getId();
            final String smsNumber = item.getNumber();
            final String smsSender = item.getSender();
            final String smsSms = item.getSms();
            final String smsCost = item.getCost();
            final String smsDate = item.getDate();
            final String smsIp = item.getIp();
            final int smsStatus = item.getStatus();


            Map<String, String> insertValues = new HashMap<String, String>();

            String KEY_Id = "KEY_ID";

            insertValues.put(KEY_Id, smsId);

            // The map's toString is what gets encrypted, e.g. id 57 gives the text {KEY_ID=57}.
            String testValue = insertValues.toString();

            // Cryptographic
            try {

                CryptoHelper helper = new CryptoHelper();
                byte[] b = helper.encrypt(testValue);
                // bytesToHex turns the encrypted bytes into the string later sent as KEY_DATA.
                encryptedData = CryptoHelper.bytesToHex(b);
            } catch(Exception e) {
                // Execution continues after this toast, so the request is still sent with whatever
                // encryptedData holds.
                Toast.makeText(context,e.toString() , Toast.LENGTH_LONG).show();
            }

            // Show proggress bar
            progressDialog.show();
            // Creating a Request queue
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // A new queue per tap; this listener stops it once the request finishes, whether it
            // succeeded or failed.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
            // Creating a 'StringRequest' object
            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    url + "/userAll",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Hide proggress bar
                            progressDialog.dismiss();
                            // Any failure while decrypting, parsing or reading the success and
                            // rsLine keys reaches the catch below, which dismisses the progress
                            // dialog and shows the exception text.
                            try {
                                // Cryptographic
                                CryptoHelper helper = new CryptoHelper();
                                byte[] b = helper.decrypt(response);
                                // new String uses the platform default charset to turn the
                                // decrypted bytes into the JSON text.
                                String dataString = new String(b);

                                JSONObject json = new JSONObject(dataString);
                                // Json tag
                                int success = json.getInt("success");
                                // Success codes: 1 opens the details dialog, 0 shows a not-found
                                // toast, and 2, 3 or any other value shows a toast and starts
                                // FakeActivity.
                                if (success == 1) {
                                    // Get values
                                    String rsAction = json.getString("rsLine");
                                    // Prepare dialog
                                    final Dialog dialog = new Dialog(context);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_details_sms);
                                    // The window is first sized to fill the screen; after show,
                                    // the attributes below keep the full width but change the
                                    // height to WRAP_CONTENT.
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                    // Back does not dismiss the dialog; only the close button
                                    // does.
                                    dialog.setCancelable(false);
                                    dialog.show();

                                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                    Window window = dialog.getWindow();
                                    // Copying the current attributes keeps the window's other
                                    // settings while only width and height change.
                                    lp.copyFrom(window.getAttributes());

                                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    window.setAttributes(lp);

                                    TextView viewLine = (TextView) dialog.findViewById(R.id.tv_sender);
                                    TextView viewSmsSender = (TextView) dialog.findViewById(R.id.tv_sms_sender);
                                    TextView veiwSmsNumber = (TextView) dialog.findViewById(R.id.tv_sms_receiver);
                                    TextView viewSmsMessage = (TextView) dialog.findViewById(R.id.tv_sms);
                                    TextView viewSmsCost = (TextView) dialog.findViewById(R.id.tv_sms_cost);
                                    TextView viewSmsStatus = (TextView) dialog.findViewById(R.id.tv_sms_status);
                                    TextView viewSmsDate = (TextView) dialog.findViewById(R.id.tv_sms_date);
                                    TextView viewSmsIp = (TextView) dialog.findViewById(R.id.tv_sms_ip);
                                    Button btnClose = (Button) dialog.findViewById(R.id.btn_sms_close);

                                    // Only rsLine comes from the reply; every other field shows
                                    // the values captured from the tapped record.
                                    viewLine.setText(rsAction);
                                    viewSmsSender.setText(smsSender);
                                    veiwSmsNumber.setText(smsNumber);
                                    viewSmsMessage.setText(smsSms);
                                    viewSmsCost.setText(smsCost);
                                    viewSmsDate.setText(smsDate);
                                    viewSmsIp.setText(smsIp);

                                    // Same codes as the list row, with "Pending" in title case
                                    // here; a value outside 0 to 4 leaves the layout's default
                                    // text.
                                    if (smsStatus == 0) {
                                        viewSmsStatus.setText("Pending");
                                        viewSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
                                    }
                                    if (smsStatus == 1) {
                                        viewSmsStatus.setText("Process");
                                        viewSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
                                    }
                                    if (smsStatus == 2) {
                                        viewSmsStatus.setText("Failed");
                                        viewSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
                                    }
                                    if (smsStatus == 3) {
                                        viewSmsStatus.setText("Cancel");
                                        viewSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
                                    }
                                    if (smsStatus == 4) {
                                        viewSmsStatus.setText("Complete");
                                        viewSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
                                    }

                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss(); // dismiss the dialog
                                        }
                                    });

                                } else if (success == 0) {

                                    Toast.makeText(context, "No record is found.", Toast.LENGTH_LONG).show();

                                } else if (success == 2) {
                                    Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    // NEW_TASK allows starting from a context that may not be an
                                    // Activity, and with CLEAR_TASK the existing task is cleared
                                    // so FakeActivity becomes its only activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);

                                } else if (success == 3) {
                                    Toast.makeText(context, " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);

                                } else {
                                    // Any code other than 0 to 3 is handled like code 2.
                                    Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);

                                }


                            } catch (Exception e) {
                                // Hide proggress bar
                                progressDialog.dismiss();
                                // Exception text is shown raw to the user.
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                            }

                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Hide proggress bar
                            progressDialog.dismiss();
                            // Volley reports network failures, timeouts and HTTP error statuses
                            // here; the progress dialog is dismissed and the error text shown.
                            Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();

                        }
                    }


            ) {

                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this while building the POST body, so it reads the adapter
                    // fields as they are at send time.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("KEY_USERKEY", userKey);
                    params.put("KEY_DEVICE", deviceId);
                    params.put("KEY_DATA", encryptedData);

                    return params;
                }
            };

            // Adding the string request to the queue
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The retry policy above gives a 120000 ms timeout with zero retries, so the request
            // is sent once and may wait up to two minutes.
            requestQueue.add(stringRequest);

        }
    }

}
