/*
 * Configuration screen that loads notification settings from the "servicioRO" preferences into
 * three check boxes and a colour spinner, and lets the user change them. On confirm, grabaDatos
 * saves the match-info-only flag at once and passes the sound choices and the stored widget id to
 * ConectaWait2 along with this activity. tareaCompletada takes a result string; only on
 * "okgrabado" are the sound, short-sound, match-info-only and colour settings written and the
 * screen closed with RESULT_OK. The "antes" and "ahora" flags hold each option's state at load
 * time and after saving, so a change in the match-info-only option can trigger a widget refresh.
 * Cancel finishes with RESULT_CANCELED, and the remaining View-taking methods open helper screens,
 * play a sample or clear stored files.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

public class MainConfig extends Activity {


	private CheckBox checkMusica; //play-stop del sonido
	private CheckBox sonidoCorto; //triple pitido
	private Button problemasNotificaciones;
	/**
	 * Static, so a single player is shared by every instance of this activity and outlives
	 * recreation; it is created lazily in onCheckSonidoCorto and replaced there when stopped.
	 */
	private static MediaPlayer mediaPlayer = null;
	private Button botonServicio;
    private Button deniegaServicio;
    private CheckBox soloInfoPartidos;
    
    /**
     * Sound state at load time; the matching "ahora" field is set only in tareaCompletada after a
     * successful save.
     */
    private boolean antesActivadoFuniculi;
    private boolean ahoraActivadoFuniculi;
    /**
     * Compared with ahoraActivadoSoloInfoPartidos after a successful save to decide whether the
     * widgets must be refreshed.
     */
    private boolean antesActivadoSoloInfoPartidos;
    private boolean ahoraActivadoSoloInfoPartidos;
    private boolean ahoraActivadoTrans;
    private Spinner listaGol;

    /**
     * Spinner position of the goal colour as loaded; 0, the first entry, when nothing has been
     * stored yet.
     */
    private int antesColorGol=0;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config1);

        checkMusica = (CheckBox) findViewById(R.id.checkmusica);
        sonidoCorto = (CheckBox) findViewById(R.id.checksonidocorto);

        problemasNotificaciones=(Button) findViewById(R.id.problemasnotificaciones);
        soloInfoPartidos=(CheckBox) findViewById(R.id.soloinfopartidos);
        
        // The stored "colorgol" value is used as a position in this array, so it has to stay below
        // the array length.
        String[] arrayGol = getResources().getStringArray(R.array.arrayw2);
        listaGol=findViewById(R.id.colorgolid);

        ArrayAdapter<String> adaptador= new ArrayAdapter<String>(this, R.layout.spinneritem,arrayGol);
        listaGol.setAdapter(adaptador);


        
        // Mode 0 is MODE_PRIVATE; grabaDatos and tareaCompletada write to this same "servicioRO"
        // file.
        final SharedPreferences prefs = getSharedPreferences("servicioRO",0);
        boolean soncortos=prefs.getBoolean("sonidocorto",false);

        if (soncortos==false) {

        	sonidoCorto.setChecked(false);
            
        } else {

                    sonidoCorto.setChecked(true);

        }


        // Sound defaults to on when the key is absent, unlike the short-sound and match-info-only
        // flags, which default to off.
        boolean sonido=prefs.getBoolean("suena",true);


        // With sound off, the short-sound box and the notification-problems button are hidden, the
        // same state onCheckMusica produces when the box is unticked.
        if (sonido==false) {

        	checkMusica.setChecked(false);
        	sonidoCorto.setVisibility(View.GONE);
            problemasNotificaciones.setVisibility(View.GONE);
            antesActivadoFuniculi=false;

            
        } else {
            checkMusica.setChecked(true);
            antesActivadoFuniculi=true;
        }

        boolean soloP=prefs.getBoolean("soloinfopartidos",false);
        if (soloP==true) {
            antesActivadoSoloInfoPartidos=true;
            soloInfoPartidos.setChecked(true);
        } else {
            antesActivadoSoloInfoPartidos=false;
            soloInfoPartidos.setChecked(false);
        }
        
        // Used as an index, so a stored 2 selects the third colour in the list.
        antesColorGol=prefs.getInt("colorgol",0);
        listaGol.setSelection(antesColorGol);
        
        botonServicio=(Button) findViewById(R.id.botonservicioid);

        deniegaServicio=(Button) findViewById(R.id.denegarservicioid);

        // Confirm does not close the screen itself; the activity finishes only in tareaCompletada,
        // on "okgrabado".
        botonServicio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                grabaDatos();
            }
        });

        // Cancel saves nothing and reports RESULT_CANCELED to the caller.
        deniegaServicio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);

                finish();
            }
        });




    }



    public void noLLeganNotificaciones(View v) {

            Parametros con=new Parametros();
            con.PonAvisoBateria(this,true,false);

    }

    
    public void problemasNotificaciones(View v) {

        Intent i2=new Intent(this,ProblemasNotificaciones.class);

        startActivity(i2);

    }

    public void golesOtrosEquipos(View v) {

        Intent i2=new Intent(this,GolesOtros.class);

        startActivity(i2);

    }

    public void golesOviedoB(View v) {

        Intent i2=new Intent(this,GolesOviedoB.class);

        startActivity(i2);

    }

    /**
     * The views are looked up again instead of trusting the fields. Only visibility changes here:
     * the dependent controls disappear while sound is off, and nothing is saved until confirm.
     */
    public void onCheckMusica(View view) {

    	checkMusica=(CheckBox) findViewById(R.id.checkmusica);
    	sonidoCorto=(CheckBox) findViewById(R.id.checksonidocorto);

        if(checkMusica.isChecked()==false) {

            sonidoCorto.setVisibility(View.GONE);

            problemasNotificaciones.setVisibility(View.GONE);

        } else {

            sonidoCorto.setVisibility(View.VISIBLE);

            problemasNotificaciones.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Ticking plays the short sample. If it is already playing, the player is stopped, released
     * and rebuilt rather than restarted, so a second tap silences it. Unticking does nothing.
     */
    public void onCheckSonidoCorto(View view) {

    	sonidoCorto=(CheckBox) findViewById(R.id.checksonidocorto);

        if (sonidoCorto.isChecked()==true) {

            if (mediaPlayer == null) {

                // Built from the application context, so the static player does not reference this
                // activity.
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.corto);
            }
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.corto);
            }else{
                mediaPlayer.start();
            }
        }
    }

    /**
     * Deletes each entry directly under the app's internal files directory. A directory that still
     * has content is not deleted, because File.delete refuses non-empty directories. The toast
     * appears however many deletions succeed.
     */
    public void recargaEscudos(View v) {

        File dir = getApplicationContext().getFilesDir();

        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            // Get filename of file or directory
            File fichero=new File(dir, children[i]);
            fichero.delete();

        }

        Toast.makeText(this,getResources().getString(R.string.msgrecargaescudos),Toast.LENGTH_LONG).show();
    }

    /**
     * Sends "1" for a ticked box and "2" for an unticked one for both sound options. The widget id
     * is read under "id" followed by the widget version, e.g. "id2" for version 2, and is empty
     * when absent.
     */
    private void grabaDatos() {

        final SharedPreferences prefs = getSharedPreferences("servicioRO",0);
        final SharedPreferences.Editor editor = prefs.edit();
        // The match-info-only flag is written here before any reply arrives; the sound settings
        // are written only in tareaCompletada.
        editor.putBoolean("soloinfopartidos",soloInfoPartidos.isChecked());

        editor.apply();

        final SharedPreferences prefsWN = getSharedPreferences("widgetnuevo", 0);
        int versionw=Parametros.versionWidget(getApplicationContext());

        ConectaWait2 task=new ConectaWait2(this,16,checkMusica.isChecked()?"1":"2",sonidoCorto.isChecked()?"1":"2",prefsWN.getString("id"+versionw,""),Integer.toString(versionw),this);
        task.run();


    }

    /**
     * "errorservidor" shows a server error. "okgrabado" saves everything and closes.
     * "noencontrado" or "no" hides confirm and reports the device as unregistered. Any other value
     * changes nothing and leaves the screen open.
     */
    public void tareaCompletada(String resultado) {

        if (resultado.equals("errorservidor")) {

            ponMensaje("Error", getResources().getString(R.string.cade4));

        } else if (resultado.equals("okgrabado")) {

            final SharedPreferences prefs = getSharedPreferences("servicioRO", 0);
            final SharedPreferences.Editor editor=prefs.edit();
            if (checkMusica.isChecked()){

                editor.putBoolean("suena",true);
                ahoraActivadoFuniculi=true;
            } else {

                editor.putBoolean("suena",false);
                ahoraActivadoFuniculi=false;

            }
            if (sonidoCorto.isChecked()){

                editor.putBoolean("sonidocorto",true);

            } else {

                editor.putBoolean("sonidocorto",false);

            }

            if (soloInfoPartidos.isChecked()){
                ahoraActivadoSoloInfoPartidos=true;

                editor.putBoolean("soloinfopartidos",true);
            } else {
                ahoraActivadoSoloInfoPartidos=false;

                editor.putBoolean("soloinfopartidos",false);

            }

            // The spinner position is stored, not a colour value, so it only makes sense together
            // with the same string array.
            editor.putInt("colorgol",listaGol.getSelectedItemPosition());

            editor.apply();
            
            // Only a change in the match-info-only option refreshes the widgets. The broadcast
            // carries every MiWidget id, and AppWidgetProvider turns this action into onUpdate for
            // each of them.
            if (antesActivadoSoloInfoPartidos!=ahoraActivadoSoloInfoPartidos){

                    Intent intent = new Intent(getApplicationContext(), MiWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(new ComponentName(getApplication(), MiWidget.class));
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intent);
            }

            // An empty Intent with RESULT_OK tells the caller the settings were accepted.
            setResult(RESULT_OK,new Intent());
            finish();

        } else if (resultado.equals("noencontrado")||resultado.equals("no")) {

            // Hiding confirm stops further save attempts from this screen, while cancel stays
            // available.
            botonServicio.setVisibility(View.GONE);

            ponMensaje("Error", getResources().getString(R.string.noregistrado));

        }
    }

    /**
     * Cancelable dialog whose Ok button only dismisses it.
     */
    private void ponMensaje(String titulo, String texto){
        final AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
        mensaje.setMessage(texto);
        mensaje.setTitle(titulo);
        mensaje.setPositiveButton("Ok", null);
        mensaje.setCancelable(true);
        mensaje.create().show();

    }

}
