package com.zalvevik.gbc;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import gba.sgzastx.R;

/**
 * Lists the paired devices and those found while discovering; the picked device's address is
 * returned as EXTRA_ADDRESS.
 */
public class BluetoothDeviceListActivity extends ListActivity {

	public static final String EXTRA_ADDRESS = "address";

	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	private ArrayAdapter<String> devices;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bluetooth_client);
		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(devices);
		for (BluetoothDevice device : bluetooth.getBondedDevices()) {
			addDevice(device);
		}
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		bluetooth.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		bluetooth.cancelDiscovery();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Adds a "name\naddress" line (the address alone when the name is unknown) unless the device
	 * is listed already.
	 */
	private void addDevice(BluetoothDevice device) {
		String name = device.getName();
		String label = (name != null ? name + "\n" : "") + device.getAddress();
		if (devices.getPosition(label) < 0) {
			devices.add(label);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// discovery slows the connection that the caller starts next.
		bluetooth.cancelDiscovery();
		String label = devices.getItem(position);
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, label.substring(label.lastIndexOf('\n') + 1)));
		finish();
	}
}
