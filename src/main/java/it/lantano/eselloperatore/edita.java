/*
 * Edits one row of the Articoli table, taken from the shared database in GLO.db by the "id" extra
 * of the starting intent. onCreate must call Setup before Riempi, because Riempi fills the views
 * and spinner adapters that Setup looks up. Riempi also builds extra widgets from the row's
 * "estenzione" column and preselects an intervention type from overdue due dates. ApplicaRegola
 * recomputes the due dates from the comma-separated month rule, and SalvaNelDb writes every field
 * back in one UPDATE and closes the screen. Four fields hold the shared state:
 * LISTA_ELEMENTI_DINAMICI (filled by Estenzione, read on save), azioneEseguita (set by
 * ApplicaRegola, checked by Salva), db and ID (both set by Riempi, used by SalvaNelDb).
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.lantano.utility.GLO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class edita extends Activity {
    /**
     * Backs the stato spinner; Riempi turns the stored text into a position with getPosition, so
     * stored values must match an entry of R.array.stato exactly.
     */
    ArrayAdapter<CharSequence> adapter;
    /**
     * Same role for azionespinner with R.array.azioni, matched against the "dafare" column.
     */
    ArrayAdapter<CharSequence> adapter2;
    Spinner stato;
    Spinner azionespinner;
    EditText NOTE;
    EditText Codice;
    EditText Descrizione;
    Spinner AzioneIntervento;
    EditText DataUltimoControllo;
    EditText DataUltimaRevisione;
    EditText DataUltimoCollaudo;
    EditText DataControllo;
    EditText DataRevisione;
    EditText DataCollaudo;
    TextView Seriale;
    TextView Regola;
    CheckBox cartello;
    CheckBox staffa;
    CheckBox cassetta;
    /**
     * Assigned from GLO.db in Riempi; SalvaNelDb relies on it, so a save only works after Riempi
     * has run.
     */
    SQLiteDatabase db = null;

    /**
     * Stays "-1" when no row matched, in which case the UPDATE's WHERE clause targets id '-1'.
     */
    String ID = "-1";
    TextView Titolo;
    Button SalvaBnt;
    /**
     * Becomes true only in ApplicaRegola; editing dates by hand or through the Oggi buttons leaves
     * it false, so Salva still asks for confirmation.
     */
    Boolean azioneEseguita = false;
    /**
     * Parses a dd/MM/yyyy date and returns today when the text is empty or does not match, so such
     * a due date never counts as overdue.
     */
    Date Formatta(String dataRaw) {
        // Today's date is the fallback that stays in place when parse throws.
        Date date = new Date();
        try {
            SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
            date = outFormat.parse(dataRaw);
        } catch (Exception err) {

        }

        return date;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edita);
        Setup();
        // Setup has already looked up every view and adapter Riempi writes into.
        Riempi(getIntent().getExtras().getString("id"));

    }

    /**
     * Each dynamic widget created by Estenzione is registered here so SalvaNelDb can write its
     * value back to the column of the same name.
     */
    ArrayList<UIELE> LISTA_ELEMENTI_DINAMICI=new ArrayList<UIELE>();
    void Setup(){
        Titolo = (TextView) findViewById(R.id.titolotext);
        Seriale = (TextView)  findViewById(R.id.serialetext);
        Regola = (TextView)  findViewById(R.id.regolatext);
        Codice = (EditText)  findViewById(R.id.codicetext);
        DataUltimoControllo = (EditText)  findViewById(R.id.dataultimocontrollotext);
        DataUltimaRevisione = (EditText)  findViewById(R.id.dataultimarevisionetext);
        DataUltimoCollaudo = (EditText)  findViewById(R.id.dataultimocollaudotext);
        DataControllo = (EditText)  findViewById(R.id.datacontrollotext);
        DataRevisione = (EditText)  findViewById(R.id.datarevisionetext);
        DataCollaudo = (EditText)  findViewById(R.id.datacollaudotext);
        cartello = (CheckBox)  findViewById(R.id.cartello);
        staffa = (CheckBox)  findViewById(R.id.staffa);
        cassetta = (CheckBox)  findViewById(R.id.cassetta);
        stato = (Spinner)  findViewById(R.id.statospinner);
        adapter = ArrayAdapter.createFromResource(this, R.array.stato, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stato.setAdapter(adapter);
        azionespinner = (Spinner)  findViewById(R.id.azionispinner);
        adapter2 = ArrayAdapter.createFromResource(this, R.array.azioni, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        azionespinner.setAdapter(adapter2);

        NOTE = (EditText) findViewById(R.id.notetext);
        Descrizione = (EditText) findViewById(R.id.descrizione);
        SalvaBnt = (Button) findViewById(R.id.Salvabnt);
        // Saving stays off until SbloccaBnt sees the acceptance checkbox ticked.
        SalvaBnt.setEnabled(false);
        AzioneIntervento = (Spinner) findViewById(R.id.AzioneIntervento);
        // Any change of intervention type, including the setSelection calls in Riempi, re-runs
        // UpdateUI so the matching group of date fields is shown.
        AzioneIntervento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                UpdateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                UpdateUI();
            }

        });
        Codice.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button, consume it
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Only the key-down half is consumed; the matching key-up event still returns
                    // false and passes on.
                    return true;
                }
                return false;
            }
        });

    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The menu key is reused to toggle the soft keyboard and is not handed to the default
        // handling; every other key is.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for confirmation first; only "yes" runs ApplicaRegola, while "no" leaves the dates and
     * azioneEseguita untouched.
     */
    public void EseguiRegola(View bnt){
        new AlertDialog.Builder(this)
                .setTitle("Sei Sicuro?")
                .setMessage("Vuoi aggiornare le date?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ApplicaRegola();
                    }})
                .setNegativeButton(android.R.string.no, null).show();


    }

    /**
     * Shows the snapshot text built in Riempi, so edits made after loading do not appear in it.
     */
    public void MostraVedi(String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(edita.this);
        alert.setTitle("Tutte le Date");
        alert.setMessage(msg);
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    public void SbloccaBnt(View bnt){
        CheckBox acc = (CheckBox) findViewById(R.id.accetto);
        // Follows the checkbox both ways: unticking it disables saving again.
        SalvaBnt.setEnabled(acc.isChecked());
    }

    public void Salva(View bnt){
        String msg="Attenzione, non hai eseguito la regola prevista per questo articolo.\n\nSe hai controllato tutto, e hai la necessita di salvare con le informazioni esistenti premi OK per continuare il salvataggio, o Annulla per eseguire le modifiche.";

        // Without an applied rule, saving needs an explicit "yes"; "no" just closes the dialog and
        // keeps the form open for changes.
        if(!azioneEseguita)
        {
         new AlertDialog.Builder(this)
                .setTitle("Sembra che tu non hai modificato nulla!!!")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SalvaNelDb();
                    }})
                .setNegativeButton(android.R.string.no, null).show();
        }
        else
        {
            SalvaNelDb();
        }
    }

    /**
     * Reads the article with a bound parameter and copies each column into the form, then derives
     * the suggested intervention.
     */
    void Riempi(String id){
        db = GLO.db;
        String query="SELECT * FROM Articoli WHERE id=? ;";
        // String.valueOf turns a null id into the text "null" instead of passing null to rawQuery.
        Cursor c =db.rawQuery(query,new String[]{String.valueOf(id)});
        for (int i=0;i<c.getCount();i++){
            // If several rows match, each pass overwrites the form and appends its extension
            // widgets again.
            if(c.moveToNext()) {
            // Riempi runs from onCreate on the UI thread, so runOnUiThread executes this at once;
            // that is why the cursor is still open here and is closed only after the loop.
            runOnUiThread(new Runnable(){
                public void run() {
                    // A missing column or bad value throws here; the exception is printed and the
                    // rest of the form setup for that row is skipped.
                    try{
                         ID = c.getString(c.getColumnIndex("id"));
                        Titolo.setText(id + "-" + c.getString(c.getColumnIndex("titolo")));
                        Seriale.setText(c.getString(c.getColumnIndex("seriale")) + "\n" + GLO.formattaData(c.getString(c.getColumnIndex("datacostruzione"))));
                        Codice.setText(c.getString(c.getColumnIndex("codice")));
                        NOTE.setText(c.getString(c.getColumnIndex("note")));
                        Regola.setText(c.getString(c.getColumnIndex("regola")));
                        Descrizione.setText(c.getString(c.getColumnIndex("descrizione")));
                        cartello.setChecked(Boolean.parseBoolean(c.getString(c.getColumnIndex("cartello"))));
                        staffa.setChecked(Boolean.parseBoolean(c.getString(c.getColumnIndex("staffa"))));
                        cassetta.setChecked(Boolean.parseBoolean(c.getString(c.getColumnIndex("cassetta"))));
                        DataUltimoControllo.setText(GLO.formattaData(c.getString(c.getColumnIndex("dataultimocontrollo"))));
                        DataUltimaRevisione.setText(GLO.formattaData(c.getString(c.getColumnIndex("dataultimarevisione"))));
                        DataUltimoCollaudo.setText(GLO.formattaData(c.getString(c.getColumnIndex("dataultimocollaudo"))));
                        DataControllo.setText(GLO.formattaData(c.getString(c.getColumnIndex("datacontrollo"))));
                        DataRevisione.setText(GLO.formattaData(c.getString(c.getColumnIndex("datarevisione"))));
                        DataCollaudo.setText(GLO.formattaData(c.getString(c.getColumnIndex("datacollaudo"))));
                        int spinnerPosition = adapter.getPosition(c.getString(c.getColumnIndex("stato")));
                        stato.setSelection(spinnerPosition);
                        spinnerPosition = adapter2.getPosition(c.getString(c.getColumnIndex("dafare")));
                        azionespinner.setSelection(spinnerPosition);

                        // Captured once as text, so the "mostra" button always shows the dates as
                        // they were when the screen loaded.
                        final String msg = "Controllo: "+DataUltimoControllo.getText().toString()+" - "+DataControllo.getText().toString()+"\nRevisione: "+DataUltimaRevisione.getText().toString()+" - "+
                                DataRevisione.getText().toString()+"\nCollaudo: "+DataUltimoCollaudo.getText().toString()+" - "+DataCollaudo.getText().toString()+"\n";
                        Button mostra =(Button) findViewById(R.id.mostra);
                        mostra.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MostraVedi(msg);
                            }
                        });



                        //RIEMPIO IL SPINNER CON LE VOCI DELL'ONT DEL DB
                        ArrayList<String> listavocilistino = new ArrayList<String>();
                        // The intervention choices come from every row's "azione" value in
                        // Listino, in the order the query returns them.
                        Cursor voci = db.rawQuery("SELECT * FROM Listino", null);
                        while (voci.moveToNext()){
                            listavocilistino.add(voci.getString(voci.getColumnIndex("azione")));
                        }
                        voci.close();
                        ArrayAdapter<String> ad = new ArrayAdapter<String>(getBaseContext(),
                                android.R.layout.simple_spinner_item, listavocilistino);
                        AzioneIntervento.setAdapter(ad);
                        //FINE RIEMPIO IL SPINNER CON LE VOCI DELL'ONT DEL DB





                        LinearLayout gruppoestenzione = (LinearLayout) findViewById(R.id.gruppoestenzione);
                        try{
                            // The column holds comma-separated column names. For example
                            // "EXT_TESTO_NUMERO_LOTTO" yields a text field labelled "NUMERO
                            // LOTTO", filled from column "ext_testo_numero_lotto" of the same row.
                            // Empty entries, such as those from a trailing comma, are skipped.
                            String[] elementi= c.getString(c.getColumnIndex("estenzione")).split(",");
                            for( String elemento:elementi)
                            {
                                if(!elemento.equals("")){

                                    View[] ele = Estenzione(elemento, c.getString(c.getColumnIndex(elemento.toLowerCase())));
                                    gruppoestenzione.addView(ele[0]);
                                    gruppoestenzione.addView(ele[1]);
                                }
                            }

                        }
                        catch(Exception err){
                            // Failures here, such as a null "estenzione" value, only cost the
                            // extra fields; the rest of the form setup continues.
                            err.printStackTrace();
                        }

                        // The rule is a list of month counts: the first for controllo, the second
                        // for revisione, the third for collaudo, as ApplicaRegola reads them.
                        String[] regole = Regola.getText().toString().split("[,]");
                        Calendar d1 = Calendar.getInstance();
                        Calendar d2 = Calendar.getInstance();
                        // HOUR is the 12-hour field, so AM_PM keeps its current value. d1 becomes
                        // today at 1:01 in the current half of the day, and a parsed due date
                        // becomes 11:59 in the morning. A due date before today always compares as
                        // overdue, while an empty date falls back to today and never does.
                        d1.set(Calendar.HOUR,1);
                        d1.set(Calendar.MINUTE,1);


                        d2.setTime(Formatta( DataControllo.getText().toString()));
                        d2.set(Calendar.HOUR,23);
                        d2.set(Calendar.MINUTE,59);
                        // CONTROLLO is the default suggestion; the two checks below can replace
                        // it, and collaudo is tested last, so it wins when both are overdue.
                        AzioneIntervento.setSelection(ad.getPosition("CONTROLLO"));

                        d2.setTime(Formatta( DataRevisione.getText().toString()));
                        d2.set(Calendar.HOUR,23);
                        d2.set(Calendar.MINUTE,59);
                        if(d1.after(d2)&& regole.length>=1){
                            AzioneIntervento.setSelection(ad.getPosition("REVISIONE"));
                        }

                        d2.setTime(Formatta( DataCollaudo.getText().toString()));
                        d2.set(Calendar.HOUR,23);
                        d2.set(Calendar.MINUTE,59);
                        // Suggesting COLLAUDO needs at least two rule entries as well as an
                        // overdue collaudo date.
                        if(d1.after(d2)&& regole.length>=2){
                            AzioneIntervento.setSelection(ad.getPosition("COLLAUDO"));
                        }

                        // Called directly so the field groups match the suggestion at once,
                        // without waiting for the selection listener.
                        UpdateUI();
                        // The age warning is only considered when the rule has more than three
                        // entries.
                        if(regole.length>3) {
                            if (differenza(c.getString(c.getColumnIndex("datacostruzione"))) >= 18) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(edita.this);
                                alert.setTitle("ATTENZIONE");
                                alert.setMessage("QUESTO ELEMENTO HA PIU' DI 18 ANNI!!!\nDEVE ANDARE IN PENSIONE");
                                alert.setPositiveButton("OK", null);
                                alert.show();
                            }
                        }

                    }
                    catch(Exception err){
                        err.printStackTrace();
                    }
                }
            });
            }
        }
        c.close();
    }

    /**
     * Builds a label and an editor for one extension column; the editor type comes from the second
     * underscore-separated part of the name.
     */
    View[] Estenzione(String elemento, String valore){
        if(elemento=="")return null;
        // elemento has the form PREFIX_TIPO_NOME[_NOME...]
        String[] c= elemento.split("_");
        // Names with fewer than three underscore-separated parts throw here, and Riempi's inner
        // catch handles it.
        String tipo=c[1];
        String nome=c[2];
        // Parts from index 3 onward are appended with spaces, so multi-word labels survive;
        // indexes 0 to 2 are skipped.
        for(int i=0;i<c.length; i++)
        {
            if(i>2)nome+=" "+c[i];
        }

        TextView l = new TextView(this);
        l.setText(nome);
        // The full name, not the label, is kept as ID because SalvaNelDb uses it as the column
        // name.
        UIELE sele= new UIELE();
        sele.ID=elemento;
        sele.TIPO=tipo;
        switch(tipo){
            case "TESTO":
                EditText t = new EditText(this);
                t.setText(valore);
                t.setTag(elemento);
                t.setId(View.generateViewId());
                sele.ELE=t;
                LISTA_ELEMENTI_DINAMICI.add(sele);
                return new View[]{l,t};

            case "SINO":
                Spinner s = new Spinner(this);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sino, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                s.setAdapter(adapter);
                // The stored text selects the entry of R.array.sino it matches.
                s.setSelection(adapter.getPosition(valore));


                s.setTag(elemento);
                s.setId(View.generateViewId());
                sele.ELE=s;
                LISTA_ELEMENTI_DINAMICI.add(sele);
                return new View[]{l,s};
            case "X":
                CheckBox x = new CheckBox(this);
                x.setTag(elemento);
                x.setId(View.generateViewId());
                // Boolean.parseBoolean gives true only for "true" (any case), which matches the
                // "true"/"false" text SalvaNelDb writes for these boxes.
                x.setChecked(valore==""?false: Boolean.parseBoolean(valore));
                x.setText(nome);
                sele.ELE=x;
                LISTA_ELEMENTI_DINAMICI.add(sele);
                return new View[]{l,x};
        }
        // Types other than TESTO, SINO and X produce no widgets and are not registered for saving.
        return null;
    }

    /**
     * Hides all four groups, then shows gruppo4 plus the group for the chosen intervention;
     * CONTROLLO and any other Listino entry fall to the default branch.
     */
    void UpdateUI(){
        LinearLayout gruppo1 = (LinearLayout)findViewById(R.id.gruppo1);
        gruppo1.setVisibility(View.GONE);
        LinearLayout gruppo2 = (LinearLayout)findViewById(R.id.gruppo2);
        gruppo2.setVisibility(View.GONE);
        LinearLayout gruppo3 = (LinearLayout)findViewById(R.id.gruppo3);
        gruppo3.setVisibility(View.GONE);
        LinearLayout gruppo4 = (LinearLayout)findViewById(R.id.gruppo4);
        gruppo4.setVisibility(View.GONE);
        switch(AzioneIntervento.getSelectedItem().toString()){

            case "REVISIONE":
                gruppo4.setVisibility(View.VISIBLE);
                gruppo2.setVisibility(View.VISIBLE);
                break;
            case "COLLAUDO":
                gruppo4.setVisibility(View.VISIBLE);
                gruppo3.setVisibility(View.VISIBLE);
                break;
            default:
                gruppo4.setVisibility(View.VISIBLE);
                gruppo1.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Returns the difference in calendar years only, ignoring month and day: an article built in
     * December of year Y gives 18 in January of year Y+18. An unparseable date returns 0, so it
     * never triggers the warning.
     */
    public int differenza(String datain){
        int i=0;
        try {
            // Expects the date plus a dotted time part; text that lacks the time part fails to
            // parse.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss", Locale.ITALY);
            Date dtIn=  df.parse(datain);
            Calendar a = Calendar.getInstance();a.setTime(dtIn);
            Calendar b = Calendar.getInstance();
            i =b.get(Calendar.YEAR)-a.get(Calendar.YEAR);
        } catch (Exception err) {

        }
        return i;
    }

    /**
     * Adds whole months using Calendar rollover rules: the 31st plus one month in a 30-day month
     * gives the 30th. Unparseable input is returned unchanged, so the due field then copies the
     * last-done text as it is.
     */
    String AggiungiMesi(String ind,int Mesi){
        try {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
            Date dtIn=  df.parse(ind);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dtIn);
            cal.add(Calendar.MONTH, Mesi);
            SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
            ind=outFormat.format(cal.getTime());

        } catch (Exception err) {

        }
        return ind;
    }

    /**
     * Sets only the last controllo date, with no confirmation; the due dates change only when the
     * rule is applied.
     */
    public  void Oggi1(View v) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
        DataUltimoControllo.setText(outFormat.format(cal.getTime()));
    }
    /**
     * Overwrites the last controllo and revisione dates with today, after a yes/no confirmation.
     */
    public  void Oggi2(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Sei Sicuro?")
                .setMessage("Verranno sovrascritte le date ultimo controllo e ultima revisione!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
                        DataUltimoControllo.setText(outFormat.format(cal.getTime()));
                        DataUltimaRevisione.setText(outFormat.format(cal.getTime()));
                    }})
                .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * Overwrites all three last dates with today; like the other Oggi handlers, it does not mark
     * the rule as applied.
     */
    public  void Oggi3(View v) {

        new AlertDialog.Builder(this)
                .setTitle("Sei Sicuro?")
                .setMessage("Verranno sovrascritte tutte le date!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");
                        DataUltimoControllo.setText(outFormat.format(cal.getTime()));
                        DataUltimaRevisione.setText(outFormat.format(cal.getTime()));
                        DataUltimoCollaudo.setText(outFormat.format(cal.getTime()));
                    }})
                .setNegativeButton(android.R.string.no, null).show();


    }

    /**
     * A higher intervention also renews the lower ones. With rule "6,12,60", REVISIONE sets
     * controllo to its last date plus 6 months and revisione to its last date plus 12, leaving
     * collaudo unchanged.
     */
    void ApplicaRegola(){
        // This local lookup finds the same view as the Regola field and hides that field inside
        // this method.
        TextView Regola = (TextView) findViewById(R.id.regolatext);
        String[] regole= Regola.getText().toString().split("[,]");
        switch(AzioneIntervento.getSelectedItem().toString()){
            case "CONTROLLO":
                DataControllo.setText(AggiungiMesi(DataUltimoControllo.getText().toString(), Integer.parseInt(regole[0])));
                break;
            case "REVISIONE":
                DataControllo.setText(AggiungiMesi(DataUltimoControllo.getText().toString(), Integer.parseInt(regole[0])));
                if(regole.length>1)
                    DataRevisione.setText(AggiungiMesi(DataUltimaRevisione.getText().toString(), Integer.parseInt(regole[1])));
                break;
            case "COLLAUDO":
                DataControllo.setText(AggiungiMesi(DataUltimoControllo.getText().toString(), Integer.parseInt(regole[0])));
                if(regole.length>1)
                    DataRevisione.setText(AggiungiMesi(DataUltimaRevisione.getText().toString(), Integer.parseInt(regole[1])));
                if(regole.length>2)
                    DataCollaudo.setText(AggiungiMesi(DataUltimoCollaudo.getText().toString(), Integer.parseInt(regole[2])));
                break;
            // Other Listino entries change no date but still count as an applied rule below.
            default:

                break;
        }
        azioneEseguita=true;
    }

    /**
     * Writes the form back with one UPDATE and closes the screen only after execSQL returns
     * without an exception; any exception keeps the screen open and shows an error instead.
     */
    void SalvaNelDb(){
        try{
            String EstSql="";
            // Each dynamic widget adds ",column='value'", which is appended after the fixed
            // columns of the SET clause.
            for (UIELE sele:LISTA_ELEMENTI_DINAMICI) {
                switch(sele.TIPO){
                    case "TESTO":
                    // Single quotes in typed text are doubled so the value stays inside its SQL
                    // string literal.
                    EstSql+=","+sele.ID+"='"+((EditText) sele.ELE).getText().toString().replace("'", "''")+"'";
                    break;
                    case "SINO":
                    EstSql+=","+sele.ID+"='"+((Spinner) sele.ELE).getSelectedItem().toString().replace("'", "''")+"'";
                    break;
                    case "X":
                        // Stored as "true"/"false", the same form Riempi and Estenzione read back
                        // with parseBoolean.
                        EstSql+=","+sele.ID+"='"+((CheckBox) sele.ELE).isChecked()+"'";
                    break;
                }

            }
            // Marks the row with completo='1' on every save, and checkbox values go in as
            // "true"/"false" text.
            final String query = "UPDATE Articoli SET azione='"+AzioneIntervento.getSelectedItem().toString().replace("'", "''")+"', codice='"+Codice.getText().toString().replace("'", "''")+"', stato='"+stato.getSelectedItem().toString()+"', dafare='"+azionespinner.getSelectedItem().toString()+"', cartello='"+cartello.isChecked()+"', staffa='"+staffa.isChecked()+"', cassetta='"+cassetta.isChecked()+"', dataultimocontrollo='"+DataUltimoControllo.getText().toString().replace("'", "''")+"', datacontrollo='"+DataControllo.getText().toString().replace("'", "''")+"', dataultimarevisione='"+DataUltimaRevisione.getText().toString().replace("'", "''")+"', datarevisione='"+DataRevisione.getText().toString().replace("'", "''")+"', dataultimocollaudo='"+DataUltimoCollaudo.getText().toString().replace("'", "''")+"', note='"+NOTE.getText().toString().replace("'", "''")+"', descrizione='"+Descrizione.getText().toString().replace("'", "''")+"', datacollaudo='"+DataCollaudo.getText().toString().replace("'", "''")+"', completo='1' "+EstSql+" WHERE id='"+ID+"';";
            db.execSQL(query);
            finish();
        } catch (Exception err) {

            // The dialog cannot be dismissed by back or outside touches; OK only closes it, so the
            // user can correct the data and save again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Errore nel salvataggio controlla tutti i dati per bene.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Pairs a dynamic widget with its column name and its type; the type tells SalvaNelDb which
     * view class to cast ELE to when reading the value.
     */
    class UIELE{
        public View ELE;
        public String ID;
        public String TIPO;
    }

}
