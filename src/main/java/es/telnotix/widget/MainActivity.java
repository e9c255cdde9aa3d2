/*
 * Runs the app's main screen: it shows the last match data kept in the "widgetnuevo" preferences,
 * keeps the Firebase Cloud Messaging token registered with a server and refreshes data through
 * ConectaWait2 requests. Answers arrive as comma-separated strings in tareaCompletada, which
 * either stores an accepted id per widget version or stores match data, asks every placed MiWidget
 * to update and renders the data through CompilaValores and PonValores. Two broadcast receivers,
 * registered in inicializa and removed in onPause, feed pushed match text and fresh tokens into
 * the same paths. The nomusica icon is shown whenever no id is stored for the current version,
 * sound is off or the system blocks notifications. The yaActualizoDatosServer flag stops onResume
 * from repeating a request that onCreate has just started.
 */
package es.telnotix.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.Random;

/**
 * State is split between fields and two preference files: "widgetnuevo" holds ids, match data and
 * counters, while "servicioRO" holds user options such as sound, referee, weather and round.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both filters are rebuilt in inicializa whenever the receivers are registered; their action
     * names must match the ones the senders use.
     */
    IntentFilter gcmFilter;
    IntentFilter gcmFilterRegistrado;
    private BroadcastReceiver gcmReceiver;
    private BroadcastReceiver gcmReceiverRegistrado;
    private ImageView escudo;
    private ImageView imagenBackGround;
    /**
     * Token last obtained or received; while it is empty, sendRegistrationToServer adopts the
     * newest stored id instead.
     */
    private String regId="";
    /**
     * Kept across recreation through the instance-state bundle under the key "BroadcastMessage";
     * the push receiver overwrites it with the "gcm" extra.
     */
    private String broadcastMessage = "No broadcast message";
    private Tildes tildes = new Tildes();
    /**
     * Static, so one player is shared by every instance of the activity and survives recreation;
     * himno creates it lazily.
     */
    private static MediaPlayer mediaPlayer;
    private Random random = new Random();
    /**
     * Held in a field so the rationale dialog's negative button can dismiss it; ponMensaje uses
     * its own local dialog of the same name.
     */
    private AlertDialog alertDialog = null;
    /**
     * Number of onCreate calls between two background-image requests (code 40), and the default
     * for the stored countdown.
     */
    private int numAperturasPonImagen = 20;
    private ImageView silbato;
    /**
     * Starts false, so the referee name stays hidden until the whistle is tapped; PonValores reads
     * it, so a refresh keeps the chosen state.
     */
    private boolean mostrarArbitro;
    /**
     * Set when onCreate has started a server round, so the onResume that follows skips its own
     * refresh; onResume clears it so later resumes refresh again.
     */
    private boolean yaActualizoDatosServer = false;
    /**
     * Prevents registering the receivers twice, since inicializa runs from both onCreate and
     * onResume; onPause clears it after unregistering.
     */
    private boolean isReceiverRegistrado;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. A grant hides the icon and fetches a token so registration
     * can go ahead; a refusal shows the icon.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                ImageView text = findViewById(R.id.nomusica);
                // FCM SDK (and your app) can post notifications.
                if (isGranted) {
                    text.setVisibility(View.GONE);
                    dameTokenActual();
                } else {
                    text.setVisibility(View.VISIBLE);
                }
            });


    /**
     * Builds the screen, prepares receivers and channels, then starts either a token fetch or a
     * data refresh, and finally renders stored data and asks for notification permission.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        yaActualizoDatosServer = false;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS asks Google Play services to make itself available, which
        // may show a system prompt; start-up continues either way.
        if(result != ConnectionResult.SUCCESS) {
            googleAPI.makeGooglePlayServicesAvailable(this);
        }


        // Pushed messages arrive here: the "gcm" extra is kept, and a "mensajeinterno" payload is
        // rendered like a server answer.
        gcmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastMessage = intent.getExtras().getString("gcm");
                String mensajeinterno = intent.getExtras().getString("mensajeinterno");
                if(mensajeinterno != null)
                    CompilaValores(mensajeinterno, false);
            }
        };

        // A new token announced by another component replaces regId and is registered at once.
        gcmReceiverRegistrado = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String idRegistrado = intent.getExtras().getString("idRegistrado");
                if(idRegistrado != null) {
                    regId = idRegistrado;
                    sendRegistrationToServer();
                }
            }
        };

        initChannels(this);

        // Ids are stored per widget version under "id" plus the version number, so a new version
        // counts as unregistered. Without an id the token is fetched, and an accepted registration
        // later triggers the refresh. With an id the refresh starts now, but only while the
        // loading panel is hidden; otherwise the flag stays false and onResume checks the panel
        // again.
        int versionwidget = Parametros.versionWidget(getApplicationContext());
        SharedPreferences pref = getSharedPreferences("widgetnuevo",0);
        String id = pref.getString("id" + versionwidget, "");
        if (id.equals("")) {
            yaActualizoDatosServer = true;
            dameTokenActual();
        }
        else{
            if(findViewById(R.id.loadingPanel).getVisibility() == View.GONE) {
                yaActualizoDatosServer = true;
                actualiza(null);
            }
        }

        imagenBackGround = (ImageView)findViewById(R.id.backgroundImage);
        // Default background when none has been chosen through cargaImagen.
        String imagenFondo = pref.getString("imagenbackground", "home01.png");
        tildes.PonEscudo(imagenFondo, getApplicationContext(), null, 0, imagenBackGround, this, true, false);

        // Launch countdown stored between runs. Worked example: the first launch reads the default
        // 20 and saves 19; the 20th launch reads 1, reaches 0, sends the code 40 request with the
        // device language and saves 20 again, so the request repeats every 20 launches.
        int numaperturas = pref.getInt("cuantasaperturas", numAperturasPonImagen);
        numaperturas--;
        if (numaperturas <= 0) {
            numaperturas = numAperturasPonImagen;

            ConectaWait2 task = new ConectaWait2(this, 40, Locale.getDefault().getLanguage(), "", "", "", this);
            task.run();
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("cuantasaperturas", numaperturas);
        editor.apply();

        silbato = (ImageView) findViewById(R.id.silbato);
        // Each tap flips mostrarArbitro and writes or clears the referee text from "servicioRO"
        // without waiting for a refresh.
        silbato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarArbitro = !mostrarArbitro;

                TextView arbitro = (TextView) findViewById(R.id.arbitro);
                SharedPreferences pref = getSharedPreferences("servicioRO",0);
                arbitro.setText(mostrarArbitro? pref.getString("arbitro", "") : "");
            }
        });


        // getSupportActionBar returns null when the theme has no action bar; the caught exception
        // then just skips the styling. The span makes the whole existing title white on the dark
        // bar.
        try {
            ActionBar ab = getSupportActionBar();
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#060050")));
            Spannable text = new SpannableString(ab.getTitle());
            text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ab.setTitle(text);
        }
        catch (NullPointerException n){}

        // onResume calls inicializa again right after this, so stored data is rendered twice on
        // start while the receiver guard prevents a second registration.
        inicializa();
        askNotificationPermission(false);
    }


    /**
     * Called from onCreate when no id is stored, after the notification permission is granted and
     * after a rejected id has been deleted.
     */
    private void dameTokenActual(){
        // The listener runs asynchronously. When it succeeds, the registration is sent; the
        // attempt counter is left as it is. A failed task only shows a toast and stores nothing.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                boolean ok = true;
                // A NullPointerException while reading the result counts as a failure and gets the
                // same toast as a failed task.
                try {
                    regId = task.getResult();
                }
                catch(NullPointerException n){
                    ok = false;
                }

                if(ok)
                    sendRegistrationToServer();
                else
                    Toast.makeText(this, getString(R.string.error_token), Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, getString(R.string.error_token), Toast.LENGTH_LONG).show();
        });
    }


    /**
     * Creates five high-importance channels with lights, vibration and no badge. The first keeps
     * the system default sound; the other four play a raw resource with alarm usage. Creating a
     * channel again with an existing id does not change its sound, so a different sound needs a
     * new channel id.
     */
    private void initChannels(Context context) {
        // Channels only exist from API 26, so older systems skip all of this.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        String channelId = getResources().getString(R.string.default_notification_channel_id);
        String channelName = getResources().getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(getResources().getString(R.string.notificaciones));
        mChannel.enableLights(true);
        mChannel.setShowBadge(false);
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);

        String channelId1 = getResources().getString(R.string.goles_oviedo_channel_id);
        String channelName1 = getResources().getString(R.string.goles_oviedo_channel_name);
        NotificationManager notificationManager1 =
                context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel1 = new NotificationChannel(channelId1, channelName1, NotificationManager.IMPORTANCE_HIGH);
        mChannel1.setDescription(getResources().getString(R.string.notificaciones));
        mChannel1.enableLights(true);
        mChannel1.setShowBadge(false);
        mChannel1.enableVibration(true);
        // The android.resource URI addresses the raw sound by package name and resource id.
        mChannel1. setSound(Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.funicu2), audioAttributes);
        notificationManager1.createNotificationChannel(mChannel1);

        String channelId2 = getResources().getString(R.string.goles_contrario_channel_id);
        String channelName2 = getResources().getString(R.string.goles_contrario_channel_name);
        NotificationManager notificationManager2 =
                context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel2 = new NotificationChannel(channelId2, channelName2, NotificationManager.IMPORTANCE_HIGH);
        mChannel2.setDescription(getResources().getString(R.string.notificaciones));
        mChannel2.enableLights(true);
        mChannel2.setShowBadge(false);
        mChannel2.enableVibration(true);
        mChannel2. setSound(Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.mierda), audioAttributes);
        notificationManager2.createNotificationChannel(mChannel2);

        String channelId3 = getResources().getString(R.string.goles_corto_channel_id);
        String channelName3 = getResources().getString(R.string.goles_corto_channel_name);
        NotificationManager notificationManager3 =
                context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel3 = new NotificationChannel(channelId3, channelName3, NotificationManager.IMPORTANCE_HIGH);
        mChannel3.setDescription(getResources().getString(R.string.notificaciones));
        mChannel3.enableLights(true);
        mChannel3.setShowBadge(false);
        mChannel3.enableVibration(true);
        mChannel3. setSound(Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.corto), audioAttributes);
        notificationManager3.createNotificationChannel(mChannel3);

        String channelId4 = getResources().getString(R.string.welcome_channel_id);
        String channelName4 = getResources().getString(R.string.welcome_channel_name);
        NotificationManager notificationManager4 =
                context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel4 = new NotificationChannel(channelId4, channelName4, NotificationManager.IMPORTANCE_HIGH);
        mChannel4.setDescription(getResources().getString(R.string.notificaciones));
        mChannel4.enableLights(true);
        mChannel4.setShowBadge(false);
        mChannel4.enableVibration(true);
        mChannel4. setSound(Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.welcome),audioAttributes);
        notificationManager4.createNotificationChannel(mChannel4);
    }


    /**
     * Decides whether the token must be sent by comparing it with the newest id stored for this or
     * an earlier widget version. Worked example: at version 3 with an id only under "id2", the
     * loop reads "id3" as empty, finds "id2", records version 2 and stops; even if regId equals
     * that id, the version differs, so the id is sent again.
     */
    private void sendRegistrationToServer(){
        String idantiguo;
        int versionwidget = Parametros.versionWidget(getApplicationContext());
        // busca el id guardado de la version mas reciente
        SharedPreferences pref = getSharedPreferences("widgetnuevo",0);
        idantiguo = "";
        int versionanterior = 0;
        // Walks the versions downwards so the newest stored id wins; if none is found, idantiguo
        // ends as the empty value read for version 1.
        for( int vers=versionwidget;vers>0;vers-- ){
            idantiguo = pref.getString("id" + vers, "");
            if (!idantiguo.equals("")) {
                if (regId.equals(""))
                    regId = idantiguo;
                versionanterior = vers;
                // Setting vers to 0 ends the loop after the decrement, acting as a break.
                vers = 0;
            }
        }

        // With neither a fresh token nor a stored id there is nothing to register.
        if ((!regId.equals(""))) {
            boolean ya_lo_tenemos = true;
            // The same id under the same version needs no request. On API 33 and above a changed
            // id is also held back while the system blocks notifications, so it is sent by a later
            // call once they are allowed.
            if (!regId.equals(idantiguo) || versionwidget != versionanterior){
                ya_lo_tenemos = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    if(!areNotificationsEnabled())
                        ya_lo_tenemos = true;
                }
            }
            if(!ya_lo_tenemos) {
                pref = getSharedPreferences("servicioRO", 0);
                boolean sonidocorto = pref.getBoolean("sonidocorto", false);
                boolean suena = pref.getBoolean("suena", true);

                // Code 36 request: token, device language, a "version-suena-sonidocorto" triple
                // such as "5-1-0" for version 5 with sound on and short sound off, and the
                // previous id, which is empty when none was stored.
                ConectaWait2 task = new ConectaWait2(this, 36, regId, Locale.getDefault().getLanguage(), Integer.toString(versionwidget)+"-"+(suena?"1":"0")+"-"+(sonidocorto?"1":"0"), idantiguo, this);
                task.run();
            }
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("BroadcastMessage", broadcastMessage);

    }

    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        broadcastMessage = savedInstanceState.getString("BroadcastMessage");
    }

    /**
     * Pairs with the registration in inicializa; clearing the flag lets the next onResume register
     * again.
     */
    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(gcmReceiver);
        unregisterReceiver(gcmReceiverRegistrado);
        isReceiverRegistrado = false;
    }

    /**
     * Refreshes on every resume except the one right after onCreate started a round, and only
     * while the loading panel is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!yaActualizoDatosServer) {
            if (findViewById(R.id.loadingPanel).getVisibility() == View.GONE) {
                actualiza(null);
            }
        }
        yaActualizoDatosServer = false;
        inicializa();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    /**
     * Persists the chosen background so the next onCreate shows it, then applies it at once.
     */
    public void cargaImagen(String imagenFondo){

        SharedPreferences pref= getSharedPreferences("widgetnuevo",0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("imagenbackground", imagenFondo);
        editor.apply();
        imagenBackGround = (ImageView)findViewById(R.id.backgroundImage);

        tildes.PonEscudo(imagenFondo, getApplicationContext(), null, 0, imagenBackGround, this, true, false);
    }


    /**
     * Handles a comma-separated answer. "idandroid" answers concern registration: "no" shows an
     * error, "novalido" retries with a new token, and any other value means the id was accepted,
     * so it is stored for the current version and data is requested. Any other answer except
     * "errorservidor" is match data: it is stored, pushed to the widgets and rendered.
     */
    public void tareaCompletada(String cosa){
        String[] result = cosa.split(",");
            SharedPreferences pref= getSharedPreferences("widgetnuevo",0);

        if ( result[0].equals("idandroid") ){
            if ( result[1].equals("no") )
                ponMensaje("Error",getResources().getString(R.string.cade39));
            else{
                if ( result[1].equals("novalido") ){
                    // The counter is written only in the retry branch, so once the limit is passed
                    // it stays at 3 and each later rejection also ends in the error.
                    int intentos = pref.getInt("intentos",0);
                    intentos++;
                    // After a "novalido" answer the token is deleted and a new one requested, up
                    // to 3 times. On the fourth answer only an error is shown. The counter goes
                    // back to 0 once the server accepts an id.
                    if(intentos>3)
                        ponMensaje("Error",getResources().getString(R.string.idnovalido));
                    else {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("intentos",intentos);
                        editor.apply();
                        FirebaseMessaging.getInstance().deleteToken();
                        dameTokenActual();
                    }
                }
                else {
                    pref = getSharedPreferences("widgetnuevo",0);
                    int versionwidget = Parametros.versionWidget(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    // Stores regId as it stands when the answer arrives; the version in the key is
                    // what onCreate and miraSiFuniculiActivado look up.
                    editor.putString("id"+versionwidget,regId);
                    // reseteamos contador intento para proximo registro de id:
                    editor.putInt("intentos",0);
                    editor.apply();

                    actualiza(null);
                }
            }
            // Runs after every registration answer so the icon reflects whether an id is now
            // stored.
            miraSiFuniculiActivado();
        }
        else {
            String textoentrada = cosa;
            if ( !cosa.equals("errorservidor") ) {
                SharedPreferences.Editor editor = pref.edit();
                // The raw answer is kept so inicializa, CompilaValores and the settings result can
                // render it again without a request.
                editor.putString("datospartido", textoentrada);
                editor.apply();

                // An explicit update broadcast to MiWidget carrying the ids of all placed
                // instances, so each copy on the home screen receives the update.
                Intent intencion2 = new Intent(this, MiWidget.class);
                intencion2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MiWidget.class));
                intencion2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intencion2);

                CompilaValores(textoentrada, true);
            }
            else{
                // On a server error the previously stored data stays untouched; only the icon and
                // an error message change.
                miraSiFuniculiActivado();
                ponMensaje("Error",getResources().getString(R.string.cade4));
            }
        }
    }

    /**
     * Renders an answer that is either plain match data or a control message prefixed with "%".
     */
    private void CompilaValores(String res, boolean enviaralgunas){

        // Throws on an empty string because of substring(0, 1). In an answer starting with "%" the
        // body is the second column, and its first field says what to show.
        if (res.substring(0, 1).equals("%")) {
            // respuesta que empieza por %: se interpreta su primera parte
            String[] columnas = res.split("%");
            // Splitting a string that starts with "%" yields an empty first element, so
            // columnas[1] is the text between the first and second "%"; for "%abc%def" it is
            // "abc".
            String[] entro = new DameString().Ya(this, columnas[1]);
            // Code "0" means the whole answer is match data after all and goes to PonValores
            // unchanged; code "5" replaces the screen with a message; any other code redraws the
            // stored data.
            if (!entro[0].equals("0")) {
                if (entro[0].equals("5")){
                    // codigo 5: se muestra el mensaje y se vacian los demas campos
                    TextView t1 = (TextView) findViewById(R.id.equipocasaid);
                    // The message goes into the home-team field, every other text is blanked and
                    // both crests fall back to "unknown".
                    t1.setText(entro[1]);

                    t1 = (TextView) findViewById(R.id.scorecasaid);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.scorefueraaid);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.fechapartidoid);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.estadopartidoid);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.goleadoresid);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.siguientepartidoid);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.siguientefechaid);
                    t1.setText("");

                    ImageView i1 = (ImageView) findViewById(R.id.escudocasaid);
                    tildes.PonEscudo("unknown", getApplicationContext(), null, 0, i1, this);

                    t1 = (TextView) findViewById(R.id.equipofueraid);
                    t1.setText("");

                    i1 = (ImageView) findViewById(R.id.escudofueraid);
                    tildes.PonEscudo("unknown", getApplicationContext(), null, 0, i1, this);

                    t1 = (TextView) findViewById(R.id.arbitro);
                    t1.setText("");

                    t1 = (TextView) findViewById(R.id.jornada);
                    t1.setText("");
                }
                else {
                    // se muestran los datos del partido guardados
                    SharedPreferences pref= getSharedPreferences("widgetnuevo",0);
                    String textoguardado = pref.getString("datospartido", "");
                    if(!textoguardado.equals("")) PonValores(pref.getString("datospartido", ""));
                }
            }
            else
                PonValores(res);
        } else
            PonValores(res);
    }

    /**
     * Fills every match view from a decoded answer. Fields as used: 1 and 3 are the teams, 2 and 4
     * their scores, 5 a round label, 6 the date, 7 the status, 8 the scorers, 9 and 10 the next
     * opponents, 11 and 12 the next date. A missing index lands in the catch below, which wipes
     * the stored data so a malformed answer is not redrawn on the next start.
     */
    private void PonValores(String cosa) {

        SharedPreferences pref;
        pref = getSharedPreferences("servicioRO", 0);
        // Style for "$"-marked scorer text: 1 underline, 2 italic, 3 bold, 4 upper case, 5 yellow;
        // any other value drops the markers.
        int coloresGol = pref.getInt("colorgol", 0);

        String[] result = new DameString().Ya(this, cosa);

        // poner RealOviedo en letras:
        for(int j=0;j<result.length;j++){
            if (result[j].equals("RO"))
                result[j]="Real Oviedo";
        }


        TextView t1;
        // With a single field nothing is drawn; with two, only the home team name is set before
        // the index error skips the rest.
        if (result.length > 1) {
            try {
                t1 = (TextView) findViewById(R.id.equipocasaid);
                t1.setText(result[1]);

                if (result.length > 2) {
                    escudo = (ImageView) findViewById(R.id.escudocasaid);
                    tildes.PonEscudo(result[1], getApplicationContext(), null, 0, escudo, this);

                    t1 = (TextView) findViewById(R.id.scorecasaid);
                    // An empty score hides its view instead of showing a blank box.
                    if (result[2].equals(""))
                        t1.setVisibility(View.GONE);
                    else {
                        t1.setText(result[2]);
                        t1.setVisibility(View.VISIBLE);
                    }
                    escudo = (ImageView) findViewById(R.id.escudofueraid);
                    tildes.PonEscudo(result[3], getApplicationContext(), null, 0, escudo, this);

                    t1 = (TextView) findViewById(R.id.equipofueraid);
                    t1.setText(result[3]);

                    t1 = (TextView) findViewById(R.id.scorefueraaid);
                    if (result[4].equals(""))
                        t1.setVisibility(View.GONE);
                    else {
                        t1.setText(result[4]);
                        t1.setVisibility(View.VISIBLE);
                    }
                    t1 = (TextView) findViewById(R.id.fechapartidoid);
                    t1.setText(result[6]);

                    t1 = (TextView) findViewById(R.id.estadopartidoid);
                    // Status and ball visibility come from field 7 of the stored raw answer split
                    // on commas, not from the decoded fields. "@estado0", "@estado1" and
                    // "@estado6" hide the status; "@estado2", "@estado5" and "@estado6" show the
                    // ball. A stored answer with fewer than eight comma fields throws here and is
                    // handled by the catch.
                    String textoguardado = getSharedPreferences("widgetnuevo", 0).getString("datospartido", "");
                    String[] result2 = null;
                    if (!textoguardado.equals(""))
                        result2 = textoguardado.split(",");

                    if( result2 != null &&
                            ( result2[7].equals("@estado0") || result2[7].equals("@estado1")  || result2[7].equals("@estado6"))){
                        t1.setVisibility(View.GONE);
                    }
                    else{
                        t1.setVisibility(View.VISIBLE);
                        // When present, the round label is joined to the status as "round-status".
                        if (result[5].equals(""))
                            t1.setText(result[7]);
                        else
                            t1.setText(result[5] + "-" + result[7]);
                    }

                    ImageView balon = (ImageView) findViewById(R.id.id_balon);
                    if( result2 != null && (result2[7].equals("@estado2") || result2[7].equals("@estado6") || result2[7].equals("@estado5")) ){
                        balon.setVisibility(View.VISIBLE);
                    }
                    else
                        balon.setVisibility(View.GONE);

                    // Scorers may come in two languages as "first (second)". The text counts as
                    // bilingual when a "(" exists, the first ")" lies more than 4 characters after
                    // it and the part after "(" does not start with "min.". Example: "aa (bbbbb)"
                    // has "(" at 3 and ")" at 9, a gap of 6, so Spanish and Asturian show "aa "
                    // and other languages "(bbbbb)".
                    String[] result3 = null;
                    int ab, cer;
                    boolean dosIdiomas = false;
                    ab = result[8].indexOf("(");
                    if ( ab != -1 ) {
                        cer = result[8].indexOf(")");
                        if ( cer != -1 ) {
                            if( ((cer - ab) > 4) ) {
                                // Only the first two pieces are used, so anything after a second
                                // "(" is not shown.
                                result3 = result[8].split("\\(");
                                if( !result3[1].toLowerCase().startsWith("min.")) dosIdiomas = true;
                            }
                        }
                    }
                    if ( dosIdiomas ) {
                        String valorloc = Locale.getDefault().getLanguage();
                        result3[1] = "("+result3[1];
                        t1 = (TextView) findViewById(R.id.goleadoresid);
                        if( valorloc == null ) {
                            t1.setText(result3[1]);
                        } else {
                            if( valorloc.equalsIgnoreCase("es") ||
                                    valorloc.equalsIgnoreCase("ast") ) {
                                // caso castellano o asturiano
                                t1.setText(result3[0]);
                            }
                            else{
                                t1.setText(result3[1]);
                            }
                        }
                    }
                    else {
                        // Otherwise each "$" toggles between opening and closing markup according
                        // to coloresGol. Example: "a$bc$d" becomes "a<b>bc</b>d" with style 3 and
                        // "aBCd" with style 4, where the inner loop stops on the closing "$", the
                        // for loop's increment skips it and abierto stays true. With style 0 both
                        // markers just vanish.
                        String resultado = "";
                        char c;
                        boolean abierto = true;
                        for (int i = 0; i < result[8].length(); i++) {
                            c = result[8].charAt(i);
                            if (c == '$') {
                                if (abierto) {
                                    // $ para marcar texto.
                                    if ( coloresGol == 1 ) {   // 1 subrayado
                                        resultado += "<u>";
                                        abierto = false;
                                    } else if (coloresGol == 2) {         // 2 italica
                                        resultado += "<i>";
                                        abierto = false;
                                    } else if (coloresGol == 3) {         // 3 negrita
                                        resultado += "<b>";
                                        abierto = false;
                                    } else if (coloresGol == 4) {         // 4 todo en mayusculas.
                                        String mayusculas = "";
                                        i++;
                                        while (result[8].charAt(i) != '$') {
                                            mayusculas += result[8].charAt(i);
                                            i++;
                                        }
                                        resultado += mayusculas.toUpperCase();
                                    } else if (coloresGol == 5) {         // 5 amarillo.
                                        resultado += "<font color=yellow>";
                                        abierto = false;
                                    }
                                } else {
                                    if ( coloresGol == 1 ) {   // 1 subrayado
                                        resultado += "</u>";
                                    }
                                    else if (coloresGol == 2) {         // 2 italica
                                        resultado += "</i>";
                                    } else if (coloresGol == 3) {         // 3 negrita
                                        resultado += "</b>";
                                    }
                                    else if (coloresGol == 5) {         // 5 amarillo.
                                            resultado += "</font>";
                                        }
                                    abierto = true;
                                }
                            } else
                                resultado += c;
                        }
                        t1 = (TextView) findViewById(R.id.goleadoresid);
                        // A lone "-" stands for no scorers and clears the view.
                        if( resultado.equals("-")  ){
                            t1.setText("");
                        }
                        else {
                            t1.setText(Html.fromHtml(resultado));
                            // Raw text over 100 characters gets the smaller widget_letra_16 size;
                            // dividing the pixel dimension by density gives the value setTextSize
                            // takes in scaled units.
                            if( result[8].length()>100 )
                                t1.setTextSize(getResources().getDimension(R.dimen.widget_letra_16) / (getResources().getDisplayMetrics().density));
                        }

                        // reduccion de tamaño de letra segun la escala de fuente del sistema
                        float fontScale = getResources().getConfiguration().fontScale;
                        // When the system font scale is not 1, the scorer size becomes t −
                        // scale·t/2.7 and team names t − scale·t/3.5, replacing the size set
                        // above. Example: t = 14 at scale 1.3 gives about 7.3; t = 16 gives about
                        // 10.1. A scale below 1 also shrinks the text. Bilingual scorers skip this
                        // branch.
                        if( fontScale != 1 ) {
                            float tamanio = getResources().getDimension(R.dimen.goleadores) / getResources().getDisplayMetrics().density;
                            t1.setTextSize(tamanio - fontScale * tamanio / 2.7f);

                            // reducción de la letra en nombre de equipo:
                            tamanio = getResources().getDimension(R.dimen.equipo_nombre) / getResources().getDisplayMetrics().density;
                            tamanio = tamanio - fontScale * tamanio / 3.5f;

                            t1 = (TextView) findViewById(R.id.equipocasaid);
                            t1.setTextSize(tamanio);
                            t1 = (TextView) findViewById(R.id.equipofueraid);
                            t1.setTextSize(tamanio);
                        }
                    }

                    t1 = (TextView) findViewById(R.id.siguientepartidoid);

                    // With an empty first opponent the next-match line is cleared rather than
                    // showing " - ".
                    if(result[9].equals(""))
                        t1.setText("");
                    else
                        t1.setText(result[9] + " - " + result[10]);

                    t1 = (TextView) findViewById(R.id.siguientefechaid);
                    // Joins the date parts as "part. part", dropping the separator when field 11
                    // is empty.
                    t1.setText(result[11] + (result[11].equals("") ? "" : ". ") + result[12]);

                    ImageView iconoTiempo = (ImageView) findViewById(R.id.tiempo);
                    String[] parts;
                    // The first comma field of the stored "tiempo" value names a drawable,
                    // resolved by name at run time.
                    if(!pref.getString("tiempo", "").equals("")) {
                        parts = pref.getString("tiempo", "").split(",");
                        String icono = parts[0];
                        int resID = getResources().getIdentifier(icono, "drawable", getPackageName());
                        iconoTiempo.setImageResource(resID);
                        iconoTiempo.setVisibility(View.VISIBLE);
                    }
                    else
                        iconoTiempo.setVisibility(View.GONE);

                    t1 = (TextView) findViewById(R.id.jornada);
                    String jorn = "";
                    // Field 5 wins; otherwise "week N" is built from the stored "jornada" unless
                    // it is empty or "0", and the view hides when neither gives text.
                    if( !result[5].equals("") )
                        jorn = result[5];
                    else {
                        String j = pref.getString("jornada", "");
                        if( !j.equals("0") && !j.equals("") )
                            jorn = getResources().getString(R.string.week) + " " + j;
                    }
                    if( !jorn.equals("") ) {
                        t1.setVisibility(View.VISIBLE);
                        t1.setText(jorn);
                    }
                    else {
                        t1.setVisibility(View.GONE);
                    }

                    t1 = (TextView) findViewById(R.id.mascosas);
                    if (pref.getString("nuevamascosas", "").equals(""))
                        t1.setVisibility(View.GONE);
                    else {
                        t1.setText(pref.getString("nuevamascosas", ""));
                        t1.setVisibility(View.VISIBLE);
                    }

                    t1 = (TextView) findViewById(R.id.arbitro);
                    LinearLayout layoutarbitro = (LinearLayout) findViewById(R.id.layout_arbitro);


                    // With no referee stored the whole row disappears; otherwise the text follows
                    // the mostrarArbitro toggle.
                    if (pref.getString("arbitro", "").equals("")) {
                        layoutarbitro.setVisibility(View.GONE);
                    }
                    else {
                        t1.setText(mostrarArbitro ? pref.getString("arbitro", "") : "");
                        layoutarbitro.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch(ArrayIndexOutOfBoundsException e){
                // Clearing the stored answer keeps inicializa from redrawing the same malformed
                // data.
                SharedPreferences.Editor editor = getSharedPreferences("widgetnuevo", 0).edit();
                editor.putString("datospartido","");
                editor.apply();
            }
        }
        // Runs whether or not anything was drawn, keeping the icon in step.
        miraSiFuniculiActivado();
    }

    /**
     * Opens MainConfig through activityResultLauncher so that an OK result redraws the screen and
     * the widgets.
     */
    public void configura(View v){
        Intent intent= new Intent(this, MainConfig.class);
        activityResultLauncher.launch(intent);
    }

    /**
     * Acts as a toggle: a playing anthem is stopped, released and replaced by a fresh player,
     * because a stopped MediaPlayer cannot start again without being prepared; otherwise playback
     * starts.
     */
    public void himno(View v){
        if( mediaPlayer == null )
            mediaPlayer=MediaPlayer.create(getApplicationContext(), R.raw.himno);
        if(mediaPlayer.isPlaying() ) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=MediaPlayer.create(getApplicationContext(),R.raw.himno);
        }
        else {
            mediaPlayer.start();
        }
    }

    public void tiempo(View view) {
        Intent intencion = new Intent(MainActivity.this, Tiempo.class);
        startActivity(intencion);
    }

    public void ayudaWidget(View view) {
        Intent intencion = new Intent(MainActivity.this, WidgetAyuda.class);
        startActivity(intencion);
    }

    /**
     * Shows why notifications are off. On API 33 and above, a rationale dialog from
     * askNotificationPermission ends the checks; a direct system request returns false, so the
     * checks still run. If the system blocks notifications the settings dialog is shown, otherwise
     * the app-level reasons are checked.
     */
    public void nofuniculi(View view) {
        boolean res1, res2;

        SharedPreferences pref = getSharedPreferences("widgetnuevo",0);
        int versionwidget = Parametros.versionWidget(getApplicationContext());
        res1 = !(Build.VERSION.SDK_INT >= 33 && askNotificationPermission(true));
        if( res1 ) {
            res2 = areNotificationsEnabled();
            if( !res2 ) {
                ponMsgAperturaSettingsAppEnAndroid();
            }
            else {
                miraSiUsuarioQuitoFuniculi(pref, versionwidget);
            }
        }
    }

    /**
     * Offers a button that opens the system details page of the package "es.telnotix.widget",
     * where notifications can be enabled; NEW_TASK is added to the settings intent.
     */
    private void ponMsgAperturaSettingsAppEnAndroid(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.notificaciones));

        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.entrarensettingsandroid));

        // On pressing Settings button
        alertDialog.setPositiveButton(getResources().getString(R.string.app_config), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package", "es.telnotix.widget", null));
                startActivity(intent);
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Shows why notifications are off: no registered id for this version, or sound turned off by
     * the user. Returns true exactly when a message was shown.
     */
    private boolean miraSiUsuarioQuitoFuniculi(SharedPreferences pref, int ver){
        String id;
        boolean res = false;

        id = pref.getString("id"+ver,"");
        if ( id.equals("") ) {
            ponMensaje(getResources().getString(R.string.nofuniculi), getResources().getString(R.string.cade39));
            res = true;
        }
        else{
            SharedPreferences pref2 = getSharedPreferences("servicioRO",0);
            boolean suena = pref2.getBoolean("suena", true);
            if(!suena) {
                ponMensaje(getResources().getString(R.string.nofuniculi), getResources().getString(R.string.nofuniculitxt));
                res = true;
            }
        }
        // Only ever shows the icon; hiding it is left to miraSiFuniculiActivado.
        if(res){
            ImageView text = findViewById(R.id.nomusica);
            text.setVisibility(View.VISIBLE);
        }
        return res;
    }

    /**
     * Code 39 request for match data: device language, and "1" when "soloinfopartidos" is set,
     * else "0". Called from a button with a view and from code with null.
     */
    public void actualiza(View v){
        SharedPreferences pref2 = getSharedPreferences("servicioRO", 0);
        boolean soloinfo = pref2.getBoolean("soloinfopartidos", false);
        ConectaWait2 task = new ConectaWait2(this, 39, Locale.getDefault().getLanguage(), "", soloinfo ? "1" : "0", "", this);
        task.run();
    }

    /**
     * A new dialog is created on each call and closes on Ok or back, since a null button listener
     * only dismisses it.
     */
    private void ponMensaje(String titulo, String mensaje){
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setMessage(mensaje);
        alertDialog.setTitle(titulo);
        alertDialog.setButton("Ok", (DialogInterface.OnClickListener) null);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }


    /**
     * Hides the icon first, then shows it if any of three checks fails: an id stored for this
     * widget version, "suena" enabled in "servicioRO" (default true), and notifications allowed by
     * the system.
     */
    private void miraSiFuniculiActivado(){
        SharedPreferences pref= getSharedPreferences("widgetnuevo",0);
        boolean activa;

        ImageView text = findViewById(R.id.nomusica);
        text.setVisibility(View.GONE);

        activa = !pref.getString("id" + Parametros.versionWidget(getApplicationContext()), "").equals("");

        if( !activa ){
            text.setVisibility(View.VISIBLE);
        }
        else{
            pref= getSharedPreferences("servicioRO",0);
            activa = pref.getBoolean("suena", true);
            if( !activa ){
                text.setVisibility(View.VISIBLE);
            }
        }
        // añadimos comprobacion de que la app tambien está habilitada en android.
        if( !areNotificationsEnabled() ){
            text.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Redraws the stored answer, refreshes the icon and registers both receivers once;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching them.
     */
    private void inicializa(){
        SharedPreferences pref= getSharedPreferences("widgetnuevo",0);
        if( !pref.getString("datospartido", "").equals("") )
            CompilaValores(pref.getString("datospartido", ""), false);

        miraSiFuniculiActivado();

        if( !isReceiverRegistrado ) {
            gcmFilter = new IntentFilter();
            gcmFilter.addAction("GCM_RECEIVED_ACTION");
            gcmFilterRegistrado = new IntentFilter();
            gcmFilterRegistrado.addAction("GCM_REGISTRADO");
            ContextCompat.registerReceiver(this, gcmReceiver, gcmFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, gcmReceiverRegistrado, gcmFilterRegistrado, ContextCompat.RECEIVER_NOT_EXPORTED);
            isReceiverRegistrado = true;
        }
    }

    /**
     * Only RESULT_OK triggers work: stored data is redrawn with the new settings, the widgets get
     * an update broadcast and the icon is rechecked.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    SharedPreferences pref= getSharedPreferences("widgetnuevo",0);
                    String textoguardado = pref.getString("datospartido", "");
                    if(!textoguardado.equals("")) PonValores(pref.getString("datospartido", ""));

                    Intent intencion = new Intent(MainActivity.this, MiWidget.class);
                    intencion.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MiWidget.class));
                    intencion.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intencion);

                    miraSiFuniculiActivado();
                }
            }
        });

    /**
     * Below API 33 it does nothing and returns false. A granted permission hides the icon. When a
     * rationale is due it returns true, even if the dialog is held back by the counter; otherwise
     * the system permission request is launched directly and false is returned.
     */
    private boolean askNotificationPermission(boolean forzarpedirpermiso) {
        boolean ventanaactiva = false;
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ImageView text = findViewById(R.id.nomusica);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                text.setVisibility(View.GONE);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                ventanaactiva = true;

                text.setVisibility(View.VISIBLE);
                SharedPreferences pref= getSharedPreferences("widgetnuevo",0);
                boolean mostrarpregunta = true;
                // The counter defaults to 0, so the first call reads -1, shows the dialog and
                // stores 100; each later call decrements and stores the value, and the call that
                // reads 1 reaches 0 and shows it again. The dialog therefore appears once per 100
                // calls unless forzarpedirpermiso forces it.
                int cuenta = pref.getInt("cuentapediractivarnotif", 0);
                cuenta--;
                if(cuenta<=0 || forzarpedirpermiso){
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("cuentapediractivarnotif", 100);
                    editor.apply();
                }
                else {
                    mostrarpregunta = false;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("cuentapediractivarnotif", cuenta);
                    editor.apply();
                }

                if(mostrarpregunta) {
                    AlertDialog.Builder constructor = new AlertDialog.Builder(this);
                    constructor.setView(LayoutInflater.from(this).inflate(R.layout.pregunta_activar_notificaciones, null));

                    constructor.setTitle(getResources().getString(R.string.notificaciones));
                    constructor.setPositiveButton(getResources().getString(R.string.permitirnotificaciones), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nos sale ventana emergente para activar las notificaciones:
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    });
                    constructor.setNegativeButton(getResources().getString(R.string.nogracias), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            actualiza(null);

                            // Declining still refreshes the data, then closes the dialog held in
                            // the field.
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog = constructor.create();
                    alertDialog.show();
                }
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        return ventanaactiva;
    }

    /**
     * Reports whether the system lets the app post notifications; nofuniculi,
     * sendRegistrationToServer and miraSiFuniculiActivado rely on it. From API 26 it asks the
     * platform NotificationManager, before that the compat helper.
     */
    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            return mNotificationManager.areNotificationsEnabled();
        }else{
            NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(this);
            return mNotificationManagerCompat.areNotificationsEnabled();
        }
    }
}
