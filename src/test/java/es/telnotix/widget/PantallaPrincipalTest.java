/*
 * Robolectric tests of MainActivity. They cover registering the phone's FCM token, showing the
 * match the server sends, the error dialogs, refreshing, the referee toggle, the background picked
 * every twenty openings, the anthem, the notification checks, a match delivered by broadcast and
 * the buttons to other screens. Each test starts from arranca(). Some tests then change what the
 * server answers before the screen is built: by rewriting a data file with escribe, by calling
 * para, or by a handler set with fijo. The token is kept under "id4" in "widgetnuevo", matching
 * the version 4 that Parametros.versionWidget returns.
 */
package es.telnotix.widget;

import static es.telnotix.widget.ServidorPrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {

    @Before
    public void prepara() throws Exception {
        arranca();
    }

    @Test
    public void registraElMovilYMuestraElPartido() throws Exception {
        MainActivity a = registraMovil().get();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The stored id must be the very token FCM returns, kept under the key "id" plus version
        // 4.
        assertEquals(token, preferencias("widgetnuevo").getString("id4", ""));
        // Only the first field is waited for; the rest are read right after, so they are expected
        // to be filled in the same pass.
        assertTrue(espera(() -> texto(a, R.id.equipocasaid).equals("Real Oviedo")));
        assertEquals("Sporting de Gijón", texto(a, R.id.equipofueraid));
        assertEquals("2", texto(a, R.id.scorecasaid));
        assertEquals("1", texto(a, R.id.scorefueraaid));
        assertEquals("En juego", texto(a, R.id.estadopartidoid));
        assertEquals(View.VISIBLE, a.findViewById(R.id.id_balon).getVisibility());
        assertEquals("Borja 12' y Sebas 40' - Djuka 33'", texto(a, R.id.goleadoresid));
        assertEquals("Racing - Real Oviedo", texto(a, R.id.siguientepartidoid));
        // Only the prefix, the stadium name followed by ". ", is pinned; the rest of that line is
        // not checked.
        assertTrue(texto(a, R.id.siguientefechaid).startsWith("El Sardinero. "));
        assertEquals("Jornada 17", texto(a, R.id.jornada));
        assertEquals("Entradas a la venta en taquilla", texto(a, R.id.mascosas));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tiempo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loadingPanel).getVisibility());
        File escudo = new File(a.getFilesDir(), "realoviedo.png");
        // The crest file name is the team name in lower case without spaces, as these tests
        // expect: "Real Oviedo" gives realoviedo.png, just as "Racing" gives racing.png.
        assertTrue(espera(escudo::exists));
    }

    @Test
    public void sinServidorMuestraElError() throws Exception {
        // para() runs before the screen is built, so the first load fails and must end in the
        // cade4 alert.
        para();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cade4), mensaje());
    }

    @Test
    public void registroRechazadoMuestraCade39() throws Exception {
        // A minimum version of 5 is above the 4 this build reports, so registration is refused:
        // the cade39 alert appears, nothing is stored under id4, and nomusica is shown.
        escribe("servidor.properties", "version_minima=5\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(a.getString(R.string.cade39), mensaje());
        assertEquals("", preferencias("widgetnuevo").getString("id4", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nomusica).getVisibility());
    }

    @Test
    public void tokenNuevoNoValidoSeCambiaPorOtro() throws Exception {
        registraMovil();
        String antes = preferencias("widgetnuevo").getString("id4", "");
        MiFCMListenerService servicio = Robolectric.setupService(MiFCMListenerService.class);
        // Handing the service a token that is not accepted makes the app get another one. The wait
        // needs id4 to change from the first registration, and the new value must be what FCM
        // returns now, never "malo".
        servicio.onNewToken("malo");
        assertTrue(espera(() -> !preferencias("widgetnuevo").getString("id4", "").equals(antes)));
        String ahora = preferencias("widgetnuevo").getString("id4", "");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), ahora);
        assertNotEquals("malo", ahora);
    }

    @Test
    public void tokenSiempreNoValidoSeDejaTrasTresIntentos() throws Exception {
        AtomicInteger altas = new AtomicInteger();
        // Every request gets the answer "idandroid,novalido", and those whose URI holds a=36 are
        // counted as sign-up attempts.
        fijo(h -> {
            if (h.getRequestURI().toString().contains("a=36")) altas.incrementAndGet();
            responde(h, "idandroid,novalido".getBytes());
        });
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(a.getString(R.string.idnovalido), mensaje());
        // Four sign-ups means the first attempt plus three retries, before the app gives up with
        // the idnovalido alert.
        assertEquals(4, altas.get());
    }

    @Test
    public void actualizaYSilbato() throws Exception {
        MainActivity a = registraMovil().get();
        // Waiting for the first score of 2 makes sure the first load is done before the data
        // changes. The file is then rewritten from the copy in datos with goles_local raised from
        // 2 to 3, and actualizar must bring that 3 in.
        assertTrue(espera(() -> texto(a, R.id.scorecasaid).equals("2")));
        escribe("partido.properties", Files.readString(new File(datos, "partido.properties").toPath())
                .replace("goles_local=2", "goles_local=3"));
        pulsa(a, R.string.actualizar);
        assertTrue(espera(() -> texto(a, R.id.scorecasaid).equals("3")));
        // The referee name stays empty until silbato is clicked, and a second click empties it
        // again.
        assertEquals("", texto(a, R.id.arbitro));
        a.findViewById(R.id.silbato).performClick();
        assertEquals("Pérez Martínez", texto(a, R.id.arbitro));
        a.findViewById(R.id.silbato).performClick();
        assertEquals("", texto(a, R.id.arbitro));
    }

    @Test
    public void fondoPedidoCadaVeinteAperturas() throws Exception {
        // With home01.png removed from the data and the counter at 1, this opening is the one that
        // picks a background: home02.png is stored and downloaded, and the counter is set back to
        // 20.
        new File(datos, "camisetas/home01.png").delete();
        preferencias("widgetnuevo").edit().putInt("cuantasaperturas", 1).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(espera(() -> preferencias("widgetnuevo").getString("imagenbackground", "").equals("home02.png")));
        assertEquals(20, preferencias("widgetnuevo").getInt("cuantasaperturas", 0));
        assertTrue(espera(() -> new File(a.getFilesDir(), "home02.png").exists()));
    }

    @Test
    public void himnoSuenaYSePara() throws Exception {
        List<MediaPlayer> creados = new ArrayList<>();
        // The listener records each MediaPlayer made. The first press must play the newest one;
        // the second must leave the earlier one released (state END) and the newest not playing.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> creados.add(mp));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pulsa(a, R.string.himno);
        assertTrue(creados.get(creados.size() - 1).isPlaying());
        pulsa(a, R.string.himno);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(creados.get(creados.size() - 2)).getState());
        assertFalse(creados.get(creados.size() - 1).isPlaying());
    }

    @Test
    public void avisosConNotificacionesApagadas() throws Exception {
        MainActivity a = registraMovil().get();
        // With notifications off, avisos shows entrarensettingsandroid, and its positive button
        // opens the app details settings; that start happens later, so it is waited for.
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        pulsa(a, R.string.avisos);
        assertEquals(a.getString(R.string.entrarensettingsandroid), mensaje());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(espera(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void avisosConElSonidoQuitado() throws Exception {
        MainActivity a = registraMovil().get();
        // With suena false, the avisos button explains with nofuniculitxt and nomusica is shown.
        preferencias("servicioRO").edit().putBoolean("suena", false).commit();
        pulsa(a, R.string.avisos);
        assertEquals(a.getString(R.string.nofuniculitxt), mensaje());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nomusica).getVisibility());
    }

    @Test
    public void avisosSinPermisoExplicaYLoPide() throws Exception {
        // POST_NOTIFICATIONS is denied and the rationale flag set, so avisos first shows a dialog
        // titled notificaciones; its positive button leaves nomusica shown.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pulsa(a, R.string.avisos);
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.notificaciones), shadowOf(pregunta).getTitle().toString());
        pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.nomusica).getVisibility());
    }

    @Test
    public void partidoQueLlegaPorPush() throws Exception {
        MainActivity a = registraMovil().get();
        assertTrue(espera(() -> texto(a, R.id.scorecasaid).equals("2")));
        // The broadcast is limited to the app's own package. Its mensajeinterno carries the same
        // two teams with a home score of 3 and an added goal at 88'.
        Intent push = new Intent("GCM_RECEIVED_ACTION").setPackage(a.getPackageName());
        push.putExtra("gcm", "Gol").putExtra("mensajeinterno",
                "%0,Real Oviedo,3,Sporting de Gijón,1,,#60#13/12/2026 18:30,@estado2,$Borja$ 12' y $Sebas$ 40' 88' - Djuka 33',Racing,Real Oviedo,,#60#20/12/2026 16:15,Liga,2026,Tartiere%soleado,14,Soleado|Sunny,Despejado,0%17%Pérez");
        a.sendBroadcast(push);
        assertTrue(espera(() -> texto(a, R.id.scorecasaid).equals("3")));
        assertTrue(texto(a, R.id.goleadoresid).contains("88'"));
    }

    @Test
    public void botonesAOtrasPantallas() throws Exception {
        MainActivity a = registraMovil().get();
        // tiempo is shown once the match is loaded, so the test waits for it before clicking it.
        assertTrue(espera(() -> a.findViewById(R.id.tiempo).getVisibility() == View.VISIBLE));
        pulsa(a, R.string.app_config);
        Intent config = shadowOf(a).getNextStartedActivity();
        assertEquals(MainConfig.class.getName(), config.getComponent().getClassName());
        a.findViewById(R.id.tiempo).performClick();
        assertEquals(Tiempo.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        pulsa(a, R.string.ayuda);
        assertEquals(WidgetAyuda.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // al volver de la configuracion con RESULT_OK se redibuja con el nuevo estilo de goles
        preferencias("servicioRO").edit().putInt("colorgol", 4).commit();
        // With colorgol 4, the redraw after RESULT_OK writes the home scorers in capitals, "Borja"
        // becoming "BORJA", while the away scorer stays as is; the newest broadcast must then
        // target MiWidget.
        shadowOf(a).receiveResult(config, Activity.RESULT_OK, new Intent());
        assertEquals("BORJA 12' y SEBAS 40' - Djuka 33'", texto(a, R.id.goleadoresid));
        Intent widgets = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(MiWidget.class.getName(), widgets.getComponent().getClassName());
    }
}
