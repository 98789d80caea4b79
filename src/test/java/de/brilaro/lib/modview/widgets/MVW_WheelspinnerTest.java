/*
 * Robolectric checks of MVW_Wheelspinner. A second adapter replaces the view of the first. A
 * spinner with no adapter accepts a gravity and a null selection, and reports -1 when asked for a
 * position.
 */
package de.brilaro.lib.modview.widgets;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MVW_WheelspinnerTest {

    private static ArrayAdapter<String> adapter(Activity a, String... items) {
        return new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, items);
    }

    @Test
    public void aSecondAdapterReplacesTheWheelOfTheFirst() {
        // A running Activity from Robolectric gives the spinner and the adapters a context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MVW_Wheelspinner spinner = new MVW_Wheelspinner(a);
        ArrayAdapter<String> first = adapter(a, "a", "b");
        ArrayAdapter<String> second = adapter(a, "c", "d");
        spinner.setAdapter(first);
        spinner.setAdapter(second);
        // One child after two setAdapter calls means the second adapter's view took the place of
        // the first's instead of being added beside it.
        assertEquals(1, spinner.getChildCount());
    }

    @Test
    public void aSpinnerWithoutAdapterTakesGravityAndAnEmptySelection() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MVW_Wheelspinner spinner = new MVW_Wheelspinner(a);
        spinner.setGravity(Gravity.FILL_HORIZONTAL);
        spinner.selectChildBy(null, -1);
        assertEquals(-1, spinner.getSelectedPositionByAdapter(null));
    }
}
