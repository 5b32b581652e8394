package co.ixnoza.hal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreeButtonsWithStartDisabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.start_transaction);
        assertTrue(activity.findViewById(R.id.connect_card_reader).isShown());
        assertTrue(activity.findViewById(R.id.open_rfid).isShown());
        assertTrue(start.isShown());
        assertFalse(start.isEnabled());
    }
}
