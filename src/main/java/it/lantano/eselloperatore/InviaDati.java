/*
 * Lists Articoli rows marked completo='1' and uploads them to the server. Riempi fills the list
 * from GLO.db and stores that handle in db, which StartInvio later reuses, so Riempi must run
 * first, as onCreate ensures. Invia asks for confirmation, then runs StartInvio on a worker thread
 * behind a progress dialog. Each row the server accepts is set to completo='2', and at the end the
 * dialog is dismissed and the list is rebuilt on the UI thread, which drops the sent rows. Tapping
 * a row opens the edita screen for its id.
 */
package it.lantano.eselloperatore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.lantano.utility.GLO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InviaDati extends Activity {

	/**
	 * Set by Riempi from GLO.db; null until the first Riempi call.
	 */
	SQLiteDatabase db =null;
	/**
	 * Created in Invia's confirm handler and dismissed by StartInvio when the upload loop ends,
	 * including after an early break.
	 */
	ProgressDialog ringProgressDialog = null;
	/**
	 * Holds one inflated row view per pending article; cleared at the start of every Riempi.
	 */
	LinearLayout Lista = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inviadati);
		Lista = (LinearLayout) findViewById(R.id.lista);
		Riempi();
	}

	
	
    /**
     * The network work runs on a new Thread because StartInvio makes blocking HTTP calls; choosing
     * "no" just closes the dialog.
     */
    public void Invia(View v) {
	    new AlertDialog.Builder(this)
	        .setTitle("Sei Sicuro?")
	        .setMessage("I Dati degli elementi gia' controllati verranno sovrascritti.")
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
		    	  	ringProgressDialog = ProgressDialog.show(InviaDati.this, "Attendere ...", "Invio in corso ...", true);
		    	  	ringProgressDialog.show();
	            	new Thread() {
		    		public void run() {
		    			StartInvio();
		    		}
		    	}.start();
	            }})
	        .setNegativeButton(android.R.string.no, null).show();
 }
	 	
	 void StartInvio(){
		 String query="SELECT * FROM Articoli WHERE completo='1';";
			Cursor c = db.rawQuery(query, null);
			while (c.moveToNext()) {
				 List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
				 Cursor est = db.rawQuery("PRAGMA table_info('Articoli')", null);
				 while (est.moveToNext()) {
					 String nomecolonna=est.getString(est.getColumnIndex("name"));
					 urlParameters.add(new BasicNameValuePair(nomecolonna, c.getString(c.getColumnIndex(nomecolonna))));
				 }
				 est.close();
				 // Operator label sent with each row; for example, INTESTAZIONE "Team" and
				 // USERNAME "op1" give "Team (op1)".
				 urlParameters.add(new BasicNameValuePair("operatore", GLO.INTESTAZIONE+" ("+GLO.USERNAME+")"));
				 
				 try {
					    HttpClient client = new DefaultHttpClient();
					    // The session id from login goes in the query string; the row data goes in
					    // the form-encoded body.
					    HttpPost post = new HttpPost(GLO.SERVICE_URL+"/Update?sessione="+GLO.SESSIONE);
					    post.setEntity(new UrlEncodedFormEntity(urlParameters));
					    HttpResponse response = client.execute(post);
					    System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
						if(response.getStatusLine().getStatusCode()==200){
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							String line;
							StringBuffer result = new StringBuffer();
							// Lines are joined without separators, so a body of "1" followed by a
							// newline still compares equal to "1".
							while ((line = rd.readLine()) != null) {
								result.append(line);
								System.out.println("ECHO "+line);
							}
							if(!result.toString().equals("1")){
								GLO.ErrorDialog(this, result.toString());
								break;
							}
							// Setting the row to '2' removes it from the completo='1' query, so a
							// later run does not resend it.
							db.execSQL("UPDATE Articoli SET completo='2' WHERE id=?", new Object[]{c.getString(c.getColumnIndex("id"))});
						}
					} catch (Exception ex) {
						GLO.ErrorDialog(this, ex.getMessage());
						break;
					}
			}
			// Reached after a normal end or a break; the UI work must go through runOnUiThread
			// because this method runs on the worker thread.
			c.close();
			runOnUiThread(new Runnable() {
			    public void run() {
				ringProgressDialog.dismiss();
				Riempi();
			    }
			});
	 	}  
		 
	 /**
	  * Rebuilds the list of pending articles. The cursor is advanced here, while each row's view
	  * is built in a Runnable passed to runOnUiThread that reads the current row of the same
	  * cursor c. A row shows completo as checkboxes ("1" checks Completato, "2" checks both) along
	  * with the idintervento, titolo, descrizione, seriale and stato columns.
	  */
	 void Riempi(){
		db = GLO.db;
		String query="SELECT * FROM Articoli WHERE completo='1';";
			Lista.removeAllViews();
		
			final Cursor c = db.rawQuery(query, null);
			for(int i=0;i<c.getCount();i++){
				
					if(c.moveToNext())
					
					runOnUiThread(new Runnable() {
					    public void run() {
					try{
	   	            	 LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
	         	         View ele = inflater.inflate(R.layout.da_item2b, null,false);
	   	        	   
	         	      CheckBox Completato= (CheckBox) ele.findViewById(R.id.c1);
	        		  CheckBox Inviato= (CheckBox) ele.findViewById(R.id.c2);
	        		  TextView Titolo = (TextView) ele.findViewById(R.id.titolotext);
	                  TextView Descrizione = (TextView) ele.findViewById(R.id.descrizionetext);
	                  TextView Seriale = (TextView) ele.findViewById(R.id.serialetext);
	                  TextView Stato = (TextView) ele.findViewById(R.id.statotext);
	                 
	                  String s=c.getString(c.getColumnIndex("completo"));
	                  if(s.equals("1")) Completato.setChecked(true);
	                  if(s.equals("2")){ 
	                	  Completato.setChecked(true);
	                  	  Inviato.setChecked(true);
	                  }
	      			  // The intervention id appears in brackets before the title, e.g. "(12)
	      			  // Pump".
	      			  Titolo.setText("(" + c.getString(c.getColumnIndex("idintervento")) + ") "+ c.getString(c.getColumnIndex("titolo")));
	      			  Descrizione.setText("Ubicazione: " + c.getString(c.getColumnIndex("descrizione")));
	      			  Seriale.setText("Matricola: "+ c.getString(c.getColumnIndex("seriale")));
	      			  Stato.setText("Stato: " + c.getString(c.getColumnIndex("stato")));
	      			
		      		  // Copied into a final local so the click listener keeps this row's id
		      		  // instead of reading the cursor at click time.
		      		  final String idp=c.getString(c.getColumnIndex("id"));
						   ele.setOnClickListener(new View.OnClickListener() {
							   @Override
							   public void onClick(View view) {						                		
							                		 // Opens the edit screen with the row's id as the
							                		 // "id" extra, using request code 0.
							                		 startActivityForResult(new Intent(InviaDati.this, edita.class).putExtra("id", idp), 0);
							                    	 overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
							   }
						    
						   });
		               
		               Lista.addView(ele);
	               }catch (Exception ex) {
	            	   // A failure while inflating or reading one row shows an error and skips
	            	   // only that row.
	            	   GLO.ErrorDialog(InviaDati.this, ex.getMessage());
	               }
					    }
					});
			}	
			c.close();
	}
}
