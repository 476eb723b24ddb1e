/*
 * Shows the stored user's profile (user name, full name, email, mobile and balance) from the
 * "MyPref" preferences, under a Profile tab and a Reports tab. The toolbar shows the stored brand
 * and a lock icon, and its home arrow returns to the dashboard with the userKey from the launching
 * intent. Nothing is fetched here: every profile field is read from preferences, and a missing one
 * shows as an empty string rather than null.
 */
package plus.sbs.MK;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class ProfileActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String userKey, brand;
    /**
     * A value of 1 selects the secure icon; any other value, including a missing key (0), selects
     * no_security.
     */
    private int lockState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // setup() must run before addTab. One TabSpec variable is reused for both tabs, because
        // addTab has already taken the first spec.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Profile");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Profile");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // The user as login and the dashboard stored it
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        // userKey is taken from the intent, not from preferences, and is only passed on to
        // SessionLoader and the dashboard intent.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockImage = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        lockImage.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK together with CLEAR_TASK starts the dashboard as a fresh task, dropping
                // this screen from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Created only for what its constructor does; no reference is kept. After it, the text
        // views are filled, and the balance gets a "TK. " prefix, so a stored "1500.00" shows as
        // "TK. 1500.00".
        new SessionLoader(this, userKey);

        ((TextView) findViewById(R.id.tv_profile_user_name)).setText(sharedPreferences.getString("KEY_userName", ""));
        ((TextView) findViewById(R.id.tv_profile_full_name)).setText(sharedPreferences.getString("KEY_fullName", ""));
        ((TextView) findViewById(R.id.tv_profile_email)).setText(sharedPreferences.getString("KEY_email", ""));
        ((TextView) findViewById(R.id.tv_profile_mobile)).setText(sharedPreferences.getString("KEY_mobile", ""));
        ((TextView) findViewById(R.id.tv_profile_balance)).setText("TK. " + sharedPreferences.getString("KEY_balance", ""));
    }
}
