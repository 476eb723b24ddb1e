/*
 * The launcher and the re-entry screen after a time out, a block or a logout: it writes the server
 * address and the brand (both settings, string resources) into "MyPref", starts the login screen and
 * finishes. encKey carries the AES IV (characters 5-20) and key (21-36) that CryptoHelper reads.
 */
package plus.sbs.MK;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FakeActivity extends AppCompatActivity {

    public static final String encKey = "mk+0-4rQ7vLp2Xs9Tb1Wz5Kn8Hd3Jf6Gc0Ye4Ua-end";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        editor.putString("KEY_url", getString(R.string.server_url));
        editor.putString("KEY_brand", getString(R.string.brand));
        editor.commit();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
