/*
 * Adds two masters to the app's master database and then builds SelectMastersActivity over them.
 * One test taps a row and checks that Heally is started with that master's name and address as
 * extras. The other runs the delete item of the context menu on a row and checks that the list
 * shrinks.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.vellenia.heally.activities.SelectMastersActivity;
import de.vellenia.heally.service.MasterSQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The stored masters are listed; a tap opens Heally with one, the context menu deletes one. */
@RunWith(RobolectricTestRunner.class)
public class MasterListTest {

	/**
	 * The two entries are added before the activity is built, and the tests find BENCH at position
	 * 0 and RADIO at position 1. setup() runs the lifecycle far enough for the list rows to be
	 * laid out.
	 */
	private SelectMastersActivity openList() {
		MasterSQLiteOpenHelper db = new MasterSQLiteOpenHelper(RuntimeEnvironment.getApplication());
		db.addMaster("BENCH", "socket://127.0.0.1:1955");
		db.addMaster("RADIO", "btspp://0005FF0005FF:1");
		return Robolectric.buildActivity(SelectMastersActivity.class).setup().get();
	}

	@Test
	public void tapOpensHeallyWithThatMaster() {
		SelectMastersActivity list = openList();
		ListView lv = list.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// A tap starts Heally, with the row's name and address as the master_name and
		// master_address extras.
		shadowOf(lv).performItemClick(0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Heally.class.getName(), next.getComponent().getClassName());
		assertEquals("BENCH", next.getStringExtra("master_name"));
		assertEquals("socket://127.0.0.1:1955", next.getStringExtra("master_address"));
	}

	@Test
	public void contextMenuDeletesMaster() {
		SelectMastersActivity list = openList();
		ListView lv = list.getListView();
		final View row = lv.getChildAt(1);
		assertEquals("RADIO", ((TextView) row).getText().toString());
		// onContextItemSelected reads the position from the item's menu info. A plain RoboMenuItem
		// has none, so it is supplied here: row 1, position 1, id 1, which is RADIO.
		RoboMenuItem delete = new RoboMenuItem(R.id.menuDeleteMaster) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 1, 1);
			}
		};
		list.onContextItemSelected(delete);
		// Only BENCH is left.
		assertEquals(1, lv.getAdapter().getCount());
	}
}
