/*
 * Turns a reply string into an array of display texts for the widget. Ya first removes an optional
 * %-delimited header and saves its fields, plus a match date, in the "servicioRO" preferences. It
 * then splits the rest on commas and rewrites elements in place: own-goal marks are localized,
 * @name elements become string resources, and #offset#date elements become local, readable dates
 * built by dameFechaBien. dameFechaBien chooses among DateUtils formats by comparing the date with
 * today and the next six days, using three private same-day checks.
 */
package es.telnotix.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DameString {

	/**
	 * Returns the comma-separated payload elements, each possibly rewritten; empty elements stay
	 * empty and @ elements with no matching resource become empty, so the count and positions
	 * match the split.
	 */
	public String[] Ya(Context context,String cadena)
	{
		String[] separado;
		String cadena2 = cadena;
		
		SharedPreferences preferences = context.getSharedPreferences("servicioRO", 0);
		SharedPreferences.Editor edito = preferences.edit();

		// A leading % makes split put an empty string at index 0, so the payload is index 1 and
		// the header fields follow; for "%p%t%j" the array has length 4, tiempo=t, jornada=j, and
		// arbitro and nuevamascosas are stored empty.
		if(cadena.startsWith("%")){
			separado = cadena.split("%");
			cadena2 = separado[1];
			try {
				edito.putString("tiempo", separado[2]);
				edito.putString("jornada", separado[3]);

				if(separado.length > 4)
				{
					edito.putString("arbitro", separado[4]);
				}
				else
				{
					edito.putString("arbitro","");
				}
				
				if(separado.length > 5)
				{
					edito.putString("nuevamascosas", separado[5]);
				}
				else
				{
					edito.putString("nuevamascosas","");
				}
				
				
			} catch (IndexOutOfBoundsException e) {
				// Reached when fewer than four parts exist; any value already put is overwritten,
				// so all four keys are cleared together.
				edito.putString("tiempo", "");
				edito.putString("jornada", "");
				edito.putString("arbitro","");	
				edito.putString("nuevamascosas","");
			}
		}
		else{
			// Without a header all four keys are cleared, so values from an earlier reply do not
			// linger.
			edito.putString("tiempo", "");
			edito.putString("jornada", "");
			edito.putString("arbitro","");
			edito.putString("nuevamascosas","");
		}
		edito.apply();
			
		// String.split drops trailing empty parts but keeps empty ones in between, which the loop
		// below skips.
		separado = cadena2.split(",");

		SharedPreferences.Editor editopart = preferences.edit();
		
		
		// Cleared first so fechapartido stays empty unless the seventh element carries a date with
		// a time.
		editopart.putString("fechapartido", "");
		
    	if(separado.length > 6)
    	{
			String cadfecha = separado[6];
			int posfe1 = cadfecha.indexOf("#",1) + 1;
			// da la fecha sin las horas de minutos con las que cuadrar el reloj local
			String soloelstring = cadfecha.substring(posfe1); 

			// More than 10 characters means dd/MM/yyyy followed by a time; a date-only value is
			// not stored.
			if(soloelstring.length()>10)
			{				
				editopart.putString("fechapartido", soloelstring);
			}
    	}
    	
		editopart.apply();
		
		// ISO3 codes are three letters: Spanish is "spa" (or "esp"), English "eng", Asturian "ast".
		String idioma = Locale.getDefault().getISO3Language().toLowerCase();

		// recorre los elementos para crear la cadena final
		boolean primerelem = true;
		for(int i=0; i < separado.length; i++){
			
			if(!separado[i].equals("")){
								
				if(!idioma.equals("esp") && !idioma.equals("spa"))
				{
					// fuera del español los autogoles se marcan como (og)
					if(separado[i].indexOf("(pp)")!=-1)
					{
						separado[i] = separado[i].replace("(pp)", "(og)");	
					}
				}
				
				// mira si el elemento empieza por @
				if(separado[i].substring(0, 1).equals("@")){
					// mira si prevalece dentro del fichero strings.xml con el nombre separado[i]
					int idRecurso = context.getResources().getIdentifier(separado[i].substring(1), "string", context.getPackageName());

					// getIdentifier returns 0 when no string resource has that name.
					if(idRecurso==0)
						separado[i]=""; // pon vacio el elemento
					else
						separado[i]=context.getResources().getString(idRecurso);
				}
				else if(separado[i].substring(0, 1).equals("#"))
				{
					// quiere decir que es una fecha, el formato es: #minutos#dia/mes/año hora:minuto
					int posi = separado[i].indexOf("#",1);
					String cadena3 = separado[i].substring(1, posi);
					
					String soloelstring;
					int posfe = separado[i].indexOf("#",1) + 1;
					// da la fecha sin las horas de minutos con las que cuadrar el reloj local
					soloelstring = separado[i].substring(posfe); 
					

					TimeZone tz1 = TimeZone.getDefault();
					long milis1 = new Date().getTime();
					// getOffset includes daylight saving at the current instant, e.g. 120 minutes
					// for a zone two hours ahead of UTC.
					int offset1 = tz1.getOffset(milis1);
					int minutos1 = offset1 / 1000 / 60;
					
					int minutos = Integer.parseInt(cadena3); 
					// The embedded minutes are the offset the time was written in, and the
					// difference shifts it to local time: local 120 minus embedded 60 adds 60
					// minutes, and equal offsets leave it unchanged.
					minutos1 = minutos1 - minutos;
					
					try{
						
						GregorianCalendar iniFecha = new GregorianCalendar();

						SimpleDateFormat fechao = null;
						
						
						// Exactly 10 characters is a date without a time; any other length is
						// parsed with the time pattern, and a parse failure yields the fixed error
						// text.
						if(soloelstring.length()==10)
						{
							fechao = new SimpleDateFormat("dd/MM/yyyy");
						}
						else
						{
							fechao = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						}
						
						
						iniFecha.setTime(fechao.parse(soloelstring));
						if(minutos1!=0){
	        	        	iniFecha.add(Calendar.MINUTE, minutos1);
						}
	        	        
	        	       // From the second date on, the previous array element, already rewritten,
	        	       // is passed in, so a later date is abbreviated when that element is
	        	       // non-empty; relative words are used only for the four listed languages.
	        	       separado[i] = dameFechaBien(context, iniFecha, (soloelstring.length()!=10), (primerelem)? "" : separado[i-1],
	        	    		   idioma.equals("spa") || idioma.equals("esp") || idioma.equals("ast") || idioma.equals("eng") );
	        	     
					}catch(ParseException e){
						separado[i] = "Date parser error";
					}
					
					primerelem=false;

				}
			}
		
		}

		return separado;
	}
	//// CALCULA FECHA ////
	public String dameFechaBien(Context context,GregorianCalendar cFecha, boolean conhora, String elementoAnterior)
	{
		// Delegates with relative words off, so yesterday, today and tomorrow get an abbreviated
		// weekday or a relative date-time instead.
		return dameFechaBien(context, cFecha, conhora, elementoAnterior, false);
	}

	/**
	 * Yesterday, today and tomorrow get relative text or a weekday. Up to 6 days ahead shows the
	 * weekday, and anything else shows day and month without the year. A non-empty
	 * elementoAnterior abbreviates.
	 */
	public String dameFechaBien(Context context,GregorianCalendar cFecha, boolean conhora, String elementoAnterior, boolean ponAyerHoyManana)
	{
		
		long time  = cFecha.getTimeInMillis();
		// Positive for future dates; only 0 to 6 days ahead selects the weekday form, while past
		// dates other than yesterday fall to the day-and-month form.
		long resta = time - System.currentTimeMillis();
		
		String fechaFinal = "";
		boolean abreviado = !elementoAnterior.equals("");
		
		if(!MiraSiEsAyer(cFecha) && !MiraSiEsHoy(cFecha) && !MiraSiEsManana(cFecha)){
			
	        if(resta >= 0 && resta <= 6 * DateUtils.DAY_IN_MILLIS){
	        	
	        	if(conhora==true){

	        		if(abreviado)
	        		{
	        			fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
	        		}
	        		else
	        		{
	        			fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
	        		}
	        		
	        	}else{
	        		
	        		fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY);
	        		
	        	}
	        }
	        else
	        {
	        
	        	if(conhora==true){

	        		if(abreviado)
	        		{
	        			fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL);
	        		}
	        		else
	        		{
	        			fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	        		}
	        		
	        	}else{
	        		
			        if(abreviado)
			        {
			        	fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL);
			        }
			        else
			        {
	        			fechaFinal = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
			        }
	       		        	
		        }
	        }
		}
		else{				
				
			if(ponAyerHoyManana)
			{
				String cadfecha = "";
				
				if(MiraSiEsAyer(cFecha)){
					cadfecha = context.getString(R.string.ayer);
				}
				else if(MiraSiEsHoy(cFecha)){
					cadfecha = context.getString(R.string.hoy);
				}
				else if(MiraSiEsManana(cFecha)){
					cadfecha = context.getString(R.string.manana);
				}
				// The resource word is joined directly to the formatted time, with nothing added
				// between them.
				fechaFinal = cadfecha.concat(DateUtils.formatDateTime(context,time, DateUtils.FORMAT_SHOW_TIME));	
			}
			else
			{				
				if(abreviado){
					fechaFinal = (DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
				}
				else{
					// Relative text at minute resolution that switches to an absolute form beyond
					// one week, with no extra flags.
					fechaFinal = DateUtils.getRelativeDateTimeString(context, time,DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
				}
			}
		}
		
		// Texts of two characters or fewer are returned unchanged; longer ones get commas turned
		// into dots, % into spaces and an upper-case first letter.
		if(fechaFinal.length()>2){
			fechaFinal = fechaFinal.replace(",", ".");
			fechaFinal = fechaFinal.replace("%", " ");
			fechaFinal = fechaFinal.substring(0, 1).toUpperCase() + fechaFinal.substring(1); // pone mayuscula
		}
		
		return fechaFinal;
	}
	
	private boolean MiraSiEsHoy(GregorianCalendar cFecha){
				
		boolean eshoy = false;
		
		// Each check builds a calendar for the current moment in the default time zone and
		// compares day, month and year, so the time of day is ignored.
		GregorianCalendar Hoy = new GregorianCalendar();

		if(Hoy.get(Calendar.DAY_OF_MONTH)==cFecha.get(Calendar.DAY_OF_MONTH) && Hoy.get(Calendar.MONTH)==cFecha.get(Calendar.MONTH) && Hoy.get(Calendar.YEAR)==cFecha.get(Calendar.YEAR))
		{
			eshoy = true;
		}
		
		return eshoy;					
	}
	
	private boolean MiraSiEsManana(GregorianCalendar cFecha){
		
		boolean esmanana = false;

		GregorianCalendar Hoy = new GregorianCalendar();
		// add rolls over month and year ends, so the last day of a month is compared against the
		// first of the next.
		Hoy.add(Calendar.DATE,1); // ponle un dia mas para saber si es manana

		if(Hoy.get(Calendar.DAY_OF_MONTH)==cFecha.get(Calendar.DAY_OF_MONTH) && Hoy.get(Calendar.MONTH)==cFecha.get(Calendar.MONTH) && Hoy.get(Calendar.YEAR)==cFecha.get(Calendar.YEAR))
		{
			esmanana = true;
		}
		
		return esmanana;					
	}
	
	private boolean MiraSiEsAyer(GregorianCalendar cFecha){
		
		boolean esayer = false;

		GregorianCalendar Hoy = new GregorianCalendar();
		Hoy.add(Calendar.DATE,-1); // restale un dia para saber si es ayer

		if(Hoy.get(Calendar.DAY_OF_MONTH)==cFecha.get(Calendar.DAY_OF_MONTH) && Hoy.get(Calendar.MONTH)==cFecha.get(Calendar.MONTH) && Hoy.get(Calendar.YEAR)==cFecha.get(Calendar.YEAR))
		{
			esayer = true;
		}
		
		return esayer;					
	}

}
