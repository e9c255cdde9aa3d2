/*
 * Sends one blocking query to the server with a mode number, four preference values and the
 * current time, and returns the body as one string. Conectahilo calls it with mode 38 and splits
 * the result on commas.
 */
package es.telnotix.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

//CLASE PARA LA CONEXION AL SERVIDOR A TRAVES DEL SERVICIO
public class Conecta {

    public String Ya(int modo, String preferencias, String pref1, String pref2, String pref3, RemoteViews views, AppWidgetManager appWidgetManager, int[] appWidgetIds, Context context) {
        // Returned unchanged when the request or the read fails with IOException or
        // ClassCastException.
        String res = "%9,@server11%";
        GregorianCalendar gc = new GregorianCalendar();
        // The ck value is the local time as day/month/year-hour:minute:second, so it changes every
        // second.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
        String fec = sdf.format(gc.getTime());
        try {
            URL url = new URL("http://www.servidor-app.example/operaveinte?a=" + modo + "&p1=" + preferencias + "&p2=" + pref1 + "&p3=" + pref2 + "&p4=" + pref3 + "&ck=" + fec);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);
            // The connection is handed to an InterrumpeConnection running on its own thread before
            // reading starts.
            new Thread(new InterrumpeConnection(urlConnection, views, appWidgetManager, appWidgetIds, context, null)).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                res = response.toString();
            }
        } catch (IOException | ClassCastException ignore) {
        }
        return res;
    }
}
