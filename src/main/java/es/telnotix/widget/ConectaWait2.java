/*
 * Runs one server query off the UI thread for a screen and hands the response back on that
 * screen's UI thread. Each constructor stores the query values and one callback target and shows
 * the loading panel at once. run then starts a worker thread that fetches the body, posts to the
 * Activity's UI thread, calls the matching tareaCompletada and hides the panel. A failed request
 * is reported as the text errorservidor, so the callback gets a string rather than an exception.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class ConectaWait2 implements Runnable{

    private int accion;
    /**
     * datos starts empty and is filled by the worker thread before the UI callback reads it. The
     * four p values go into the query as given.
     */
    private String p1,p2,p3,p4,datos = "";
    private GolesOviedoB golesOviedoB;
    private GolesOtros golesOtros;
    private MainActivity mainActivity;
    /**
     * Supplies the loading panel and the UI thread that the callback runs on.
     */
    private Activity activity;
    private Resultadosb resultadosb;
    private Resultados resultados;
    private MainConfig mainConfig;
    private WidgetConfig widgetConfig;
    private ProblemasNotificaciones problemasNotificaciones;

    /**
     * The constructors differ only in which target field they set. Each leaves the other targets
     * null, and the dispatch in run relies on that.
     */
    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, GolesOviedoB golesOviedoB){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.golesOviedoB = golesOviedoB;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, GolesOtros golesOtros){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.golesOtros = golesOtros;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, MainActivity mainActivity){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.mainActivity = mainActivity;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, Resultadosb resultadosb){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.resultadosb = resultadosb;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, Resultados resultados){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.resultados = resultados;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, MainConfig mainConfig){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.mainConfig = mainConfig;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, WidgetConfig widgetConfig){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.widgetConfig = widgetConfig;
        muestraLoadingPanel();
    }

    ConectaWait2(Activity activity, int accion, String p1, String p2, String p3, String p4, ProblemasNotificaciones problemasNotificaciones){
        this.accion=accion;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
        this.p4=p4;
        this.activity = activity;
        this.problemasNotificaciones = problemasNotificaciones;
        muestraLoadingPanel();
    }

    @Override
    public void run() {
        Runnable conexion = () -> {
            try {
                // Uses the same query format as ConectaApp, with 9-second connect and read
                // timeouts.
                URL url = new URL("http://www.servidor-app.example/operaveinte?a=" + accion + "&p1=" + p1 + "&p2=" + p2 + "&p3=" + p3 + "&p4=" + p4);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(9000);
                urlConnection.setReadTimeout(9000);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    datos = response.toString();
                }
            } catch (Exception ignore) {
                // Any failure, including a timeout or an unreadable response, replaces whatever
                // was read with errorservidor.
                datos = "errorservidor";
            }
            // Dispatch goes to the first non-null target in this order. For the main screen,
            // action 40 is treated as an image result and goes to cargaImagen; any other action
            // goes to tareaCompletada.
            activity.runOnUiThread(() -> {
                if (golesOtros != null) {
                    golesOtros.tareaCompletada(datos);
                } else if (golesOviedoB != null) {
                    golesOviedoB.tareaCompletada(datos);
                } else if (mainActivity != null) {
                    if (accion == 40)
                        mainActivity.cargaImagen(datos);
                    else
                        mainActivity.tareaCompletada(datos);
                } else if (resultados != null){
                    resultados.tareaCompletada(datos);
                } else if (mainConfig != null){
                    mainConfig.tareaCompletada(datos);
                } else if (widgetConfig != null){
                    widgetConfig.tareaCompletada(datos);
                } else if (problemasNotificaciones != null){
                    problemasNotificaciones.tareaCompletada(datos);
                }
                // The panel is hidden after the callback, and a missing panel view is ignored.
                try {
                    activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                } catch (Exception ignore) {
                }
            });
        };
        // run returns at once; the request and the callback happen later.
        new Thread(conexion).start();
    }

    /**
     * Called from each constructor, so the panel appears before the request even starts. Errors
     * such as a missing view are ignored.
     */
    private void muestraLoadingPanel(){
        try {
            activity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        }catch (Exception ignore){}
    }
}
