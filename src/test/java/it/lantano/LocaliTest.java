/*
 * Robolectric tests of the operator's work flow against the local test server's data. Each test
 * logs in as mario, imports jobs and warehouses, opens WorkFlow and waits for its four rows. The
 * tests then drive the row buttons, the article queue, barcode scanning, moving an article, the
 * signature screen and the edit screen. They read the results back through GLO.db from the
 * Articoli and Sedi tables.
 */
package it.lantano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import it.lantano.eselloperatore.Barcode;
import it.lantano.eselloperatore.Operatore;
import it.lantano.eselloperatore.R;
import it.lantano.eselloperatore.SpostaActivity;
import it.lantano.eselloperatore.WorkFlow;
import it.lantano.eselloperatore.coda;
import it.lantano.eselloperatore.edita;
import it.lantano.eselloperatore.firma;
import it.lantano.utility.GLO;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LocaliTest extends Base {
    WorkFlow wf;
    LinearLayout lista;

    /** Logs in, imports jobs and warehouses, and opens the work flow. */
    @Before
    public void lavori() throws Exception {
        Operatore menu = login("estintore");
        importa(menu, "Importa Lavori");
        importa(menu, "Importa Magazzini");
        clicca(menu, "Lavori");
        wf = apri(WorkFlow.class);
        lista = wf.findViewById(R.id.lista);
        // Two warehouse rows come first, then the sites with ids 10 (Condominio Aurora) and 11
        // (Scuola Verdi).
        attendi(() -> lista.getChildCount() == 4);
    }

    /** Opens the queue of the work flow row's button (or the row itself). */
    coda apriCoda(int riga, int pulsante) {
        // A button of 0 means the row itself, which is how the warehouse rows open their queue.
        View r = lista.getChildAt(riga);
        (pulsante == 0 ? r : r.findViewById(pulsante)).performClick();
        return apri(coda.class);
    }

    static String articolo(String id, String colonna) {
        // The id must exist: moveToFirst is not checked, so a missing article makes getString
        // throw.
        Cursor c = GLO.db.rawQuery("SELECT " + colonna + " FROM Articoli WHERE id=?", new String[]{id});
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void workFlowShowsWarehousesThenSitesWithCountsAndTogglesPanel() {
        assertEquals("Mario Rossi", testo(lista.getChildAt(1), R.id.nometext));
        View sede = lista.getChildAt(2);
        assertEquals("(500) Condominio Aurora", testo(sede, R.id.titolotext));
        // The site has two articles, none done and none sent, and one temporary article. That
        // temporary article is why the temporaries button is enabled; email stays disabled until
        // everything is sent.
        assertEquals("Hai fatto 0 articoli di 2 e 0 Inviati.\nCi sono 1 elementi temporanei.", testo(sede, R.id.statotext));
        assertEquals(2, ((ProgressBar) sede.findViewById(R.id.progressBar)).getMax());
        assertTrue(sede.findViewById(R.id.bnttemporanei).isEnabled());
        assertFalse(sede.findViewById(R.id.InviaEmail).isEnabled());
        // Each click toggles the panel: the first shows it and turns the button text into "-", the
        // second hides it again.
        sede.findViewById(R.id.MostraPannello).performClick();
        assertEquals(View.VISIBLE, sede.findViewById(R.id.pannello).getVisibility());
        assertEquals("-", testo(sede, R.id.MostraPannello));
        sede.findViewById(R.id.MostraPannello).performClick();
        assertEquals(View.GONE, sede.findViewById(R.id.pannello).getVisibility());
    }

    @Test
    public void signatureIsDrawnSavedAndShownOnTheRow() throws Exception {
        View sede = lista.getChildAt(2);
        sede.findViewById(R.id.bntfirma).performClick();
        firma f = apri(firma.class);
        assertEquals("Condominio Aurora", f.getTitle().toString());
        View area = ((ViewGroup) f.findViewById(R.id.areafirma)).getChildAt(0);
        // A down at (10,10) and a move to (90,40) draw a single stroke before saving.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 40, 0));
        clicca(f, "Salva");
        // ritorna hands result code 1 and the intent back to WorkFlow. The row then shows the
        // image, and Sedi row 10 stores a non-empty signature.
        assertEquals(1, shadowOf(f).getResultCode());
        ritorna(wf, f);
        assertNotNull(((ImageView) sede.findViewById(R.id.imgfirma)).getDrawable());
        assertFalse(GLO.db.rawQuery("SELECT * FROM Sedi WHERE id='10' AND firma<>''", null).getCount() == 0);
    }

    @Test
    public void navigatePrintAndEmailOnceAllIsSent() throws Exception {
        // After sending, site 10 is expected to count one article done of two with none sent, and
        // site 11's email button to become enabled.
        GLO.db.execSQL("UPDATE Articoli SET completo='1' WHERE id='1001'");
        GLO.db.execSQL("UPDATE Articoli SET completo='2' WHERE id='1101'");
        clicca(wf, "Invia Dati");
        // Invia Dati starts another screen, and its RESULT_OK answer is followed by the reloaded
        // row text awaited below.
        shadowOf(wf).receiveResult(avviata(), Activity.RESULT_OK, null);
        attendi(() -> testo(lista.getChildAt(2), R.id.statotext).startsWith("Hai fatto 1 articoli di 2 e 0"));
        assertEquals(1, ((ProgressBar) lista.getChildAt(2).findViewById(R.id.progressBar)).getProgress());
        assertFalse(lista.getChildAt(2).findViewById(R.id.InviaEmail).isEnabled());
        View sede = lista.getChildAt(3);
        sede.findViewById(R.id.navigabnt).performClick();
        // The route runs from GLO's current position to the coordinates and name of site 11.
        assertEquals("http://maps.google.com/maps?saddr=" + GLO.LATITUDINE + "," + GLO.LONGITUDINE
                + " (La Mia Posizione)&daddr=38.11,15.65 (Scuola Verdi)&mode=driving", avviata().getDataString());
        sede.findViewById(R.id.stampabnt).performClick();
        // The print URL uses the server typed at login. Its action is URL-encoded, with spaces as
        // %20, and it carries job 501 and site 11.
        assertEquals("http://127.0.0.1:" + porta + "/stampa/?azione=Tutti%20Gli%20Articoli&idintervento=501&idsede=11", avviata().getDataString());
        assertTrue(sede.findViewById(R.id.InviaEmail).isEnabled());
        sede.findViewById(R.id.InviaEmail).performClick();
        // A confirmation comes first. The mail then goes out through a chooser that wraps the mail
        // intent in EXTRA_INTENT.
        conferma();
        Intent scelta = avviata();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("verdi@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void queueListsEachScopeSearchesAndReloadsOnReturn() {
        coda c = apriCoda(2, R.id.bntapri);
        LinearLayout righe = c.findViewById(R.id.lista);
        // The open button lists only SN1001. The temporary SN1002 appears under the temporaries
        // button further down.
        assertEquals(1, righe.getChildCount());
        assertEquals("Matricola: SN1001", testo(righe.getChildAt(0), R.id.serialetext));
        EditText ricerca = c.findViewById(R.id.ricercatext);
        ricerca.setText("EC5");
        invio(ricerca);
        assertEquals(0, righe.getChildCount());
        ricerca.setText("EP6");
        invio(ricerca);
        assertEquals(1, righe.getChildCount());
        righe.getChildAt(0).performClick();
        assertEquals(edita.class.getName(), avviata().getComponent().getClassName());
        righe.getChildAt(0).findViewById(R.id.SpostaBnt).performClick();
        Intent sposta = avviata();
        assertEquals("1001", sposta.getStringExtra("id"));
        // The move is made by editing the database. The RESULT_OK answer from the move screen
        // makes the queue reload, and article 1001 no longer belongs to site 10.
        GLO.db.execSQL("UPDATE Articoli SET idsede='11' WHERE id='1001'");
        shadowOf(c).receiveResult(sposta, Activity.RESULT_OK, null);
        assertEquals(0, righe.getChildCount());

        // The temporaries queue holds SN1002, whose job 500 matches the site title. Each warehouse
        // row opens its own queue.
        assertEquals("Matricola: SN1002", testo(apriCoda(2, R.id.bnttemporanei).findViewById(R.id.lista), R.id.serialetext));
        assertEquals("500", articolo("1002", "idintervento"));
        assertEquals("Matricola: SN2001", testo(apriCoda(0, 0).findViewById(R.id.lista), R.id.serialetext));
        assertEquals("Matricola: SN3001", testo(apriCoda(1, 0).findViewById(R.id.lista), R.id.serialetext));
    }

    @Test
    public void scannedCodeFiltersAndNothingReadListsAll() {
        // After this update site 10's queue is expected to list two rows. A scan that reads SN1002
        // narrows it to one; a cancelled scan, or no scanner app, lists both.
        GLO.db.execSQL("UPDATE Articoli SET magazzino='0'");
        coda c = apriCoda(2, R.id.bntapri);
        LinearLayout righe = c.findViewById(R.id.lista);
        int[] righeAttese = {1, 2, 2};
        for (int i = 0; i < 3; i++) {
            // read, cancelled, no scanner app installed
            shadowOf(app()).checkActivities(i == 2);
            // In the third round checkActivities(true) makes the SCAN intent unresolvable, so
            // startActivityForResult throws and Barcode returns "NULL" at once.
            clicca(c, "Scansiona");
            Barcode b = apri(Barcode.class);
            if (i < 2) {
                Intent scan = avviata();
                assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
                // Both rounds carry the scanned text, but Barcode passes it on only with
                // RESULT_OK; a cancel yields "NULL".
                shadowOf(b).receiveResult(scan, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra("SCAN_RESULT", "SN1002"));
            }
            assertTrue(b.isFinishing());
            ritorna(c, b);
            assertEquals(righeAttese[i], righe.getChildCount());
        }
        // The "NULL" answers list every row but leave SN1002 from the first round in the search
        // field.
        assertEquals("SN1002", ((EditText) c.findViewById(R.id.ricercatext)).getText().toString());
    }

    @Test
    public void moveSearchesSitesAndMovesArticleToChosenSite() {
        coda c = apriCoda(2, R.id.bntapri);
        ((LinearLayout) c.findViewById(R.id.lista)).getChildAt(0).findViewById(R.id.SpostaBnt).performClick();
        SpostaActivity sp = apri(SpostaActivity.class);
        LinearLayout siti = sp.findViewById(R.id.lista);
        // Both sites are listed until the search narrows the list to Scuola Verdi.
        assertEquals(2, siti.getChildCount());
        ((EditText) sp.findViewById(R.id.ricercatext)).setText("Scuola");
        clicca(sp, "Cerca");
        assertEquals(1, siti.getChildCount());
        siti.getChildAt(0).performClick();
        conferma();
        assertEquals("SPOSTATO CON SUCCESSO IN Scuola Verdi", ShadowToast.getTextOfLatestToast());
        // Confirming copies the chosen site's id, owner and heading onto article 1001 and sets
        // completo to 1.
        assertEquals("11", articolo("1001", "idsede"));
        assertEquals("101", articolo("1001", "idproprietario"));
        assertEquals("Scuola Verdi", articolo("1001", "intestazionesede"));
        assertEquals("1", articolo("1001", "completo"));
        assertTrue(sp.isFinishing());
    }

    @Test
    public void eachReasonSetsItsWarehouseCode() {
        // Each spinner position is saved as the warehouse code. Even positions go with "Nel mio
        // magazzino" and owner 7, odd ones with "Nel magazzino" and owner 1, and in every round
        // the site becomes -1.
        String[] codici = {"0", "1", "2", "3"};
        for (int i = 0; i < 4; i++) {
            Intent intent = new Intent(app(), SpostaActivity.class).putExtra("id", "1101").putExtra("label", "x");
            SpostaActivity sp = Robolectric.buildActivity(SpostaActivity.class, intent).setup().get();
            ((Spinner) sp.findViewById(R.id.spinner)).setSelection(i);
            clicca(sp, i % 2 == 0 ? "Nel mio magazzino" : "Nel magazzino");
            assertEquals(codici[i], articolo("1101", "magazzino"));
            assertEquals(i % 2 == 0 ? "7" : "1", articolo("1101", "idproprietario"));
            assertEquals("-1", articolo("1101", "idsede"));
        }
    }

    @Test
    public void editProposesRevisionAppliesRuleAndSaves() {
        // With the control date cleared, the screen opens on REVISIONE and shows only the second
        // group of fields.
        GLO.db.execSQL("UPDATE Articoli SET datacontrollo='' WHERE id='1002'");
        ((LinearLayout) apriCoda(2, R.id.bnttemporanei).findViewById(R.id.lista)).getChildAt(0).performClick();
        edita e = apri(edita.class);
        assertEquals("1002-Estintore CO2 5 kg", testo(e.getWindow().getDecorView(), R.id.titolotext));
        assertEquals("REVISIONE", ((Spinner) e.findViewById(R.id.AzioneIntervento)).getSelectedItem());
        assertEquals(View.VISIBLE, e.findViewById(R.id.gruppo2).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.gruppo1).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.gruppo3).getVisibility());
        clicca(e, "Esegui regola");
        conferma();
        // Applying the rule fills both dates, but Salva stays disabled until Accetto is pressed.
        assertEquals("10/12/2026", testo(e.getWindow().getDecorView(), R.id.datacontrollotext));
        assertEquals("01/01/2025", testo(e.getWindow().getDecorView(), R.id.datarevisionetext));
        assertFalse(e.findViewById(R.id.Salvabnt).isEnabled());
        clicca(e, "Accetto");
        clicca(e, "Salva");
        assertTrue(e.isFinishing());
        assertEquals("1", articolo("1002", "completo"));
        assertEquals("REVISIONE", articolo("1002", "azione"));
        assertEquals("10/12/2026", articolo("1002", "datacontrollo"));
    }

    @Test
    public void editExtensionFieldsTodayButtonDatesDialogAndUnappliedRuleConfirmation() {
        edita e = Robolectric.buildActivity(edita.class, new Intent(app(), edita.class).putExtra("id", "1001")).setup().get();
        ViewGroup est = e.findViewById(R.id.gruppoestenzione);
        // The three fields sit at odd positions 1, 3 and 5: a text, a yes/no spinner and a
        // checkbox, saved to the est_testo_, est_sino_ and est_x_ columns.
        assertEquals(6, est.getChildCount());
        assertEquals("Vano scala", ((EditText) est.getChildAt(1)).getText().toString());
        assertEquals("SI", ((Spinner) est.getChildAt(3)).getSelectedItem());
        assertTrue(((CheckBox) est.getChildAt(5)).isChecked());
        ((EditText) est.getChildAt(1)).setText("Scala B");
        ((Spinner) est.getChildAt(3)).setSelection(1);
        est.getChildAt(5).performClick();
        // For article 1001 the dates dialog shows the control window 10/06/2026 - 10/12/2026.
        clicca(e, "Tutte le date");
        assertTrue(testo(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).startsWith("Controllo: 10/06/2026 - 10/12/2026\nRevisione:"));
        clicca(e, "Controllo oggi");
        String oggi = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        clicca(e, "Accetto");
        clicca(e, "Salva");
        // Without Esegui regola, Salva first asks for confirmation, and the screen finishes only
        // after the answer.
        assertFalse(e.isFinishing());
        conferma();
        assertTrue(e.isFinishing());
        assertEquals("Scala B", articolo("1001", "est_testo_posizione"));
        assertEquals("NO", articolo("1001", "est_sino_segnaletica"));
        // The checkbox was checked on load and clicked once, so it is saved as the text "false".
        // Controllo oggi stored today's date as dd/MM/yyyy.
        assertEquals("false", articolo("1001", "est_x_sigillo"));
        assertEquals(oggi, articolo("1001", "dataultimocontrollo"));
    }
}
