/*
 * Lets the user pick teams from a list fetched from the server and sends the choice back. onCreate
 * needs a device id stored under "id" plus the widget version in the "widgetnuevo" preferences;
 * with one, it asks ConectaWait2 for request 21, whose reply reaches tareaCompletada and fills a
 * table of rows with toggle buttons. aceptarResul turns the checked buttons into 1-based indices
 * and may show a one-time notice, then grabaDatos sends them as request 22. estaGrabando marks
 * that the next reply answers the save, so tareaCompletada then closes the activity.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

public class GolesOtros extends Activity {


	/**
	 * Holds one entry per team pair in the reply, hidden ones included, so an index maps back to
	 * its position in the server list.
	 */
	private ToggleButton[] toggleButtons = null;
	SharedPreferences preferences = null;
	/**
	 * Set by grabaDatos; after that, any reply other than errorservidor finishes the activity.
	 */
	boolean estaGrabando = false;
	private ImageView escudo;
	private Button aceptar;
	/**
	 * The first token of the reply, or 0 when it is not a number; the notice shows it as n and
	 * n+1.
	 */
	int temporadaActual = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.golesotros);
		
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
			ConectaWait2 c = new  ConectaWait2(this,21,iddelmovilconfigurado,Integer.toString(0),"","",this);
			// run() only shows the loading panel and starts ConectaWait2's own thread for the
			// request; the answer comes back in tareaCompletada.
			c.run();
		}
							
	}
	

	public void tareaCompletada(String m)
	{
		Tildes ti = new Tildes();
		if(m.equals("errorservidor"))
		{
			deshabilitaAceptar();
			ponMensaje("Error", getResources().getString( R.string.cade4));
		}
		else
		{

			if(estaGrabando)
			{
				finish();
				return;
			}
			
			TableLayout table = (TableLayout)findViewById(R.id.milinearlayout);
			if(m.equals("*"))
			{
				ponMensaje("Error", getResources().getString( R.string.cade3));
			}
			else if(m.equals("**"))
			{
				deshabilitaAceptar();
				ponMensaje("Error", getResources().getString( R.string.noregistrado));
			}
			else
			{
				// The reply is a season number followed by pairs of selection flag and team name;
				// 5 tokens give 2 pairs and so 2 buttons.
				String[] tokens = m.split(",");
				
				toggleButtons = new ToggleButton[tokens.length / 2];
				
				try{
					temporadaActual = Integer.parseInt(tokens[0]);   					
				} catch (NumberFormatException e) {
					temporadaActual = 0;
				}
				
				
				// 0 no choices selected
				// 1 choice 1 selected
				// etc etc etc.
				float f = getResources().getConfiguration().fontScale;

				for(int i=1,j=0;i<tokens.length;j++,i+=2)
				{
					// Teams whose name contains oviedo get an unchecked button that is never added
					// to the table, which keeps the other teams' indices aligned without offering
					// that one.
					if(tokens[i+1].toLowerCase().contains("oviedo")){
						toggleButtons[j] = new ToggleButton(this);
						toggleButtons[j].setChecked(false);
					}
					else{

						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						TableRow row = (TableRow) vi.inflate(R.layout.golesotrosrow, null);
						TextView  textev= (TextView)row.findViewById(R.id.equipo);
						ImageView imageView = (ImageView)row.findViewById(R.id.equipoescudo);
						ToggleButton tButton = (ToggleButton)row.findViewById(R.id.togglebutton);
						textev.setText(tokens[i+1]);
						
						if(!(f==1))
						{
							// When the font scale f is not 1, the base size b (the dimension in
							// pixels divided by density) becomes b - f*b/3, applied as sp; with
							// b=18 and f=1.3 this gives 10.2.
							float tamaniotexto = getResources().getDimension(R.dimen.widget_letra_18)/getResources().getDisplayMetrics().density;
							textev.setTextSize(tamaniotexto-(f*tamaniotexto)/3);
						}
						
						
						
						ti.PonEscudo(tokens[i+1], getApplicationContext(), null, 0, imageView, GolesOtros.this);
												
				        // Any flag other than "0" starts the team checked.
				        tButton.setChecked(!tokens[i].equals("0"));
				        toggleButtons[j] = tButton;

				        LinearLayout lLayout = (LinearLayout)row.findViewById(R.id.linearfilagolesotros);
				        // Tapping anywhere in the row's layout flips the button, not just tapping
				        // the button itself.
				        lLayout.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	tButton.setChecked(!tButton.isChecked());
				            }
				        });
				        
				        table.addView(row);
					}
				}
				
			}
		}	    			

	}

	
	
	private void deshabilitaAceptar()
	{
	    aceptar   = (Button)findViewById(R.id.aceptarresul);
		aceptar.setVisibility(View.GONE);
	}
	
	
	public void aceptarResul(View view) {	
		if(toggleButtons != null)
		{
			String elres ="";
			for(int i=0;i<toggleButtons.length;i++)
			{
				if (toggleButtons[i].isChecked()) {
					if(!elres.equals(""))
					{
						elres+="-";
					}
					// Indices are 1-based and joined with dashes, so checked buttons 0 and 2 give
					// "1-3".
					elres+= (i+1);
				}
			}

			preferences = getSharedPreferences("widgetnuevo", 0);
			if(!elres.equals(""))
			{

				// The notice appears until the user ticks its checkbox, which stores "no" under
				// mostrarotravez; the save then waits for Ok.
				if(preferences.getString("mostrarotravez", "").equals("")){
					
					AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
					View checkBoxView = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
					final CheckBox noMuestresMas = (CheckBox) checkBoxView.findViewById(R.id.skip);
					mensaje.setView(checkBoxView);
					mensaje.setTitle(getResources().getString(R.string.atencion));
					String mensaje1 = String.format(getResources().getString(R.string.avisogolesotros), temporadaActual, temporadaActual+1);					
					mensaje.setMessage(Html.fromHtml(mensaje1));
					
					final String elreslocal = elres;
					
					mensaje.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

				            if (noMuestresMas.isChecked()) {
				            	SharedPreferences.Editor edito=preferences.edit();
		    					edito.putString("mostrarotravez", "no");		
		    					edito.apply();
				            }
				            
				            grabaDatos(elreslocal);
						}
					});
					
					mensaje.show();
					// Returns so that the save happens only from the dialog's Ok button.
					return;
				}
				
				grabaDatos(elres);
								
			}else
			{
				// An empty selection is still sent, as an empty string, without the notice.
				grabaDatos(elres);
			}
		}
		else
		{
			// toggleButtons stays null when no list was built, so accepting just closes.
			finish();
		}
		
	}

	
	private void grabaDatos(String elres)
	{
		preferences = getSharedPreferences("widgetnuevo", 0);
		estaGrabando = true;
		
		int versionWidget = Parametros.versionWidget(getApplicationContext());
		
		
		ConectaWait2 c = new  ConectaWait2(this,22,preferences.getString("id"+versionWidget,""),"0",elres,"",this);
		c.run();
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

	
}
