/*
 * Runs as a JUnit test but asserts nothing. It picks the app mode from the esell system property
 * and points GLO.IP_SERVER at the local port. Then it lets main choose the first screen, builds
 * that activity from the very intent main started, and prints its visible view tree.
 */
package it.lantano;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.lantano.utility.GLO;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does, with the server replacement of stubs/ running on this
 * machine, and prints what its first screen shows. -Desell=CAR starts the car dashboard.
 */
public class StartApp extends Base {

    @Test
    public void start() throws Exception {
        // valueOf needs the exact constant name, so -Desell=car throws IllegalArgumentException.
        GLO.ESELLCONFIG = GLO.ESELL.valueOf(System.getProperty("esell", "OPERATORE"));
        GLO.IP_SERVER = "127.0.0.1:" + porta;
        Robolectric.buildActivity(main.class).setup();
        Intent primo = avviata();
        Activity schermo = Robolectric.buildActivity(Class.forName(primo.getComponent().getClassName()).asSubclass(Activity.class), primo).setup().get();
        System.out.println("Screen " + schermo.getClass().getSimpleName() + ", server replacement on 127.0.0.1:" + porta);
        stampa(schermo.getWindow().getDecorView(), "");
        GLO.ESELLCONFIG = GLO.ESELL.OPERATORE;
    }

    static void stampa(View v, String rientro) {
        // An invisible or gone view is skipped along with its whole subtree. Groups print nothing
        // themselves and indent their children by two more spaces, so a Button two levels below
        // the decor view prints as four spaces then Button "Login".
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(rientro + v.getClass().getSimpleName() + " \"" + t.getText() + "\"" + (t.getHint() == null ? "" : " (" + t.getHint() + ")"));
        } else if (!(v instanceof ViewGroup)) System.out.println(rientro + v.getClass().getSimpleName());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stampa(((ViewGroup) v).getChildAt(i), rientro + "  ");
    }
}
