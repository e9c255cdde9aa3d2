/*
 * Robolectric tests of the app's secondary screens and of crest loading. They cover goals of other
 * teams and of the Oviedo B, the two results lists, the match weather, help, the why-no-sound and
 * manufacturer battery screens, the notification problems screen, the image from a push, and
 * Tildes.PonEscudo. Each test starts from arranca(). Screens that save choices are run twice, and
 * the second copy must show what the first stored. The helper imagen tells a picture built from a
 * bundled resource apart from one decoded from bytes, which is how the crest and push-image tests
 * see that a download arrived.
 */
package es.telnotix.widget;

import static es.telnotix.widget.ServidorPrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    @Before
    public void prepara() throws Exception {
        arranca();
    }

    // Id del recurso del que sale la imagen, o -1 si es un bitmap descargado
    private static int imagen(ImageView v) {
        // Robolectric keeps the resource id a drawable was created from; a bitmap made from bytes
        // has none and gives -1.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void golesDeOtrosEquipos() throws Exception {
        registraMovil();
        GolesOtros g = Robolectric.buildActivity(GolesOtros.class).setup().get();
        TableLayout tabla = g.findViewById(R.id.milinearlayout);
        // Once loaded, the table holds four rows with Racing in row 1. Clicking that row and
        // accepting brings an alert whose skip box, when checked, stores mostrarotravez as "no".
        assertTrue(espera(() -> tabla.getChildCount() == 4));
        View racing = tabla.getChildAt(1);
        assertEquals("Racing", ((TextView) racing.findViewById(R.id.equipo)).getText().toString());
        racing.findViewById(R.id.linearfilagolesotros).performClick();
        g.findViewById(R.id.aceptarresul).performClick();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) aviso.findViewById(R.id.skip)).setChecked(true);
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(espera(g::isFinishing));
        assertEquals("no", preferencias("widgetnuevo").getString("mostrarotravez", ""));

        GolesOtros otra = Robolectric.buildActivity(GolesOtros.class).setup().get();
        TableLayout tabla2 = otra.findViewById(R.id.milinearlayout);
        assertTrue(espera(() -> tabla2.getChildCount() == 4));
        // The second screen must show Racing's toggle still on and row 0 off, and with the alert
        // skipped, its accept button finishes directly.
        assertTrue(((ToggleButton) tabla2.getChildAt(1).findViewById(R.id.togglebutton)).isChecked());
        assertFalse(((ToggleButton) tabla2.getChildAt(0).findViewById(R.id.togglebutton)).isChecked());
        otra.findViewById(R.id.aceptarresul).performClick();
        assertTrue(espera(otra::isFinishing));
    }

    @Test
    public void movilDesconocidoNoGuardaGoles() throws Exception {
        GolesOtros g = Robolectric.buildActivity(GolesOtros.class).setup().get();
        // Unregistered, the accept button is hidden and the noregistrado message is already up
        // right after setup, with no wait.
        assertEquals(View.GONE, g.findViewById(R.id.aceptarresul).getVisibility());
        assertEquals(g.getString(R.string.noregistrado), mensaje());
    }

    @Test
    public void golesDelOviedoB() throws Exception {
        registraMovil();
        GolesOviedoB b = Robolectric.buildActivity(GolesOviedoB.class).setup().get();
        assertTrue(espera(() -> texto(b, R.id.textoliga).startsWith("El Oviedo B juega")));
        CheckBox marca = b.findViewById(R.id.checkmusicaovb);
        // The box starts unchecked; after accepting with it checked, a new screen must read the
        // choice back as checked.
        assertFalse(marca.isChecked());
        marca.setChecked(true);
        b.findViewById(R.id.aceptarresul).performClick();
        assertTrue(espera(b::isFinishing));
        GolesOviedoB otra = Robolectric.buildActivity(GolesOviedoB.class).setup().get();
        assertTrue(espera(() -> ((CheckBox) otra.findViewById(R.id.checkmusicaovb)).isChecked()));
    }

    @Test
    public void resultadosYResultadosDelB() throws Exception {
        // No registration is needed here. Resultados lists three matches, the first a finished
        // Zaragoza 0-1 with the ball icon hidden, and the query counter reads 1.
        Resultados r = Robolectric.buildActivity(Resultados.class).setup().get();
        TableLayout tabla = r.findViewById(R.id.milinearlayout);
        assertTrue(espera(() -> tabla.getChildCount() == 3));
        View fila = tabla.getChildAt(0);
        assertEquals("Zaragoza", ((TextView) fila.findViewById(R.id.equipo_casa)).getText().toString());
        assertEquals("0-1", ((TextView) fila.findViewById(R.id.id_resultado)).getText().toString());
        assertEquals("Finalizado", ((TextView) fila.findViewById(R.id.estadopartidoid)).getText().toString());
        assertEquals(View.GONE, fila.findViewById(R.id.id_balon).getVisibility());
        assertEquals("Consultas de resultados: 1", texto(r, R.id.consultasid));

        Resultadosb b = Robolectric.buildActivity(Resultadosb.class).setup().get();
        // Resultadosb starts Resultados with its own intent. Building Resultados from that intent
        // gives the B list of one match, and the counter goes on to 2.
        Intent lista = shadowOf(b).getNextStartedActivity();
        Resultados rb = Robolectric.buildActivity(Resultados.class, lista).setup().get();
        TableLayout tablab = rb.findViewById(R.id.milinearlayout);
        assertTrue(espera(() -> tablab.getChildCount() == 1));
        assertEquals("Covadonga", ((TextView) tablab.getChildAt(0).findViewById(R.id.equipo_fuera)).getText().toString());
        assertEquals("Consultas de resultados: 2", texto(rb, R.id.consultasid));
    }

    @Test
    public void tiempoDelPartidoEnCelsiusYFahrenheit() throws Exception {
        MainActivity m = registraMovil().get();
        // Tiempo takes the match from the datospartido stored by the main screen, so the test
        // waits for it to be written first.
        assertTrue(espera(() -> !preferencias("widgetnuevo").getString("datospartido", "").isEmpty()));
        Tiempo t = Robolectric.buildActivity(Tiempo.class).setup().get();
        assertEquals("Real Oviedo - Sporting de Gijón", texto(t, R.id.partidoid));
        assertEquals("Sunny", texto(t, R.id.prediccionid));
        assertEquals(R.drawable.soleado, imagen(t.findViewById(R.id.iconoid)));
        assertEquals("14°C", texto(t, R.id.temperaturaid));
        t.findViewById(R.id.celsiusfaren).performClick();
        // 14 °C becomes 14 × 9 / 5 + 32 = 57.2, shown as 57°F. The button then names the other
        // unit, Celsius, and a new Tiempo screen keeps Fahrenheit.
        assertEquals("57°F", texto(t, R.id.temperaturaid));
        Tiempo otra = Robolectric.buildActivity(Tiempo.class).setup().get();
        assertEquals("57°F", texto(otra, R.id.temperaturaid));
        assertEquals("Celsius", texto(otra, R.id.celsiusfaren));
    }

    @Test
    public void ayudaConEnlaceDeCorreo() {
        WidgetAyuda a = Robolectric.buildActivity(WidgetAyuda.class).setup().get();
        // The help text must carry a mailto link as a URLSpan; only the first span is checked.
        Spanned correo = (Spanned) ((TextView) a.findViewById(R.id.widgetayuda6id)).getText();
        URLSpan[] enlaces = correo.getSpans(0, correo.length(), URLSpan.class);
        assertEquals("mailto:soporte@widgetapp.example", enlaces[0].getURL());
    }

    @Test
    public void porQueNoSuena() {
        NoSuena n = Robolectric.buildActivity(NoSuena.class).setup().get();
        // With no id stored, NoSuena shows cade40. With a value such as "registrado" in id4 and
        // suena false, it shows nofuniculitxtwidget instead.
        assertEquals(n.getString(R.string.cade40), texto(n, R.id.textoid));
        preferencias("widgetnuevo").edit().putString("id4", "registrado").commit();
        preferencias("servicioRO").edit().putBoolean("suena", false).commit();
        n = Robolectric.buildActivity(NoSuena.class).setup().get();
        assertEquals(n.getString(R.string.nofuniculitxtwidget), texto(n, R.id.textoid));
    }

    @Test
    public void avisoDeBateriaEnHuaweiYSony() {
        for (String fabricante : new String[]{"HUAWEI", "Sony"}) {
            // Build.MANUFACTURER is set by reflection. "HUAWEI" and "Sony" both match because
            // PonAvisoBateria lowercases it, and NoSuenaHW must show the matching title and the
            // text passed in quetexto.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", fabricante);
            MainConfig c = Robolectric.buildActivity(MainConfig.class).setup().get();
            pulsa(c, R.string.nollegannotificaciones);
            Intent i = shadowOf(c).getNextStartedActivity();
            assertEquals(NoSuenaHW.class.getName(), i.getComponent().getClassName());
            NoSuenaHW hw = Robolectric.buildActivity(NoSuenaHW.class, i).setup().get();
            boolean huawei = fabricante.equals("HUAWEI");
            assertEquals(hw.getString(huawei ? R.string.mensajehw : R.string.mensajeSony), hw.getTitle().toString());
            assertEquals(hw.getString(huawei ? R.string.textohuawei : R.string.textosony), texto(hw, R.id.textoid));
        }
    }

    @Test
    public void problemasConLasNotificaciones() throws Exception {
        ProblemasNotificaciones p = Robolectric.buildActivity(ProblemasNotificaciones.class).setup().get();
        CheckBox bandeja = p.findViewById(R.id.checknotificationtray);
        // Unregistered, the click ends in an alert and the box returns to unchecked but stays
        // enabled; after registering, the same click stores checknotificationtray as true.
        bandeja.performClick();
        assertTrue(espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertFalse(bandeja.isChecked());
        assertTrue(bandeja.isEnabled());

        registraMovil();
        bandeja.performClick();
        assertTrue(espera(() -> preferencias("widgetnuevo").getBoolean("checknotificationtray", false)));
        assertTrue(bandeja.isChecked());

        // nollegasonido opens the app notification settings for this package, and
        // nollegannotificaciones opens the battery request.
        pulsa(p, R.string.nollegasonido);
        Intent ajustes = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.getAction());
        assertEquals("es.telnotix.widget", ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        pulsa(p, R.string.nollegannotificaciones);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(p).getNextStartedActivity().getAction());
    }

    @Test
    public void imagenDeUnPush() throws Exception {
        // The image named in the extras is loaded as a bitmap, so the wait is for a non-resource
        // drawable, and the decoded picture must be 96 pixels wide. Without an image extra, the
        // screen finishes at once.
        Intent i = new Intent().putExtra("titulo", "Gol").putExtra("cuerpo", "Gol de Borja").putExtra("image", "foto.png");
        PonImagen p = Robolectric.buildActivity(PonImagen.class, i).setup().get();
        assertEquals("Gol", p.getTitle().toString());
        assertEquals("Gol de Borja", texto(p, R.id.id_texto));
        ImageView imagen = p.findViewById(R.id.imagen);
        assertTrue(espera(() -> imagen(imagen) == -1));
        assertEquals(96, imagen.getDrawable().getIntrinsicWidth());

        PonImagen sin = Robolectric.buildActivity(PonImagen.class, new Intent().putExtra("titulo", "Aviso")).setup().get();
        assertTrue(sin.isFinishing());
    }

    @Test
    public void escudoDescargadoUnaVezYLuegoDelFichero() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView v = new ImageView(a);
        new Tildes().PonEscudo("Racing", a.getApplicationContext(), null, 0, v, a);
        // The first call shows the unknown placeholder, then a downloaded bitmap that is also
        // saved as racing.png.
        assertEquals(R.drawable.unknown, imagen(v));
        assertTrue(espera(() -> imagen(v) == -1));
        assertTrue(new File(a.getFilesDir(), "racing.png").exists());

        // With the server copy deleted, a second call must show the saved file at once, with no
        // wait. "Real Oviedo tshirt" with the two extra flags comes from the bundled
        // realoviedotshirt drawable.
        new File(datos, "escudos/racing.png").delete();
        ImageView otra = new ImageView(a);
        new Tildes().PonEscudo("Racing", a.getApplicationContext(), null, 0, otra, a);
        assertEquals(-1, imagen(otra));
        new Tildes().PonEscudo("Real Oviedo tshirt", a.getApplicationContext(), null, 0, otra, a, true, false);
        assertEquals(R.drawable.realoviedotshirt, imagen(otra));
    }

    @Test
    public void escudoSoloTerminadoCuandoSeHaDescargado() throws Exception {
        // The crest bytes are read before the handler is set; the handler then holds every answer
        // until the latch is released, for at most 20 seconds.
        byte[] png = Files.readAllBytes(new File(datos, "escudos/racing.png").toPath());
        CountDownLatch suelta = new CountDownLatch(1);
        fijo(h -> {
            try {
                suelta.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            responde(h, png);
        });
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView v = new ImageView(a);
        Tildes tildes = new Tildes();
        tildes.PonEscudo("Racing", a.getApplicationContext(), null, 0, v, a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of main-looper time the download is still held, so getTerminado must be
        // false.
        assertFalse(tildes.getTerminado());
        suelta.countDown();
        // Each poll idles the main looper for half a second, so work posted back to it can run
        // before getTerminado is read.
        assertTrue(espera(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return tildes.getTerminado();
        }));
        assertTrue(espera(() -> imagen(v) == -1));
    }
}
