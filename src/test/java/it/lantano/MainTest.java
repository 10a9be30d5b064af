/*
 * Checks that the launcher activity main routes by the static GLO.ESELLCONFIG switch, opening
 * Operatore under OPERATORE and starting car under CAR. It also checks that a few helpers give the
 * results shown: the enum names, the date trimming and the OBD exception messages.
 */
package it.lantano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.lantano.esellcar.car;
import it.lantano.eselloperatore.Operatore;
import it.lantano.obd.exceptions.NoDataException;
import it.lantano.obd.exceptions.ResponseException;
import it.lantano.obd.exceptions.UnsupportedCommandException;
import it.lantano.utility.GLO;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends Base {

    @Test
    public void operatoreOpensLoginAndCarOpensDashboard() {
        GLO.ESELLCONFIG = GLO.ESELL.OPERATORE;
        Robolectric.buildActivity(main.class).setup();
        apri(Operatore.class);
        GLO.ESELLCONFIG = GLO.ESELL.CAR;
        try {
            Robolectric.buildActivity(main.class).setup();
            assertEquals(car.class.getName(), avviata().getComponent().getClassName());
        } finally {
            // ESELLCONFIG is static and outlives this test, so it is put back to OPERATORE even
            // when the assertion fails; otherwise later tests would start the car dashboard.
            GLO.ESELLCONFIG = GLO.ESELL.OPERATORE;
        }
    }

    @Test
    public void libraryPiecesBehaveAsWritten() {
        assertArrayEquals(new String[]{"OPERATORE", "CAR"}, car.getNames(GLO.ESELL.class));
        // Only the date before the space is kept, and an empty string stays empty.
        assertEquals("05/03/2026", GLO.formattaData("05/03/2026 14.30.00"));
        assertEquals("", GLO.formattaData(""));
        RuntimeException e = new UnsupportedCommandException();
        assertTrue(e instanceof ResponseException);
        assertEquals("7F 0[0-9] 12", e.getMessage());
        assertEquals("NO DATA", new NoDataException().getMessage());
    }
}
