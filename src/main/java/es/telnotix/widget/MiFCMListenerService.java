/*
 * Receives Firebase Cloud Messaging tokens and messages. A new token is rebroadcast inside the app
 * under the action "GCM_REGISTRADO". For a message, fields are read from the notification part
 * first and then from the data part; data values replace notification values, and missing ones
 * become empty strings. A non-empty body produces a system notification whose tap target, channel
 * and sound depend on the "mensajeinterno", "image" and "sonido" values. A non-empty internal
 * value other than "golotros", "golb" or "tarroja" is also rebroadcast as "GCM_RECEIVED_ACTION"
 * and stored under "datosrecibidos" in "widgetnuevo", and every MiWidget is then refreshed.
 */
package es.telnotix.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MiFCMListenerService extends FirebaseMessagingService {

    /**
     * The token is not stored here; it only travels in a broadcast that setPackage limits to this
     * app's own receivers.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);


        Intent intent = new Intent();
        intent.setAction("GCM_REGISTRADO");
        intent.putExtra("idRegistrado", refreshedToken);
        intent.setPackage("es.telnotix.widget");
        getApplicationContext().sendBroadcast(intent);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage != null) {
            Context contexto = getApplicationContext();
            String texto="", internos="", imagen="", sonido="", titulo="";

            // A field that cannot be read keeps its empty value
            try {

                if (remoteMessage.getNotification() != null) {
            
                    texto = remoteMessage.getNotification().getBody();
                    titulo = remoteMessage.getNotification().getTitle();
                    sonido = remoteMessage.getNotification().getSound();

                }
            } catch (Exception e) {

            }

            try {

                // When a data payload exists, its values overwrite the notification values even
                // when a key is absent. For example, a message with a notification body but no
                // "cuerpo" in its data ends with an empty body, so no notification is shown.
                if (remoteMessage.getData() != null && remoteMessage.getData().size() >0) {

                    try {
                        imagen = remoteMessage.getData().get("image");
                    } catch (Exception e) {
                        imagen = "";
                    }

                    internos = remoteMessage.getData().get("mensajeinterno");
                    texto = remoteMessage.getData().get("cuerpo");

                    try {
                        titulo = remoteMessage.getData().get("titulo");
                        sonido = remoteMessage.getData().get("sonido");

                    } catch (Exception e) {

                    }

                }
            } catch (Exception e) {

            }

            // From here on every field is non-null, so the equals checks below need no null tests.
            if (texto == null) texto = "";
            if (internos == null) internos = "";
            if (imagen == null) imagen = "";
            if (sonido == null) sonido = "";
            if (titulo == null) titulo = "";

               
            // An empty body only skips the notification; the internal-message handling further
            // down still runs.
            if (!texto.equals("")) {

                TaskStackBuilder stackBuilder;
                Intent resultIntent;
                PendingIntent resultPendingIntent = null;

                // Goal messages and image messages open a dedicated screen on a back stack;
                // anything else opens MainActivity. When an image is present it takes precedence
                // over the goal type.
                if (internos.equals("golotros") || internos.equals("golb") || !imagen.equals("")) {

                        if (!imagen.equals("")) {

                            resultIntent = new Intent(contexto, PonImagen.class);

                            resultIntent.putExtra("titulo", titulo);
                            resultIntent.putExtra("cuerpo", texto);
                            resultIntent.putExtra("image", imagen);

                        } else {

                            resultIntent = new Intent(contexto, Resultados.class);
                            // Resultados receives "1" for "golb" and "0" for "golotros".
                            resultIntent.putExtra("esoviedob", internos.equals("golb") ? "1" : "0");
                        }

                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    stackBuilder = TaskStackBuilder.create(this);

                    stackBuilder.addNextIntentWithParentStack(resultIntent);

                    // The current time as request code gives each notification its own
                    // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an
                    // earlier one still on screen. The cast keeps only the low 32 bits of the
                    // millisecond count.
                    resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                } else {

                    Intent notificationIntent = new Intent(contexto, MainActivity.class);
                    // A fixed request code of 0 is shared by every such notification; this intent
                    // carries no extras that could be overwritten.
                    resultPendingIntent = PendingIntent.getActivity(contexto, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                }


                NotificationCompat.Builder newNotificationBuilder;
                String idCanal;
                // The defaults and sonidoTmp are used only in the pre-Oreo branch; from Android O
                // the sound and vibration come from whichever channel is chosen below.
                int defaults=NotificationCompat.DEFAULT_VIBRATE |
                        NotificationCompat.DEFAULT_LIGHTS;
                Uri sonidoTmp=null;

                idCanal=getResources().getString(R.string.default_notification_channel_id);

                // "nada" and "default" add the default sound on old versions. Unknown or empty
                // values keep the default channel with vibration and lights only. "nuevot" and
                // "noticia" set a sound but keep the default channel, so from Android O they play
                // that channel's sound.
                if (sonido.equals("nada") || sonido.equals("default")) {
                    // DEFAULT_ALL adds the default sound to vibration and lights on older versions.
                    defaults=NotificationCompat.DEFAULT_ALL;
                } else if (sonido.equals("funiculic")) {
                // An android.resource URI built from the package name and the raw resource id
                // addresses a sound bundled in the app.
                sonidoTmp=Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.funicu2);
                    idCanal=getResources().getString(R.string.goles_oviedo_channel_id);
                } else if (sonido.equals("corto")) {
                    sonidoTmp=Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.corto);
                    idCanal=getResources().getString(R.string.goles_corto_channel_id);
                } else if (sonido.equals("mierda")) {
                    sonidoTmp=Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.mierda);
                    idCanal=getResources().getString(R.string.goles_contrario_channel_id);
                } else if (sonido.equals("welcome")) {
                    sonidoTmp=Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.welcome);
                    idCanal=getResources().getString(R.string.welcome_channel_id);
                } else if (sonido.equals("nuevot")) {
                    sonidoTmp=Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.nuevot);
                } else if (sonido.equals("noticia")) {
                    sonidoTmp=Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.noticia);
                }





                Bitmap bitmap = null;
                Notification newNotification;

                newNotificationBuilder= new NotificationCompat.Builder(this,idCanal) ;
                    
                // From Android O the channel id is set explicitly and neither sound nor defaults
                // are applied, because the channel controls them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Text notifications show the message title and an expandable big-text body.
                    if (imagen.equals("")) {
                        newNotification =newNotificationBuilder
                                .setContentIntent(resultPendingIntent)
                                .setSmallIcon(getNotificationIcon())
                                .setTicker(texto)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setContentTitle(titulo)
                                .setContentText(texto)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                                .setChannelId(idCanal)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();

                    } else {

                        // The image is downloaded synchronously on the thread running
                        // onMessageReceived. On an IO failure getBitmapFromURL returns null, and
                        // that null is passed to bigPicture.
                        bitmap = getBitmapFromURL("http://www.app-futbol.example/uploads/" + imagen);

                        NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle();
                        bpStyle.bigPicture(bitmap);

                        // Image notifications use the body as their title as well as their text;
                        // the received title is only forwarded to PonImagen.
                        newNotification =newNotificationBuilder
                                .setContentIntent(resultPendingIntent)
                                .setSmallIcon(getNotificationIcon())
                                .setTicker(texto)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setContentTitle(texto)
                                .setContentText(texto)
                                .setStyle(bpStyle)
                                .setChannelId(idCanal)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();

                    }
                        
                } else
                {

                    if ( imagen.equals("") ) {

                        newNotification =newNotificationBuilder
                                .setContentIntent(resultPendingIntent)
                                .setSmallIcon(getNotificationIcon())
                                .setTicker(texto).setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setContentTitle(titulo)
                                .setContentText(texto)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                                .setDefaults(defaults)
                                .setSound(sonidoTmp)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();
                    } else {

                        bitmap = getBitmapFromURL("http://www.app-futbol.example/uploads/" + imagen);
                        NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle();
                        bpStyle.bigPicture(bitmap);

                        newNotification =newNotificationBuilder
                                .setContentIntent(resultPendingIntent)
                                .setSmallIcon(getNotificationIcon())
                                .setTicker(texto).setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setContentTitle(texto)
                                .setContentText(texto)
                                .setStyle(bpStyle)
                                .setDefaults(defaults)
                                .setSound(sonidoTmp)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();
                    }
                }

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                // Using the current time as id makes each message add a new notification rather
                // than replace the previous one.
                notificationManagerCompat.notify((int) System.currentTimeMillis(),newNotification);


            }


            // "golotros", "golb" and "tarroja" end with the notification; any other non-empty
            // internal value also reaches in-app receivers and the widgets.
            if (!internos.equals("")){
                if (!internos.equals("golotros")&&!internos.equals("golb")&&!internos.equals("tarroja")) {

                // Put data into Intent
                Intent intentMensaje=new Intent();
                intentMensaje.setAction("GCM_RECEIVED_ACTION");
                intentMensaje.putExtra("gcm",texto);
                intentMensaje.putExtra("mensajeinterno",internos);
                intentMensaje.setPackage("es.telnotix.widget");


                // Broadcast it via the system
                contexto.sendBroadcast(intentMensaje);


                        // Overwrites any earlier "datosrecibidos" value, so only the latest
                        // internal message is kept; it is written before the widget update is
                        // sent.
                        final SharedPreferences prefsWN = contexto.getSharedPreferences("widgetnuevo",MODE_PRIVATE);
                        final SharedPreferences.Editor editWN = prefsWN.edit();

                        editWN.putString("datosrecibidos",internos);

                        editWN.apply();

                        // Explicit broadcast to MiWidget with every id returned for its component;
                        // AppWidgetProvider dispatches this action to onUpdate.
                        Intent intent = new Intent(MiFCMListenerService.this, MiWidget.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        int[] ids = AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(), MiWidget.class));
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        sendBroadcast(intent);
            }

            }

        }

    }

    /**
     * Lollipop and later get the silhouette icon, older versions the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_silueta: R.drawable.ic_launcher;
    }

    /**
     * Decodes the response stream into a bitmap and disconnects in all cases. An IOException is
     * printed and gives null, and decodeStream also returns null for data it cannot decode.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


}
