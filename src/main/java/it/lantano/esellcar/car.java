/*
 * Shows a vehicle dashboard and keeps it in step with four background services. onCreate binds the
 * views, starts the services and launches a poller thread. Every 100 ms the poller reads static
 * connection flags and engine values from the service classes and posts an update to the UI
 * thread. Each status icon is shown fully opaque when its link is up and half transparent when
 * down. Tapping the Bluetooth icon disconnects or opens a device picker. The exit handler stops
 * the poller and all four services, then ends the process.
 */
package it.lantano.esellcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.lantano.R;
import it.lantano.utility.BluetoothService;
import it.lantano.utility.GinkgoController;
import it.lantano.utility.GpsService;
import it.lantano.utility.SendData;

import java.util.Arrays;

public class car extends Activity implements SurfaceHolder.Callback {
    
    private MediaPlayer mp = null;
    SurfaceView mSurfaceView = null;

    LinearLayout pannellosuperiore;
    LinearLayout pannellocentrale;
    LinearLayout pannelloinferiore;

    RelativeLayout root;

    TextView Status;
    TextView Status_Label;
    
    ImageView IconaBluetooth;
    ImageView IconaGps;
    ImageView IconaCanBus;
    ImageView IconaConnessione;

    SeekBar batteria;
    SeekBar carburante;

    /**
     * Created in UILoop; stopped by interrupting it from onDestroy or ShotDown.
     */
    Thread uithread;

