/*
 * Performs the same server query as the widget path but without a time value and with 9-second
 * timeouts. It returns the response lines joined with no separators.
 */
package es.telnotix.widget;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

//CLASE PARA LA CONEXION AL SERVIDOR A TRAVES DE LA APLICACIÓN
public class ConectaApp {

    public String Ya(int modo, String preferencias, String pref1, String pref2, String pref3, Activity activity) {
        // Any exception, including a timeout, makes this the result instead of a response body.
        String res = "errorservidor";
        try {
            URL url = new URL("http://www.servidor-app.example/operaveinte?a=" + modo + "&p1=" + preferencias + "&p2=" + pref1 + "&p3=" + pref2 + "&p4=" + pref3);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(9000);
            urlConnection.setReadTimeout(9000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String inputLine;
                StringBuilder response = new StringBuilder();
                // readLine strips line breaks, so a two-line body of "a" and "b" comes back as
                // "ab".
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                res = response.toString();
            }
        }catch (Exception ignore){}
        return res;
    }
}
