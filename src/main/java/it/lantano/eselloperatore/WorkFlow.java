/*
 * Builds the operator's work list and handles its actions. The list holds a warehouse entry, a
 * personal-warehouse entry, and one card per row of the local Sedi table, each card showing
 * article counts, progress, the saved signature and action buttons. Riempi rebuilds the whole list
 * from the shared GLO.db database on the UI thread, and it runs again whenever a child screen
 * returns with any request code except 1. The signature button stores its row's ImageView in
 * ImgFirmaCorrente before launching with request code 1, so onActivityResult can draw the returned
 * image there and save it as Base64 in Sedi. Site updates go to the server through
 * InviaAggiornamentoIntervento on a worker thread.
 */
package it.lantano.eselloperatore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class WorkFlow extends Activity
{
	/**
	 * Container that Riempi empties and refills: the warehouse entry first, then the personal
	 * warehouse, then one card per Sedi row in cursor order.
	 */
	LinearLayout Lista=null;

	public void onConfigurationChanged(Configuration newConfig){
		   super.onConfigurationChanged(newConfig);
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.workflow);
		
		// Must be looked up before Riempi first runs, since Riempi and both Crea methods add their
		// views to it.
		Lista=(LinearLayout)findViewById(R.id.lista);
		
		// Permits every operation on the main thread, including the database queries that Riempi
		// posts there and the work done by click handlers.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		// Riempi only posts a Runnable to the UI thread, so this thread ends at once and the list
		// is built after onCreate returns.
		new Thread(){ public void run(){
			Riempi();
		 }	}.start();
		
	}
	
	@Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request code 1 comes only from the signature button. Every other launch here uses 0, so
        // returning from the queue screens or InviaDati reloads the list and refreshes the counts.
        if (requestCode == 1) {
            // Only result code 1 is taken as a new signature; any other result leaves the card and
            // the database unchanged.
            if (resultCode == 1) {
               try{
            	   // If the extra is missing, firma is null, firma.length throws, and the catch
            	   // below skips both the image and the update.
            	   byte[] firma = data.getByteArrayExtra("firma");
                   ImgFirmaCorrente.setImageBitmap(BitmapFactory.decodeByteArray(firma, 0, firma.length));
                   // NO_WRAP keeps the Base64 on a single line, the same flag Riempi uses to
                   // decode it and the form the value has when InviaAggiornamentoIntervento posts
                   // it.
                   String base64=Base64.encodeToString(firma,Base64.NO_WRAP);
                   String idsede=data.getStringExtra("idsede");
                   
                   GLO.db.execSQL("UPDATE Sedi SET firma=? WHERE id=?;", new Object[]{base64, idsede});
               }catch(Exception ex){ex.printStackTrace();}
            }
        }else{
        	new Thread(){ public void run(){
    			Riempi();
    		 }	}.start();
        }
    }
	
	/**
	 * The signature view of the card whose signature button was pressed last. onActivityResult
	 * draws the returned image here, so it must be set before the signature screen starts.
	 */
	ImageView ImgFirmaCorrente;
	/**
	 * Rebuilds the list on the UI thread. It clears Lista, adds the two fixed warehouse entries,
	 * and then inflates one card per Sedi row with counts, progress, signature and button
	 * handlers.
	 */
	void Riempi()
	{
		 
		 runOnUiThread(new Runnable() {
			  public void run() {
				  	// Clearing first lets Riempi run again after every returning screen without
				  	// duplicating entries.
				  	Lista.removeAllViews();

				  	CreaMagazzino();
	        		CreaIlMioMagazzino();
	        		
	        		Cursor sedi = GLO.db.rawQuery("SELECT * FROM Sedi;", null); 
	        		
			        while(sedi.moveToNext())
			        {
			        	// A failure on one row hides the loading dialog and moves on to the next
			        	// row. The card is not shown because addView is the last step.
			        	try {
			        		
			        	LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        	View ele=inflater.inflate(R.layout.da_item, null, false);

			        	TextView Titolo=(TextView)ele.findViewById(R.id.titolotext);
			        	TextView Indirizzo=(TextView)ele.findViewById(R.id.indirizzotext);
			        	TextView Riferimento=(TextView)ele.findViewById(R.id.riferimento);
			        	TextView Stato=(TextView)ele.findViewById(R.id.statotext);
			        	final ProgressBar Progresso=(ProgressBar)ele.findViewById(R.id.progressBar);
			        	Button BntAggiornaIntervento=(Button)ele.findViewById(R.id.bntaggiornaintervento);
			        	Button temporanei=(Button)ele.findViewById(R.id.bnttemporanei);
			        	Button inviaemail=(Button)ele.findViewById(R.id.InviaEmail);
			        	Button stampa=(Button)ele.findViewById(R.id.stampabnt);
			        	Button naviga=(Button)ele.findViewById(R.id.navigabnt);
			        	Button MostraPannello=(Button)ele.findViewById(R.id.MostraPannello);
			        	Button BntFirma=(Button)ele.findViewById(R.id.bntfirma);
			        	Button BntApri=(Button)ele.findViewById(R.id.bntapri);
			        	final LinearLayout Pannello=(LinearLayout)ele.findViewById(R.id.pannello);
			        	
			        	EditText responsabile=(EditText)ele.findViewById(R.id.responsabile);
			        	EditText email=(EditText)ele.findViewById(R.id.Emailtext);
			        	EditText nota=(EditText)ele.findViewById(R.id.nota);
			        	final ImageView imgfirma=(ImageView)ele.findViewById(R.id.imgfirma);
			        	// Copied into finals before the cursor moves, so each card's listeners
			        	// keep their own row's ids.
			        	final String idsede=sedi.getString(sedi.getColumnIndex("id"));
			        	
			        	final String idintervento=sedi.getString(sedi.getColumnIndex("idintervento"));
			        	String driferimento=GLO.formattaData(sedi.getString(sedi.getColumnIndex("datariferimento")));
			        	String dassegnazione=GLO.formattaData(sedi.getString(sedi.getColumnIndex("dataassegnazione")));
			        	final String nomesede=sedi.getString(sedi.getColumnIndex("sede"));
			        	String mail=sedi.getString(sedi.getColumnIndex("email"));
			        	String resp=sedi.getString(sedi.getColumnIndex("responsabile"));
			        	
			        	email.setText(mail);
			        	responsabile.setText(resp);
			        	Titolo.setText("("+idintervento+") "+nomesede);
			        	Indirizzo.setText(sedi.getString(sedi.getColumnIndex("indirizzo"))+" - "+sedi.getString(sedi.getColumnIndex("citta"))+"\nTel:"+ sedi.getString(sedi.getColumnIndex("telefono")));
			        	Riferimento.setText("Rifermento al: "+driferimento+"\nAssegnato il :"+dassegnazione);
						// Four counts for this site. Completo '1' or '2' counts as done, '2' alone
						// counts as sent, and magazzino '2' counts as temporary.
						Cursor allArticles = GLO.db.rawQuery("SELECT * FROM Articoli WHERE IDSede=?;", new String[]{sedi.getString(sedi.getColumnIndex("id"))});
						Cursor completedArticles = GLO.db.rawQuery("SELECT * FROM Articoli WHERE IDSede=? AND (Completo='1' OR Completo='2');", new String[]{sedi.getString(sedi.getColumnIndex("id"))});
						Cursor sentArticles = GLO.db.rawQuery("SELECT * FROM Articoli WHERE IDSede=? AND Completo='2';", new String[]{sedi.getString(sedi.getColumnIndex("id"))});
						Cursor temporaryArticles = GLO.db.rawQuery("SELECT * FROM Articoli WHERE magazzino ='2' AND idsede=?;", new String[]{sedi.getString(sedi.getColumnIndex("id"))});
						// Example: 8 articles, 5 done, 3 sent and 1 temporary give "Hai fatto 5
						// articoli di 8 e 3 Inviati" and one temporary element.
						Stato.setText("Hai fatto "+Integer.toString(completedArticles.getCount())+" articoli di "+Integer.toString(allArticles.getCount())+" e "+Integer.toString(sentArticles.getCount())+" Inviati.\nCi sono "+Integer.toString( temporaryArticles.getCount())+" elementi temporanei.");
						
						allArticles.close();
						completedArticles.close();
						sentArticles.close();
						temporaryArticles.close();
						//abiliito il pulsante per gli elementi
						if(temporaryArticles.getCount()>0)
							temporanei.setEnabled(true);
						
						// Enabled only when every article is sent and none is temporary, so 5 of 5
						// sent with 0 temporary enables email, while 4 of 5 leaves it as the
						// layout sets it.
						if(allArticles.getCount()==sentArticles.getCount() && temporaryArticles.getCount()==0)
							inviaemail.setEnabled(true);
						
						// With 8 articles and 5 done, the bar shows 5 of 8.
						Progresso.setMax(allArticles.getCount());
						Progresso.setProgress(completedArticles.getCount());
						
						try{
							// A missing or undecodable stored signature throws, and the empty
							// catch leaves the image blank without affecting the rest of the card.
							byte[] firma = Base64.decode(sedi.getString(sedi.getColumnIndex("firma")),Base64.NO_WRAP);
							imgfirma.setImageBitmap(BitmapFactory.decodeByteArray(firma, 0, firma.length));
						}catch(Exception ex){}
						
						BntFirma.setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        	 // Shared state is set before the launch so that the result for
					        	 // request code 1 lands on this card's image.
					        	 GLO.NOMESEDE=nomesede;
					        	 ImgFirmaCorrente=imgfirma;
					        	 startActivityForResult(new Intent(WorkFlow.this,it.lantano.eselloperatore.firma.class).putExtra("idsede",idsede), 1);
								 overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					        }
					    });
						
						BntApri.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								// Opens this site's queue with temp false. The temporary-elements
								// button below uses the same call with temp true.
								startActivityForResult(new Intent(WorkFlow.this,coda.class).putExtra("id",idsede).putExtra("azione", "sede").putExtra("temp", false).putExtra("idintervento", idintervento), 0);
								 overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
						    }
						});
						
						temporanei.setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
									
					        	startActivityForResult(new Intent(WorkFlow.this,coda.class).putExtra("id",idsede).putExtra("azione", "sede").putExtra("temp", true).putExtra("idintervento", idintervento), 0);
								 overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					        }
					    });
						
						BntAggiornaIntervento.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
									// The note is read at click time, so the current text of the
									// field is what gets sent.
									InviaAggiornamentoIntervento(ele,idsede,idintervento,nota.getText().toString());
						    }
						});
						MostraPannello.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The visibility of the panel alone decides the toggle, and the
								// button label follows it as "-" when open and "+" when closed.
								if(Pannello.getVisibility()==View.GONE){
									MostraPannello.setText("-");
									Pannello.setVisibility(View.VISIBLE);
								}else{
									MostraPannello.setText("+");
									Pannello.setVisibility(View.GONE);
								}
						    }
						});
						
						// Built once when the card is made, so the start point uses GLO.LATITUDINE
						// and GLO.LONGITUDINE as they were at that moment until Riempi runs again.
						final String dt="http://maps.google.com/maps?saddr="+GLO.LATITUDINE+","+GLO.LONGITUDINE+" (La Mia Posizione)&daddr="+sedi.getString(sedi.getColumnIndex("latitudine"))+","+sedi.getString(sedi.getColumnIndex("longitudine"))+" ("+sedi.getString(sedi.getColumnIndex("sede"))+")&mode=driving";
						naviga.setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        	try{
					        		// If no app can open the link, the exception message is shown
					        		// as a toast instead.
					        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( dt));
					        		startActivity(intent);
					        	}catch(Exception ex){
					        		Toast.makeText(getBaseContext(), ex.getMessage(),Toast.LENGTH_LONG).show();
					        	}
					        }
					    });
						
						stampa.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
					        // Opens the server's print page for this site and this intervention in
					        // a browser.
					        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+GLO.IP_SERVER+"/stampa/?azione=Tutti%20Gli%20Articoli&idintervento="+idintervento+"&idsede="+idsede));
					        startActivity(browserIntent);
				        }
				    });
						
						inviaemail.setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        	new AlertDialog.Builder(WorkFlow.this)
								.setTitle("Sei Sicuro?")
								.setMessage("Vuoi inviare una email al cliente?")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int whichButton) {
								    	// mail and resp come from the database row when the card
								    	// was built, not from the editable email and responsabile
								    	// fields.
								    	StartInvioEmail(mail,resp,"http://"+GLO.IP_SERVER+"/stampa/?azione=Tutti%20Gli%20Articoli&idintervento="+idintervento+"&idsede="+idsede);
								    }})
								 .setNegativeButton(android.R.string.no, null).show();
					        }
					    });
						Lista.addView(ele);
						
			        } catch (Exception e) {
			        	GLO.HideLoadinDialog(WorkFlow.this);
					}
		        }
		        // Closed only after the loop, because every card reads its fields from the current
		        // cursor position.
		        sedi.close();
		        
		       }
		 });
	}

	/**
	 * Fixed entry that opens the queue screen for the shared warehouse, with id "magazzino" and
	 * idintervento "-10".
	 */
	private void CreaMagazzino() {
		LayoutInflater infl = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	View elea=infl.inflate(R.layout.da_item5, null, false);
       	
       	
       	elea.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						startActivityForResult(new Intent(WorkFlow.this,coda.class).putExtra("id","magazzino").putExtra("azione", "magazzino").putExtra("temp", false).putExtra("idintervento", "-10"), 0);
				        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					}
				});
        
		Lista.addView(elea);
	}
	
	/**
	 * Fixed entry showing GLO.INTESTAZIONE. It opens the queue for the operator's own warehouse,
	 * keyed by GLO.ID with idintervento "-11".
	 */
	private void CreaIlMioMagazzino() {
		LayoutInflater infl = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	View elea=infl.inflate(R.layout.da_item4, null, false);
       	
       	TextView Nome=(TextView)elea.findViewById(R.id.nometext);
       	Nome.setText(GLO.INTESTAZIONE);

		elea.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivityForResult(new Intent(WorkFlow.this,coda.class).putExtra("id",GLO.ID).putExtra("azione", "miomagazzino").putExtra("temp", false).putExtra("idintervento", "-11"), 0);
				        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					}
				});
       
		Lista.addView(elea);
	}
	
	/**
	 * Hands an HTML email to a mail app through a chooser. inte is the name used in the greeting
	 * and link is the receipt page. If no app can handle the send, a toast is shown.
	 */
	private void StartInvioEmail(String mail,String inte, String link)
	{
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		  i.setType("text/html"); 
		  i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mail});
		  i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report Manutenzione - "+GLO.INTESTAZIONE);
		  // Html.fromHtml turns the markup into styled text, so the link reaches the mail app as a
		  // clickable span.
		  i.putExtra(android.content.Intent.EXTRA_TEXT   , Html.fromHtml("<p>Gentile "+inte+", come previsto dal nostro contratto abbiamo eseguito tutte le operazioni necessarie per la manutenzione, si prega di scaricare la ricevuta cliccando nel link sottostante.</p><p><a href='"+link+"'>Link per visualizzare e stampare la ricevuta</a><p><p></br>Questa E-mail e' stata generata dalla piattaforma Esell.</p><p>\u00a9 Studio Esempio, Tutti i diritti riservati.</p>"));
		  try {
		      startActivity(Intent.createChooser(i, "Invio Email al cliente."));
		  } catch (ActivityNotFoundException ex) {
		      Toast.makeText(this, "Devi "+"Installare un client di posta", Toast.LENGTH_SHORT).show();
		  }
	}
	
	/**
	 * Sends the site's note, closed state and stored signature to the server. The parameters are
	 * gathered on the calling thread and posted as a form on a new thread. A reply body of exactly
	 * "1" counts as success.
	 */
	void InviaAggiornamentoIntervento(View ele,String id,String idintervento, String note)
	{
		final Button b=(Button)ele.findViewById(R.id.bntaggiornaintervento);
		// Disabled while the request runs on its own thread and re-enabled at the end whatever the
		// outcome, because every exception is caught above that line and shown.
		b.setEnabled(false);
		
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("id", id));
		urlParameters.add(new BasicNameValuePair("idintervento", idintervento));
		urlParameters.add(new BasicNameValuePair("note", note));
		// "1" when the card's checkbox is ticked, otherwise "0".
		urlParameters.add(new BasicNameValuePair("stato", (((CheckBox)ele.findViewById(R.id.statointervento)).isChecked())?"1":"0"));
		urlParameters.add(new BasicNameValuePair("azione", "chiudibolla"));
		urlParameters.add(new BasicNameValuePair("operatore", GLO.INTESTAZIONE));

		// Adds one "firma" parameter per matching Sedi row, so a site with no row sends no
		// signature at all.
		Cursor c=GLO.db.rawQuery("SELECT * FROM Sedi WHERE id=?;", new String[]{id});
		while(c.moveToNext())	
		{
			String from=c.getString(c.getColumnIndex("firma"));
			urlParameters.add(new BasicNameValuePair("firma", from));
		}
		c.close();
		
		// The HTTP exchange runs off the UI thread, so toasts and the button change go back
		// through runOnUiThread.
		new Thread(){ public void run(){
		try{
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GLO.SERVICE_URL+"/AggiornaIntervento?sessione=" + GLO.SESSIONE);
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = client.execute(post);
			System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			StringBuffer result = new StringBuffer();
			// The body is read only on status 200. For any other status the error dialog gets the
			// still-empty result.
			if(response.getStatusLine().getStatusCode()==200){
				while( (line = rd.readLine()) != null)
				{
					result.append(line);
				}
				// Any reply other than exactly "1", including an empty one, is shown as an error.
				if(result.toString().equals("1"))
					runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(WorkFlow.this, "Aggiornamento Registrato sul Server.",Toast.LENGTH_LONG).show();
					}});
				else
					GLO.ErrorDialog(WorkFlow.this,result.toString());
			}else
			{
				GLO.ErrorDialog(WorkFlow.this,result.toString());
			}
			client.getConnectionManager().shutdown();
		}catch(Exception e)
		{
			e.printStackTrace();
			GLO.ErrorDialog(WorkFlow.this, e.getMessage());
		}
		runOnUiThread(new Runnable() { public void run() {
		b.setEnabled(true);
		}});
		}}.start();
	}

	/**
	 * Takes a View so it can be used as a click handler. Request code 0 means the list reloads
	 * when the InviaDati screen returns.
	 */
	public void InviaDati(View v) {
		startActivityForResult(new Intent(this,InviaDati.class), 0);
	}
	

}
