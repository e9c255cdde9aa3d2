/*
 * Configuration screen for a home-screen widget. It loads saved sound and colour choices from the
 * "servicioRO" preferences into two checkboxes and a spinner, and lets the user preview a short
 * sound, delete stored files or open other screens. Saving goes through grabaDatos, which sends
 * the checkbox choices to a ConectaWait2 request; its answer arrives in tareaCompletada. Only an
 * "okgrabado" answer writes the preferences, redraws the widgets when the colour changed, and
 * closes with RESULT_OK.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;

public class WidgetConfig extends Activity {

	private CheckBox checkMusica;
	private CheckBox sonidoCorto;
	private CheckBox fondoTransparente;
	private Button botonServicio;
	private Button deniegaServicio;
	private Spinner listaGol;
	/**
	 * Static, so one player is shared by every instance of this screen and outlives a recreated
	 * activity.
	 */
	private static MediaPlayer mediaPlayer;
	private boolean antesActivadoFuniculi;
	private boolean ahoraActivadoFuniculi;
	boolean estaGrabando=false;
	private int widgetId = 0;
	/**
	 * Spinner index as loaded in onCreate; tareaCompletada compares it with the new selection to
	 * decide whether the widgets need redrawing.
	 */
	private int antesColorGol=0;
	
	protected void onCreate(Bundle bundle) {
		
		SharedPreferences sp;
		int i;
		super.onCreate(bundle);
		
		setContentView(R.layout.config1);
		Intent callingIntent=getIntent();
		Bundle extras=callingIntent.getExtras();
		// Falls back to INVALID_APPWIDGET_ID when the extra is absent; the id is sent back in
		// every RESULT_OK intent.
		widgetId=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		
		
		checkMusica=(CheckBox)findViewById(R.id.checkmusica);
		sonidoCorto=(CheckBox)findViewById(R.id.checksonidocorto);

		
		String w2[]=getResources().getStringArray(R.array.arrayw2);
		
		listaGol=(Spinner)findViewById(R.id.colorgolid);
		ArrayAdapter<String> adaptador =
				new ArrayAdapter<String>(this, R.layout.spinneritem, w2);
		listaGol.setAdapter(adaptador);


		sp=getSharedPreferences("servicioRO",Context.MODE_PRIVATE);
		
		// A missing key reads as false, so the short sound starts unchecked.
		if (sp.getBoolean("sonidocorto", false)==false)
		  sonidoCorto.setChecked(false);
		else sonidoCorto.setChecked(true);

		
		// A missing key reads as true, so music starts enabled; when it is off, the short-sound
		// option is hidden, matching what onCheckMusica does on later clicks.
		if (sp.getBoolean("suena", true)==true)
		  {checkMusica.setChecked(true); antesActivadoFuniculi=true;}
		  else
		    {checkMusica.setChecked(false); sonidoCorto.setVisibility(View.GONE);antesActivadoFuniculi=false;}
		
        // Stored index, default 0, used directly as the spinner position.
        i=sp.getInt("colorgol",0);
        antesColorGol=i;
        listaGol.setSelection(i);
        

		botonServicio=(Button)findViewById(R.id.botonservicioid);
		deniegaServicio=(Button)findViewById(R.id.denegarservicioid);
		
	    botonServicio.setOnClickListener(new View.OnClickListener(){
	  		    
	  		    public void onClick(View view){
	  		    	grabaDatos();
	  		       
	  		    }
	  		  });

	    // Closes with RESULT_OK without saving anything, so the widget is kept with its current
	    // settings.
	    deniegaServicio.setOnClickListener(new View.OnClickListener(){
	  		    
	  		    public void onClick(View view){
	  		    	Intent resultValue=new Intent();
			       
	  		    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
	  		    	setResult(RESULT_OK,resultValue);
	  		    	finish();
	  		    }
	  		  });

	    // Default result: leaving the screen any other way reports the configuration as cancelled
	    // to the widget host.
	    setResult(RESULT_CANCELED);
}  
	
	public void noLLeganNotificaciones(View view){
		new Parametros().PonAvisoBateria(this,true,false);
	}

	public void problemasNotificaciones(View view){
		startActivity(new Intent(this,ProblemasNotificaciones.class));
	}

	public void golesOtrosEquipos(View view){		
		
		Intent intent=new Intent(this,GolesOtros.class);
		startActivity(intent);
		
	}

	public void golesOviedoB(View view){		
		
		Intent intent=new Intent(this,GolesOviedoB.class);
		startActivity(intent);
		
	}
	

	public void onCheckMusica(View view)
	  {
	          	
		checkMusica=(CheckBox)findViewById(R.id.checkmusica);
		sonidoCorto=(CheckBox)findViewById(R.id.checksonidocorto);
		
		if (checkMusica.isChecked()==false)
		   {
			
			sonidoCorto.setVisibility(View.GONE);
			
			}
        else
           {
        	sonidoCorto.setVisibility(View.VISIBLE);
        	
           }
           
           }
	
/**
 * Plays the preview only when the box becomes checked. A player that is still playing is stopped,
 * released and recreated, because a stopped MediaPlayer must be prepared again before start, and
 * create returns one already prepared.
 */
