/*
 * Shows one complaint's message thread and lets the user post replies to it. onCreate reads the
 * session values from the "MyPref" preferences and the intent extras, builds the toolbar and tabs,
 * then calls loadComplain. loadComplain posts an encrypted request to the server's /complainView
 * endpoint and fills the list view through addMessage. Sending a non-empty reply hides the send
 * button and calls sendReply, which posts to /complainReplay and, on success, restarts this
 * activity so the thread is reloaded. Both requests use the same envelope: the request fields are
 * encrypted into encryptedData and sent beside the user key and device id, and the reply is
 * decrypted and handled according to its "success" code.
 */
package plus.sbs.MK;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    /**
     * Session values come from shared preferences (url, userName, deviceId, brand) or from the
     * launching intent (userKey, complainId). encryptedData holds the last encrypted payload and
     * is read when the request body is built. messageText holds the reply text captured at click
     * time.
     */
    private String url, userName, userKey, deviceId, brand, complainId, encryptedData, messageText, title;
    /**
     * Parallel arrays filled per thread entry in loadComplain; index i of each array describes the
     * same message.
     */
    private String[] senders, times, texts, positions;
    /**
     * Every message parsed from the thread reply; they are replayed into the adapter once it is
     * created.
     */
    private ArrayList<ChatMessage> messages;
    private MessageAdapter adapter;
    private ListView messageList;
    private EditText messageInput;
    private ImageButton sendButton;
    private Toolbar toolbar;
    /**
     * userLevel is sent with each request; lockState 1 selects the secure toolbar icon, and any
     * other value selects the no-security one.
     */
    private int userLevel, lockState;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean isOnline = false;

    //Scroll down the message list
    private void scrollToBottom() {
        // Selecting the last index shows the newest message; with 5 rows, getCount() is 5 and row
        // 4 is selected.
        messageList.setSelection(messageList.getCount() - 1);
    }

    /**
     * Fetches the complaint whose id came in the intent and rebuilds the message list from it. The
     * request fields are serialized in the map's toString form ({key=value, ...}), encrypted by
     * CryptoHelper and passed through bytesToHex into encryptedData before the request is queued,
     * because getParams reads that field when Volley builds the body.
     */
    private void loadComplain() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("COMPLAINID", complainId);

        try {
            CryptoHelper Rhelper = new CryptoHelper();
            byte[] encrypted = Rhelper.encrypt(String.valueOf(params));
            encryptedData = CryptoHelper.bytesToHex(encrypted);

        } catch (Exception ex) {
            // The error is only reported; execution continues on to the request below.
            Toast.makeText(
                    getApplicationContext(),
                    ex.toString(), Toast.LENGTH_SHORT
            ).show();
        }

        // The dialog is not cancelable, so the screen stays blocked until one of the listeners
        // dismisses it.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, url + "/complainView",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper Rhelper = new CryptoHelper();
                            // Decrypting the response body yields the JSON text, which is decoded
                            // with the platform default charset.
                            byte[] decrypted = Rhelper.decrypt(response);
                            String responseStr = new String(decrypted);

                            JSONObject jObj = new JSONObject(responseStr);
                            // success selects the branch: 1 carries the thread, 0 an error message
                            // and 3 a blocked address, while 2 or any other value is treated as a
                            // session time-out.
                            int success = jObj.getInt("success");
                            if (success == 1) {
                                JSONObject complain = jObj.getJSONObject("complain");
                                title = complain.getString("title");
                                // Each entry of data must have sender, time, msg and position;
                                // getString throws on a missing key, which lands in the catch
                                // below and shows the exception text.
                                JSONArray data = complain.getJSONArray("data");

                                if (!data.equals(null)) {
                                    senders = new String[data.length()];
                                    times = new String[data.length()];
                                    texts = new String[data.length()];
                                    positions = new String[data.length()];

                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject obj = data.getJSONObject(i);
                                        senders[i] = obj.getString("sender");
                                        times[i] = obj.getString("time");
                                        texts[i] = obj.getString("msg");
                                        positions[i] = obj.getString("position");

                                        messages.add(new ChatMessage(senders[i], times[i], texts[i], positions[i]));
                                    }

                                    // The new adapter starts empty and is attached before the
                                    // replay so that addMessage has a target. The collected
                                    // messages are then added one at a time, and each call
                                    // notifies the adapter and scrolls, so the list ends on the
                                    // last message; with 3 entries, the final scroll selects row
                                    // 2.
                                    adapter = new MessageAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
                                    messageList.setAdapter(adapter);

                                    for (int i = 0; i < messages.size(); i++) {
                                        ChatMessage message = messages.get(i);
                                        addMessage(message);
                                    }
                                }

                            } else if (success == 0) {
                                String errorMsg = jObj.getString("error");
                                Toast.makeText(
                                        getApplicationContext(),
                                        errorMsg, Toast.LENGTH_SHORT
                                ).show();
                            } else if (success == 2) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                // NEW_TASK combined with CLEAR_TASK removes every activity in the
                                // task, so back cannot return to this screen.
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                // Any unknown success code is handled the same way as code 2.
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception ex) {
                            progressDialog.dismiss();
                            Toast.makeText(
                                    getApplicationContext(),
                                    ex.toString(), Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and time-outs end here, and the list is left as it was.
                        progressDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                error.toString(), Toast.LENGTH_SHORT
                        ).show();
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

        //Creating request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each call creates its own queue; stopping it once its request finishes ends that queue's
        // dispatcher threads instead of leaving one running per load.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        //Timeout of 120 seconds, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to the queue
        requestQueue.add(request);
    }

    /**
     * Posts the text captured in messageText as a reply to the current complaint. It builds the
     * same encrypted envelope as loadComplain with MESSAGE added, but shows no progress dialog.
     * The send button, hidden by the click handler, is the only busy signal, and it is made
     * visible again on the paths that stay on this screen.
     */
    private void sendReply() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("COMPLAINID", complainId);
        params.put("MESSAGE", messageText);

        try {
            CryptoHelper Rhelper = new CryptoHelper();
            byte[] encrypted = Rhelper.encrypt(String.valueOf(params));
            encryptedData = CryptoHelper.bytesToHex(encrypted);

        } catch (Exception ex) {
            Toast.makeText(
                    getApplicationContext(),
                    ex.toString(), Toast.LENGTH_SHORT
            ).show();
        }

        StringRequest request = new StringRequest(Request.Method.POST, url + "/complainReplay",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            CryptoHelper Rhelper = new CryptoHelper();
                            byte[] decrypted = Rhelper.decrypt(response);
                            String responseStr = new String(decrypted);

                            JSONObject jObj = new JSONObject(responseStr);
                            int success = jObj.getInt("success");
                            if (success == 1) {
                                // On success the activity relaunches itself with the same user key
                                // and complaint id and finishes. onCreate then runs loadComplain
                                // again, so the new reply appears from the server's copy of the
                                // thread; NO_ANIMATION hides the swap.
                                Intent intent = new Intent(ChatActivity.this, ChatActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_complainId", complainId);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                finish();
                            } else if (success == 0) {
                                // Restoring the button lets the user retry after the server
                                // rejects the reply.
                                sendButton.setVisibility(View.VISIBLE);
                                String errorMsg = jObj.getString("error");
                                Toast.makeText(
                                        getApplicationContext(),
                                        errorMsg, Toast.LENGTH_SHORT
                                ).show();
                            } else if (success == 2) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        " Time Out. ", Toast.LENGTH_SHORT
                                ).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception ex) {
                            // A reply that fails to decrypt or parse also re-enables sending.
                            sendButton.setVisibility(View.VISIBLE);
                            Toast.makeText(
                                    getApplicationContext(),
                                    ex.toString(), Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure re-enables sending so the same text can be sent again.
                        sendButton.setVisibility(View.VISIBLE);
                        Toast.makeText(
                                getApplicationContext(),
                                error.toString(), Toast.LENGTH_SHORT
                        ).show();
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

        //Creating request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // This uses the same per-request queue lifecycle as loadComplain.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        //Timeout of 120 seconds, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Adding request to the queue
        requestQueue.add(request);
    }

    //Add a message to the list
    public void addMessage(ChatMessage message) {
        // This needs the adapter created in loadComplain's success branch, and the adapter is null
        // until then. Notifying after each add updates the list, so scrollToBottom sees the new
        // count.
        adapter.addMessage(message);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Order matters: preferences, intent extras, views and the progress dialog must all be set
     * before loadComplain runs. loadComplain reads url, userName, userLevel, complainId, userKey
     * and deviceId, and its callbacks use messageList, messages and progressDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() is required before adding tabs to a TabHost that is looked up by id.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("View Complain");
        spec.setContent(R.id.tab1);
        spec.setIndicator("View Complain");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // Missing keys fall back to null for strings and 0 for ints, so an absent KEY_lock shows
        // the no-security icon.
        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // userKey and complainId come only from the intent; sendReply passes them back when it
        // relaunches this activity.
        userKey = intent.getStringExtra("KEY_userKey");
        complainId = intent.getStringExtra("KEY_complainId");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        if (lockState == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Home navigation opens SecondActivity with the user key and clears the task, replacing
        // this screen instead of stacking on top of it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isNetworkAvailable();

        new SessionLoader(this, userKey);

        // Created before loadComplain so the response handler can append to it.
        messages = new ArrayList<ChatMessage>();

        messageList = (ListView) findViewById(R.id.messagesContainer);
        messageInput = (EditText) findViewById(R.id.messageEdit);
        sendButton = (ImageButton) findViewById(R.id.chatSendButton);

        loadComplain();

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                messageText = messageInput.getText().toString();
                // Empty input is ignored, and nothing is sent.
                if (TextUtils.isEmpty(messageText))
                    return;
                // Hiding the button blocks a second send while the request is in flight; sendReply
                // shows it again on failure.
                sendButton.setVisibility(View.INVISIBLE);
                sendReply();
            }
        });
    }
}
