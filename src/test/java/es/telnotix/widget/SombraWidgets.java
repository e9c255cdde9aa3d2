package es.telnotix.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager as the widget host, plus the update by provider that MuestraDatos
 * uses and Robolectric leaves out: as a real host does, it takes a copy of the views when called and
 * applies it on its main thread to every widget placed for that provider.
 */
@Implements(AppWidgetManager.class)
public class SombraWidgets extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName proveedor, RemoteViews vistas) {
        // Copied now, so anything the caller sets on its views afterwards is not applied.
        RemoteViews copia = vistas.clone();
        // Shows only once the main looper runs. Tests reach that point through espera.
        new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(proveedor), copia));
    }
}
