package es.telnotix.widget;

import static es.telnotix.widget.ServidorPrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraWidgets.class)
public class PushTest {

    private Application app;
    private MiFCMListenerService servicio;

    @Before
    public void prepara() throws Exception {
        arranca();
        app = RuntimeEnvironment.getApplication();
        servicio = Robolectric.setupService(MiFCMListenerService.class);
    }

    // La notificacion que deja un mensaje con esos datos, y la actividad que abre
    private Notification notifica(Map<String, String> datos, RemoteMessage.Notification aviso) {
        // Finds the posted notification whose text equals the message's body: the notification
        // part's body when there is one, else the data entry "cuerpo". It returns null when no
        // posted notification carries that text.
        servicio.onMessageReceived(new RemoteMessage(datos, aviso));
        String texto = aviso != null ? aviso.getBody() : datos.get("cuerpo");
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (texto.equals(n.extras.getString(Notification.EXTRA_TEXT)))
                return n;
        return null;
    }

    private static Intent abre(Notification n) {
        // A PendingIntent built from several intents opens them with the last one on top, so the
        // last saved intent is the screen the user lands on.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void notificacionPorCanalYDestino() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // A data-only message with the sound "funiculic" and no "mensajeinterno" goes to the
        // "golesoviedo" channel and opens the main screen.
        Notification n = notifica(Map.of("cuerpo", "Gol de Borja", "titulo", "Gol", "sonido", "funiculic"), null);
        assertEquals("golesoviedo", n.getChannelId());
        assertEquals("Gol", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), abre(n).getComponent().getClassName());

        // With "mensajeinterno" set to "golotros", a tap opens Resultados with "esoviedob" set to
        // "0". The next message, with "golb", gives "1" instead, and its sound "mierda" picks the
        // "golescontrario" channel.
        n = notifica(Map.of("cuerpo", "Gol en Zaragoza", "sonido", "corto", "mensajeinterno", "golotros"), null);
        assertEquals("golescorto", n.getChannelId());
        assertEquals(Resultados.class.getName(), abre(n).getComponent().getClassName());
        assertEquals("0", abre(n).getStringExtra("esoviedob"));

        n = notifica(Map.of("cuerpo", "Gol del B", "sonido", "mierda", "mensajeinterno", "golb"), null);
        assertEquals("golescontrario", n.getChannelId());
        assertEquals("1", abre(n).getStringExtra("esoviedob"));

        // An "image" entry makes the tap open PonImagen with that image name, and the expanded
        // notification carries the picture as a bitmap 96 pixels wide.
        n = notifica(Map.of("cuerpo", "Nueva equipacion", "titulo", "Tienda", "sonido", "welcome", "image", "foto.png"), null);
        assertEquals("bienvenida", n.getChannelId());
        assertEquals(PonImagen.class.getName(), abre(n).getComponent().getClassName());
        assertEquals("foto.png", abre(n).getStringExtra("image"));
        assertEquals(96, ((android.graphics.Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // A message with a notification part and empty data lands on the "avisos" channel, and its
        // text is taken from the notification's body.
        n = notifica(Map.of(), new RemoteMessage.Notification("Aviso", "Mañana hay partido", "default"));
        assertEquals("avisos", n.getChannelId());
        assertEquals("Mañana hay partido", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void partidoLlegaALaPantallaYAlWidgetSinServidor() throws Exception {
        MainActivity a = registraMovil().get();
        TextView marcador = a.findViewById(R.id.scorecasaid);
        assertTrue(espera(() -> marcador.getText().toString().equals("2")));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MiWidget.class, R.layout.main);
        // A one-element array, so the lambda below can keep the view it found.
        TextView[] resultado = new TextView[1];
        assertTrue(espera(() -> (resultado[0] = widgets.getViewFor(id).findViewById(R.id.id_resultado)) != null
                && resultado[0].getText().toString().equals("2-1")));

        // Stopping the server means only the push message can bring the new score.
        para();
        // The payload has the same "%BODY%TIEMPO%JORNADA%ARBITRO" shape as the server's answer to
        // action 39. In the body, the third field (3) is the home goals and the fifth (1) the away
        // goals, so screen and widget must move to 3 and "3-1".
        servicio.onMessageReceived(new RemoteMessage(Map.of("mensajeinterno",
                "%0,Real Oviedo,3,Sporting de Gijón,1,,#60#13/12/2026 18:30,@estado5,$Borja$ 12' y 80' - Djuka 33',"
                        + "Racing,Real Oviedo,El Sardinero,#60#20/12/2026 16:15,Liga,2026,Carlos Tartiere%soleado,14,Soleado|Sunny,Despejado,0%17%Pérez"), null));
        assertTrue(espera(() -> marcador.getText().toString().equals("3")));
        assertTrue(espera(() -> (resultado[0] = widgets.getViewFor(id).findViewById(R.id.id_resultado)) != null
                && resultado[0].getText().toString().equals("3-1")));
        // A match-data message only refreshes views; it must not show a notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
