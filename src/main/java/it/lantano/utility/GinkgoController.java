package it.lantano.utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixvonor.Ginkgo.ControlCAN;
import com.ixvonor.Ginkgo.ErrorType;
import com.ixvonor.Ginkgo.GinkgoDriver;

/**
 * Reads the engine over OBD-II on the CAN bus through the Ginkgo USB-CAN adapter: requests go to
 * the broadcast ID 0x7DF (mode 01), the engine's answers come from 0x7E8.
 */
public class GinkgoController extends Service {

	private static final String TAG = "GINKGO_CONTROLLER";
	private static final int RICHIESTA = 0x7DF;
	private static final int RISPOSTA = 0x7E8;
	private static final int PID_GIRI = 0x0C;
	private static final int PID_TENSIONE = 0x42;

	public static boolean CONNESSO = false;
	public static double Batteria = 0;
	public static double GiriMotore = 0;
	private static GinkgoController istanza = null;

	GinkgoDriver driver;
	Thread lettura;

	public static GinkgoController GetIstanza() {
		return istanza;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		istanza = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		InitGinkGo();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Ferma();
		super.onDestroy();
	}

	/** Opens the first adapter, starts its CAN channel at 500 kbit/s and polls the engine. */
	public synchronized void InitGinkGo() {
		Ferma();
		if (driver == null) {
			driver = new GinkgoDriver(this, new GinkgoDriver.DeviceConnectStateChanged() {
				public void stateChanged(boolean connectState) {
					if (connectState) InitGinkGo();
					else Ferma();
				}
			});
		}
		if (driver.ControlCAN.open() != ErrorType.SUCCESS || driver.ControlCAN.start(500) != ErrorType.SUCCESS) {
			Log.e(TAG, "Adattatore USB-CAN non trovato");
			return;
		}
		CONNESSO = true;
		final ControlCAN can = driver.ControlCAN;
		lettura = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					can.send(Richiesta(PID_GIRI));
					can.send(Richiesta(PID_TENSIONE));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					for (ControlCAN.Frame f = can.receive(); f != null; f = can.receive()) {
						Leggi(f);
					}
				}
			}
		};
		lettura.start();
	}

	/** Stops polling and closes the adapter. */
	synchronized void Ferma() {
		if (lettura != null) lettura.interrupt();
		lettura = null;
		if (driver != null) driver.ControlCAN.close();
		CONNESSO = false;
	}

	static ControlCAN.Frame Richiesta(int pid) {
		return new ControlCAN.Frame(RICHIESTA, new byte[]{2, 0x01, (byte) pid, 0, 0, 0, 0, 0});
	}

	/** Decodes a mode 01 answer: engine speed (256A+B)/4 rpm, module voltage (256A+B)/1000 V. */
	static void Leggi(ControlCAN.Frame f) {
		if (f.id != RISPOSTA || f.data.length < 5 || f.data[1] != 0x41) return;
		int valore = (f.data[3] & 0xFF) * 256 + (f.data[4] & 0xFF);
		if (f.data[2] == PID_GIRI) GiriMotore = valore / 4.0;
		else if (f.data[2] == PID_TENSIONE) Batteria = valore / 1000.0;
	}
}