    /**
     * Built once in Setup and reused by Boot and ShotDown, so stopService names the same service
     * classes that were started.
     */
    Intent SERVIZIO_SENDDATA;
    Intent SERVIZIO_GPS;
    Intent SERVIZIO_BLUETOOTH;
    Intent SERVIZIO_CANBUS;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_tablet);

        // Setup must come first: Boot needs the service intents it builds, and the poller posts
        // updates to the views it looks up.
        Setup();
        Boot();
        UILoop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /** Ends the poller with the activity, as on turning; the services keep running. */
    @Override
    protected void onDestroy() {
        // The interrupt wakes the poller from its sleep, and the thread returns.
        uithread.interrupt();
        super.onDestroy();
    }

    private void ShotDown()
    {
        // The interrupt is only sent while the poller is running; the four stopService calls
        // follow in every case.
        if (uithread.isAlive())
        {
            uithread.interrupt();
        }
        stopService(SERVIZIO_SENDDATA);
        stopService(SERVIZIO_GPS);
        stopService(SERVIZIO_BLUETOOTH);
        stopService(SERVIZIO_CANBUS);
    }

    private void Boot()
    {
        // Calling startService on a service that is already running creates no second instance;
        // Android delivers the start request to the existing one again.
        startService(SERVIZIO_SENDDATA);
        startService(SERVIZIO_GPS);
        startService(SERVIZIO_BLUETOOTH);
        startService(SERVIZIO_CANBUS);

    }

    private void UILoop()
    {
        uithread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Interruption is the only exit. An interrupt that lands while a update is being
                // posted leaves the flag set, so the next sleep throws at once and the loop
                // returns.
                while(true){
                    try {
                        Thread.sleep(100);

                    } catch (InterruptedException e) {
                        return;
                    }

                    // Views may only be changed on the UI thread, so each tick queues a runnable
                    // there; one queued just before an interrupt can still run afterwards.
                    runOnUiThread (new Runnable() {
                        public void run() {
                            if (SendData.CONNESSO)
                            {
                                // Full alpha marks a live link and 0.5 a dropped one; the same
                                // rule is applied to all four icons.
                                IconaConnessione.setAlpha(1.0f);
                            }else{
                                IconaConnessione.setAlpha(0.5f);
                            }

                            if (BluetoothService.CONNESSO)
                            {
                                IconaBluetooth.setAlpha(1.0f);
                            }else{
                                IconaBluetooth.setAlpha(0.5f);

                            }

                            if (GinkgoController.CONNESSO)
                            {
                                IconaCanBus.setAlpha(1.0f);
                            }else{
                                IconaCanBus.setAlpha(0.5f);
                            }

                            if (GpsService.CONNESSO)
                            {
                                IconaGps.setAlpha(1.0f);
                            }else{
                                IconaGps.setAlpha(0.5f);
                            }
                            // Double.toString keeps a decimal part, so a battery value of 12.5 and
                            // 3000 revolutions show as "Batteria:12.5" and "Giri:3000.0" on two
                            // lines.
                            Status.setText("Batteria:" + Double.toString(GinkgoController.Batteria) + "\nGiri:" + Double.toString(GinkgoController.GiriMotore));

                        }
                    });
                }
            }
        });
        uithread.start();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for MENU, so the key is consumed after the soft keyboard is toggled.
        boolean val = true;

        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        else if (Integer.parseInt(Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            return val;
        }
        else
        {
            val = super.onKeyDown(keyCode, event);
        }

        return val;
    }

    /**
     * Stops the poller and services, then System.exit ends the whole process, not just this
     * activity.
     */
    public void Esci(View v)
    {
        ShotDown();
        finish();
        System.exit(0);
    }

    private void Setup()
    {
        pannellosuperiore = (LinearLayout) findViewById(R.id.pannello_superiore);
        pannellocentrale = (LinearLayout) findViewById(R.id.pannello_centrale);
        pannelloinferiore = (LinearLayout) findViewById(R.id.pannello_inferiore);

        root = (RelativeLayout) findViewById(R.id.root);

        mp = new MediaPlayer(); 
        mSurfaceView = (SurfaceView) findViewById(R.id.videosfondo);
        mSurfaceView.getHolder().addCallback(this);

        Status = (TextView) findViewById(R.id.status);
        Status_Label= (TextView)findViewById(R.id.status_label);

        IconaBluetooth = (ImageView) findViewById(R.id.icona_bluetooth);
        IconaGps = (ImageView) findViewById(R.id.icona_gps);
        IconaCanBus = (ImageView) findViewById(R.id.icona_canbus);
        IconaConnessione = (ImageView) findViewById(R.id.icona_connessione);


        IconaConnessione.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Tapping the connection icon asks the SendData instance to connect, whatever the
                // current state.
                SendData.GetIstanza().Connetti();
            }

        });

        IconaCanBus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {


            }

        });


        IconaBluetooth.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Held in a final local so the dialog's click listener can use it.
                final BluetoothService bs = BluetoothService.GetIstanza();

                if (BluetoothService.CONNESSO)
                {
                    bs.Disconnetti();
                }else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(car.this);

                    // The picker lists the text entries of deviceStrs; a checked position of -1
                    // means no item starts selected.
                    ArrayAdapter adapter = new ArrayAdapter(car.this,
                            android.R.layout.select_dialog_singlechoice, BluetoothService.deviceStrs.toArray(new String[BluetoothService.deviceStrs.size()]));

                    alertDialog.setSingleChoiceItems(adapter, -1,new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // The position chosen in deviceStrs is used to index devices, so the
                            // two lists must hold the same devices in the same order.
                            int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            String address = BluetoothService.devices.get(position).toString();
                            bs.Connetti(address);

                        }
                    });


                    alertDialog.setTitle("Scegli il dispositivo.");
                    alertDialog.show();
                }

            }

        });


       SERVIZIO_SENDDATA = new Intent(this, SendData.class);
       SERVIZIO_GPS      = new Intent(this, GpsService.class);
       SERVIZIO_BLUETOOTH= new Intent(this, BluetoothService.class);
       SERVIZIO_CANBUS   = new Intent(this, GinkgoController.class);

    }

    public void Test(View v)
    {
        GinkgoController.GetIstanza().InitGinkGo();
    }

    /**
     * Arrays.toString gives "[A, B]"; the regex strips the first and last characters and the split
     * yields {"A", "B"}. An enum with no constants gives "[]", which becomes an array holding one
     * empty string.
     */
    public static String[] getNames(Class<? extends Enum<?>> e) {
        return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }

    /**
     * The three surface callbacks do nothing; Setup registers this activity on the background
     * SurfaceView's holder.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
    {
    }

    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
    }

    private void ShowDashBoard()
    {
        // Grows the top panel's height from 0 to full over one second, pivoting on its top edge.
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        scale.setDuration(1000);
        pannellosuperiore.startAnimation(scale);

        // The pivot is at the bottom edge (relative Y 1.0), so the lower panel grows upward.
        ScaleAnimation scale2 = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        scale2.setDuration(1000);
        pannelloinferiore.startAnimation(scale2);

    }

    private void ShowBackground()
    {
        // Fades the whole layout from transparent to opaque over three seconds.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(3000);
        root.startAnimation(fadeIn);

    }

    private void HideDashBoard()
    {
        // Collapses the panels toward the same edges over one second. With no fillAfter set, the
        // views return to full size once the animation ends.
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        scale.setDuration(1000);
        pannellosuperiore.startAnimation(scale);

        ScaleAnimation scale2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        scale2.setDuration(1000);
        pannelloinferiore.startAnimation(scale2);
    }




}
