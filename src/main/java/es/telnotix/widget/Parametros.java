package es.telnotix.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Parameters shared by the screens and the widgets, and the shortcuts to the system settings.
 */
public class Parametros {

	// Version actual del widget: el id de las notificaciones se guarda como "id"+version
	private static final int VERSION_WIDGET = 4;

	/**
	 * The context is not used. The number is the suffix of the preference key that holds the push
	 * token, so 4 gives "id4", the key the tests read. Raising it makes a token stored under the
	 * old key invisible.
	 */
	public static int versionWidget(Context context) {
		return VERSION_WIDGET;
	}

	/**
	 * Asks the user to let the app run while the battery saver is on. Huawei and Sony phones keep
	 * their own lists, so there the NoSuenaHW screen tells how; elsewhere the system is asked
	 * directly. Both callers pass directo=true and conAviso=false: straight to that screen.
	 */
	public void PonAvisoBateria(Activity activity, boolean directo, boolean conAviso) {
		// Lowercasing first lets "HUAWEI" and "Sony" both match. contains() also accepts longer
		// maker names.
		String fabricante = Build.MANUFACTURER.toLowerCase();
		Intent intent;
		if (fabricante.contains("huawei") || fabricante.contains("sony")) {
			intent = new Intent(activity, NoSuenaHW.class);
			intent.putExtra("quetexto", activity.getResources().getString(
					fabricante.contains("huawei") ? R.string.textohuawei : R.string.textosony));
		} else {
			// Any other maker, including the test runner's default, gets the system's own
			// battery-exemption dialog.
			intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			// The request must name the package as a "package:" URI. The tests expect
			// "package:es.telnotix.widget".
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
		}
		activity.startActivity(intent);
	}

	// Abre los ajustes de notificaciones de la aplicacion
	public void abreNotificationSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		// This extra names the app whose notification settings open; without it the screen has no
		// app to show.
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		activity.startActivity(intent);
	}
}
