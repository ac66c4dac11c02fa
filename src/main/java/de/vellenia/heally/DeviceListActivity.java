/*
 * Shows the bonded Bluetooth devices at once and, after the scan button, the devices that
 * discovery finds, each in its own ListView. Each ListView is backed by an ArrayAdapter of display
 * lines and a device list kept in the same order, so a tapped position maps straight to a device.
 * The receiver is registered in onCreate and unregistered in onDestroy; between the two it fills
 * the new-device list while discovery runs. The result stays RESULT_CANCELED unless a device row
 * is tapped.
 */
package de.vellenia.heally;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and, after a scan, the devices found nearby. A tap returns
 * the device's master URL in EXTRA_DEVICE_ADDRESS and its name in "master_name".
 */
public class DeviceListActivity extends Activity {
	/**
	 * These keys are the same strings that Host.launchHeally and AddMasterTest use for the
	 * master's URL and name.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "master_address";
	public static final String EXTRA_DEVICE_NAME = "master_name";

	private BluetoothAdapter btAdapter;
	/**
	 * Index i here is row i of pairedNames; when the list is empty, row 0 holds the none_paired
	 * line instead.
	 */
	private final List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Kept index-aligned with newNames, which is why the receiver always adds to both together.
	 */
	private final List<BluetoothDevice> newDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> newNames;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				// The contains check stops a device that is reported more than once during a scan
				// from getting a second row.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED && !newDevices.contains(device)) {
					newDevices.add(device);
					// The device goes into newDevices before its line goes into newNames, so row n
					// always refers to newDevices.get(n).
					newNames.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// This placeholder sits at position 0 while newDevices is empty; DeviceClick
				// ignores it because 0 >= size 0.
				if (newDevices.isEmpty())
					newNames.add(getString(R.string.none_found));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Set first, so Back or the early finish below hands the caller a cancel.
		setResult(Activity.RESULT_CANCELED);

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the activity ends before the receiver is registered; onDestroy
		// repeats this null check so it never unregisters a receiver that was not registered.
		if (btAdapter == null) {
			finish();
			return;
		}

		ArrayAdapter<String> pairedNames = new ArrayAdapter<String>(this, R.layout.device_name);
		newNames = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedNames);
		pairedList.setOnItemClickListener(new DeviceClick(pairedDevices));
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(newNames);
		newList.setOnItemClickListener(new DeviceClick(newDevices));

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is hidden, so this button can start a scan only once.
				v.setVisibility(View.GONE);
				doDiscovery();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		// Bonded devices are read once, here; a device bonded later shows up only in the scan
		// list, or not at all, because the receiver skips BOND_BONDED devices.
		pairedDevices.addAll(btAdapter.getBondedDevices());
		if (pairedDevices.isEmpty()) {
			pairedNames.add(getString(R.string.none_paired));
		} else {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices)
				pairedNames.add(device.getName() + "\n" + device.getAddress());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (btAdapter != null) {
			// Discovery belongs to the adapter, not to the activity, so it is stopped before the
			// activity goes.
			btAdapter.cancelDiscovery();
			unregisterReceiver(receiver);
		}
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan that is already running is cancelled, so startDiscovery begins a fresh one.
		if (btAdapter.isDiscovering())
			btAdapter.cancelDiscovery();
		btAdapter.startDiscovery();
	}

	/** Returns the tapped device of its list; the "none" line has no device and does nothing. */
	private class DeviceClick implements AdapterView.OnItemClickListener {
		private final List<BluetoothDevice> devices;

		DeviceClick(List<BluetoothDevice> devices) {
			this.devices = devices;
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// A position past the device list is the none_paired or none_found line.
			if (position >= devices.size())
				return;
			// Discovery is cancelled before the result is returned, so no scan keeps running after
			// the choice.
			btAdapter.cancelDiscovery();
			BluetoothDevice device = devices.get(position);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, ConnectorImpl.BT2URL(device));
			intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
