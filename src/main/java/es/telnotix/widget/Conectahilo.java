package es.telnotix.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.Locale;

//CLASE PARA LA CONEXION AL SERVICIO DESDE EL HILO EN SEGUNDO PLANO
public class Conectahilo {

    private final Context context;
    private RemoteViews views;
    private final AppWidgetManager appWidgetManager;
    private int[] appWidgetIds;
    private boolean widgetAncho;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String[] item;

    public Conectahilo (Context context, RemoteViews views, final AppWidgetManager appWidgetManager, int[] appWidgetIds){
        this.context = context;
        this.views = views;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetIds = appWidgetIds;
    }

    /**
     * Here views and appWidgetIds stay null and are passed on to Conecta as null.
     */
    public Conectahilo (Context context, final AppWidgetManager appWidgetManager, boolean widgetAncho){
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.widgetAncho = widgetAncho;
    }

    /**
     * Synchronous and may hit the network, so it must run off the main thread. Pending data that
     * matches the stored match is shown without a request; otherwise the server is asked.
     */
    public void doInBackground() {
        boolean enviarConexion = true;
        preferences = context.getSharedPreferences("widgetnuevo",Context.MODE_PRIVATE);
        //SI HAY ALGUN PARTIDO NUEVO, SOBREESCRIBE LOS ÚLTIMOS DATOS DEL WIDGET Y ACTUALIZA
        if (!preferences.getString("datosrecibidos","").equals("")) {
            String datosNuevos = preferences.getString("datosrecibidos", "");
            editor = preferences.edit();
            // Cleared before parsing, so a malformed entry is consumed once and not retried on
            // every load.
            editor.putString("datosrecibidos", "");//los vaciamos para que no entre aquí innecesariamente en cada carga del widget, y que no vuelva a cargarlos.
            editor.apply();
            try {
                String ultdatos = preferences.getString("ultimosdatoswidget", "");
                if (!ultdatos.equals("")) {//si no es la primera vez que se ejecuta el widget, continuamos
                    Tildes ti = new Tildes();
                    String splitultdatos[] = ultdatos.split(",");//separamos por comas ambos datos
                    final String splitdatosnuevos[] = datosNuevos.split(",");
                    // New data needs at least 8 fields and the stored row at least 7. A shorter
                    // one throws, and the outer catch leaves enviarConexion true so the server is
                    // queried instead.
                    if (splitdatosnuevos[1].equals("RO"))
                        splitdatosnuevos[1] = "Real Oviedo";
                    if (splitdatosnuevos[3].equals("RO"))
                        splitdatosnuevos[3] = "Real Oviedo";
                    // Team names are compared after quitaTildes, so accent differences do not
                    // count. Names are new [1],[3] against stored [1],[2].
                    if (ti.quitaTildes(splitdatosnuevos[1]).equals(ti.quitaTildes(splitultdatos[1])) && ti.quitaTildes(splitdatosnuevos[3]).equals(ti.quitaTildes(splitultdatos[2]))) {
                        //si el partido de los últimos datos del widget es el mismo, se ponen los nuevos datos. Si no, los últimos mostrados se mantienen.
                        splitultdatos[3] = splitdatosnuevos[2].concat("-").concat(splitdatosnuevos[4]);//pone el resultado de los nuevos datos
                        if (splitdatosnuevos[7].equals("@estado2") || splitdatosnuevos[7].equals("@estado6"))
                            splitultdatos[6] = "1";
                        else splitultdatos[6] = "0";
                        item = splitultdatos;
                        try {
                            PonValores();
                        }catch(IndexOutOfBoundsException | NullPointerException ignore){}
                        enviarConexion = false;//si ya tenemos los datos, no hace falta conectar al servidor para obtener los del widget
                    }
                }
            }catch(IndexOutOfBoundsException | NullPointerException ignore){}
        }
        if (enviarConexion) {//conectamos con el servicio y ponemos los valores en el widget
            // preferences now points to a different file; only soloinfopartidos is read from it.
            preferences = context.getSharedPreferences("servicioRO", Context.MODE_PRIVATE);
            Conecta conecta = new Conecta();
            String consultaW = conecta.Ya(38, Locale.getDefault().getLanguage(), widgetAncho ? "1" : "0", preferences.getBoolean("soloinfopartidos", false) ? "1" : "0", "", views, appWidgetManager, appWidgetIds, context);
            item = consultaW.split(",");
            editor = context.getSharedPreferences("widgetnuevo", Context.MODE_PRIVATE).edit();
            // Whatever Conecta returned, including its default on failure, becomes the baseline
            // for the next comparison.
            editor.putString("ultimosdatoswidget", consultaW);//guardamos nuevamente los datos para compararlos con los siguientes que se reciban
            editor.apply();
            PonValores();
        }
    }

    private void PonValores(){
        new MuestraDatos().Ya2(context, item, null);
    }
}
