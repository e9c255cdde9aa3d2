/*
 * Opens Resultados with esoviedob set to "1", so it requests code 25; this activity sets no layout
 * and stays open underneath.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Resultadosb extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Resultadosb.this, Resultados.class);
		intent.putExtra("esoviedob","1");
    	startActivity(intent);
	}

}
