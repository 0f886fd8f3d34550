package ee.briretor.convertvs_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsInNumberMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonNumber)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewInputNumber).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardViewNumbers).getVisibility());
    }
}
