/*
 * Shows a text chosen from two stored settings: cade40 when no id is stored for the current widget
 * version, nofuniculitxtwidget when "suena" is off.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class NoSuena extends Activity{
	
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.nosuena );
        TextView vistatxt = (TextView) findViewById( R.id.textoid );
		int versionWidget = Parametros.versionWidget(getApplicationContext());
		// If neither condition holds, the layout's default text stays.
		if (getSharedPreferences("widgetnuevo",0).getString("id"+versionWidget, "").equals("") ) {
			vistatxt.setText(getApplication().getResources().getString(R.string.cade40));
		}else if (!getSharedPreferences("servicioRO",0).getBoolean("suena", true) ) {
			vistatxt.setText(getApplication().getResources().getString(R.string.nofuniculitxtwidget));
		}
                
    }

}
