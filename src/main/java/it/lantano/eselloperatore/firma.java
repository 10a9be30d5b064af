/*
 * Captures a finger-drawn signature. AreaFirma gathers the touch points into one Path and repaints
 * it black on white. Salva renders that view into a bitmap of its current size, compresses it to
 * PNG and returns the bytes with the "idsede" extra of the starting intent, then finishes. Annulla
 * finishes with RESULT_CANCELED instead.
 */
package it.lantano.eselloperatore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import it.lantano.utility.GLO;

import java.io.ByteArrayOutputStream;

/**
 * The customer signs with a finger; Salva returns the drawing as PNG bytes in "firma" with result
 * code 1, together with the "idsede" it was started for.
 */
public class firma extends Activity {

	AreaFirma area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firma);
		setTitle(GLO.NOMESEDE);
		area = new AreaFirma(this);
		((FrameLayout) findViewById(R.id.areafirma)).addView(area);
	}

	public void Salva(View v) {
		// The bitmap takes the view's laid-out size, so Salva only works once the view has been
		// measured: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
		area.draw(new Canvas(bitmap));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The result code is 1, not RESULT_OK; idsede is copied from the starting intent so the
		// caller can store the signature for that site.
		setResult(1, new Intent().putExtra("firma", png.toByteArray()).putExtra("idsede", getIntent().getStringExtra("idsede")));
		finish();
	}

	public void Annulla(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	static class AreaFirma extends View {
		final Path tratto = new Path();
		final Paint penna = new Paint();

		AreaFirma(Context context) {
			super(context);
			penna.setColor(Color.BLACK);
			penna.setStyle(Paint.Style.STROKE);
			penna.setStrokeWidth(4);
			penna.setAntiAlias(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(tratto, penna);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A down event starts a new stroke without joining it to the last one. Every other
			// action, move and up included, extends the current stroke to the touch point.
			if (event.getAction() == MotionEvent.ACTION_DOWN) tratto.moveTo(event.getX(), event.getY());
			else tratto.lineTo(event.getX(), event.getY());
			invalidate();
			return true;
		}
	}
}
