/*
 * Moves one article, whose id and label arrive in the launching intent, to another site or
 * warehouse. onCreate wires a search box and a reason spinner, then Riempi lists matching Sedi
 * rows as tappable views. A tap asks for confirmation, and Sposta then writes the new owner, site
 * and flags to Articoli with one parameterized UPDATE. The two warehouse buttons skip the list and
 * call Sposta with fixed values. The database is the shared GLO.db; success closes the activity,
 * and an exception shows an error dialog instead.
 */
package it.lantano.eselloperatore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.lantano.utility.GLO;

public class SpostaActivity extends Activity {
	SQLiteDatabase db=null;
	LinearLayout Lista=null;
	/**
	 * Article being moved, read from the "id" extra; it is the WHERE key of every UPDATE in
	 * Sposta.
	 */
	String ID="-1";
	String LABEL="";
	String FROMID="-1";
	/**
	 * Current site name, shown only in the confirmation message.
	 */
	String FROM="";
	EditText ricerca;
	Spinner motivazione;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spostaactivity);
		Lista=(LinearLayout)findViewById(R.id.lista);
		ricerca = (EditText)findViewById(R.id.ricercatext);

		ricerca.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean processed = false;
				// Reacting only on ACTION_DOWN makes one Enter press start one search, not one on
				// down and another on up.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_ENTER:
							// start the search with the entered text
							Riempi(ricerca.getText().toString());
							processed = true;
							break;
						default:
							break;
					}
				}

				// Returning false for other keys lets the EditText handle normal typing.
				return processed;
			}
		});
		motivazione=(Spinner)findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource( this,R.array.motivazioni, android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		motivazione.setAdapter(ad);
		db=GLO.db;
		// getExtras() is used without a null check, so the launching intent must carry "id",
		// "label", "idsede" and "intestazionesede".
		ID=getIntent().getExtras().getString("id");
		LABEL=getIntent().getExtras().getString("label");
		FROMID=getIntent().getExtras().getString("idsede");
		FROM=getIntent().getExtras().getString("intestazionesede");
		// An empty filter becomes LIKE '%%', which lists every site.
		Riempi("");
	}
	public void SpostaNelMioMagazzino(View v){
		// Site id "-1" stands for no site; the current user becomes owner.
		Sposta("-1", "MIO MAGAZZINO ("+GLO.INTESTAZIONE+")", GLO.ID, GLO.INTESTAZIONE);
	}
	public void SpostaNelMagazzino(View v){
		Sposta("-1", "MAGAZZINO",GLO.IDMAGAZZINO,"MAGAZZINO");
	}
	public  void RicercaBnt(View v){
		
		Riempi(ricerca.getText().toString());
	}
	void Riempi(String ricerca){
		final String ricerca_=ricerca;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Lista.removeAllViews();
				// The filter is bound as a parameter, e.g. "ros" becomes "%ros%" and matches any
				// Sede containing it.
				Cursor cursor=db.rawQuery("SELECT * FROM Sedi WHERE Sede LIKE ?;", new String[]{"%"+ricerca_+"%"});
				while(cursor.moveToNext()){
					try{
						final LayoutInflater inflater = (LayoutInflater) SpostaActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View ele = inflater.inflate(R.layout.da_item3 ,null,false);
						
							TextView Titolo=(TextView)ele.findViewById(R.id.titolotext);
							TextView Indirizzo=(TextView)ele.findViewById(R.id.indirizzotext);
							Titolo.setText(cursor.getString(cursor.getColumnIndex("sede")));
							Indirizzo.setText(cursor.getString(cursor.getColumnIndex("indirizzo"))+" - "+cursor.getString(cursor.getColumnIndex("citta"))+"\nTel:"+cursor.getString(cursor.getColumnIndex("telefono")));
							final String idsede=cursor.getString(cursor.getColumnIndex("id"));
							final String intestazionesede=cursor.getString(cursor.getColumnIndex("sede"));
							final String idutente=cursor.getString(cursor.getColumnIndex("idutente"));
							// Finds articles already owned by the site's user, to learn the owner
							// heading to write.
							Cursor cursorArticoli=db.rawQuery("SELECT * FROM articoli WHERE idproprietario=?;", new String[]{String.valueOf(idutente)});
							String inte="";
							if(cursorArticoli.getCount()>0){
								while(cursorArticoli.moveToNext()){
									// Each row overwrites inte, so the last row's heading wins;
									// with no rows the site name plus "(SPOSTATO)" is used.
									inte=cursorArticoli.getString(cursorArticoli.getColumnIndex("intestazionepropietario"));
								}
							}else{inte=intestazionesede+"(SPOSTATO)";}
							cursorArticoli.close();
							final String intestazione=inte;
							ele.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									AlertDialog.Builder alert=new AlertDialog.Builder(SpostaActivity.this);
									alert.setTitle("Sei Sicuro?")
											.setMessage("ARTICOLO:"+LABEL+"\n" +
													"ATTUALE SEDE:"+FROM+"\n\n" +
													"Vuoi inserire "+LABEL+" nella sede: " +intestazionesede+" ?\n\n" +
													"Se confermi il nuovo proprietario di questo articolo diventa: "+intestazione+".\n\n" +
													"Confermi?")
										    .setIcon(android.R.drawable.ic_dialog_alert)
										    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										        @Override
										        public void onClick(DialogInterface dialog, int whichButton) {
													// Values were captured per row, so each dialog moves
													// the article to its own site.
													Sposta(idsede, intestazionesede, idutente, intestazione);
										        }
										    })
										    .setNegativeButton(android.R.string.no, null).show();
								}
							});
							Lista.addView(ele);
						
					}catch(Exception e){e.printStackTrace();}
				}
				// A row that throws is logged and skipped; the others still appear.
				cursor.close();
				
			}
		});
	}

	private void Sposta(String NUOVASEDEID, String NUOVASEDE, String PROID, String PRO) {
		String query;
		Object[] args;
		try{
			// The branch is chosen by the spinner text, which must match the R.array.motivazioni
			// entries exactly; an unmatched reason falls to the last branch.
			if(motivazione.getSelectedItem().toString().equals("SPOSTAMENTO IN LABORATORIO")){
				// Laboratory move sets magazzino '1' and leaves intestazionesede unchanged.
				query="UPDATE Articoli SET idproprietario=?, " +
						"intestazionepropietario=?," +
						"idsede=?," +
						"magazzino='1', " +
						"completo='1', " +
						"AZIONE=? " +
						"WHERE id=?;";
				// Argument order must follow the placeholders: owner id, owner name, site id,
				// reason, article id.
				args=new Object[]{PROID, PRO, NUOVASEDEID, motivazione.getSelectedItem().toString(), ID};
			}else if(motivazione.getSelectedItem().toString().equals("SPOSTAMENTO TEMPORANEO")){
				// Temporary move sets magazzino '2'; intestazionesede is again unchanged.
				query="UPDATE Articoli SET idproprietario=?, " +
						"intestazionepropietario=?," +
						"idsede=?," +
						"magazzino='2', " +
						"completo='1', " +
						"AZIONE=? " +
						"WHERE id=?;";
				args=new Object[]{PROID, PRO, NUOVASEDEID, motivazione.getSelectedItem().toString(), ID};
			}else if(motivazione.getSelectedItem().toString().equals("NUOVA VENDITA")) {
				// New sale sets magazzino '3' and also rewrites intestazionesede, so it needs one
				// more argument.
				query = "UPDATE Articoli SET idproprietario=?, " +
						"intestazionepropietario=?," +
						"idsede=?, " +
						"magazzino='3'," +
						"intestazionesede=?, " +
						"completo='1', " +
						"AZIONE=? " +
						"WHERE id=?;";
				args=new Object[]{PROID, PRO, NUOVASEDEID, NUOVASEDE, motivazione.getSelectedItem().toString(), ID};
			}else{
				// Any other reason sets magazzino '0' and rewrites intestazionesede.
				query="UPDATE Articoli SET idproprietario=?, " +
						"intestazionepropietario=?," +
						"idsede=?, " +
						"magazzino='0'," +
						"intestazionesede=?, " +
						"completo='1', " +
						"AZIONE=? " +
						"WHERE id=?;";
				args=new Object[]{PROID, PRO, NUOVASEDEID, NUOVASEDE, motivazione.getSelectedItem().toString(), ID};
			}
			// If this throws, neither the toast nor finish runs, and the activity stays open for
			// another try.
			db.execSQL(query, args);
			Toast.makeText(SpostaActivity.this, "SPOSTATO CON SUCCESSO IN "+NUOVASEDE, Toast.LENGTH_LONG).show();
			this.finish();
		}catch(Exception e){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Errore nel salvataggio controlla tutti i dati per bene.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
