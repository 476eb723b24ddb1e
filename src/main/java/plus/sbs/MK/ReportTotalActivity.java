package plus.sbs.MK;

import android.os.Bundle;

public class ReportTotalActivity extends ReportDailyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "0" is an open bound, as for the history's KEY_from / KEY_to
        getIntent().putExtra("KEY_date", "0");
        getIntent().putExtra("KEY_to", "0");
        super.onCreate(savedInstanceState);
    }
}
