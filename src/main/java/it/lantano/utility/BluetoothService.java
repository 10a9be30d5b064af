/*
 * Lists the paired devices on each start command and holds one RFCOMM socket. deviceStrs gets
 * "name\naddress" and devices gets the address, at matching indexes, so an index chosen from the
 * names selects its address. Connetti connects on a background thread and sets CONNESSO only after
 * connect succeeds. Disconnetti closes and clears the socket, and onDestroy calls it.
 */
package it.lantano.utility;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The link to a paired Bluetooth device over its serial port (RFCOMM). deviceStrs holds each
 * paired device's name and address for the chooser, devices its address, in the same order.
 */
public class BluetoothService extends Service {

	private static final String TAG = "BLUETOOTH_SERVICE";
	private static final UUID SERIALE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static boolean CONNESSO = false;
	public static ArrayList<String> deviceStrs = new ArrayList<String>();
	public static ArrayList<String> devices = new ArrayList<String>();
	/**
	 * Set in onCreate; GetIstanza returns null until the system has created the service.
	 */
	private static BluetoothService istanza = null;

	BluetoothAdapter adapter;
	BluetoothSocket socket;

	public static BluetoothService GetIstanza() {
		return istanza;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		istanza = this;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Clearing both lists first keeps a repeated start command from appending duplicates. If
		// reading the bonded devices fails partway, the entries added before the failure stay.
		deviceStrs.clear();
		devices.clear();
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				deviceStrs.add(device.getName() + "\n" + device.getAddress());
				devices.add(device.getAddress());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Dispositivi non letti", ex);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Disconnetti();
		super.onDestroy();
	}

	public void Connetti(final String address) {
		new Thread() {
			public void run() {
				try {
					BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIALE);
					s.connect();
					// The socket is stored only after connect returns. A failed attempt therefore
					// leaves the socket field and CONNESSO as they were.
					socket = s;
					CONNESSO = true;
				} catch (Exception ex) {
					Log.e(TAG, "Connessione non riuscita", ex);
				}
			}
		}.start();
	}

	public void Disconnetti() {
		try {
			if (socket != null) socket.close();
		} catch (Exception ex) {
			Log.e(TAG, "Chiusura non riuscita", ex);
		}
		socket = null;
		CONNESSO = false;
	}
}
