/*
 * Holds a WebSocket client to GLO.LIVE_SERVICE_URL and one Timer, created by the first start
 * command. On that timer the reconnect task runs every 3 s from time zero, and Invia runs every
 * second from 1 s. Invia sends position, battery voltage and engine speed as JSON only while
 * CONNESSO is true; the client's onOpen and onClose set and clear that flag.
 */
package it.lantano.utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The live link: a WebSocket to GLO.LIVE_SERVICE_URL, brought back by AutoConnessione when it is
 * lost, on which the car's readings go out about once a second.
 */
public class SendData extends Service {

	private static final String TAG = "SEND_DATA";

	public static boolean CONNESSO = false;
	private static SendData istanza = null;

	Timer timer;
	WebSocketClient socket;

	public static SendData GetIstanza() {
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
		// The null check keeps a single pair of scheduled tasks however many start commands
		// arrive.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new AutoConnessione(), 0, 3000);
			timer.schedule(new TimerTask() {
				public void run() {
					Invia();
				}
			}, 1000, 1000);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) timer.cancel();
		if (socket != null) socket.close();
		CONNESSO = false;
		super.onDestroy();
	}

	/** Opens the link unless it is open or opening. */
	public synchronized void Connetti() {
		// A client that exists and is not closed is kept, so no second client is built while an
		// attempt is pending. Once the client has closed, a new one replaces it.
		if (socket != null && !socket.isClosed()) return;
		try {
			socket = new WebSocketClient(new URI(GLO.LIVE_SERVICE_URL)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					CONNESSO = true;
				}

				@Override
				public void onMessage(String message) {
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					CONNESSO = false;
				}

				@Override
				public void onError(Exception ex) {
					Log.e(TAG, "Errore di connessione", ex);
				}
			};
			// connect returns without waiting for the handshake; CONNESSO turns true later, in
			// onOpen.
			socket.connect();
		} catch (Exception ex) {
			Log.e(TAG, "Connessione non riuscita", ex);
		}
	}

	void Invia() {
		// Skipping the send while not connected keeps send off a socket that is closed or still
		// opening.
		if (!CONNESSO) return;
		try {
			JSONObject dati = new JSONObject();
			dati.put("latitudine", GLO.LATITUDINE);
			dati.put("longitudine", GLO.LONGITUDINE);
			dati.put("batteria", GinkgoController.Batteria);
			dati.put("giri", GinkgoController.GiriMotore);
			socket.send(dati.toString());
		} catch (Exception ex) {
			Log.e(TAG, "Invio non riuscito", ex);
		}
	}
}
