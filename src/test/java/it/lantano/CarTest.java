/*
 * Robolectric tests of the car dashboard. Before each test the live WebSocket server takes a free
 * port, UsbDriver.ATTACHED reports an adapter and the CAN bus and sent queues are emptied. main
 * then opens car while GLO.ESELLCONFIG is CAR. The tests feed CAN frames, paired devices and GPS
 * fixes, then check the services' CONNESSO flags, the GLO values and the icons' alpha: 1 for a
 * link that is up, 0.5 for one that is down.
 */
package it.lantano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonor.Ginkgo.ControlCAN;
import com.ixvonor.Ginkgo.UsbDriver;

import it.lantano.esellcar.car;
import it.lantano.utility.BluetoothService;
import it.lantano.utility.GLO;
import it.lantano.utility.GinkgoController;
import it.lantano.utility.GpsService;
import it.lantano.utility.SendData;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CarTest extends Base {
    car cruscotto;
    int portaLive;

    /** The dashboard as main opens it with GLO.ESELLCONFIG = CAR, the live server on this machine. */
    @Before
    public void apriCruscotto() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        // Port 0 lets the system choose a free port. The socket is closed at once so the live
        // server can bind that port.
        try (ServerSocket libera = new ServerSocket(0)) {
            portaLive = libera.getLocalPort();
        }
        server.startLive(portaLive);
        GLO.LIVE_SERVICE_URL = "ws://127.0.0.1:" + portaLive + "/service/Server.ashx";
        UsbDriver.ATTACHED = 1;
        ControlCAN.BUS.clear();
        ControlCAN.SENT.clear();
        // The readings are static fields, so values left by an earlier test are cleared.
        GinkgoController.Batteria = GinkgoController.GiriMotore = 0;
        GLO.ESELLCONFIG = GLO.ESELL.CAR;
        Robolectric.buildActivity(main.class).setup();
        GLO.ESELLCONFIG = GLO.ESELL.OPERATORE;
        cruscotto = apri(car.class);
    }

    /** The dashboard's refresh thread. */
    static Thread aggiornamento(car c) throws Exception {
        // uithread is private in car, so it is read by reflection and the name must match that
        // field.
        Field aggiornamento = car.class.getDeclaredField("uithread");
        aggiornamento.setAccessible(true);
        return (Thread) aggiornamento.get(c);
    }

    /** Stops the refresh thread of the dashboard that stays open. */
    @After
    public void chiudiCruscotto() throws Exception {
        aggiornamento(cruscotto).interrupt();
    }

    float alfa(int icona) {
        return cruscotto.findViewById(icona).getAlpha();
    }

    /** An engine answer on 0x7E8 to a mode 01 request for the PID. */
    static ControlCAN.Frame risposta(int id, int pid, int a, int b) {
        // Byte 0 counts the bytes that follow (0x41, pid, A, B), and 0x41 marks a mode 01 answer.
        // The last three bytes are padding; Leggi reads A and B.
        return new ControlCAN.Frame(id, new byte[]{4, 0x41, (byte) pid, (byte) a, (byte) b, 0, 0, 0});
    }

    @Test
    public void dashboardStartsItsServicesAndShowsLinksAndReadings() throws Exception {
        // 0x30D4 = 12500, and Leggi divides it by 1000 to get 12.5 V. 0x0C80 = 3200, and dividing
        // by 4 gives 800 rpm. These are the values in the status text awaited below.
        ControlCAN.BUS.add(risposta(0x7E8, 0x42, 0x30, 0xD4));
        ControlCAN.BUS.add(risposta(0x7E8, 0x0C, 0x0C, 0x80));
        avviaServizi();
        assertEquals(4, servizi.size());
        TextView stato = cruscotto.findViewById(R.id.status);
        attendi(() -> stato.getText().toString().equals("Batteria:12.5\nGiri:800.0"));
        attendi(() -> alfa(R.id.icona_connessione) == 1f && alfa(R.id.icona_canbus) == 1f);
        assertEquals(0.5f, alfa(R.id.icona_gps), 0);
        assertEquals(0.5f, alfa(R.id.icona_bluetooth), 0);
        // destroyed without Esci, as on turning: its refresh thread ends with it
        ActivityController<car> girato = Robolectric.buildActivity(car.class).setup();
        Thread vecchio = aggiornamento(girato.get());
        girato.destroy();
        attendi(() -> !vecchio.isAlive());
    }

    @Test
    public void liveLinkConnectsOnTapSendsReadingsAndComesBackAfterRestart() throws Exception {
        // The service is created but not started, so no timer runs yet and only the tap on the
        // connection icon can open the link.
        ServiceController<SendData> live = Robolectric.buildService(SendData.class).create();
        servizi.add(live);
        cruscotto.findViewById(R.id.icona_connessione).performClick();
        attendi(() -> SendData.CONNESSO);
        GinkgoController.Batteria = 12.5;
        // The start command schedules Invia, whose first send, a second later, must carry the 12.5
        // set just before.
        live.startCommand(0, 1);
        attendi(() -> server.live.size() > 0);
        JSONObject lettura = new JSONObject(server.live.get(0));
        assertEquals(12.5, lettura.getDouble("batteria"), 0);
        assertEquals(GLO.LATITUDINE, lettura.getString("latitudine"));
        // Stopping the server drops the link, and onClose clears CONNESSO. Once the server is back
        // on the same port, the reconnect task, run every 3 s, opens the link again.
        server.stop();
        attendi(() -> !SendData.CONNESSO);
        server.startLive(portaLive);
        attendi(() -> SendData.CONNESSO);
    }

    @Test
    public void bluetoothListsPairedDevicesConnectsChoiceAndDisconnectsOnTap() throws Exception {
        BluetoothAdapter adattatore = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice obd = adattatore.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice radio = adattatore.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(obd).setName("OBD");
        shadowOf(radio).setName("Radio");
        shadowOf(adattatore).setBondedDevices(new LinkedHashSet<>(Arrays.asList(obd, radio)));
        avviaServizi();
        cruscotto.findViewById(R.id.icona_bluetooth).performClick();
        AlertDialog scelta = ShadowAlertDialog.getLatestAlertDialog();
        ListView lista = scelta.getListView();
        assertEquals(2, lista.getAdapter().getCount());
        // Radio's position is read from the list instead of being assumed from the set's order.
        int radioPos = ((String) lista.getAdapter().getItem(0)).startsWith("Radio") ? 0 : 1;
        assertEquals("Radio\n66:77:88:99:AA:BB", lista.getAdapter().getItem(radioPos));
        lista.performItemClick(null, radioPos, radioPos);
        attendi(() -> BluetoothService.CONNESSO && alfa(R.id.icona_bluetooth) == 1f);
        // devices keeps the addresses at the same indexes as the names shown, so the chosen row
        // maps to Radio's address.
        assertEquals("66:77:88:99:AA:BB", BluetoothService.devices.get(radioPos));
        cruscotto.findViewById(R.id.icona_bluetooth).performClick();
        assertFalse(BluetoothService.CONNESSO);
    }

    @Test
    public void canBusOpensOnTestPollsEngineAndFollowsUsbDetachAndAttach() throws Exception {
        // With no adapter attached, open fails during the start command and CONNESSO stays false.
        // The Test button then succeeds once the adapter is reported again.
        UsbDriver.ATTACHED = 0;
        avviaServizi();
        assertFalse(GinkgoController.CONNESSO);
        UsbDriver.ATTACHED = 1;
        clicca(cruscotto, "Test");
        assertTrue(GinkgoController.CONNESSO);
        attendi(() -> ControlCAN.SENT.size() >= 2);
        // Each poll sends the speed request before the voltage request, so index 1 is the first
        // voltage request: count 2, mode 1, PID 0x42, then padding.
        ControlCAN.Frame richiesta = ControlCAN.SENT.get(1);
        assertEquals(0x7DF, richiesta.id);
        assertArrayEquals(new byte[]{2, 1, 0x42, 0, 0, 0, 0, 0}, richiesta.data);
        // Leggi accepts only 0x7E8, so the 0x7E9 frame is dropped. The reading comes from 0x0C80 =
        // 3200, and 3200 / 4 = 800 rpm.
        ControlCAN.BUS.add(risposta(0x7E9, 0x0C, 0x0F, 0xA0));
        ControlCAN.BUS.add(risposta(0x7E8, 0x0C, 0x0C, 0x80));
        attendi(() -> GinkgoController.GiriMotore != 0);
        assertEquals(800.0, GinkgoController.GiriMotore, 0);
        // In GinkgoController only Ferma clears CONNESSO and only InitGinkGo sets it. These waits
        // therefore show that detach and attach reached the driver's state callback.
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        attendi(() -> !GinkgoController.CONNESSO && alfa(R.id.icona_canbus) == 0.5f);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        attendi(() -> GinkgoController.CONNESSO && alfa(R.id.icona_canbus) == 1f);
    }

    @Test
    public void gpsFixSetsPositionAndLightsIconUntilProviderIsDisabled() throws Exception {
        avviaServizi();
        // GpsService stores Double.toString of each coordinate, so the fix reads back as "38.1"
        // and "15.2".
        LocationManager lm = posizione(38.1, 15.2);
        attendi(() -> alfa(R.id.icona_gps) == 1f);
        assertEquals("38.1", GLO.LATITUDINE);
        assertEquals("15.2", GLO.LONGITUDINE);
        // Disabling the provider calls onProviderDisabled, which clears CONNESSO and so dims the
        // icon.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        attendi(() -> alfa(R.id.icona_gps) == 0.5f);
    }

    @Test
    public void exitStopsTheFourServices() throws Exception {
        // esci traps the System.exit that Esci ends with. The services are then expected to have
        // stopped in exactly this order.
        esci(() -> clicca(cruscotto, "Esci"));
        for (Class<?> servizio : new Class<?>[]{SendData.class, GpsService.class, BluetoothService.class, GinkgoController.class})
            assertEquals(servizio.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
