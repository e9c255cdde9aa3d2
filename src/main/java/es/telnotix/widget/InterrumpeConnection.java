/*
 * Runnable meant to run on its own thread as a watchdog for an HTTP request: it waits ten seconds,
 * then disconnects the connection it was given, cutting off a request that has not finished by
 * then.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.net.HttpURLConnection;
import java.net.URLConnection;

///// INTERRUMPE CONECTION
public class InterrumpeConnection implements Runnable{
	
	private URLConnection conexion;
	private  RemoteViews views;
	private  AppWidgetManager appWidgetManager;
	private  int[] appWidgetIds;
	private String[] item;
	private Context context;
	private Activity activity;
	private SharedPreferences preferences;
	
	
	
	public InterrumpeConnection(
			URLConnection conexion,
			 RemoteViews views, AppWidgetManager appWidgetManager,
			 int[] appWidgetIds, Context c, Activity a)
	{
		this.conexion = conexion;
		this.appWidgetManager = appWidgetManager;
		this.views = views;
		this.appWidgetIds = appWidgetIds;
		context = c;
		activity = a;
	    
	}
	
	//// INTERRUMPE CONEXION
	// espera 10 segundos y corta la conexión
	@Override
	public void run() {
		
		try {
			Thread.sleep(10000);
		}
		catch (InterruptedException e) { }

		// An interrupt during the wait is swallowed, so the disconnect happens at once; any
		// failure here, including a connection that is not an HttpURLConnection, is ignored.
		try {
			((HttpURLConnection)conexion).disconnect();
		}
		catch (Exception e) { }

	}

	
}
