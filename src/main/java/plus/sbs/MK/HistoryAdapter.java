/*
 * Shows a paged transaction history list in which a null entry in items stands for a spinner row
 * and any other entry is drawn as a transaction row. A scroll listener calls the load-more
 * callback when the last visible row gets within five rows of the end. It then blocks further
 * calls until resetLoading is called. Tapping a row reads a user key, device id and server URL,
 * encrypts the row's id and posts it to the server. It then decrypts the JSON reply and either
 * opens a details dialog or shows a message, in some cases restarting at FakeActivity. The click
 * handler and the Volley callbacks share the encryptedData, serverUrl, deviceId, userKey and
 * progressDialog fields.
 */
package plus.sbs.MK;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.amulyakhare.textdrawable.TextDrawable;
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

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * The two view types: 1 marks a real HistoryItem row and 0 marks the progress row that a null
     * list entry produces.
     */
    private final int itemType = 1, progressType = 0;
    private NetworkChecker connectionChecker;
    private Context context;
    private Boolean isConnected = false;
    private ArrayList<HistoryItem> items = new ArrayList<>();
    private String encryptedData, serverUrl, deviceId, userKey;
    private ProgressDialog progressDialog;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set to true each time the threshold is reached, so the same scroll run does not request the
     * next page again. Only resetLoading clears it.
     */
    private boolean loading;
    /**
     * visibleThreshold is how many rows before the end the next page is requested. totalItemCount
     * and lastVisibleItem are refreshed on every scroll event.
     */
    private int visibleThreshold = 5, totalItemCount, lastVisibleItem;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a LinearLayoutManager gets the scroll listener, so with any other layout manager
        // onLoadMore is never called.
        if (layoutManager instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example with 20 rows: if the last visible position is 15, then 20 <= 15 + 5
                    // and a load starts. At position 14 the sum is 19 and nothing happens.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // The flag is set even when no listener is attached, so no later scroll
                        // triggers a call until resetLoading runs.
                        loading = true;
                    }

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Callers append a null entry to show the spinner footer. Because of this,
        // onBindViewHolder sees a ProgressViewHolder exactly at null positions and never
        // dereferences the null item.
        return items.get(position) != null ? itemType : progressType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        if (viewType == itemType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_history, parent, false);
            viewHolder = new HistoryViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The holder class follows the view type chosen in getItemViewType, so this branch only
        // runs for non-null items.
        if (holder instanceof HistoryViewHolder) {

            HistoryItem item = items.get(position);

            final String number = item.getNumber();
            final String amount = item.getAmount();
            final String cost = item.getCost();
            final String balance = item.getBalance();
            final String transactionId = item.getTransactionId();
            final int status = item.getStatus();
            final int serviceCode = item.getServiceCode();
            final String serviceName = item.getServiceName();
            final String transactionTime = item.getTime();

            HistoryAdapter.HistoryViewHolder hotHolder = (HistoryAdapter.HistoryViewHolder) holder;
            // The click listener is attached once, when the holder is built, and reads historyItem
            // when it fires. Storing the item on each bind makes a recycled holder's click act on
            // the row it currently shows.
            hotHolder.historyItem = item;

            hotHolder.tvNumber.setText(number);
            hotHolder.tvAmount.setText(amount);
            hotHolder.tvCost.setText(cost);
            hotHolder.tvBalance.setText(balance);

            // Status codes 0 to 4 each set their own label and color. Codes 0 and 1 hide the
            // transaction id, while 2, 3 and 4 show it. Only code 4 uses text size 11 instead of
            // 10.
            if (status == 0) {
                hotHolder.tvTransactionId.setVisibility(View.GONE);
                hotHolder.tvTime.setText(transactionTime);
                hotHolder.tvStatus.setText("PENDING");
                hotHolder.tvStatus.setTextSize(10);
                hotHolder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }

            if (status == 1) {
                hotHolder.tvTransactionId.setVisibility(View.GONE);
                hotHolder.tvTime.setText(transactionTime);
                hotHolder.tvStatus.setText("Process");
                hotHolder.tvStatus.setTextSize(10);
                hotHolder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if (status == 2) {
                hotHolder.tvTransactionId.setVisibility(View.VISIBLE);
                hotHolder.tvTransactionId.setText(transactionId);
                hotHolder.tvTime.setText(transactionTime);
                hotHolder.tvStatus.setText("Failed");
                hotHolder.tvStatus.setTextSize(10);
                hotHolder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }

            if (status == 3) {
                hotHolder.tvTransactionId.setVisibility(View.VISIBLE);
                hotHolder.tvTransactionId.setText(transactionId);
                hotHolder.tvTime.setText(transactionTime);
                hotHolder.tvStatus.setText("Cancel");
                hotHolder.tvStatus.setTextSize(10);
                hotHolder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }

            if (status == 4) {
                hotHolder.tvTransactionId.setVisibility(View.VISIBLE);
                hotHolder.tvTransactionId.setText(transactionId);
                hotHolder.tvTime.setText(transactionTime);
                hotHolder.tvStatus.setText("Complete");
                hotHolder.tvStatus.setTextSize(11);
                hotHolder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            //icon

            if (serviceCode == 1) {
                // The service codes 1, 2, 4, 8, 32, 64, 128 and 256 each give the layout and the
                // image the same color plus a fixed drawable. Any other code uses the default
                // color and a text icon.
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
                hotHolder.historyImage.setImageResource(R.drawable.sms);

            } else if (serviceCode == 2) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
                hotHolder.historyImage.setImageResource(R.drawable.buycard);

            } else if (serviceCode == 4) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
                hotHolder.historyImage.setImageResource(R.drawable.billpay);

            } else if (serviceCode == 8) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.flexi_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.flexi_color));
                hotHolder.historyImage.setImageResource(R.drawable.flexiload);

            } else if (serviceCode == 32) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bkash_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.bkash_color));
                hotHolder.historyImage.setImageResource(R.drawable.bkash);

            } else if (serviceCode == 64) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dbbl_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.dbbl_color));
                hotHolder.historyImage.setImageResource(R.drawable.dbbl);

            } else if (serviceCode == 128) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.surecash_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.surecash_color));
                hotHolder.historyImage.setImageResource(R.drawable.surecash);

            } else if (serviceCode == 256) {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.mobicash_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.mobicash_color));
                hotHolder.historyImage.setImageResource(R.drawable.mobicash);

            } else {
                hotHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.default_color));

                hotHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.default_color));
                // Unlike the e-pin list, spaces are kept here. A service name of "Recharge" gives
                // "Rec", and one of "A B" gives "A B".
                String iconName = serviceName.substring(0, Math.min(3, serviceName.length()));

                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .textColor(Color.WHITE)
                        .useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
                        .bold()
                        .endConfig()
                        .buildRect(iconName, Color.TRANSPARENT);

                hotHolder.historyImage.setImageDrawable(drawable);
            }

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The listener is called from the scroll listener on the UI thread. It can be set or replaced
     * at any time, and null disables load-more calls.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * To be called after a page has been appended, or the footer removed, so that the scroll
     * listener can ask for the next page.
     */
    public void resetLoading() {
        loading = false;
    }


    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Reassigned on every bind and read by the click handler below.
         */
        public HistoryItem historyItem;
        public TextView tvNumber, tvAmount, tvCost, tvBalance, tvTransactionId, tvTime, tvStatus;
        public ImageView historyImage;
        public LinearLayout imageLayout;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            imageLayout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            historyImage = (ImageView) itemView.findViewById(R.id.image_history);
            tvNumber = (TextView) itemView.findViewById(R.id.tv_number);
            tvAmount = (TextView) itemView.findViewById(R.id.tv_amount);
            tvCost = (TextView) itemView.findViewById(R.id.tv_cost);
            tvBalance = (TextView) itemView.findViewById(R.id.tv_bal);
            tvTransactionId = (TextView) itemView.findViewById(R.id.tv_tId);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);

            // One listener per holder, reused across recycling. Every tap builds a new progress
            // dialog and network checker.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user key is read from a static field of HistoryFlexiActivity at tap
                    // time, not when the adapter is built.
                    userKey = HistoryFlexiActivity.userKey;
                    // If a key is missing from the "MyPref" preferences, getString returns null
                    // for device id or server URL, and that null goes into the request.
                    SharedPreferences sp = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    deviceId = sp.getString("KEY_deviceId", null);
                    serverUrl = sp.getString("KEY_url", null);

                    // Kept in a field so the response and error callbacks, which run later, can
                    // dismiss it. Because it is not cancelable, it stays up until one of them
                    // runs.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Loading.....");
                    progressDialog.setCancelable(false);
                    connectionChecker = new NetworkChecker(context);
                    isConnected = connectionChecker.isNetworkAvailable();
                    // With no network, only a toast appears and no request is made.
                    if (isConnected)
                        showDetails();
                    else
                        Toast.makeText(context, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

                private void showDetails() {

                    final int serviceCode = historyItem.getServiceCode();
                    // getType must hold a number or parseInt throws. Together with serviceCode,
                    // this value picks the operator label shown in the dialog.
                    final int gateway = Integer.parseInt(historyItem.getType());
                    final int status = historyItem.getStatus();
                    // A one-element array lets the anonymous response listener store the label
                    // while the variable itself stays final.
                    final String[] operator = {""};
                    final String service = historyItem.getServiceName();
                    final String id = historyItem.getId();
                    final String number = historyItem.getNumber();
                    final String price = historyItem.getAmount();
                    final String cost = historyItem.getCost();
                    final String transactionId = historyItem.getTransactionId();
                    final String date = historyItem.getDate();
                    final String ip = historyItem.getIp();
                    final String requestTime = historyItem.getRequestTime();

                    Map<String, String> params = new HashMap<>();
                    // Only the row id is sent. params.toString() on a HashMap gives the form
                    // "{KEY_ID=<id>}", and that string is what gets encrypted.
                    params.put("KEY_ID", id);

                    try {
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        // The cipher bytes are hex-encoded into the encryptedData field, which
                        // getParams reads when Volley builds the POST body. If encryption throws,
                        // a toast shows the exception and the code goes on.
                        byte[] encryptedBytes = cryptoHelper.encrypt(params.toString());
                        encryptedData = CryptoHelper.bytesToHex(encryptedBytes);
                    } catch (Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }

                    // Shown before the request is queued. Every path in the response listener and
                    // the error listener dismisses it.
                    progressDialog.show();
                    // A POST to serverUrl + "/userAll", with the user key, device id and encrypted
                    // id as form fields.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST,
                            serverUrl + "/userAll",
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    progressDialog.dismiss();

                                    try {
                                        CryptoHelper cryptoHelper = new CryptoHelper();
                                        // The reply is expected to be encrypted. It is decrypted,
                                        // turned into a String with the platform default charset
                                        // and parsed as JSON. A failure at any step lands in the
                                        // catch below.
                                        byte[] bytes = cryptoHelper.decrypt(response);
                                        String decrypted = new String(bytes);
                                        JSONObject jsonObject = new JSONObject(decrypted);
                                        // success decides the outcome: 1 opens the dialog, 0 means
                                        // no record, 3 means a blocked IP, and 2 or any other
                                        // value is treated as a timeout.
                                        int success = jsonObject.getInt("success");

                                        if (success == 1) {

                                            String line = jsonObject.getString("rsLine");

                                            final Dialog dialog = new Dialog(context);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.dialog_details_flexi);
                                            // The window is first sized to fill the screen. After
                                            // show(), its attributes are copied and the height is
                                            // changed to WRAP_CONTENT, so the dialog ends up full
                                            // width but only as tall as its content.
                                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                            dialog.setCancelable(false);
                                            dialog.show();

                                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                            Window window = dialog.getWindow();
                                            layoutParams.copyFrom(window.getAttributes());
                                            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                            window.setAttributes(layoutParams);

                                            TextView service_name = (TextView) dialog.findViewById(R.id.tv_service);
                                            TextView rs_line = (TextView) dialog.findViewById(R.id.tv_sender);
                                            TextView tv_number = (TextView) dialog.findViewById(R.id.tv_number);
                                            TextView tv_price = (TextView) dialog.findViewById(R.id.tv_amount);
                                            TextView tv_operator = (TextView) dialog.findViewById(R.id.tv_type);
                                            TextView tv_cost = (TextView) dialog.findViewById(R.id.tv_cost);
                                            TextView tv_status = (TextView) dialog.findViewById(R.id.tv_status);
                                            TextView tv_req_time = (TextView) dialog.findViewById(R.id.tv_req_time);
                                            TextView tv_date = (TextView) dialog.findViewById(R.id.tv_date);
                                            TextView tv_trx_id = (TextView) dialog.findViewById(R.id.tv_tid);
                                            TextView tv_ip = (TextView) dialog.findViewById(R.id.tv_ip);
                                            Button button = (Button) dialog.findViewById(R.id.btn_close);

                                            // The label comes from the pair of serviceCode and
                                            // gateway. For example, serviceCode 8 with gateway 2
                                            // gives "Postpaid", and serviceCode 32 with gateway 1
                                            // gives "CashIn". Any pair not listed leaves the label
                                            // empty.
                                            if (serviceCode == 8 && gateway == 1) {
                                                operator[0] = "Prepaid";
                                            } else if (serviceCode == 8 && gateway == 2) {
                                                operator[0] = "Postpaid";
                                            } else if (serviceCode == 8 && gateway == 3) {
                                                operator[0] = "Skitto";
                                            } else if (serviceCode == 32 && gateway == 1) {
                                                operator[0] = "CashIn";
                                            } else if (serviceCode == 32 && gateway == 2) {
                                                operator[0] = "CashOut";
                                            } else if (serviceCode == 64 && gateway == 1) {
                                                operator[0] = "CashIn";
                                            } else if (serviceCode == 64 && gateway == 2) {
                                                operator[0] = "CashOut";
                                            } else if (serviceCode == 128 && gateway == 1) {
                                                operator[0] = "FSIBL";
                                            } else if (serviceCode == 128 && gateway == 2) {
                                                operator[0] = "BCBL";
                                            } else if (serviceCode == 128 && gateway == 3) {
                                                operator[0] = "JBL";
                                            } else if (serviceCode == 128 && gateway == 4) {
                                                operator[0] = "RBL";
                                            } else if (serviceCode == 256 && gateway == 1) {
                                                operator[0] = "GP Wallet";
                                            } else if (serviceCode == 256 && gateway == 2) {
                                                operator[0] = "DBBL";
                                            } else if (serviceCode == 256 && gateway == 3) {
                                                operator[0] = "mCash";
                                            } else if (serviceCode == 256 && gateway == 4) {
                                                operator[0] = "UCash";
                                            } else if (serviceCode == 256 && gateway == 5) {
                                                operator[0] = "MYCash";
                                            } else if (serviceCode == 256 && gateway == 6) {
                                                operator[0] = "IFIC";
                                            } else if (serviceCode == 256 && gateway == 7) {
                                                operator[0] = "OK Banking";
                                            } else {
                                                operator[0] = "";
                                            }

                                            // Besides the row's own fields, the dialog shows the
                                            // rsLine text from the reply, which is the only value
                                            // taken from the server.
                                            service_name.setText(service + " Request Details");
                                            rs_line.setText(line);
                                            tv_number.setText(number);
                                            tv_price.setText(price);
                                            tv_operator.setText(operator[0]);
                                            tv_cost.setText(cost);
                                            tv_req_time.setText(requestTime);
                                            tv_date.setText(date);
                                            tv_trx_id.setText(transactionId);
                                            tv_ip.setText(ip);

                                            // The same 0 to 4 status mapping as the list rows, but
                                            // without text size changes. Any other code leaves the
                                            // layout's default text.
                                            if (status == 0) {
                                                tv_status.setText("Pending");
                                                tv_status.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
                                            }
                                            if (status == 1) {
                                                tv_status.setText("Process");
                                                tv_status.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
                                            }
                                            if (status == 2) {
                                                tv_status.setText("Failed");
                                                tv_status.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
                                            }
                                            if (status == 3) {
                                                tv_status.setText("Cancel");
                                                tv_status.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
                                            }
                                            if (status == 4) {
                                                tv_status.setText("Complete");
                                                tv_status.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
                                            }

                                            // The dialog is not cancelable, so this button is the
                                            // only way to close it.
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else if (success == 0) {
                                            Toast.makeText(context, "No record is found.", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Each failure code shows its own toast and then
                                            // starts FakeActivity. NEW_TASK together with
                                            // CLEAR_TASK clears the current task's back stack, and
                                            // NEW_TASK is also what lets startActivity work when
                                            // context is not an Activity.
                                            if (success == 2) {
                                                Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(context, FakeActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(intent);
                                            } else if (success == 3) {
                                                Toast.makeText(context, " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(context, FakeActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(intent);
                                            } else {
                                                Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(context, FakeActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(intent);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // This catches decryption errors, a reply that is not JSON
                                        // and a missing "success" or "rsLine" key. Each one
                                        // dismisses the spinner and shows the exception text.
                                        progressDialog.dismiss();
                                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network errors, HTTP errors and the 120-second timeout all
                                    // end here, with the dialog dismissed and the Volley error
                                    // shown.
                                    progressDialog.dismiss();
                                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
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
                    // A new request queue is created on every tap.
                    RequestQueue requestQueue = Volley.newRequestQueue(context);
                    int socketTimeout = 120000;
                    // 120000 ms gives a two-minute socket timeout. With zero retries, the POST is
                    // never sent a second time when it times out.
                    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    stringRequest.setRetryPolicy(retryPolicy);
                    requestQueue.add(stringRequest);
                }
            });
        }
    }

    /**
     * Static because it touches no adapter state. It is used only for null entries, and its bar is
     * set to indeterminate on every bind.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }
}
