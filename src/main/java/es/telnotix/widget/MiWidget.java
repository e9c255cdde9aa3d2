/*
 * App widget provider that keeps a wide/narrow flag in the "widgetnuevo" preferences and refreshes
 * the widget content on background threads through Conectahilo. onEnabled clears the stored match
 * data in "servicioRO" and resets the flag to narrow. onUpdate and onAppWidgetOptionsChanged each
 * start a new thread, the latter after recomputing the flag from the widget's new minimum width.
 */
package es.telnotix.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

public class MiWidget extends AppWidgetProvider {


	/**
	 * A provider instance is created for each broadcast, so these fields are reassigned in each
	 * callback and carry nothing between calls.
	 */
	private SharedPreferences prefs;
	private SharedPreferences prefs2;
	private SharedPreferences.Editor editor;


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {


		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);

		prefs = context.getSharedPreferences("servicioRO", Context.MODE_PRIVATE);
		editor = prefs.edit();

		editor.putString("equipocasa","");
		editor.putInt("equipocasagoles",0);
		editor.putString("equipofuera","");
		editor.putInt("equipofueragoles",0);
		editor.putString("fechapartido","");
		// Putting null for a string key removes it from the preferences.
		editor.putString("ultimosdatos",null);

		editor.apply();

		prefs2 = context.getSharedPreferences("widgetnuevo", Context.MODE_PRIVATE);
		editor = prefs2.edit();

		editor.putBoolean("widgetancho", false);

		editor.apply();

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.main);
		MuestraDatos md=new MuestraDatos();
		md.cargaWidget(updateViews,context);


	}



	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		ActualizaDatos(context,appWidgetManager,appWidgetIds);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * The wide flag is read from preferences before the thread starts; the refresh runs on a
	 * separate thread because provider callbacks run on the main thread.
	 */
	private void ActualizaDatos(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		prefs2 = context.getSharedPreferences("widgetnuevo", Context.MODE_PRIVATE);

		Thread hilo = new Thread(() -> {
				Conectahilo con = new Conectahilo(context, appWidgetManager, prefs2.getBoolean("widgetancho", false));
				con.doInBackground();
			});

			hilo.start();

	}

	@Override
	public void onReceive(Context context, Intent intent) {


		super.onReceive(context, intent);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		// The threshold is 350 when the sw_device_type dimension exceeds 420, otherwise 275. For
		// example, a minimum width of 300 counts as wide only with the 275 threshold.
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

		int valor=350;
		if (context.getResources().getDimension(R.dimen.sw_device_type)>420) {
			valor=350;
		} else {
			valor=275;
		}

		prefs2 = context.getSharedPreferences("widgetnuevo", Context.MODE_PRIVATE);
		editor = prefs2.edit();
		// Saved so later onUpdate calls use the same width; the thread gets the computed value
		// directly, so it does not depend on apply having finished writing.
		editor.putBoolean("widgetancho", minWidth>valor);
		editor.apply();

		int finalValor = valor;
		Thread hilo = new Thread(() -> {
			Conectahilo con = new Conectahilo(context, appWidgetManager, minWidth > finalValor);
			con.doInBackground();
		});

		hilo.start();

	}
}
