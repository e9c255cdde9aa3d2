/*
 * Shows the text passed in the "quetexto" extra, with a title chosen by whether that text contains
 * a fixed marker, ignoring case.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class NoSuenaHW extends Activity{
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.nosuenahw );
        Bundle extras = getIntent().getExtras();
        // String.valueOf turns a missing extra into the text "null", which is then shown as is.
        String texto=String.valueOf(extras.getString("quetexto"));
        if ( texto.toLowerCase().contains("huawei"))
        {
                setTitle( getApplication().getResources().getString(R.string.mensajehw));
        }else{
            setTitle( getApplication().getResources().getString(R.string.mensajeSony));
        }
        TextView vistatxt = (TextView) findViewById( R.id.textoid );
        vistatxt.setText(texto);
        
    }

}
