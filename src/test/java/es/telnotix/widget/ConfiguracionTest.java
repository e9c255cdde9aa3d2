/*
 * Robolectric tests of the two settings screens, MainConfig and WidgetConfig. Each test builds a
 * screen, clicks its controls and checks the result code, the stored "servicioRO" preferences, the
 * alert text and the intents started. Every test begins from arranca(). Only the tests that call
 * registraMovil() expect a save to succeed; the others check the refusal shown to an unregistered
 * phone. Steps that do not complete within the click are checked through espera, while the cancel
 * path is checked straight away.
 */
package es.telnotix.widget;

import static es.telnotix.widget.ServidorPrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    @Before
    public void prepara() throws Exception {
        arranca();
    }

    @Test
    public void guardaLosAjustesEnElServidor() throws Exception {
        // Registering is the only difference from movilDesconocidoNoGuarda, which makes the same
        // clicks and must see the save refused.
        registraMovil();
        MainConfig c = Robolectric.buildActivity(MainConfig.class).setup().get();
        ((CheckBox) c.findViewById(R.id.soloinfopartidos)).setChecked(true);
        ((Spinner) c.findViewById(R.id.colorgolid)).setSelection(3);
        c.findViewById(R.id.checkmusica).performClick();
        c.findViewById(R.id.botonservicioid).performClick();
        // The screen does not finish within the click, so the test waits for isFinishing before
        // reading the result code.
        assertTrue(espera(c::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        SharedPreferences p = preferencias("servicioRO");
        // Each default passed here is the opposite of the expected value, so a key that was never
        // written fails the test: suena must read false, and colorgol must read 3, the position
        // chosen with setSelection(3).
        assertFalse(p.getBoolean("suena", true));
        assertTrue(p.getBoolean("soloinfopartidos", false));
        assertEquals(3, p.getInt("colorgol", 0));
    }

    @Test
    public void movilDesconocidoNoGuarda() throws Exception {
        MainConfig c = Robolectric.buildActivity(MainConfig.class).setup().get();
        c.findViewById(R.id.checkmusica).performClick();
        c.findViewById(R.id.botonservicioid).performClick();
        // Without registering, the save ends in an alert with the noregistrado text, the save
        // button is hidden, and suena still reads its default true, so nothing was stored.
        assertTrue(espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(c.getString(R.string.noregistrado), mensaje());
        assertEquals(View.GONE, c.findViewById(R.id.botonservicioid).getVisibility());
        assertTrue(preferencias("servicioRO").getBoolean("suena", true));
    }

    @Test
    public void cancelarNoCambiaNada() throws Exception {
        MainConfig c = Robolectric.buildActivity(MainConfig.class).setup().get();
        c.findViewById(R.id.checkmusica).performClick();
        c.findViewById(R.id.denegarservicioid).performClick();
        // Cancel finishes at once with RESULT_CANCELED, and contains("suena") being false shows
        // that the toggled box was not written either.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        assertFalse(preferencias("servicioRO").contains("suena"));
    }

    @Test
    public void configuracionDelWidgetDevuelveSuId() throws Exception {
        // Widget id 7 must come back in the result intent, since the result of a widget
        // configuration screen carries that id.
        Intent i = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetConfig w = Robolectric.buildActivity(WidgetConfig.class, i).setup().get();
        w.findViewById(R.id.botonservicioid).performClick();
        assertTrue(espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(w.getString(R.string.noregistrado), mensaje());

        registraMovil();
        // The same intent is reused after registering, so the refusal above and the success below
        // differ only in registration.
        w = Robolectric.buildActivity(WidgetConfig.class, i).setup().get();
        ((CheckBox) w.findViewById(R.id.checksonidocorto)).setChecked(true);
        w.findViewById(R.id.botonservicioid).performClick();
        assertTrue(espera(w::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertEquals(7, shadowOf(w).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(preferencias("servicioRO").getBoolean("sonidocorto", false));
    }

    @Test
    public void pitidoSonidoYEscudos() throws Exception {
        List<MediaPlayer> creados = new ArrayList<>();
        // The listener collects every MediaPlayer the screen creates, so the first one, made by
        // the click on checksonidocorto, can be checked as playing.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> creados.add(mp));
        MainConfig c = Robolectric.buildActivity(MainConfig.class).setup().get();
        c.findViewById(R.id.checksonidocorto).performClick();
        assertTrue(creados.get(0).isPlaying());

        c.findViewById(R.id.checkmusica).performClick();
        // One click on checkmusica hides the short-sound and notification-problem options, and a
        // second click shows the short-sound option again.
        assertEquals(View.GONE, c.findViewById(R.id.checksonidocorto).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.problemasnotificaciones).getVisibility());
        c.findViewById(R.id.checkmusica).performClick();
        assertEquals(View.VISIBLE, c.findViewById(R.id.checksonidocorto).getVisibility());

        File escudo = new File(c.getFilesDir(), "racing.png");
        // An empty racing.png is put in the files dir; recargaescudos must delete it and show the
        // msgrecargaescudos toast.
        assertTrue(escudo.createNewFile());
        pulsa(c, R.string.recargaescudos);
        assertFalse(escudo.exists());
        assertEquals(c.getString(R.string.msgrecargaescudos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void botonesAOtrasPantallas() throws Exception {
        for (Class<? extends Activity> pantalla : List.of(MainConfig.class, WidgetConfig.class)) {
            // Both screens get the same intent with widget id 3, which WidgetConfig reads; the
            // four buttons must open the same places on either screen.
            Intent i = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
            Activity c = Robolectric.buildActivity(pantalla, i).setup().get();
            pulsa(c, R.string.nollegannotificaciones);
            Intent bateria = shadowOf(c).getNextStartedActivity();
            // The test expects the manufacturer here to be neither Huawei nor Sony, so this button
            // goes straight to the system battery request for this package;
            // avisoDeBateriaEnHuaweiYSony covers the other branch.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
            assertEquals("package:es.telnotix.widget", bateria.getDataString());
            pulsa(c, R.string.problemasnotificaciones);
            assertEquals(ProblemasNotificaciones.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
            pulsa(c, R.string.golesotros);
            assertEquals(GolesOtros.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
            pulsa(c, R.string.golesoviedob);
            assertEquals(GolesOviedoB.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
