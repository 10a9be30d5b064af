/*
 * Handles login and the main menu. When GLO.ISLOGIN is false it shows the login form. Login posts
 * the credentials through GetData, which calls back into processFinish. A successful reply fills
 * the session fields in GLO and calls MainMenuOnLoginOperatore, which opens the local database,
 * starts the GPS tracking service and shows the menu. The menu buttons open the workflow and
 * upload screens or, after confirmation, refill local tables from the server on worker threads
 * using the session stored at login, so those actions rely on login having completed.
 */
package it.lantano.eselloperatore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.lantano.utility.GLO;
import it.lantano.utility.HttpGpsTracking;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements AsyncResponse so GetData can hand the login reply back to processFinish.
 */
public class Operatore extends Activity implements AsyncResponse {
   
    ProgressDialog ringProgressDialog = null;
    Button UpdateBnt;
    LinearLayout contenitore;
    /**
     * Login form fields, assigned only when the login layout is shown; Login reads them, so it
     * assumes that layout.
     */
    EditText user,password,ip;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The static flag outlives a recreated activity, so after a login the form is skipped and
        // the menu is shown directly.
        if(!GLO.ISLOGIN){
	        setContentView(R.layout.main);
	        contenitore = (LinearLayout) findViewById(R.id.contenitore);
	        UpdateBnt = (Button) findViewById(R.id.updatebnt);
	        UpdateBnt.setVisibility(View.GONE);
	        user =(EditText) findViewById(R.id.usertext);
	        password=(EditText) findViewById(R.id.passwordtext);
	        ip =(EditText) findViewById(R.id.servertext);
	        
	        ip.setText(GLO.IP_SERVER);
	        // Restores the username saved by the last Login; the password is not stored.
	        SharedPreferences settings = getSharedPreferences("impostazioni", 0);
	        String usn=settings.getString("username","");
	        user.setText(usn);
	        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	        WifiInfo info = manager.getConnectionInfo();
	        GLO.MAC=info.getMacAddress();
	    } else MainMenuOnLoginOperatore();

    }

    public void onStop() {
        super.onStop();
    }
    
    
    /**
     * The menu key toggles the soft keyboard. When the SDK level (a string, hence the parse) is
     * above 5, a first Back press returns true without doing anything, so Back does not close the
     * activity. Repeats and other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			 InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		     imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			
		     return true;
		}
    	
    	/*
    	 * Intercetta il tasto dietro del telefono
    	 */

		if ((Integer.parseInt(Build.VERSION.SDK) > 5)
        	     && (keyCode == KeyEvent.KEYCODE_BACK)
        	     && (event.getRepeatCount() == 0)) {
		
		        
        

        return true;
		 }
		
    	return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }
    
    
    public void showtastiera(View v) {
        
	   
	     InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	     imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	
    }
    
    public void Login(View sender) {
    	SharedPreferences settings = getSharedPreferences("impostazioni", 0);
        SharedPreferences.Editor editor=settings.edit();
        editor.putString("username", user.getText().toString());
        editor.commit();
        GLO.IP_SERVER=ip.getText().toString();
        GLO.SERVICE_URL="http://"+GLO.IP_SERVER+"/service/MobileService.asmx";
        GLO.USERNAME=user.getText().toString();
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("username", user.getText().toString()));
		urlParameters.add(new BasicNameValuePair("password", password.getText().toString()));
		
		
    	GetData asyncTask =new GetData(Operatore.this);
		asyncTask.ListaPost=urlParameters;
		asyncTask.execute(GLO.SERVICE_URL+"/login");
		contenitore.setEnabled(false);
    	ringProgressDialog = ProgressDialog.show(Operatore.this, "Attendere ...", "Login in corso...", true);
    	ringProgressDialog.show();
    	
    	
    	
    	 
    }
    
    /**
     * Opens the APK download on the same server in a browser and closes this screen.
     */
    public void Update(View sender) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://"+GLO.IP_SERVER+"/esell.apk"));
		startActivity(browserIntent);
		finish();
    }
    
    /**
     * Parses the login reply: it is URL-decoded and split on '|'; the character class makes the
     * pipe literal rather than a regex alternation. Field 0 is "1" for success, followed by the
     * session, operator id, header, warehouse id, photo URL (empty means the server's default user
     * image) and the server's app version. If that version exceeds GLO.VERSIONE, the update button
     * is shown and login stops; for example, "1|S|7|Team|3||12" with VERSIONE 10 stops there. On
     * any other first field, field 1 is shown as the message. A missing field or a non-numeric
     * version lands in the catch and shows the connection error.
     */
    public void processFinish(String output){
    	String [] val;
		try {
			val = URLDecoder.decode(output).split("[|]");
			if(val[0].equals("1")){
				GLO.SESSIONE = val[1];
				GLO.ID = val[2];
				GLO.INTESTAZIONE = val[3];
				GLO.IDMAGAZZINO = val[4];
				if(!val[5].equals("")) GLO.FOTO = val[5];
				else GLO.FOTO = "http://"+GLO.IP_SERVER+"/asset/utenti.png";
				
				if(Integer.parseInt(val[6])>GLO.VERSIONE){
					UpdateBnt.setVisibility(View.VISIBLE);
					contenitore.setEnabled(true);
			    	ringProgressDialog.dismiss();
			    	Toast.makeText(getBaseContext(),"DEVI AGGIORNARE L'APPLICAZIONE.", Toast.LENGTH_LONG).show();
			    	return;
				}
				MainMenuOnLoginOperatore();
			}else
				Toast.makeText(getBaseContext(),val[1], Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),"Errore nella connessione\ncontrolla la tua connessione a internet o chiamare il servizio assistenza One Multimedia.", Toast.LENGTH_LONG).show();
		}
		// Runs after success, failure and exceptions; the early update return performs these same
		// steps itself.
		contenitore.setEnabled(true);
    	ringProgressDialog.dismiss();
    }
    

	public void ApriWorkFlow(View v){
	startActivity(new Intent(Operatore.this,WorkFlow.class).putExtra("importa", 0));
	}
	/**
	 * Shows a confirmation first. The loading dialog is shown on the UI thread before the import
	 * worker starts, and the worker hides it at the end.
	 */
	public void ApriWorkFlowEImportaMagazzini(View v){
		
		new AlertDialog.Builder(this)
		.setTitle("Sei Sicuro?") 
	    .setMessage("I Dati degli elementi gia' controllati verranno sovrascritti.") 
	    .setIcon(android.R.drawable.ic_dialog_alert) 
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) { 
	        	GLO.ShowLoadinDialog(Operatore.this,"Carico Magazzini");
	        	StartImportazioneMagazzini();
	        }}) 
			 .setNegativeButton(android.R.string.no, null).show();
	}
	
	/**
	 * Same flow as the warehouse import, but for the price list, the sites and the per-site
	 * articles.
	 */
	public void ApriWorkFlowEImportaLavori(View v){
			
		new AlertDialog.Builder(this)
		.setTitle("Sei Sicuro?") 
	    .setMessage("I Dati degli elementi gia' controllati verranno sovrascritti.") 
	    .setIcon(android.R.drawable.ic_dialog_alert) 
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) { 
	        	GLO.ShowLoadinDialog(Operatore.this,"Carico Lavori");
	        	StartImportazioneArticoli();
	        }}) 
			 .setNegativeButton(android.R.string.no, null).show();
	}
	public void ApriInviaDati(View v){
	startActivity(new Intent(Operatore.this,InviaDati.class));
	}
	 /**
	  * Refreshes the price list, the sites and the site articles, ignoring any failure in the
	  * deletions. Articoli rows owned by the warehouse or by the operator are kept, because
	  * StartImportazioneMagazzini replaces that subset; together the two imports split Articoli by
	  * idproprietario.
	  */
	 void StartImportazioneArticoli(){
		 
	 	new Thread() {
	 		public void run() {
	 			
				try{
					 GLO.db.execSQL("DELETE FROM Listino;");
					 GLO.db.execSQL("DELETE FROM Sedi;");
					 GLO.db.execSQL("DELETE FROM Articoli WHERE idproprietario <> ? AND idproprietario <> ?;", new Object[]{GLO.IDMAGAZZINO, GLO.ID});
				}catch(Exception ex){}
						
				// Sites must be imported before the loop below reads Sedi.
				GLO.Importa(Operatore.this,GLO.SERVICE_URL+"/GetData?azione=LISTINO&sessione="+GLO.SESSIONE,"Listino");
				GLO.Importa(Operatore.this,GLO.SERVICE_URL+"/GetData?azione=LISTA_SEDI&operatore="+URLEncoder.encode(GLO.ID+"-"+GLO.INTESTAZIONE)+"&sessione="+GLO.SESSIONE,"Sedi");
				try{
					Cursor c = GLO.db.rawQuery("SELECT * FROM Sedi;", null);
					while (c.moveToNext()) {
						// GLO.IDINTERVENTO and GLO.IDSEDE are set to this site's values before its
						// two imports; column 0 of Sedi is used as the site id.
						GLO.IDINTERVENTO=c.getString(c.getColumnIndex("idintervento"));
						GLO.IDSEDE=c.getString(0);
						// Imports two article sets per site: the site's articles as of its
						// datariferimento, formatted by GLO.formattaData, and the
						// LISTA_ARTICOLI_PRESTITO set for the owner given in idutente.
						GLO.Importa(Operatore.this,GLO.SERVICE_URL+"/GetData?azione=LISTA_ARTICOLI&idsede="+c.getString(0)+"&riferimento="+GLO.formattaData(c.getString(c.getColumnIndex("datariferimento")))+"&sessione="+GLO.SESSIONE,"Articoli");
						GLO.Importa(Operatore.this,GLO.SERVICE_URL+"/GetData?azione=LISTA_ARTICOLI_PRESTITO&idproprietario="+c.getString(c.getColumnIndex("idutente"))+"&sessione="+GLO.SESSIONE,"Articoli");
				 	}
					c.close();
				}catch (Exception ex) {
					GLO.ErrorDialog(Operatore.this, ex.toString());
			
				}
				
				// Also reached after an error in the site loop, so the loading dialog is closed in
				// that case too.
				GLO.HideLoadinDialog(Operatore.this);	
	
			
	 		}
	 	}.start();
			    
			 }
	  
	/**
	 * Replaces only the articles owned by the warehouse (IDMAGAZZINO) and by the operator (ID),
	 * the subset that StartImportazioneArticoli leaves untouched. GLO.IDINTERVENTO is set to "-10"
	 * for both imports instead of a site's value.
	 */
	void StartImportazioneMagazzini(){
	 	new Thread() {
	 		public void run() {
	 			
				try{
					 GLO.db.execSQL("DELETE FROM Articoli WHERE idproprietario=? ;", new Object[]{GLO.IDMAGAZZINO});
					 GLO.db.execSQL("DELETE FROM Articoli WHERE idproprietario=?;", new Object[]{GLO.ID});
				}catch(Exception ex){}
						
				GLO.IDINTERVENTO="-10";
				GLO.Importa(Operatore.this,GLO.SERVICE_URL+"/GetData?azione=LISTA_ARTICOLI_PROPRIETARIO&idproprietario="+GLO.IDMAGAZZINO+"&sessione="+GLO.SESSIONE,"Articoli");
				GLO.Importa(Operatore.this,GLO.SERVICE_URL+"/GetData?azione=LISTA_ARTICOLI_PROPRIETARIO&idproprietario="+GLO.ID+"&sessione="+GLO.SESSIONE,"Articoli");

				GLO.HideLoadinDialog(Operatore.this);	
	
			
	 		}
	 	}.start();
	 }
	 
	

	
	/**
	 * Stops the GPS tracking service, then ends the process with System.exit. This also discards
	 * static GLO state such as ISLOGIN, so the next launch shows the login form.
	 */
	public void Esci(View v){
		Intent i = new Intent(this, HttpGpsTracking.class);
   	 	stopService(i);
		finish();
		System.exit(0);	
	}
	
	 /**
	  * Called after a successful login, or on recreation when already logged in. GLO.db is opened
	  * here, and InviaDati and the import threads use it, so they work only after this has run.
	  * Setting ISLOGIN before switching layouts makes a recreated activity come back to the menu.
	  */
	 void MainMenuOnLoginOperatore(){
		      Intent i = new Intent(this, HttpGpsTracking.class);
		  	 startService(i);       
		GLO.db = openOrCreateDatabase("esell.db", MODE_PRIVATE, null);
		GLO.ISLOGIN=true;
		
		
		
		
		
     	setContentView(R.layout.main_menu);
     	
     	Thread thread = new Thread(new Runnable(){
    	    @Override
    	    public void run() {
    	        try {
    	        	final Bitmap foto = GLO.getCircleBitmap(GLO.getBitmapFromURL(GLO.FOTO.replace("../", "http://"+GLO.IP_SERVER+"/")), 120);
    	        	
    	        	new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        	ImageView fotoUtente = (ImageView) findViewById(R.id.fotoutente);
                        	fotoUtente.setImageBitmap(foto);

                        }
                    });
    	        	
    	        } catch (Exception e) {
    	            e.printStackTrace();
    	        }
    	    }
    	});

    	thread.start();
     }
	 

	 
}
