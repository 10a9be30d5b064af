/*
 * Holds app-wide static state, such as session fields, server URLs, a shared SQLite handle and one
 * shared progress dialog, plus helpers for dates, bitmaps and JSON import. Importa downloads a
 * JSON array over HTTP and writes each object into a caller-named table, creating the table and
 * any missing VARCHAR columns as it goes. It reports progress through UpdateDialog and failures
 * through ErrorDialog. The dialog helpers post their work with runOnUiThread, so they can be
 * called from the background thread that the blocking network calls need.
 */
package it.lantano.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GLO {
    public enum ESELL {OPERATORE, CAR}
    public static ESELL ESELLCONFIG = ESELL.OPERATORE;
	public static Integer VERSIONE = 24;
	public static String IP_SERVER="203.0.113.10";
	public static String USERNAME = "";
	public static String INTESTAZIONE = "";
	public static String ID = "";
	public static String FOTO="";
	public static String IDMAGAZZINO ="";
	/**
	 * Single dialog shared by the Show, Update and Hide helpers; each ShowLoadinDialog call
	 * replaces it.
	 */
	static ProgressDialog progress;
	public static String SESSIONE = "";
	public static String LATITUDINE="38.207507";
	public static String LONGITUDINE="15.390228";
	/**
	 * Built once at class load from IP_SERVER, so later changes to IP_SERVER do not reach these
	 * URLs.
	 */
	public static String SERVICE_URL="http://"+ IP_SERVER +"/service/MobileService.asmx";
	public static String LIVE_SERVICE_URL="ws://"+ IP_SERVER +":80/service/Server.ashx";
	public static String NOMESEDE="";
	public static String IDINTERVENTO = "0";
	public static String IDSEDE ="0";
    public static boolean ISLOGIN = false;
    public static String MAC = "";


    /**
     * Shared database handle; Importa uses it without a null check, so it must be opened and
     * assigned first.
     */
    public static  SQLiteDatabase db = null;

/**
 * Parses text in the form dd/MM/yyyy HH.mm.ss and returns only the dd/MM/yyyy part; unparseable
 * input comes back unchanged because the exception is swallowed.
 */
public static String formattaData(String ind){
		try{
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss", Locale.ITALY);
			Date dtIn = df.parse(ind);
			SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
			ind = outFormat.format(dtIn);
		}catch(Exception ex) {
			
		}
		return ind;
	}

    public static Bitmap getCircleBitmap(Bitmap bitmap,int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        // The oval fills the whole bounds, so a square input gives a circle and any other shape
        // gives an ellipse.
        canvas.drawOval(rectF, paint);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // SRC_IN keeps bitmap pixels only where the oval was painted; everything outside stays
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    /**
     * Takes height before width; each scale is target over source, so a 200-wide bitmap resized to
     * width 100 scales by 0.5.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
    }
    /**
     * Blocking download that returns null on any IOException; decodeStream also gives null when
     * the bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


	/**
	 * Needs ShowLoadinDialog to have run, since UpdateDialog uses progress unchecked, and a
	 * background thread, since the HTTP call blocks.
	 */
	public static void Importa(final Activity contesto, String url, final String Tabella){
		UpdateDialog(contesto,"Connessione a esell","Connessione al server... ",0,1);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		BufferedReader r;

		String json = "";
JSONArray jsonarr = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();

			InputStream is = httpEntity.getContent();
			r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			Log.v("ESELL",total.toString());
			UpdateDialog(contesto,"Connessione a esell","Dati Scaricati. ",1,1);
			json=total.toString();
			r.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			ErrorDialog(contesto, e.getMessage());
		}
		httpClient.getConnectionManager().shutdown();

try{
	jsonarr = new JSONArray(json);
}catch(Exception ey) {
	// An empty body means the download already failed and was reported, so only non-empty
	// unparseable text raises a second dialog.
	if(!json.equals("")) ErrorDialog(contesto, ey.getMessage());
}

try{
	// Counter for records that lack an id: the first such record gets 100001, the next 100002, and
	// so on.
	int conta = 100000;

	// The table starts with only an id column; each other column is added the first time its JSON
	// key appears.
	db.execSQL("CREATE TABLE IF NOT EXISTS " + Tabella + " (id VARCHAR);");

	for (int i = 0; i < jsonarr.length(); i++) {
		try {
			JSONObject c = jsonarr.getJSONObject(i);
			String lastid;
			// records without an id get a generated one
			try {lastid = c.getString("id");
			}catch (Exception exrr){ conta += 1; lastid=Integer.toString(conta);}
			// Single quotes in the id are doubled for the SQL literal, so a'b becomes 'a''b'.
			db.execSQL("INSERT INTO " + Tabella + " (id) VALUES ('" + lastid.replace("'","''") + "');");
			// keys() returns a fresh iterator on each pass, so removing the handled key at the end
			// is what moves to the next key and ends the loop once the object is empty.
			while (c.keys().hasNext()) {
				String name = c.keys().next();
				String valore = c.getString(name);

				UpdateDialog(contesto,"Elaborazione","Sto importando "+Tabella+" -> " + name + " ",i,jsonarr.length());
				String colonna = quoteIdentifier(name);
				try {
					// The value is bound as a parameter and the row is matched by its id; Id
					// matches the id column because SQLite column names ignore case.
					db.execSQL("UPDATE " + Tabella + " SET " + colonna + "=? WHERE Id=?;", new Object[]{valore, lastid});
				} catch(SQLException ex) {
					// column missing: add it and retry
					db.execSQL("ALTER TABLE " + Tabella + " ADD COLUMN " + colonna + " VARCHAR;");
					db.execSQL("UPDATE " + Tabella + " SET " + colonna + "=? WHERE Id=?;", new Object[]{valore, lastid});
				}
				c.remove(name);
			}

				try {
					// After each record, sets completo to '0' on every row of the table, adding
					// that column the first time the update fails.
					db.execSQL("UPDATE "+Tabella+" SET completo='0';");
				} catch(Exception ex) {db.execSQL("ALTER TABLE "+Tabella+" ADD COLUMN completo VARCHAR;");	db.execSQL("UPDATE "+Tabella+" SET completo='0';");	}
			
		} catch (Exception exj) {
			ErrorDialog(contesto, exj.getMessage());
			exj.printStackTrace();
			// A failing record ends the whole import after the dialog; rows already written stay,
			// and the Articoli step is skipped.
			return;
		}
	}
	
	// Only for the Articoli table, matched case-insensitively: stamps rows of site IDSEDE with the
	// current IDINTERVENTO, adding the column if needed.
	if(Tabella.toLowerCase().equals("articoli")){
		try {
			db.execSQL("UPDATE Articoli SET idintervento='" + IDINTERVENTO + "' WHERE idsede='" + IDSEDE + "';");
		} catch (Exception ex) { db.execSQL("ALTER TABLE Articoli ADD COLUMN idintervento VARCHAR;");
			db.execSQL("UPDATE Articoli SET idintervento='" + IDINTERVENTO + "' WHERE idsede='" + IDSEDE + "';");
		
		}
	}

} catch(Exception ex){ 
	ex.printStackTrace();
}
    }

	/**
	 * Wraps a JSON key as a double-quoted SQL identifier and doubles any inner quotes, so my"col
	 * becomes "my""col".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * progress is assigned inside the posted runnable; an UpdateDialog posted afterwards runs
	 * later on the same UI queue, so it sees the new dialog.
	 */
	public static void ShowLoadinDialog(final Activity contesto,final String titolo) {

		contesto.runOnUiThread(new Runnable() {
			public void run() {
				GLO.progress = new ProgressDialog(contesto);

				GLO.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				GLO.progress.setMax(100);
				GLO.progress.setTitle(titolo);
				GLO.progress.setMessage("");
				GLO.progress.show();


			}
		});
	}

	/**
	 * Dismisses the shared dialog if one exists; progress still points at the dismissed dialog
	 * afterwards.
	 */
	public static void HideLoadinDialog(final Activity contesto) {
		contesto.runOnUiThread(new Runnable() {
			public void run() {

				if (GLO.progress != null) {
					progress.dismiss();
				}
			}
		});
	}


	public static void UpdateDialog(final Activity contesto,final String titolo,final String msg,final int progresso,final int max) {
		contesto.runOnUiThread(new Runnable() {
			public void run() {
				// Max is set before progress, so that the new progress value is measured against
				// the new range.
				progress.setMax(max);
				progress.setProgress(progresso);
				progress.setTitle(titolo);
				progress.setMessage(msg);
			}
		});
	}
	

	/**
	 * Shows an alert on the UI thread with the message below a fixed header; the OK button has no
	 * listener, so it only dismisses the alert.
	 */
	public static void ErrorDialog(final Activity contesto,final String msg) {
		contesto.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder alert = new AlertDialog.Builder(contesto);

				alert.setTitle("ERRORE!");
				alert.setMessage("SI E' VERIFICATO UN ERRORE.\n\n*************STACK**************\n\n"+msg);



				alert.setPositiveButton("OK", null);

				alert.show();


			}
		});
	}
}
