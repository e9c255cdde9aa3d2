package es.telnotix.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*Clase que se encarga de poner tanto los escudos de los equipos como quitar las tildes
 * para obtener el nombre de un drawable, entre otras cosas luego*/

public class Tildes {
	
	/**
	 * Written from the main-thread poll below; it reflects only the last download started by this
	 * instance.
	 */
	private boolean terminado;

	    // Escudo de un equipo, sin excepciones
		public int PonEscudo(String equipo, Context context, RemoteViews remoteViews, int idImage, ImageView imageView, Activity activity) {
		return PonEscudo(equipo,  context,  remoteViews,  idImage,  imageView,  activity, false, false);
	}

		// Para coger otros drawable que no sea el escudo de Real Oviedo (imagenes de los comentarios, fotos, tal...)
		public int PonEscudo(String equipo, Context context, RemoteViews remoteViews, int idImage, ImageView imageView, Activity activity, boolean exception,
				boolean excepcionConExtension) {
			
			boolean hayError = false;
			// Drawable names cannot contain accents, dots or spaces, so the name is normalised
			// before the lookup.
			int resID = context.getResources().getIdentifier(quitaTildes(equipo), "drawable", context.getPackageName());
	        		
			if (resID==0) {
		  	     // No lo ha encontrado como drawable la aplicación
		  	     // Entonces miramos si exite en ficheros el logotipo, lo cogemos
		  	     // Y si no existe ninguno lo creamos
					String equipoSinExtension = excepcionConExtension?equipo:
						quitaTildes(equipo.toLowerCase().endsWith(".png")?equipo.substring(0, equipo.length()-4):equipo);

		  	     File f = new File(context.getFilesDir() + File.separator + equipoSinExtension + ".png");
		  	     
			     try {
			    	 Bitmap bMap;
			    	 try (FileInputStream leido = new FileInputStream(f)) {
			    		 bMap = BitmapFactory.decodeStream(leido);
			    	 }
		   	    	 
		   	    	 // Si existe el fichero con el escudo...
		   	    	 if (bMap!=null) {
		   	    		try {
		   	    			// Y lo cogemos
		   	    	 	    if (imageView != null) imageView.setImageBitmap(bMap);
		   	    			if (remoteViews != null) remoteViews.setImageViewBitmap(idImage, bMap);
				   	    	 
		   	    		} catch (Exception e) { hayError = true; }   	    	 
		   	    	 }	   	    	 

		   	    	 // Si no se puede leer el fichero, hay error
		   	    	 else hayError = true;
		   	    	 
			     } catch(IOException e) { hayError = true; }
			     
			     
			     // Si hay error, lo bajamos con CargaEscudo
			     if (hayError) {
			    	 // Shows a placeholder right away; exception picks which of the two
			    	 // placeholders is used.
			    	 if (exception) resID = context.getResources().getIdentifier("realoviedotshirt", "drawable",
			    			 context.getPackageName());
			    	 
			    	 else resID = context.getResources().getIdentifier("unknown", "drawable", context.getPackageName());
			    		    
				     try {
				    	 // Se pone por defecto realoviedotshirt o unknown
							if (remoteViews != null) remoteViews.setImageViewResource(idImage, resID);
							if (imageView != null) imageView.setImageResource(resID);
							
						} catch (Exception e) {}
				     
				    // Lo coge de internet y lo guarda
		  	    	CargaEscudo2 carga = new CargaEscudo2(equipoSinExtension + (excepcionConExtension? "":".png"), 
		  	    			context, imageView, remoteViews, idImage, activity, exception, excepcionConExtension);
		  	    	// run() only starts CargaEscudo2's own download thread; the poll below waits
		  	    	// until that download has finished.
		  	    	carga.run();
		  	    	
		  	    	final Handler handler = new Handler(Looper.getMainLooper());
			    	 // Polls every 500 ms until CargaEscudo2 reports it has finished.
			    	 handler.postDelayed(new Runnable() {
				     public void run() {
				    	terminado = carga.getTerminado(); 
					    if (!terminado) handler.postDelayed(this, 500);
				     }
				     }, 500);		  	     
				}
			}
				     
				     
				else {
			  	     try {
			  	    	 // Encontrado en la aplicación, lo ponemos
			  	    	 if (remoteViews != null) remoteViews.setImageViewResource(idImage, resID);
			  	    	 if (imageView != null) imageView.setImageResource(resID);
						} catch (Exception nullpointer) {
							}
		  	     }
			return resID;
		}

		// Quitar tildes de un texto, para que entre OK en los drawable de android. No soporta las tildes
		public String quitaTildes(String info){
			info = info.toLowerCase();
			// Each character maps by position to unicodeLetra2; '.' and '-' become spaces that the
			// next loop removes. Only lowercase accents are listed, which is why the text is
			// lowercased first.
			String unicodeLetra1 = "\u00E1\u00E9\u00ED\u00F3\u00FA\u00F1.-";
			String unicodeLetra2 = "aeioun  ";
			
			for (int t=0; t<unicodeLetra2.length(); t++) {
				info = info.replace(unicodeLetra1.charAt(t), unicodeLetra2.charAt(t));
			}
			
			// Luego quitamos los espacios
			String pala = "";
		    
			for (int p=0; p<info.length(); p++) {
		    	if (info.charAt(p)!=' ') pala = pala + info.charAt(p);  
		    }

			return pala;
		}
		
		// Devuelve las iniciales del nombre de un equipo
		public String dameNombreIniciales(String nombreCompleto) {
			String nombreIniciales = "";
			String[] teamSplit = nombreCompleto.split("\\s+");
			
			if (teamSplit.length == 1) {
				// El equipo solo tiene un nombre
				// Ponemos las 3 primeras letras de la palabra
				nombreIniciales = nombreCompleto.substring(0,Math.min(3,nombreCompleto.length()));
			}
			
			else {
				// El equipo tiene más de un nombre
				// ponemos las iniciales de las 3 primeras palabras
				int iniciales = 0;
				try {
					// Two-word names give 2 letters; the index exception stops the loop. An empty
					// first token, from leading spaces, also throws and gives an empty result.
					while (iniciales<3) {
						nombreIniciales = nombreIniciales.concat(teamSplit[iniciales].substring(0,1));
						iniciales = iniciales + 1;
					} // try, mientras todo correcto, ponemos las iniciales equipo
				} catch (IndexOutOfBoundsException exception1) {}
					// catch, por si no hay 3 palabras, las iniciales que sea, ya añadidas									
			}
			
			return nombreIniciales.toUpperCase();
		}

		// Para saber si el Thread ha terminado o no
		public boolean getTerminado() {
			return terminado;
		}
}
