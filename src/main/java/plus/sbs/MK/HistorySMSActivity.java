package plus.sbs.MK;

import android.support.v7.app.AppCompatActivity;

public class HistorySMSActivity extends AppCompatActivity {
    public static String userKey;
}
