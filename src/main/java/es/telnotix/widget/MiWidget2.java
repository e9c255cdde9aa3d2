/*
 * Home-screen widget provider that draws the main layout, points its buttons at activities or at
 * broadcasts back to this class, and starts a background refresh. A refresh comes from onUpdate or
 * from the refresh button. It shows the progress bar, stores the start time in the "widgetnuevo"
 * preferences and hands the views to Conectahilo on a new thread. onReceive handles the custom
 * actions: refresh, sound notice, playback of the raw himno sound, and hiding the progress bar
 * once a refresh has run for over 12 seconds. onEnabled resets the stored match fields in the
 * "servicioRO" preferences.
 */
package es.telnotix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class MiWidget2 extends AppWidgetProvider {

	/**
	 * Custom broadcast actions: getPendingSelfIntent puts them on button intents, and onReceive
	 * compares each incoming action against them.
	 */
	public static String WIDGET_BUTTON = "MIACTUALIZA_WIDGET";
	public static String SOUND_BUTTON = "PARA_FUNICULI";
	public static String HIMNO_BUTTON = "HIMNO";
	public static String QUITA_PROGRESO = "PARA_PROGRESO";
	private SharedPreferences preferences, preferences2;
	private SharedPreferences.Editor editor;
	/**
	 * Static, so one player is shared by every receiver instance. Each broadcast gets a new
	 * provider object, so an instance field would lose the player between presses.
	 */
	private static MediaPlayer mp;
	private Context contexto;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context contexto) {

			super.onEnabled(contexto);
			// Clears the stored teams, scores, date and last data so a newly enabled widget starts
			// empty.
			preferences = contexto.getSharedPreferences("servicioRO", 0);
			editor = preferences.edit();
			editor.putString("equipocasa", "");
			editor.putInt("equipocasagoles", 0);
			editor.putString("equipofuera", "");
			editor.putInt("equipofueragoles", 0);
			editor.putString("fechapartido", "");
			editor.putString("ultimosdatos", null);
			editor.apply();
			mp = null;
			this.contexto = contexto;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {

			ActualizaDatos( context, appWidgetManager, appWidgetIds);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void ActualizaDatos(Context context,
			AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.main);
		// Swaps the refresh button for the progress bar until QUITA_PROGRESO swaps them back or
		// the layout is redrawn.
		remoteViews.setViewVisibility(R.id.actualizaid, View.GONE);
		remoteViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
		preferences = context.getSharedPreferences("servicioRO", 0);
		if (preferences.getBoolean("fondotransparente", false)) {
			remoteViews.setImageViewResource(R.id.backgroundImage,
					R.drawable.rotrans);
		} else {
			remoteViews.setImageViewResource(R.id.backgroundImage,
					R.drawable.ro);
		}
		preferences2 = context.getSharedPreferences("widgetnuevo", 0);
		int versionWidget = Parametros.versionWidget(context);
		// With an id stored for the current widget version, the config button opens WidgetConfig
		// for these widget ids; otherwise it opens MainActivity.
		if (!preferences2.getString("id" + versionWidget, "").equals("")) {
			Intent configIntent = new Intent(context, WidgetConfig.class);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					appWidgetIds);
			configIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Using the intent's own URI as its data makes each PendingIntent distinct, since
			// extras alone take no part in PendingIntent matching.
			configIntent.setData(Uri.parse(configIntent
					.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setOnClickPendingIntent(R.id.configid,
					PendingIntent.getActivity(context, 0, configIntent,
							PendingIntent.FLAG_IMMUTABLE));
		} else {
			Intent confIntent = new Intent(context, MainActivity.class);
			remoteViews.setOnClickPendingIntent(R.id.configid, PendingIntent
					.getActivity(context, 1, confIntent,
							PendingIntent.FLAG_IMMUTABLE));
		}

		Intent activity = new Intent(context, NoSuena.class);
		activity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activity.setData(Uri.parse(activity.toUri(Intent.URI_INTENT_SCHEME)));
		// Request codes 0 to 4 keep the activity PendingIntents apart from one another.
		remoteViews.setOnClickPendingIntent(R.id.nosuenaid,
				PendingIntent.getActivity(context, 2, activity,
						PendingIntent.FLAG_IMMUTABLE));
		Intent tiempo = new Intent(context, Tiempo.class);
		tiempo.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		tiempo.setData(Uri.parse(tiempo.toUri(Intent.URI_INTENT_SCHEME)));
		remoteViews.setOnClickPendingIntent(R.id.tiempoid, PendingIntent
				.getActivity(context, 3, tiempo,
						PendingIntent.FLAG_IMMUTABLE));
		Intent actividad = new Intent(context, MainActivity.class);
		actividad.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		actividad.setData(Uri.parse(actividad.toUri(Intent.URI_INTENT_SCHEME)));
		remoteViews.setOnClickPendingIntent(R.id.todopanelid, PendingIntent
				.getActivity(context, 4, actividad,
						PendingIntent.FLAG_IMMUTABLE));
		// These three broadcast back here; they share request code 0 but differ by action, so they
		// remain separate PendingIntents.
		remoteViews.setOnClickPendingIntent(R.id.actualizaid,
				getPendingSelfIntent(context, WIDGET_BUTTON));
		remoteViews.setOnClickPendingIntent(R.id.himnoid,
				getPendingSelfIntent(context, HIMNO_BUTTON));
		remoteViews.setOnClickPendingIntent(R.id.progress_bar,
				getPendingSelfIntent(context, QUITA_PROGRESO));

		// The views are pushed first so the progress bar shows before the background task runs.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		editor = preferences2.edit();
		// Start time read by QUITA_PROGRESO to decide whether the progress bar may be cleared.
		editor.putLong("tiempoactualiza", System.currentTimeMillis());
		editor.apply();
		// doInBackground runs on a plain thread here, off the main thread that calls onUpdate and
		// onReceive.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Conectahilo con = new Conectahilo(context, remoteViews,
						appWidgetManager, appWidgetIds);
				con.doInBackground();

			}
		});
		thread.start();
		contexto = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (WIDGET_BUTTON.equals(intent.getAction())) {
			final AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// Ids are looked up for the MiWidget component, so the refresh covers widgets
			// registered under that class.
			ComponentName cn = new ComponentName(context, MiWidget.class);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
			ActualizaDatos( context, appWidgetManager, appWidgetIds);

		}
		if (SOUND_BUTTON.equals(intent.getAction())) {
			preferences = context.getSharedPreferences("widgetnuevo", 0);
			int versionWidget = Parametros.versionWidget(context);
			// No stored id for this widget version gives an error toast; with an id, a notice
			// shows only when the "suena" setting is off.
			if (preferences.getString("id" + versionWidget, "").equals("")) {
				ponMensaje("Error",
						context.getResources().getString(R.string.cade39), context);
			} else {
				preferences = context.getSharedPreferences("servicioRO", 0);
				if (!preferences.getBoolean("suena", true)) {
					ponMensaje(context.getResources().getString(R.string.nofuniculi),
							context.getResources().getString(R.string.nofuniculitxt), context);
				}
			}
		}
		if (HIMNO_BUTTON.equals(intent.getAction())) {
			// Toggle: a press while idle plays the sound. A press while playing stops, releases
			// and recreates the player, so the next press starts from the beginning.
			if (mp == null) {
				mp = MediaPlayer.create(context, R.raw.himno);
			}
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = MediaPlayer.create(context, R.raw.himno);
			} else {
				mp.start();
			}
		}
		if (QUITA_PROGRESO.equals(intent.getAction())) {
			preferences2 = context.getSharedPreferences("widgetnuevo", 0);
			long t = System.currentTimeMillis();
			// Without a stored start time the default is now, so the difference is near 0 and
			// nothing changes. Example: start 1000 ms and now 14000 ms give 13000 > 12000, so the
			// refresh button returns.
			if ((System.currentTimeMillis() - preferences2.getLong(
					"tiempoactualiza", t)) > 12000) {
				final AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);

				ComponentName cn = new ComponentName(context, MiWidget.class);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
				// Only the two visibility changes are set on this fresh RemoteViews before it is
				// applied.
				RemoteViews remoteViews = new RemoteViews(
						context.getPackageName(), R.layout.main);
				remoteViews.setViewVisibility(R.id.actualizaid, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
				appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
			}

		}
		super.onReceive(context, intent);

	}

	protected PendingIntent getPendingSelfIntent(Context context, String action) {
		// Targets this provider's own class with the given action, so the click comes back to
		// onReceive.
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		return PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private void ponMensaje(String titulo,String texto,Context context) {
		// Un receptor no puede abrir dialogos: el mensaje sale como Toast
		Toast.makeText(context, titulo + ": " + texto, Toast.LENGTH_LONG).show();
	}
}
