package es.telnotix.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import servidor.Servidor;

/**
 * Starts the server stand-in of stubs/ on a free port with a fresh copy of stubs/datos, and sends the
 * app's requests to it through the JVM's proxy settings.
 */
public class ServidorPrueba {

    private static Servidor servidor;
    private static HttpServer fijo;
    static File datos;

    public static Servidor arranca() throws IOException {
        // Stops any server left by an earlier test first, so each test gets its own.
        para();
        // A fresh copy for each test, so escribe never changes stubs/datos or a later test.
        datos = Files.createTempDirectory("datos").toFile();
        Path origen = Path.of("stubs/datos");
        try (Stream<Path> rutas = Files.walk(origen)) {
            // Files.walk gives the folder itself first, and it resolves to datos, which already
            // exists, hence REPLACE_EXISTING. Folders come before their files.
            for (Path r : (Iterable<Path>) rutas::iterator)
                Files.copy(r, datos.toPath().resolve(origen.relativize(r).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0 lets the system pick a free port.
        servidor = new Servidor(0, datos);
        // These properties route only plain http URLs. Https requests do not go through the
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(servidor.puerto()));
        // los sonidos de res/raw duran un segundo para el MediaPlayer de Robolectric
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return servidor;
    }

    public static void para() {
        if (servidor != null) servidor.para();
        servidor = null;
        if (fijo != null) fijo.stop(0);
        fijo = null;
    }

    // En lugar del de stubs/, un servidor que pasa cada peticion a ese manejador: para las
    // respuestas que aquel no da (un token siempre no valido, una descarga que se hace esperar)
    public static void fijo(HttpHandler manejador) throws IOException {
        para();
        fijo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fijo.createContext("/", manejador);
        fijo.start();
        // Keeps the proxy host set by arranca, so arranca must have run first.
        System.setProperty("http.proxyPort", Integer.toString(fijo.getAddress().getPort()));
    }

    public static void responde(HttpExchange h, byte[] cuerpo) throws IOException {
        // In HttpServer a zero length here means a chunked body, not an empty one.
        h.sendResponseHeaders(200, cuerpo.length);
        h.getResponseBody().write(cuerpo);
        h.close();
    }

    public static void escribe(String fichero, String texto) throws IOException {
        Files.writeString(new File(datos, fichero).toPath(), texto);
    }

    public static SharedPreferences preferencias(String nombre) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, 0);
    }

    // Abre la pantalla principal y espera a que el servidor acepte el registro del movil
    public static ActivityController<MainActivity> registraMovil() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration counts as done once id4 is not empty. The espera result is ignored, so this
        // returns after 15 s anyway.
        espera(() -> !preferencias("widgetnuevo").getString("id4", "").isEmpty());
        return c;
    }

    public static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Mensaje del ultimo dialogo abierto
    public static String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Pulsa el boton de la pantalla que lleva ese texto
    public static void pulsa(Activity a, int texto) {
        ArrayList<View> vistas = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(vistas, a.getString(texto), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with that text. If no view has it, get(0) throws.
        vistas.get(0).performClick();
    }

    // Deja correr el hilo principal hasta que se cumple la condicion (o 15 s)
    public static boolean espera(BooleanSupplier hecho) throws InterruptedException {
        long fin = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fin) {
            // Runs what other threads posted to the main thread. The sleep lets them work between
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
