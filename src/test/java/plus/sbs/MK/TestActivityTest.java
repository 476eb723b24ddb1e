/*
 * Starts TestActivity through Robolectric with a TestText extra of "hello", runs create, start and
 * resume, and checks that the TextView with id test shows that same text.
 */
package plus.sbs.MK;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void showsTheTestTextExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)
                .putExtra("TestText", "hello");
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        assertEquals("hello", ((TextView) activity.findViewById(R.id.test)).getText().toString());
    }
}
