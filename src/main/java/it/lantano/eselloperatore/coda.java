/*
 * Lists the Articoli rows from the shared database GLO.db as tappable views and stamps the current
 * idintervento onto the rows in scope. The launching intent decides the scope: the current user's
 * stock, the warehouse stock, or one site split into temporary and other items. Riempi runs the
 * query and rebuilds the list on every refresh. That happens on start, when Enter is pressed in
 * the search box, after a barcode scan and after returning from the edit or move screens. Search
 * text filters by an exact match on seriale or codice.
 */
package it.lantano.eselloperatore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.lantano.utility.GLO;

/**
 * Riempi relies on the extras read in onCreate, so they must be set before any refresh.
 */
public class coda extends Activity {
    SQLiteDatabase db=null;
    ProgressDialog ringProgressDialog = null;
    LinearLayout Lista=null;
    EditText ricerca;
    /**
     * For the "sede" action this is the site id, used both for the update and as a query argument.
     */
    String ID="-1";
    String IDINTERVENTO="-1";
    String AZIONE="";
    /**
     * Used only for "sede": true lists rows with magazzino '2', false lists every other value.
     */
    Boolean TEMPORANEI=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
         setContentView(R.layout.coda);                                
         db = GLO.db;
         Lista=(LinearLayout)findViewById(R.id.lista); 
         ricerca=(EditText)findViewById(R.id.ricercatext);
         // Enter runs the search with the box's current text, and an empty box brings back the
         // full list.
         ricerca.setOnKeyListener(new View.OnKeyListener() {	 
		
				public boolean onKey(View v, int keyCode, KeyEvent event) { 
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						Riempi(ricerca.getText().toString());
					    return true;    
					}
					return false;
				}
	        });  
         // getExtras() must be non-null, so the launching intent has to carry these extras.
         ID=getIntent().getExtras().getString("id"); 
         IDINTERVENTO=getIntent().getExtras().getString("idintervento"); 
         AZIONE=getIntent().getExtras().getString("azione"); 
         TEMPORANEI=getIntent().getExtras().getBoolean("temp");
         Riempi("");
         
    }   
    /**
     * The Menu key shows or hides the soft keyboard instead of opening a menu.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            return(true);
        } else {
            return(super.onKeyDown(keyCode, event));
        }
    }	 
    /**
     * Opens the scanner with request code 1, and onActivityResult reads its BARCODE extra.
     */
    public void AvviaScansione(View v)  
	 {   
		Intent j = new Intent(this, Barcode.class);
		startActivityForResult(j,1); 
	 }
    /**
     * Request 1 is a scan and request 2 is a return from edita or SpostaActivity, which only
     * reloads the unfiltered list. If a scan returns with null data, the exception is caught and
     * the list stays as it was.
     */
    @Override
    protected void onActivityResult(final int requestCode,int resultCode, final Intent data) { 
    	if (requestCode == 1) {
    		try
			{ 
    			String barcode=data.getStringExtra("BARCODE");
    			// The scanner can report no code as "NULL" or an empty string, and then the full
    			// list is shown.
    			if (barcode.equals("NULL") || barcode.equals("")) {
    				Riempi("");
    			} else {
    					ricerca.setText(barcode);
    					Riempi(barcode);
    			}
			}
			catch(Exception ex)
			{
			}
    		}
    	if (requestCode == 2) {
    			Riempi("");
    		}
    }
    /**
     * Any failure of the first attempt is taken to mean the idintervento column is missing. The
     * column is added and the query retried once, and a second failure propagates to the caller.
     */
    void fixDBIntervento(String query) {
    	try{
    	    db.execSQL(query); 
    	}catch(Exception ex){
    	    // older databases lack the idintervento column
    	    db.execSQL("ALTER TABLE Articoli ADD COLUMN idintervento VARCHAR;");
    	    db.execSQL(query);
    	}
    }
    /**
     * Same retry as above, with bound arguments for the statement.
     */
    private void fixDBIntervento(String query, Object[] bindArgs) {
    	try{
    	    db.execSQL(query, bindArgs);
    	}catch(Exception ex){
    	    // older databases lack the idintervento column
    	    db.execSQL("ALTER TABLE Articoli ADD COLUMN idintervento VARCHAR;");
    	    db.execSQL(query, bindArgs);
    	}
    }
    /**
     * Each call first updates idintervento on every row in the chosen scope, filtered or not, and
     * then selects the rows to show. Rows come out ordered by completo, lowest first.
     */
    void Riempi(String ricercatext)  
	 {  
    	String query="";
    	String[] args=null;
    	switch(AZIONE) {
    	    case "miomagazzino":
    	    	// GLO.ID is concatenated into the SQL text, while the intervention id is bound.
    	    	fixDBIntervento("UPDATE Articoli SET idintervento=? WHERE IDProprietario='"+GLO.ID+"';", new Object[]{IDINTERVENTO});
    	    	if (!(ricercatext.equals(""))) {
				    query="SELECT * FROM Articoli WHERE (seriale=? OR codice=?) AND IDProprietario='"+GLO.ID+"' ORDER BY completo ASC;";                                          
				    args=new String[]{ricercatext,ricercatext};
				} else {
				    query="SELECT * FROM Articoli WHERE IDProprietario='"+GLO.ID+"' ORDER BY completo ASC;";                                          
				}
	    	    break;  
	    	case "magazzino":
	    	    fixDBIntervento("UPDATE Articoli SET idintervento=? WHERE IDProprietario='"+GLO.IDMAGAZZINO+"';", new Object[]{IDINTERVENTO});
	    	    if (!(ricercatext.equals(""))) {
				    query="SELECT * FROM Articoli WHERE (seriale=? OR codice=?) AND IDProprietario='"+GLO.IDMAGAZZINO+"' ORDER BY completo ASC;";                                          
				    args=new String[]{ricercatext,ricercatext};
				} else {
				    query="SELECT * FROM Articoli WHERE IDProprietario='"+GLO.IDMAGAZZINO+"' ORDER BY completo ASC;";                                          
				}
	    	    break;  
	    	case "sede":
			// Every article at the site is stamped, whether it is temporary or not.
			fixDBIntervento("UPDATE Articoli SET idintervento=? WHERE idsede=?;", new Object[]{IDINTERVENTO,ID});
	    	if (TEMPORANEI==true) {
	    	    if (!(ricercatext.equals(""))) {
	    		query="SELECT * FROM Articoli WHERE (seriale=? OR codice=?) AND idsede=? AND magazzino='2' ORDER BY completo ASC;";                                          
	    		args=new String[]{ricercatext,ricercatext,ID};
	    	    } else {
	    		query="SELECT * FROM Articoli WHERE idsede=? AND magazzino='2' ORDER BY completo ASC;";                                          
	    		args=new String[]{ID};
	    	    }
	    	} else {
	    	    if (!(ricercatext.equals(""))) {
	    		query="SELECT * FROM Articoli WHERE (seriale=? OR codice=?) AND idsede=? AND magazzino <> '2' ORDER BY completo ASC;";                                          
	    		args=new String[]{ricercatext,ricercatext,ID};
	    	    } else {
	    		query="SELECT * FROM Articoli WHERE idsede=? AND magazzino <> '2' ORDER BY completo ASC;";                                          
	    		args=new String[]{ID};
	    	    }
	    	}
	    	break;
    	    default: 
    	     
    	       
    	} 
    	
    	// The old views are cleared so each refresh replaces the list rather than appending to it.
    	Lista.removeAllViews();
    	final Cursor cursor=db.rawQuery(query, args);
    	while (cursor.moveToNext())  
    	{ 
    		 // Riempi is only called from UI-thread callbacks, so runOnUiThread runs this block at
    		 // once. That is why it reads the row the cursor is on now. If it were ever queued, it
    		 // would read a later or closed cursor.
    		 runOnUiThread(new Runnable() { 
    				@Override 
    				public void run() 
    				{ 
    					try 
    					{  
							// These values are copied into finals because the click listeners use
							// them later, after the cursor has moved on.
							final String idp=cursor.getString(cursor.getColumnIndex("id"));
							final String label=cursor.getString(cursor.getColumnIndex("titolo"));
							final String idsede=cursor.getString(cursor.getColumnIndex("idsede"));
							final String intestazionesede=cursor.getString(cursor.getColumnIndex("intestazionesede"));
							 LayoutInflater inflater=(LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                         // Inflated with no parent, and then added to Lista at the end of this
	                         // block.
	                         View ele=inflater.inflate(R.layout.da_item2, null,false);
	                         CheckBox Completato=(CheckBox)ele.findViewById(R.id.c1);
	                         CheckBox Inviato=(CheckBox)ele.findViewById(R.id.c2);
                             TextView Titolo=(TextView)ele.findViewById(R.id.titolotext);
                             TextView Sede=(TextView)ele.findViewById(R.id.sedetext);
                             TextView Descrizione=(TextView)ele.findViewById(R.id.descrizionetext);
                             TextView Seriale=(TextView)ele.findViewById(R.id.serialetext);
                             TextView Stato=(TextView)ele.findViewById(R.id.statotext);
                             // Maps completo to the two checkboxes. For example, "0" checks
                             // neither box, "1" checks only Completato and "2" checks both. A null
                             // value throws, and the catch below skips that row.
                             String completo=cursor.getString(cursor.getColumnIndex("completo"));
                             Button spostabnt=(Button)ele.findViewById(R.id.SpostaBnt);
                             // Opens the move screen with this row's id, label and site, using
                             // request code 2 so the list reloads on return.
                             spostabnt.setOnClickListener(new View.OnClickListener() {
                		            public void onClick(View view) {
                		            	Intent act=new Intent(coda.this,SpostaActivity.class);
              						    act.putExtra("id",idp);
              						    act.putExtra("label",label);
              						    act.putExtra("idsede",idsede);
              						    act.putExtra("intestazionesede",intestazionesede);
              						    startActivityForResult(act,2);

              				            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);	                				           
                		            }

                		        });
                            if (completo.equals("1")) {
                            	Completato.setChecked(true);
                            }
                            if (completo.equals("2")) 	{
                            	Completato.setChecked(true);
                            	Inviato.setChecked(true);
                            }
                            Titolo.setText(cursor.getString(cursor.getColumnIndex("titolo"))); 
                            Sede.setText("Sede: "+cursor.getString(cursor.getColumnIndex("intestazionesede"))); 
                            Descrizione.setText("Ubicazione: "+cursor.getString(cursor.getColumnIndex("descrizione"))); 
                            Seriale.setText("Matricola: "+cursor.getString(cursor.getColumnIndex("seriale")));
                            Stato.setText("Stato: "+cursor.getString(cursor.getColumnIndex("stato"))); 
                            // Tapping the row opens edita for this id, and it also uses request
                            // code 2 to reload afterwards.
                            ele.setOnClickListener(new View.OnClickListener() {

      		            	  	   public void onClick(View view) {
      		            			   Intent act=new Intent(coda.this,edita.class);
      		            			   act.putExtra("id",idp);
      		            			   startActivityForResult(act,2);		
      		            			   overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);	 
      		            	      }
      		            	});
                            // Added only when every column read above succeeds, so a bad row is
                            // left out instead of showing half filled.
                            Lista.addView(ele);  
							
						} 
						catch (Exception ex) 
						{ 
							ex.printStackTrace(); 
						} 
					} 
					}); 
    	}
    	// All rows are already rendered by the time the loop ends, since each block ran
    	// synchronously, so closing here is safe.
    	cursor.close();
      }
}
