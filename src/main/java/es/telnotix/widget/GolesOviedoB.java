/*
 * Shows one on/off setting and a text fetched from the server, and saves the setting back.
 * onCreate loads request 29 through ConectaWait2 using the device id from the "widgetnuevo"
 * preferences, and tareaCompletada fills the checkbox and the text from the reply. Accepting sends
 * request 30 with "1" or "0", and estaGrabando makes the following reply close the activity. On an
 * error, the checkbox and accept button are hidden, which grabaDatos then reads as nothing to
 * save.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class GolesOviedoB extends Activity {


	SharedPreferences preferences = null;
	boolean estaGrabando = false;
	private CheckBox checkMusica;
	private Button aceptar;
	private TextView texto;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.golesoviedob);
		
		int versionWidget = Parametros.versionWidget(getApplicationContext());
		
				
		preferences = getSharedPreferences("widgetnuevo", 0);	
		String iddelmovilconfigurado = preferences.getString("id"+versionWidget,"");		
		if(iddelmovilconfigurado == null || iddelmovilconfigurado.equals(""))
		{
			deshabilitaAceptar();
			ponMensaje("Error", getResources().getString( R.string.noregistrado));
		}
		else
		{
			ConectaWait2 c = new  ConectaWait2(this,29,iddelmovilconfigurado,"","","",this);
			// run() starts ConectaWait2's own thread; the answer comes back in tareaCompletada.
			c.run();
		}
					

	}
	
	public void tareaCompletada(String m) {	

		if(m.equals("errorservidor"))
		{
			deshabilitaAceptar();
			ponMensaje("Error", getResources().getString( R.string.cade4));
		}
		else
		{

			// A reply that arrives after grabaDatos answers the save, so the activity just closes.
			if(estaGrabando)
			{
				finish();
				return;
			}
			
			if(m.equals("*"))
			{
				deshabilitaAceptar();
				ponMensaje("Error", getResources().getString( R.string.cade3));
			}
			else if(m.equals("**"))
			{
				deshabilitaAceptar();
				ponMensaje("Error", getResources().getString( R.string.noregistrado));
			}
			else
			{
				// A first token of "1" checks the box and anything else unchecks it; the second
				// token is shown as the text.
				String[] tokens = m.split(",");
				
				checkMusica = (CheckBox)findViewById(R.id.checkmusicaovb);
				texto = (TextView)findViewById(R.id.textoliga);
				
				if (tokens[0].equals("1"))
				{
					checkMusica.setChecked(true);
				}
				else
				{
					checkMusica.setChecked(false);
				}
				
				texto.setText(tokens[1]);

				
			}
		}	    			

	}

	
	
	public void aceptarResul(View view) {	
		grabaDatos();
	}

	
	private void grabaDatos()
	{
		checkMusica = (CheckBox)findViewById(R.id.checkmusicaovb);
		// The box is hidden only by deshabilitaAceptar after an error or a missing id, so there is
		// nothing valid to send.
		if(checkMusica.getVisibility()==View.GONE)
		{
			finish();
		}
		else
		{		
			preferences = getSharedPreferences("widgetnuevo", 0);
			estaGrabando = true;
			
			int versionWidget = Parametros.versionWidget(getApplicationContext());
			
			
			// The id is read again here because the save goes out as its own request, carrying
			// only the box state.
			ConectaWait2 c = new  ConectaWait2(this,30,preferences.getString("id"+versionWidget,""),checkMusica.isChecked() ? "1" : "0","","",this);
			c.run();
		}
	}
	
	
	public void cancelarResul(View view) {	
		finish();
	}
	
	private void ponMensaje(String titulo,String mess)
	{
		AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
		mensaje.setMessage(mess);
		mensaje.setTitle(titulo);
		mensaje.setPositiveButton("Ok", null);
		mensaje.setCancelable(true);
		mensaje.create().show();		
	}	
	
	private void deshabilitaAceptar()
	{
		checkMusica = (CheckBox)findViewById(R.id.checkmusicaovb);
		checkMusica.setVisibility(View.GONE);
	    aceptar   = (Button)findViewById(R.id.aceptarresul);
		aceptar.setVisibility(View.GONE);
	}
	
}
