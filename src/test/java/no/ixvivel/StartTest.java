/*
 * Starts the app and checks the first screen: the drawer holds ten items, items 1 to 3 each show a
 * counter of "0", and the search button reaches the label "22 vehicles" and is enabled.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsToTheHomeScreenWithTheDrawerAndItsCounters() {
		Mobile24Activity activity = App.start();

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(10, drawer.getAdapter().getCount());
		// Position 0 is left out; only positions 1 to 3 are asserted to carry a counter.
		for (int position = 1; position <= 3; position++) {
			TextView counter = (TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.counter);
			assertEquals("0", counter.getText().toString());
		}

		Button search = (Button) activity.findViewById(R.id.SearchResultBtn);
		// the count of the autos in the stand-in's data
		App.until(() -> search.getText().toString().equals("22 vehicles"));
		assertTrue(search.isEnabled());
	}
}
