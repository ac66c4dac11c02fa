/*
 * Drives the two screens that pick a master under Robolectric and reads the result intent that
 * each sets. The custom-master form turns a typed address into a socket or btspp URL according to
 * the chosen interface type. The device list does the same for a bonded Bluetooth device.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** The custom master and the Bluetooth device list: each returns the master's URL and name. */
@RunWith(RobolectricTestRunner.class)
public class AddMasterTest {

	/**
	 * Builds a fresh CustomMasterActivity on each call, fills its fields, presses OK, then asserts
	 * RESULT_OK and returns the intent that was set.
	 */
	private Intent customMaster(int interfaceType, String address, String name) {
		ActivityController<CustomMasterActivity> c = Robolectric.buildActivity(CustomMasterActivity.class).setup();
		CustomMasterActivity a = c.get();
		Spinner type = (Spinner) a.findViewById(R.id.Spinner_mast_type01);
		type.setSelection(interfaceType);
		// The spinner reports its new selection through the main looper, so the looper is idled
		// before the fields are filled and OK is pressed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.CustMasterEditText01)).setText(address);
		((EditText) a.findViewById(R.id.EditTextMasterName)).setText(name);
		a.findViewById(R.id.CustMastOKButton).performClick();
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		return sa.getResultIntent();
	}

	@Test
	public void customMasterReturnsSocketOrBluetoothUrl() {
		Intent tcp = customMaster(CustomMasterActivity.POS_TCPIP, "127.0.0.1:1955", "bench");
		assertEquals("socket://127.0.0.1:1955", tcp.getStringExtra("master_address"));
		assertEquals("bench", tcp.getStringExtra("master_name"));

		Intent bt = customMaster(CustomMasterActivity.POS_BLUETOOTH, "0005FF0005FF", "radio");
		assertEquals("btspp://0005FF0005FF:1", bt.getStringExtra("master_address"));
		assertEquals("radio", bt.getStringExtra("master_name"));
	}

	@Test
	public void deviceListReturnsBondedDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:05:FF:00:05:AB");
		shadowOf(device).setName("HL5 master");
		// Both the name and the bond are set before the activity is built, because onCreate reads
		// the bonded devices only once.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = (ListView) a.findViewById(R.id.paired_devices);
		// With one bonded device, row 0 is that device rather than the none_paired line.
		shadowOf(paired).performItemClick(0);

		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		// The colons of the device address are dropped in the URL.
		assertEquals("btspp://0005FF0005AB:1", sa.getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertEquals("HL5 master", sa.getResultIntent().getStringExtra("master_name"));
	}
}
