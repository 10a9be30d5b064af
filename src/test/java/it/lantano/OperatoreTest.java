/*
 * Drives the operator screens under Robolectric against Base's server object: login, the job and
 * warehouse imports into the local tables, a site's close-out, sending completed articles and
 * position tracking. Each test logs in first. It then reads results from the GLO globals, from
 * conta over the local tables, from the rows riga returns and the server's sessioni, and from the
 * shadow toasts and dialogs. Work that ends later is awaited with attendi, and some tests stop the
 * server midway to reach the connection-error branches.
 */
package it.lantano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.lantano.eselloperatore.InviaDati;
import it.lantano.eselloperatore.Operatore;
import it.lantano.eselloperatore.R;
import it.lantano.eselloperatore.WorkFlow;
import it.lantano.utility.GLO;
import it.lantano.utility.HttpGpsTracking;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OperatoreTest extends Base {

    @Test
    public void loginOpensMenuWithPhotoAndStartsTracking() throws Exception {
        Operatore menu = login("estintore");
        assertEquals("mario", GLO.USERNAME);
        assertEquals("Mario Rossi", GLO.INTESTAZIONE);
        assertEquals(HttpGpsTracking.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ImageView foto = menu.findViewById(R.id.fotoutente);
        attendi(() -> foto.getDrawable() != null);
        // With ISLOGIN cleared, a new Operatore shows the login form again, and its username field
        // comes prefilled with the last user, mario.
        GLO.ISLOGIN = false;
        Operatore nuovo = Robolectric.buildActivity(Operatore.class).setup().get();
        assertEquals("mario", ((EditText) nuovo.findViewById(R.id.usertext)).getText().toString());
    }

    @Test
    public void loginErrorsShowTheirToastAndNewerVersionOffersUpdate() throws Exception {
        Operatore op = login("sbagliata");
        assertEquals("Utente o password errati.", ShadowToast.getTextOfLatestToast());
        // After a refused login the menu layout is not shown, so the photo view is absent.
        assertTrue(op.findViewById(R.id.fotoutente) == null);

        // A server version one above GLO.VERSIONE makes login demand an update, and the Update
        // button then opens the apk at the same host and port.
        server.dati.put("versione", GLO.VERSIONE + 1);
        op = login("estintore");
        assertEquals("DEVI AGGIORNARE L'APPLICAZIONE.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, op.findViewById(R.id.updatebnt).getVisibility());
        clicca(op, "Update");
        assertEquals("http://127.0.0.1:" + porta + "/esell.apk", avviata().getDataString());

        server.stop();
        login("estintore");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore nella connessione"));
    }

    @Test
    public void importJobsFillsListinoSitesAndTheirArticles() throws Exception {
        importa(login("estintore"), "Importa Lavori");
        // The counts follow the server's data: 3 Listino rows, 2 Sedi rows, 2 articles of site 10
        // under intervention 500, exactly one row for article 1003 and 4 articles in all.
        assertEquals(3, conta("SELECT * FROM Listino"));
        assertEquals(2, conta("SELECT * FROM Sedi"));
        assertEquals(2, conta("SELECT * FROM Articoli WHERE idsede='10' AND idintervento='500'"));
        assertEquals(1, conta("SELECT * FROM Articoli WHERE id='1003'"));
        assertEquals(4, conta("SELECT * FROM Articoli"));
    }

    @Test
    public void importWarehousesFillsWarehouseAndOperatorArticles() throws Exception {
        importa(login("estintore"), "Importa Magazzini");
        assertEquals(1, conta("SELECT * FROM Articoli WHERE idproprietario='1'"));
        assertEquals(1, conta("SELECT * FROM Articoli WHERE idproprietario='7'"));
    }

    @Test
    public void closeOutSendsNoteStateAndSignatureToServer() throws Exception {
        Operatore menu = login("estintore");
        importa(menu, "Importa Lavori");
        // The signature is written only in the local Sedi row, so finding it in the stored row
        // proves the close-out sends it.
        GLO.db.execSQL("UPDATE Sedi SET firma='ZmlybWE=' WHERE id='10'");
        clicca(menu, "Lavori");
        WorkFlow wf = apri(WorkFlow.class);
        attendi(() -> ((LinearLayout) wf.findViewById(R.id.lista)).getChildCount() == 4);
        // The list fills later, so the test waits for its 4 children; child 2 is the site row
        // whose data comes back as sedi row 0.
        View sede = ((LinearLayout) wf.findViewById(R.id.lista)).getChildAt(2);
        ((EditText) sede.findViewById(R.id.nota)).setText("Già controllato, più cartelli");
        sede.findViewById(R.id.statointervento).performClick();
        View aggiorna = sede.findViewById(R.id.bntaggiornaintervento);
        aggiorna.performClick();
        // The button stays disabled while the update is under way and is enabled again when it
        // ends, which is what the next line waits for.
        assertFalse(aggiorna.isEnabled());
        attendi(aggiorna::isEnabled);
        assertEquals("Aggiornamento Registrato sul Server.", ShadowToast.getTextOfLatestToast());
        // The accented note checks that non-ASCII text survives the form encoding, and one click
        // on statointervento gives stato 1.
        assertEquals("Già controllato, più cartelli", riga("sedi", 0).getString("note"));
        assertEquals("1", riga("sedi", 0).getString("stato"));
        assertEquals("ZmlybWE=", riga("sedi", 0).getString("firma"));
        // Clicking again with the server stopped ends in a shown support AlertDialog instead of
        // the success toast.
        server.stop();
        aggiorna.performClick();
        attendi(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Marks articles completed with the SQL, opens send data from the menu, which lists that many, and sends. */
    InviaDati invia(String completa, int righe) throws Exception {
        Operatore menu = login("estintore");
        importa(menu, "Importa Lavori");
        GLO.db.execSQL(completa);
        clicca(menu, "Invia Dati");
        InviaDati invia = apri(InviaDati.class);
        assertEquals(righe, ((LinearLayout) invia.findViewById(R.id.lista)).getChildCount());
        clicca(invia, "Invia");
        conferma();
        return invia;
    }

    @Test
    public void sendDataPostsCompletedArticlesAndMarksThemSent() throws Exception {
        // Only article 1001 is marked, so one row is listed and the list empties once it is sent.
        // The stored row gets the note and the operator as name then username in brackets, and the
        // local row moves to completo 2.
        LinearLayout lista = invia("UPDATE Articoli SET completo='1', note='Ricaricato' WHERE id='1001'", 1).findViewById(R.id.lista);
        attendi(() -> lista.getChildCount() == 0);
        assertEquals("Ricaricato", riga("articoli", 0).getString("note"));
        assertEquals("Mario Rossi (mario)", riga("articoli", 0).getString("operatore"));
        assertEquals(1, conta("SELECT * FROM Articoli WHERE id='1001' AND completo='2'"));
    }

    @Test
    public void sendDataShowsServerErrorAndKeepsArticle() throws Exception {
        // Both 1001 and 1002 are marked, but 1002 is renamed 9999, an id the server does not know,
        // so only its send fails. One row stays at completo 1 and stays listed, an error
        // AlertDialog appears, and the progress dialog still closes.
        InviaDati invia = invia("UPDATE Articoli SET completo='1', id=CASE id WHEN '1002' THEN '9999' ELSE id END WHERE id IN ('1001', '1002')", 2);
        // The progress dialog is taken now, while it is shown, so the test can later check that it
        // was dismissed.
        Dialog attesa = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        attendi(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(1, conta("SELECT * FROM Articoli WHERE completo='1'"));
        attendi(() -> !attesa.isShowing());
        assertEquals(1, ((LinearLayout) invia.findViewById(R.id.lista)).getChildCount());
    }

    @Test
    public void trackingSendsEachFixToServer() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login("estintore");
        avviaServizi();
        posizione(38.25, 15.6);
        // The fix 38.25, 15.6 should reach the first session in the map; the test waits until
        // latitudine appears there, and the values arrive as strings.
        attendi(() -> server.sessioni.values().iterator().next().has("latitudine"));
        assertEquals("38.25", GLO.LATITUDINE);
        assertEquals("15.6", server.sessioni.values().iterator().next().optString("longitudine"));
    }

    @Test
    public void exitStopsTrackingService() throws Exception {
        Operatore menu = login("estintore");
        // esci runs the click that closes the menu. Afterwards the views are still there, and the
        // stopped service is the tracking one.
        esci(() -> clicca(menu, "Esci"));
        assertNotNull(menu.findViewById(R.id.fotoutente));
        assertEquals(HttpGpsTracking.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
