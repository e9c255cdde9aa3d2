package es.telnotix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

/**
 * Screen with shortcuts for notification and battery problems, plus a checkbox whose state is sent
 * to the server before it is saved locally.
 */
public class ProblemasNotificaciones extends Activity {
	private CheckBox checkNotificationTray;
	private Parametros parametros;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.problemasnotificaciones);
		
		parametros=new Parametros();
		
		final SharedPreferences preferences = getSharedPreferences("widgetnuevo", 0);
		
		checkNotificationTray = (CheckBox)findViewById(R.id.checknotificationtray);
	    // The checkbox shows the last value the server accepted, not a pending one.
	    checkNotificationTray.setChecked(preferences.getBoolean("checknotificationtray", false));
    	
    	checkNotificationTray.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			ConectaWait2 conectaWait;
    			int version=Parametros.versionWidget(getApplicationContext());
    			// Controls stay disabled until tareaCompletada runs, so a second toggle cannot be
    			// sent while the first is in flight.
    			ponBotonesEnabled(false);
    			
    			String atributo="";
    					
    			// id+version del widget
    			String id=preferences.getString("id" + Integer.toString(version),"");
    			
    			String valor=(checkNotificationTray.isChecked())? "1": "0";

    			// Enviamos opcion 0 o 1
    			conectaWait=new ConectaWait2(ProblemasNotificaciones.this, 41, id, valor, atributo, "", ProblemasNotificaciones.this);
    			// run() starts ConectaWait2's own thread for the request, so the click handler
    			// returns at once and the answer comes back in tareaCompletada.
    			conectaWait.run();
    		}
    	});
		
	}
	
	// Abrimos directamente las opciones de notificaciones
	public void abreNotificationSettings(View v) {
		parametros.abreNotificationSettings(ProblemasNotificaciones.this);
	}
	
	// Pide al usuario no optimizar la bateria para queel widget funcione
	public void abreBatterySettings(View v) {
	     // Usamos true y false para que nos envie directamente a la pantalla que queremos sin tonterias
		 parametros.PonAvisoBateria(ProblemasNotificaciones.this, true, false);
	}
	
	// Tareas completadas, si ha conseguido o si da error
	public void tareaCompletada(String resultado) {
		// Re-enables the controls whatever the result, including an error.
		ponBotonesEnabled(true);

		// Only the exact reply "si" counts as success; anything else reverts the checkbox.
		if (resultado.equals("si")) {
			SharedPreferences preferences = getSharedPreferences("widgetnuevo", 0);
			SharedPreferences.Editor editPreferences = preferences.edit();
			
			// The saved value is the checkbox state at reply time, which is the value that was
			// sent because the checkbox was disabled meanwhile.
			editPreferences.putBoolean("checknotificationtray", checkNotificationTray.isChecked());
			
			editPreferences.apply();
		}
		
		else {
			// Hay error, devolvemos la casilla a su estado anterior
			checkNotificationTray.setChecked(!checkNotificationTray.isChecked());
			
			// No se ha podido cambiar la opcion
    		ponMensaje("Error", getResources().getString(R.string.cade4));
		}
	}
	
	// Pone el mensaje de alerta
	private void ponMensaje(String palabraError, String texto) {
			AlertDialog.Builder alerta = new AlertDialog.Builder(ProblemasNotificaciones.this);	
			
			alerta.setMessage(texto);
			alerta.setTitle(palabraError);
			alerta.setPositiveButton("Ok", null);
			alerta.setCancelable(true);
				
			alerta.create().show();
	}
	
	/**
	 * Views missing from the layout are ignored rather than stopping the rest.
	 */
	private void ponBotonesEnabled(boolean valor) {
		try {
	    	findViewById(R.id.nollegannotificaciones).setEnabled(valor);
	    	findViewById(R.id.nollegasonido).setEnabled(valor);
	    	findViewById(R.id.checknotificationtray).setEnabled(valor);
	    	
		} catch (NullPointerException nullPointerException) {
		}
	}

}
