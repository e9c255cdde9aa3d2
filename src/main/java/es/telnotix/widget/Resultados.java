/*
 * Fetches match results in a background request and fills a table with one row per match: date,
 * state, both teams with crests, and the result. onCreate asks for request code 25 when the
 * esoviedob extra is "1" and 23 otherwise; ConectaWait2 later calls tareaCompletada with the
 * answer, which either shows an error dialog or is split into fields that creaFila turns into
 * rows. A pinch zooms the scroll view, and dispatchTouchEvent feeds every touch to both detectors.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Resultados extends Activity {
	
	private List<String> item = null;
	/**
	 * Raw comma-split answer, read at the same indexes as item so state codes can be matched in
	 * their raw form.
	 */
	private List<String> itemOriginal = null;
	private boolean esOviedoB;

	// Para acercar o alejar la pantalla
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Inverse zoom: the view is drawn at 1/mScale, so 1 is normal size and 0.1 is ten times
	 * larger.
	 */
	private float mScale = 1f;
	
	// Gestos en la pantalla
    private GestureDetector gestureDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultados);
		
		Bundle extras = getIntent().getExtras();
        // No extras, or no esoviedob entry (getString gives null and equals throws), both leave
        // esOviedoB false.
        if(extras == null) esOviedoB = false;
        else {
        	try {
        	esOviedoB = (extras.getString("esoviedob").equals("1"));
        	} catch (NullPointerException nullPointer) {
        		esOviedoB = false;
        	}
        }
		
		gestureDetector = new GestureDetector(this, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        	@Override
        	public boolean onScale(ScaleGestureDetector detector) {
        	// A spreading pinch gives a factor above 1 and lowers mScale: from 1 with factor 1.2,
        	// mScale becomes 0.8 and the animation goes from scale 1 to 1.25 about the focus
        	// point.
        	float cambioEscala = 1 - detector.getScaleFactor();
        	float pivotX  = detector.getFocusX();
        	float pivotY = detector.getFocusY(); 
        	float previousScale = mScale;
        	
        	mScale += cambioEscala;
        	if (mScale < 0.1f) mScale = 0.1f;
        	if (mScale > 1f) mScale = 1f;
        	   
        	// This ScaleAnimation constructor takes absolute pivot pixels; zero duration with
        	// setFillAfter keeps the new scale on screen until the next pinch.
        	ScaleAnimation scale = new ScaleAnimation(1 / previousScale, 1 / mScale, 
        					  1 / previousScale, 1/ mScale, pivotX, pivotY);
        	scale.setDuration(0);
        	scale.setFillAfter(true);

        	ScrollView myScrollView = (ScrollView)findViewById(R.id.miscrollid);
        	myScrollView.startAnimation(scale);
        	return true;
        	}
        });
		
        ConectaWait2 conectaWait;
        
		if (esOviedoB) {    	   
			conectaWait=new ConectaWait2(this,25, Integer.toString(1000), Locale.getDefault().getLanguage(), "", "", Resultados.this);
		    // run() only starts ConectaWait2's own thread; the answer comes back in tareaCompletada.
		    conectaWait.run();
		}
		
		else {
			conectaWait=new ConectaWait2(this,23, Integer.toString(1000), Locale.getDefault().getLanguage(), "", "", Resultados.this);
		    conectaWait.run();
		}
	}
	
	/**
	 * super runs first so buttons and scrolling still get the touch; the result is the gesture
	 * detector's, true for down events because onDown returns true.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
    	super.dispatchTouchEvent(event);
    	mScaleDetector.onTouchEvent(event);
    	return gestureDetector.onTouchEvent(event);
    }
	
	/**
	 * Returning true from onDown lets GestureDetector keep following the gesture; a double tap is
	 * taken with no action.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }
	
	/**
	 * "errorservidor" and "*" only show an error dialog; any other answer is parsed into rows.
	 */
	public void tareaCompletada(String salida) {
		String blanco = "";
		
		Tildes tildesTexto = new Tildes();
		
		if (salida.equals("errorservidor")) ponMensaje("Error", getResources().getString(R.string.cade4));		
		
		else if (salida.equals("*")) {
			ponMensaje("Error", getResources().getString(R.string.cade3));
		}
		
		else {
            item = Arrays.asList(new DameString().Ya(this, salida));
            itemOriginal = Arrays.asList(salida.split(","));
            
            // The last field is the count shown in consultasid; a non-numeric value makes parseInt
            // throw.
            int consultas = Integer.parseInt(item.get(item.size()-1));
	    
			// Tamaño del texto de los partidos
		    Resources pantalla = getResources();
		    Configuration configuracion = pantalla.getConfiguration();
		    float escalarPantalla = configuracion.fontScale;
		    float tamanoTexto = 0;
		    // A size is set only when the font scale is not 1: the dimension in dp loses
		    // fontScale/3.5 of itself, e.g. 18 at scale 1.3 gives 18 − 6.69 = 11.31; zero keeps
		    // the layout's size.
		    if (escalarPantalla!=1) {
		        tamanoTexto = getResources().getDimension(R.dimen.widget_letra_18)/getResources().getDisplayMetrics().density;
		        tamanoTexto = tamanoTexto-(tamanoTexto*escalarPantalla/3.5f);
		    }
    
	        ((TextView)findViewById(R.id.consultasid)).setText(getResources().getString(R.string.textresultados) + " " + consultas);
				
			TableLayout layout = (TableLayout)this.findViewById(R.id.milinearlayout);
			
			// Fields 0 and 1 are skipped and the last is the count, so the rest must come in
			// groups of five: with 13 fields, rows read 2–6 and 7–11.
			for (int t=2; t < item.size()-1; t=t+5) {
				layout.addView(creaFila(salida, this, t,tildesTexto, blanco,tamanoTexto));
			}
		    
		}
	}
	
	 /* Función a la que se llama para crear una fila de resultados*/
	private TableRow creaFila(String salida, Resultados place, int indice, Tildes tildesTexto, String blanco, float tamanoTexto) {
	TableRow plantillaFila=null;
	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	plantillaFila = (TableRow)inflater.inflate(R.layout.resultadosrow, null);
	
	TextView equipoCasa = (TextView)plantillaFila.findViewById(R.id.equipo_casa);
    TextView equipoFuera = (TextView)plantillaFila.findViewById(R.id.equipo_fuera);
    ImageView equipoCasaE = (ImageView)plantillaFila.findViewById(R.id.equipo_casa_escudo);
    ImageView equipoFueraE = (ImageView)plantillaFila.findViewById(R.id.equipo_fuera_escudo);
    TextView idResultado = (TextView)plantillaFila.findViewById(R.id.id_resultado);
    TextView fechaPartido = (TextView)plantillaFila.findViewById(R.id.fechapartidoid);
    TextView estadoPartido = (TextView)plantillaFila.findViewById(R.id.estadopartidoid);
    ImageView balon = (ImageView)plantillaFila.findViewById(R.id.id_balon);
	
	/**Colocamos datos en cada una de las filas con TextView**/
	int veces=1;
	// veces numbers the five fields of one row 1 to 5: date, state, home team, result, away team.
	for (int posicion=indice; posicion<indice + 5; posicion++) {
		/*Comenzamos en el índice y recorremos la primera fila devolviendo los datos que nos interesan*/ 
		if (veces==1) fechaPartido.setText(item.get(posicion));  
		else if (veces==2) {
			estadoPartido.setText(item.get(posicion));
			// The ball icon shows only for the raw states @estado2, @estado5 and @estado6.
			if (itemOriginal.get(posicion).equals("@estado2") || itemOriginal.get(posicion).equals("@estado6") || itemOriginal.get(posicion).equals("@estado5")) balon.setVisibility(View.VISIBLE);
			else balon.setVisibility(View.GONE);
		}
        else if (veces==3) {
        	// This PonEscudo overload shows the drawable named after the team, else a stored png,
        	// else the unknown drawable while it downloads one.
        	tildesTexto.PonEscudo(item.get(posicion), getApplicationContext(), null, 0, equipoCasaE ,Resultados.this);
        	equipoCasa.setText(item.get(posicion));
        	if (tamanoTexto!=0) equipoCasa.setTextSize(tamanoTexto);
        }
        else if (veces==4) idResultado.setText(item.get(posicion));
        else if (veces==5) {
        	tildesTexto.PonEscudo(item.get(posicion), getApplicationContext(), null, 0, equipoFueraE ,Resultados.this);
        	equipoFuera.setText(item.get(posicion));
        	if (tamanoTexto!=0) equipoFuera.setTextSize(tamanoTexto);
        }

        veces++;
	}
	
	return plantillaFila;
	
	}	
	
	public void aceptarResul(View v) {
		  this.finish();
	}
	
	 private void ponMensaje(String palabraError, String texto) {
			AlertDialog.Builder alerta = new AlertDialog.Builder(Resultados.this);	
			
			alerta.setMessage(texto);
			alerta.setTitle(palabraError);
			alerta.setPositiveButton("Ok", null);
			alerta.setCancelable(true);
		
			alerta.create().show();
		}

}
