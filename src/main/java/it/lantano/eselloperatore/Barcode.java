package it.lantano.eselloperatore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the installed barcode scanner app for a code and returns it in "BARCODE"; "NULL" when the
 * scan is cancelled or no scanner app is installed.
 */
public class Barcode extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
		} catch (ActivityNotFoundException ex) {
			Restituisci("NULL");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Restituisci(resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : "NULL");
	}

	void Restituisci(String codice) {
		setResult(RESULT_OK, new Intent().putExtra("BARCODE", codice));
		finish();
	}
}
