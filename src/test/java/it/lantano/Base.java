package it.lantano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import it.lantano.eselloperatore.Operatore;
import it.lantano.eselloperatore.R;
import it.lantano.utility.GLO;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import server.MobileService;

/** What the tests share: the phone's part in starting screens and services, clicks and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    MobileService server;
    int porta;
    final List<ServiceController<? extends Service>> servizi = new ArrayList<>();

    @Before
    public void avviaServer() throws Exception {
        server = new MobileService(new File("stubs/dati.json"));
        porta = server.start(0);
        GLO.ISLOGIN = false;
    }

    @After
    public void ferma() throws Exception {
        for (ServiceController<? extends Service> servizio : servizi) servizio.destroy();
        server.stop();
    }

    /** Types the credentials on the login screen that main opens, and waits for the answer. */
    Operatore login(String password) throws Exception {
        Robolectric.buildActivity(main.class).setup();
        Operatore op = apri(Operatore.class);
        ((EditText) op.findViewById(R.id.usertext)).setText("mario");
        ((EditText) op.findViewById(R.id.passwordtext)).setText(password);
        ((EditText) op.findViewById(R.id.servertext)).setText("127.0.0.1:" + porta);
        clicca(op, "Login");
        Dialog attesa = ShadowDialog.getLatestDialog();
        attendi(() -> !attesa.isShowing());
        return op;
    }

    /** Runs an import from the main menu and waits for it to end. */
    static void importa(Operatore menu, String pulsante) throws Exception {
        clicca(menu, pulsante);
        conferma();
        Dialog progresso = ShadowDialog.getLatestDialog();
        attendi(() -> !progresso.isShowing());
    }

    static int conta(String sql) {
        Cursor c = GLO.db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    JSONObject riga(String tabella, int i) throws Exception {
        return server.dati.getJSONArray(tabella).getJSONObject(i);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    static void attendi(BooleanSupplier condizione) throws InterruptedException {
        long fine = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.getAsBoolean()) return;
            assertTrue("timeout", System.currentTimeMillis() < fine);
            Thread.sleep(20);
        }
    }

    static View trova(View v, String testo) {
        if (v instanceof TextView && testo.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = trova(((ViewGroup) v).getChildAt(i), testo);
                if (t != null) return t;
            }
        return null;
    }

    static String testo(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Hands the result of the screen that finished to the screen that started it. */
    static void ritorna(Activity chiamante, Activity chiamato) {
        shadowOf(chiamante).receiveResult(chiamato.getIntent(), shadowOf(chiamato).getResultCode(), shadowOf(chiamato).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Enter in the field. */
    static void invio(View campo) {
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Clicks the view of the activity that shows the text. */
    static void clicca(Activity a, String testo) {
        View v = trova(a.getWindow().getDecorView(), testo);
        assertNotNull(testo, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers yes in the dialog shown last. */
    static void conferma() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started. */
    static Intent avviata() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the screen that was started last, as the phone would. */
    static <T extends Activity> T apri(Class<T> classe) {
        Intent i = avviata();
        assertEquals(classe.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(classe, i).setup().get();
    }

    /** Creates and starts each service that was started, as the phone would. */
    @SuppressWarnings("unchecked")
    void avviaServizi() throws Exception {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            servizi.add(Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1));
    }

    /** A GPS fix, as the phone's location service gives it. */
    static LocationManager posizione(double latitudine, double longitudine) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitudine);
        fix.setLongitude(longitudine);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        return lm;
    }

    /** Runs a click that ends the process with System.exit, trapping the exit. */
    static void esci(Runnable click) {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click.run();
            throw new AssertionError("no exit");
        } catch (IllegalStateException | SecurityException uscito) {
        } finally {
            System.setSecurityManager(null);
        }
    }
}
