/*
 * Entry activity that reads the configured mode from GLO.ESELLCONFIG. In CAR mode it starts the
 * dashboard, and in OPERATORE mode it starts the operator screen. Any other value starts nothing.
 */
package it.lantano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.lantano.esellcar.car;
import it.lantano.eselloperatore.Operatore;
import it.lantano.utility.GLO;

public class main extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        switch (GLO.ESELLCONFIG)
        {
            case CAR:
                // This activity is not finished, so it stays below the started one on the back
                // stack.
                startActivity(new Intent(main.this,car.class));
                break;
            case OPERATORE:
                startActivity(new Intent(main.this,Operatore.class));
                break;
        }
    }
}