public void onCheckSonidoCorto(View view)
  {
          	
		
		sonidoCorto=(CheckBox)findViewById(R.id.checksonidocorto);
		if (sonidoCorto.isChecked()==true)
		{
			if (mediaPlayer == null) 
			{
			    mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.corto);
		    }
			if (mediaPlayer.isPlaying())
			   {
			    mediaPlayer.stop();
			    mediaPlayer.release();
			       mediaPlayer=MediaPlayer.create(getApplicationContext(), R.raw.corto);
	           }
			mediaPlayer.start();
			   
		}

		
		
           }

/**
 * Deletes each entry directly inside the app's files directory; a subdirectory that still holds
 * files is not removed, since File.delete fails on a non-empty directory.
 */
public void recargaEscudos(View view)
{
	  
	  Context context=getApplicationContext();
      File dir=context.getFilesDir();
      
      for (String nombreFichero : dir.list())
          {
          	 File borraFichero=new File(dir,nombreFichero);
          	borraFichero.delete();
          }
      Toast t = Toast.makeText(this,getResources().getString(R.string.msgrecargaescudos), Toast.LENGTH_LONG);
      t.show();  	  
}
	
	private void grabaDatos()
	{
		SharedPreferences sp;
		ConectaWait2 c;
				
		
		sp=getSharedPreferences("widgetnuevo",Context.MODE_PRIVATE);
		int version=Parametros.versionWidget(getApplicationContext());
		
		// Each checkbox is sent as "1" when checked and "2" when not. The id is read from
		// "widgetnuevo" under "id" plus the version, e.g. version 3 gives key "id3", or an empty
		// string if unset.
		c=new ConectaWait2(this,16,checkMusica.isChecked()==true?"1":"2",
		sonidoCorto.isChecked()==true?"1":"2",
		sp.getString("id"+version,""),Integer.toString(version),this);
		
		c.run();
	}
	
	
	/**
	 * Handles three answers; any other string does nothing and leaves the screen open.
	 */
	public void tareaCompletada(String resultado)
	{
		       
		      if (resultado.equals("errorservidor")==true)
		            ponMensaje("Error",getResources().getString(R.string.cade4));
		      else
		      if (resultado.equals("okgrabado")==true)
		        { 
		      	
		      	SharedPreferences.Editor editor;
		      SharedPreferences sp=getSharedPreferences("servicioRO",Context.MODE_PRIVATE);
		      
		         editor=sp.edit();
		        
		        
		        if (checkMusica.isChecked()==true)
		          {editor.putBoolean("suena", true);
		                  ahoraActivadoFuniculi=true;}
		        else
		        {editor.putBoolean("suena", false);
		                ahoraActivadoFuniculi=false;}
		        
		        
		        
		        if (sonidoCorto.isChecked()==true)
				   editor.putBoolean("sonidocorto", true);
				else editor.putBoolean("sonidocorto", false);		        
		        
		        // Saves the spinner position, which onCreate later restores as the selection.
		        editor.putInt("colorgol",listaGol.getSelectedItemPosition());
		        
		        editor.apply();
		        
		        // Redraws only when the colour index changed and a cached "ultimosdatos" string
		        // exists to rebuild the view from.
		        if (antesColorGol != listaGol.getSelectedItemPosition()&& sp.getString("ultimosdatos",null)!=null)
		        {
		      	 MuestraDatos md;
			     String c[];
			     md=new MuestraDatos();

			     ComponentName componentName=new ComponentName(getApplicationContext(),MiWidget.class);
			     AppWidgetManager apm=AppWidgetManager.getInstance(getApplicationContext());
			     // Every placed instance of MiWidget is updated, not only the one being
			     // configured.
			     int[] id=apm.getAppWidgetIds(componentName);
			
			     RemoteViews vista=new RemoteViews(getApplicationContext().getPackageName(),R.layout.main);
			    
			    
				      // The cached comma-separated values are passed to MuestraDatos.Ya, which
				      // fills a fresh RemoteViews built from R.layout.main before it is pushed to
				      // all ids.
				      c=sp.getString("ultimosdatos","").split(",");	
				      md.Ya(getApplicationContext(), vista, c,this);
				      apm.updateAppWidget(id,vista);
		       }
		      	Intent resultValue=new Intent();
			       
		    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
		    	setResult(RESULT_OK,resultValue);
		    	finish();
		    	
		        }
		      else if (resultado.equals("noencontrado")==true)
		            ponMensaje("Error",getResources().getString(R.string.noregistrado));
		    
		}

	
	/**
	 * Shows a dismissible dialog whose single Ok button has no listener and only closes it.
	 */
	private void ponMensaje(String titulo, String contenido)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// establecer el mensaje
		alertDialogBuilder.setMessage(contenido);
		alertDialogBuilder.setTitle(titulo);
		
		alertDialogBuilder.setPositiveButton("Ok",null);
		
		// establecer si se puede cancelar o no
		alertDialogBuilder.setCancelable(true);
		
		// crear alerta
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// mostrar alerta
		alertDialog.show();
		
	}
}
