package es.telnotix.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Weather for the stored match, read from the "datospartido" preference; the temperature unit can
 * be switched and is remembered.
 */
public class Tiempo extends Activity{
	
	private final String DEGREE  = "\u00b0";
	private boolean celsius;
	private String[] datosTiempo;
	private TextView celsiusFaren, temperatura;
	private int tempCelsius;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiempo);
        
        // Leemos celsius o fahrenheit
        SharedPreferences preferences = getSharedPreferences("widgetnuevo", 0);
    	celsius = preferences.getBoolean("celsius",true);

        // Expects at least three '%'-separated parts. A missing or short preference throws
        // ArrayIndexOutOfBounds and the activity fails to start.
        String[] datosPartido = preferences.getString("datospartido","").split("%");
        datosTiempo = datosPartido[2].split(",");
        
		// Si aparece RO mostramos Real Oviedo
		datosPartido = new DameString().Ya(getApplicationContext(), datosPartido[1]);
		for (int t=0; t<datosPartido.length; t++) {
			if (datosPartido[t].equals("RO")) datosPartido[t] = "Real Oviedo";
		}
        
        ImageView iconotiempo = (ImageView)findViewById(R.id.iconoid);
        TextView fecha = (TextView)findViewById(R.id.fechaid);
        TextView partido = (TextView)findViewById(R.id.partidoid);
        TextView prediccion = (TextView)findViewById(R.id.prediccionid);
        temperatura = (TextView)findViewById(R.id.temperaturaid);
        TextView predilarga = (TextView)findViewById(R.id.predilargaid);
        celsiusFaren = (TextView)findViewById(R.id.celsiusfaren);
        
        // datosTiempo[0] must be a drawable name; if it is unknown the id is 0 and no icon appears.
        iconotiempo.setImageResource(getApplicationContext().getResources().getIdentifier(datosTiempo[0], "drawable", getPackageName()));
        
        // The flag in datosTiempo[4] chooses which fields of the decoded match hold the date and the
        // teams.
        if (datosTiempo[4].equals("0")) {
        	fecha.setText(datosPartido[6]);
        	partido.setText(datosPartido[1] + " - " + datosPartido[3]);
        }
        
        else {
        	fecha.setText(datosPartido[12]);
        	partido.setText(datosPartido[9] + " - " + datosPartido[10]);
        }

        // Para ver que idioma tiene el teléfono y poner predicción
	    String idioma = Locale.getDefault().getISO3Language().toLowerCase();
	    String[] predicciones = datosTiempo[2].split("\\|");
	    // The ISO3 code may be "spa" or "esp" depending on the platform; both get the Spanish text
	    // and the long forecast.
	    if (idioma.equals("esp") || idioma.equals("spa")) {
	    	prediccion.setText(predicciones[0]);
            predilarga.setText(datosTiempo[3]);
	    }
	    else {
            prediccion.setText(predicciones[1]);
            predilarga.setText("");
	    }
	    
	    tempCelsius = Integer.parseInt(datosTiempo[1]);
	    cambiaTemperatura(false);
	}
	
	// Si cambiamos los grados
 	public void cambioCelFa(View view) {
 		cambiaTemperatura(true);
 	}
	
 	// Opcion true para guardar el cambio en las preferencias
 	private void cambiaTemperatura(boolean guardar) {
 		if (guardar) {
 			SharedPreferences preferences = getSharedPreferences("widgetnuevo", 0);
 			SharedPreferences.Editor editPreferences = preferences.edit();
 			
	 		celsius = !celsius;
	 		editPreferences.putBoolean("celsius", celsius);
	 		
	 		editPreferences.apply();
 		}
 		
 		if (celsius) {
 			// Celsius shows the raw string, while Fahrenheit uses the parsed int.
 			temperatura.setText(datosTiempo[1] + DEGREE + "C");
 			celsiusFaren.setText("Fahrenheit");
 		}	
 		else {
 			// Integer arithmetic truncates, for example 21°C gives 189/5=37, plus 32, so 69°F.
 			int tempFahrenheit = (tempCelsius*9)/5 + 32;
 			temperatura.setText(Integer.toString(tempFahrenheit)+ DEGREE +"F");
 			celsiusFaren.setText("Celsius");
 		}
 	}

}
