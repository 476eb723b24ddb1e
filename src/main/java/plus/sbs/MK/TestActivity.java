/*
 * Shows the string passed in the "TestText" intent extra in the activity's single text view.
 */
package plus.sbs.MK;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class TestActivity extends AppCompatActivity {

    private TextView testView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        testView = (TextView)findViewById(R.id.test);
        Bundle extras = getIntent().getExtras();
        String check = extras.getString("TestText");
        testView.setText(check);
    }
}
