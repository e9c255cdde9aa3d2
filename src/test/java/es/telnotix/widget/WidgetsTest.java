package es.telnotix.widget;

import static es.telnotix.widget.ServidorPrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWidgets.class)
public class WidgetsTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void prepara() throws Exception {
        arranca();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Gives null rather than failing when the view is absent, because the widget's layout changes
     * between match, wide and news states.
     */
    private String texto(int widget, int id) {
        TextView t = widgets.getViewFor(widget).findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    private int visible(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id).getVisibility();
    }

    private void recibe(int widget, Intent intent) {
        // Calls the provider's onReceive as the system would, with the widget's id attached as an
        // extra.
        widgets.getAppWidgetProviderFor(widget).onReceive(app, intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
    }

    // Toca esa vista del widget y deja que llegue su PendingIntent
    private void toca(int widget, int id) {
        widgets.getViewFor(widget).findViewById(id).performClick();
        // The click only queues its PendingIntent; idling the main looper delivers it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lo que abre el toque en esa vista del widget
    private String abre(int widget, int id) {
        toca(widget, id);
        // getNextStartedActivity consumes the started activity, so each call sees only the screen
        // its own tap opened.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void partidoEstrechoYAnchoYNoticia() throws Exception {
        // createWidget runs the provider's update, but the data arrives asynchronously from the
        // server, so the first check waits. The narrow layout shows short names ("RO", "SDG") and
        // hides the background.
        int id = widgets.createWidget(MiWidget.class, R.layout.main);
        assertTrue(espera(() -> "RO".equals(texto(id, R.id.id_equipocasa_texto))));
        assertEquals("SDG", texto(id, R.id.id_equipofuera_texto));
        assertEquals("2-1", texto(id, R.id.id_resultado));
        assertEquals(View.VISIBLE, visible(id, R.id.id_balon));
        assertFalse(texto(id, R.id.id_fecha).isEmpty());
        assertEquals(View.GONE, visible(id, R.id.backgroundImage));

        Bundle opciones = new Bundle();
        // A minimum width of 400 switches the widget to its wide layout. It shows full team names,
        // stores "widgetancho" as true, shows the background and leaves "home02.png" in the app's
        // files folder.
        opciones.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        recibe(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, opciones));
        assertTrue(espera(() -> "Real Oviedo".equals(texto(id, R.id.id_equipocasa_texto))));
        assertTrue(preferencias("widgetnuevo").getBoolean("widgetancho", false));
        assertEquals(View.VISIBLE, visible(id, R.id.backgroundImage));
        assertTrue(espera(() -> new File(app.getFilesDir(), "home02.png").exists()));

        // Writes into the server's temporary data copy. When noticias.txt has a line and the
        // request is not for matches only, action 38 answers with that line, so the next update
        // shows the news text.
        escribe("noticias.txt", "1,Entradas a la venta para el derbi,home01.png\n");
        recibe(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertTrue(espera(() -> "Entradas a la venta para el derbi".equals(texto(id, R.id.id_texto))));

        // Enabling resets state: the layout with the refresh button comes back and "widgetancho"
        // is false. "fechapartido" is stored as "" rather than removed, as the default "x" would
        // show.
        recibe(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertTrue(espera(() -> widgets.getViewFor(id).findViewById(R.id.actualizaid) != null));
        assertFalse(preferencias("widgetnuevo").getBoolean("widgetancho", true));
        assertEquals("", preferencias("servicioRO").getString("fechapartido", "x"));
    }

    @Test
    public void botonesDelSegundoWidget() throws Exception {
        int partido = widgets.createWidget(MiWidget.class, R.layout.main);
        assertTrue(espera(() -> "2-1".equals(texto(partido, R.id.id_resultado))));
        // The second widget starts with its refresh button hidden and its spinner showing.
        int id = widgets.createWidget(MiWidget2.class, R.layout.main);
        assertEquals(View.GONE, visible(id, R.id.actualizaid));
        assertEquals(View.VISIBLE, visible(id, R.id.progress_bar));

        // actualizar pone la rueda en el widget del partido hasta que llegan los datos
        para();
        // With the server stopped, refresh can't finish, so the match widget keeps the spinner.
        // After arranca, a second tap loads the data again.
        toca(id, R.id.actualizaid);
        assertTrue(espera(() -> widgets.getViewFor(partido).findViewById(R.id.progress_bar) != null));
        assertEquals(View.VISIBLE, visible(partido, R.id.progress_bar));
        arranca();
        toca(id, R.id.actualizaid);
        assertTrue(espera(() -> "2-1".equals(texto(partido, R.id.id_resultado))));

        // la rueda solo se quita pasados 12 s desde la ultima actualizacion
        toca(id, R.id.progress_bar);
        // Tapping the spinner at once leaves the result alone. Setting "tiempoactualiza" to 13 s
        // ago, past the 12 s limit, lets the next tap swap the spinner back for the refresh
        // button.
        assertEquals("2-1", texto(partido, R.id.id_resultado));
        preferencias("widgetnuevo").edit().putLong("tiempoactualiza", System.currentTimeMillis() - 13000).commit();
        toca(id, R.id.progress_bar);
        assertEquals(View.VISIBLE, visible(partido, R.id.actualizaid));
        assertEquals(View.GONE, visible(partido, R.id.progress_bar));

        List<MediaPlayer> creados = new ArrayList<>();
        // The listener collects every MediaPlayer the app creates. Playback works because arranca
        // gives each sound a 1 s duration.
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> creados.add(mp));
        toca(id, R.id.himnoid);
        assertTrue(creados.get(0).isPlaying());

        assertEquals(MainActivity.class.getName(), abre(id, R.id.configid));
        assertEquals(NoSuena.class.getName(), abre(id, R.id.nosuenaid));
        assertEquals(Tiempo.class.getName(), abre(id, R.id.tiempoid));
        assertEquals(MainActivity.class.getName(), abre(id, R.id.todopanelid));
        // Once "id4" holds a value and the widget is redrawn by an update, the config button opens
        // WidgetConfig instead of the main screen.
        preferencias("widgetnuevo").edit().putString("id4", "registrado").commit();
        recibe(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertEquals(WidgetConfig.class.getName(), abre(id, R.id.configid));
    }

    @Test
    public void avisoDeQueNoSuena() throws Exception {
        // The sound button sent while not registered shows an error toast with the text of cade39.
        app.sendBroadcast(new Intent(MiWidget2.SOUND_BUTTON).setClass(app, MiWidget2.class));
        assertTrue(espera(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Error: " + app.getString(R.string.cade39), ShadowToast.getTextOfLatestToast());
        preferencias("widgetnuevo").edit().putString("id4", "registrado").commit();
        preferencias("servicioRO").edit().putBoolean("suena", false).commit();
        app.sendBroadcast(new Intent(MiWidget2.SOUND_BUTTON).setClass(app, MiWidget2.class));
        // Waiting for a count of 2 makes sure the second toast is checked. Once registered with
        // "suena" false, that toast shows the nofuniculi and nofuniculitxt texts.
        assertTrue(espera(() -> ShadowToast.shownToastCount() == 2));
        assertEquals(app.getString(R.string.nofuniculi) + ": " + app.getString(R.string.nofuniculitxt),
                ShadowToast.getTextOfLatestToast());
    }
}
