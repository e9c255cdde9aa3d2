/*
 * Fills widget RemoteViews from arrays of parsed strings and pushes them to every MiWidget
 * instance. Ya2 picks a layout named after datos[0] and fills news or match fields. It converts
 * the match time to the device's time zone and scales text by the font setting. Images go through
 * Tildes.PonEscudo and ponImagenEspera, which polls Tildes until loading ends and then calls
 * cargaWidget again. Ya fills the older match layout on views supplied by the caller, reads flags
 * and extra data from the "widgetnuevo" and "servicioRO" preferences, and leaves pushing to the
 * caller. One Tildes object is shared by all calls on an instance.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MuestraDatos {
	/**
	 * ponImagenEspera polls this object's getTerminado flag after each image request.
	 */
	private Tildes tildes;

	public MuestraDatos() {
		super();
		tildes = new Tildes();
	}

	public void Ya2(Context context, String[] datos, Activity activity) {
		int id_layout;
		RemoteViews views;
		boolean esAncho;
		// With PIXELS at 2.0, the narrow-layout date divisor PIXELS + 2 is 4.
		double PIXELS = 2.0;
		SharedPreferences preferences2 = context.getSharedPreferences(
				"widgetnuevo", 0);
		esAncho = preferences2.getBoolean("widgetancho", false);
		// The layout is resolved by name: datos[0] of "2" looks up widgetnuevo2, and an unknown
		// value gives 0, so nothing is drawn or pushed.
		id_layout = context.getResources().getIdentifier(
				"widgetnuevo" + datos[0], "layout", context.getPackageName());
		if (id_layout != 0) {
			float fontScale = context.getResources().getConfiguration().fontScale;
			
			// nextInt(3) gives 0, 1 or 2, so mismoFondo is true one time in three; narrow widgets
			// always get true.
			int nRND = new Random().nextInt(3);
			boolean mismoFondo = nRND < 1;
			if (!esAncho)
				mismoFondo = true;
			// A match without a background image (datos[5] of "-") on a wide widget switches to
			// widgetnuevo0 two times in three.
			if (datos[0].equals("2") && datos[5].equals("-") && !mismoFondo) {
				views = new RemoteViews(context.getPackageName(),
						R.layout.widgetnuevo0);
			} else {
				views = new RemoteViews(context.getPackageName(), id_layout);
			}
			if (datos[0].equals("1") || datos[0].equals("3")
					|| datos[0].equals("6")) {
				String noticia;
				if (datos[0].equals("1") || datos[0].equals("3")) {

					noticia = datos[1];
				} else {
					// Type 6 expects at least two whitespace-separated words: the first goes to
					// id_texto and the second to id_texto2.
					String temporal[] = datos[1].split("\\s+");
					noticia = temporal[0]; //Noticia en plan torneo
					views.setTextViewText(R.id.id_texto2, temporal[1]);
				}
				views.setTextViewText(R.id.id_texto, noticia);
				ponImagenEspera(datos[2], context, views,R.id.backgroundImage,activity,true);
			} else {
				if (datos[0].equals("2")) {
					// One time in four, team image names get the "tshirt" suffix.
					int azarCamiseta=new Random().nextInt(4);
					boolean conCamiseta;
					if(azarCamiseta<1){
						conCamiseta=true;
					}else{
						conCamiseta=false;
					}
					if (!esAncho
							) {
						// Narrow widgets show the name through dameNombreIniciales; wide ones show
						// the full name.
						views.setTextViewText(R.id.id_equipocasa_texto,
								tildes.dameNombreIniciales(datos[1]));
					} else {
						views.setTextViewText(R.id.id_equipocasa_texto,
								datos[1]);
					}
					String id_imagen = tildes.quitaTildes(datos[1])+(conCamiseta?"tshirt":"");
					tildes.PonEscudo(id_imagen, context, views,
							R.id.equipocasa_escudo, null, activity,false,false);

					if (!esAncho
							) {
						views.setTextViewText(R.id.id_equipofuera_texto,
								tildes.dameNombreIniciales(datos[2]));
					} else {
						views.setTextViewText(R.id.id_equipofuera_texto,
								datos[2]);
					}
					// Añade el resultado
					if (!datos[3].equals("x-x")) {
						views.setTextViewText(R.id.id_resultado, datos[3]);
					} else {
						views.setTextViewText(R.id.id_resultado, "");
					}
					// datos[6] of "0" hides the ball icon; any other value shows it.
					views.setViewVisibility(R.id.id_balon,
							datos[6].equals("0") ? View.GONE : View.VISIBLE);
					// datos[4] holds one leading character, then a minute offset up to the next
					// '#', then the date. Example: "#60#" followed by the date gives offset "60"
					// and, as the date, the text after the second '#'.
					String offset = datos[4].substring(1,
							datos[4].indexOf("#", 1));
					String fecha = datos[4]
							.substring(datos[4].indexOf("#", 1) + 1);
					int offsetBASE = Integer.parseInt(offset);
					TimeZone timeZone = TimeZone.getDefault();
					Calendar calendar = GregorianCalendar.getInstance(timeZone);
					// Device offset in minutes at the current instant, daylight saving included.
					// Example: base 60 and device 120 give sergio 60, so the parsed time moves
					// forward an hour; equal offsets leave it unchanged.
					int offsetDST = timeZone.getOffset(calendar
							.getTimeInMillis()) / 1000 / 60;
					int sergio = (offsetDST - offsetBASE);
					SimpleDateFormat sdf;
					String resultado = "";
					
					try {
						GregorianCalendar cal1 = new GregorianCalendar();
						// A 10-character text matches "dd/MM/yyyy" with no time, and then
						// mostrarFecha is false; longer text must carry "HH:mm".
						if (fecha.length() == 10) {
							sdf = new SimpleDateFormat("dd/MM/yyyy");
						} else {
							sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						}
						cal1.setTime(sdf.parse(fecha));
						if (sergio != 0)
							cal1.add(Calendar.MINUTE, sergio);
						boolean esEspanol = false;
						String IDIOMA = Locale.getDefault().getLanguage()
								.toLowerCase();
						DameString myString = new DameString();
						boolean mostrarFecha = true;
						if (fecha.length() == 10)
							mostrarFecha = false;
						// Spanish, Asturian and English locales all set esEspanol for
						// dameFechaBien.
						if (IDIOMA.equals("es") || IDIOMA.equals("ast")
								|| IDIOMA.equals("en")) {
							esEspanol = true;
						}
						resultado = myString.dameFechaBien(context, cal1,
								mostrarFecha, "", esEspanol);
						views.setTextViewText(R.id.id_fecha, resultado);
					} catch (ParseException e1) {
						views.setTextViewText(R.id.id_fecha, activity
								.getResources().getString(R.string.fechaerror));
					}
					// Without a background image, the away image is loaded via ponImagenEspera;
					// with mismoFondo the background image is also hidden and the panel gets the
					// blue drawable.
					if (datos[5].equals("-")) {
						if (mismoFondo) {
							views.setViewVisibility(R.id.backgroundImage, View.GONE);
							views.setInt(R.id.todopanelid, "setBackgroundResource", R.drawable.layout_bg_azul);
						}
						id_imagen=tildes.quitaTildes(datos[2])+(conCamiseta?"tshirt":"");
						ponImagenEspera(id_imagen, context, views,
								R.id.equipofuera_escudo,activity,false);
					} else {
						// With a background image named in datos[5], the panel background resource
						// is cleared, the away crest is set directly and that image is loaded as
						// the background.
						views.setViewVisibility(R.id.backgroundImage, View.VISIBLE);
						views.setInt(R.id.todopanelid, "setBackgroundResource", 0);
						tildes.PonEscudo(tildes.quitaTildes(datos[2])+(conCamiseta?"tshirt":""),
								context, views, R.id.equipofuera_escudo, null,
								activity,false,false);
						ponImagenEspera(datos[5], context, views, R.id.backgroundImage,activity,true);

					}
					if (fontScale != 0) {
						if (esAncho) {
							// The size is converted to dp and shrunk by fontScale/2.7 of itself.
							// Example: 14 dp at fontScale 1.0 gives 14 − 14/2.7 ≈ 8.8 dp.
							float resNORMAL = context.getResources()
									.getDimension(R.dimen.equipo_nombre)
									/ context.getResources().getDisplayMetrics().density;
							resNORMAL = resNORMAL - (resNORMAL * fontScale)
									/ 2.7F;
							views.setFloat(R.id.id_equipocasa_texto,
									"setTextSize", resNORMAL);
							views.setFloat(R.id.id_equipofuera_texto,
									"setTextSize", resNORMAL);

						} else {
							// Only date texts over 18 characters on narrow widgets shrink.
							// Example: 12 dp at fontScale 1.0 gives 12 − 12/4 = 9 dp.
							if (resultado.length() > 18) {
								float resMAX = context.getResources()
										.getDimension(R.dimen.widget_letra_18)
										/ context.getResources()
												.getDisplayMetrics().density;
								resMAX = resMAX - (resMAX * fontScale)
										/ (float) (PIXELS + 2);
								views.setFloat(R.id.id_fecha, "setTextSize",
										resMAX);

							}
						}

					}
				}
			}
			// Pushed right away; ponImagenEspera pushes the same views again once loading ends.
			cargaWidget(views, context);
		}
	}
	private void ponImagenEspera(String idImagensita,Context context,RemoteViews views,int view,Activity activity,boolean esFondo){
		// Drops the extension by keeping the text before the first dot, so "a.png" becomes "a".
		if (idImagensita.toLowerCase().endsWith(".png"))
			idImagensita = idImagensita.split("\\.")[0];
		tildes.PonEscudo(idImagensita, context, views,
				view, null, activity,esFondo,false);
		// Waits until the image has been loaded before refreshing the widget
		final Handler handler = new Handler(Looper.getMainLooper());
		// Runs on the main looper and reschedules itself every 500 ms for as long as getTerminado
		// is false.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!tildes.getTerminado()){
					handler.postDelayed(this, 500);
				}else{
					cargaWidget(views, context);
				}
			}
		}, 500);
	}
	
	public void cargaWidget(RemoteViews view, Context context) {
		// A NullPointerException anywhere in here is swallowed, leaving the widget as it was.
		try {

			// The whole panel opens the package's launcher activity.
			Intent activity = context.getPackageManager().getLaunchIntentForPackage("es.telnotix.widget");
			view.setOnClickPendingIntent(R.id.todopanelid, PendingIntent
					.getActivity(context, 0, activity,
							PendingIntent.FLAG_IMMUTABLE));

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Updates every widget of the MiWidget component with these views.
			ComponentName watchWidget = new ComponentName(context,
					MiWidget.class);
			appWidgetManager.updateAppWidget(watchWidget, view);

		} catch (NullPointerException e) {
		}
	}

	public void Ya(Context context, RemoteViews views, String[] datos,
			Activity activity) {
		String proximofecha;
		SharedPreferences preferences;
		SharedPreferences preferences2 = context.getSharedPreferences(
				"widgetnuevo", 0);
		// Both icons start hidden and are shown again only when their conditions below hold.
		views.setViewVisibility(R.id.nosuenaid, View.GONE);
		views.setViewVisibility(R.id.tiempoid, View.GONE);
		if (!preferences2.getString("datospartido", "").equals("")) {
			// A "datospartido" value with more than 15 comma-separated fields and at least three
			// '%' sections picks the drawable named by the third section's first field plus "p". A
			// missing drawable name gives identifier 0.
			if (preferences2.getString("datospartido", "").split(",").length > 15) {
				String[] datosaux = preferences2
				.getString("datospartido", "")
				.split("%");
				if (datosaux.length>=3) {
				String[] datitos = datosaux[2].split(",");
					int partidoImg = context.getResources()
						.getIdentifier(datitos[0]+"p",
								"drawable",
								context.getPackageName());
					views.setImageViewResource(R.id.tiempoid, partidoImg);
					views.setViewVisibility(R.id.tiempoid, View.VISIBLE);
				}
			}
		}
		int versionWidget=Parametros.versionWidget(context);
		// The warning icon shows when no id is stored for this widget version, or when the "suena"
		// setting is off.
		if (preferences2.getString("id"+versionWidget, "").equals("")) {
			views.setViewVisibility(R.id.nosuenaid, View.VISIBLE);
		} else {
			preferences = context
					.getSharedPreferences("servicioRO", 0);
			if (!preferences.getBoolean("suena", true)) {
				views.setViewVisibility(R.id.nosuenaid, View.VISIBLE);
			}
		}
		preferences = context.getSharedPreferences("servicioRO", 0);
		if (preferences.getBoolean("fondotransparente", false)) {
			views.setImageViewResource(R.id.backgroundImage,
					R.drawable.rotrans);
		} else {
			views.setImageViewResource(R.id.backgroundImage, R.drawable.ro);
		}
		// With no stored id, all match fields are blanked and the date field prompts to activate
		// notifications.
		if (context.getSharedPreferences("widgetnuevo", 0)
				.getString("id"+versionWidget, "").equals("")) {
			views.setTextViewText(R.id.equipocasaid, "");
			views.setTextViewText(R.id.scorecasaid, "");
			views.setTextViewText(
					R.id.equipofueraid,
					"");
			views.setTextViewText(R.id.scorefueraaid, "");
			views.setTextViewText(
					R.id.fechapartidoid,
					context.getApplicationContext()
							.getResources()
							.getString(R.string.activarnotificaciones));
			views.setTextViewText(R.id.estadopartidoid, "");
			views.setTextViewText(R.id.siguientepartidoid, "");
			views.setTextViewText(R.id.siguientefechaid, "");
		} else {
			preferences = context
					.getSharedPreferences("servicioRO", 0);
			// datos needs indices 1 to 8; a shorter array stops at the first missing index and
			// lands in the catch below.
			if (datos != null) {
				boolean acotado = true;
				int conMarcas = 1;
				try {
					int tipoColor = preferences.getInt("colorgol", 0);
					views.setTextViewText(R.id.equipocasaid, datos[1]);
					tildes.PonEscudo(datos[1], context, views,
							R.id.escudocasaid, null, activity);
					views.setTextViewText(R.id.scorecasaid, datos[2]);
					views.setTextViewText(R.id.equipofueraid, datos[3]);
					tildes.PonEscudo(datos[3], context, views,
							R.id.escudofueraid, null, activity);
					views.setTextViewText(R.id.scorefueraaid, datos[4]);
					views.setTextViewText(R.id.fechapartidoid, datos[6]);
					// An empty datos[5] shows only datos[7]; otherwise the two are joined by a
					// dash.
					if (datos[5].equals("")){
						views.setTextViewText(R.id.estadopartidoid,
								datos[7]);
					}else{
						views.setTextViewText(R.id.estadopartidoid,
								datos[5]+"-"+datos[7]);
					}
					conMarcas = 1;
					// Skips the '$' markup pass by setting conMarcas to -1 in one case: datos[8]
					// has a '(' with ')' more than 4 characters later, and the text after the
					// first '(' doesn't start with "min.".
					int posParentesis = datos[8].indexOf("(");
					if ((posParentesis != -1)
							&& ((datos[8].indexOf(")") - posParentesis) > 4)) {
						String compruebaMinutos = datos[8].split("\\(")[1];
						if (!compruebaMinutos.toLowerCase().startsWith(
								"min.")) {
							conMarcas = -1;
						}
					}
					if (conMarcas != -1) {
						String goleadores = "";
						// Pairs of '$' mark a span. colorgol 1, 2, 3 and 5 wrap it in underline,
						// italic, bold or yellow font tags, 4 upper-cases it, and other values
						// just drop the markers. Example: "Ana $12'$" with colorgol 3 becomes "Ana
						// <b>12'</b>".
						for (int j = 0; j < datos[8].length(); j++) {
							if (datos[8].charAt(j) != '$') {
								goleadores += datos[8].charAt(j);
							} else {
								if (acotado) {
									if (tipoColor == 1) {
										goleadores += "<u>";
										acotado = false;
									} else if (tipoColor == 2) {
										goleadores += "<i>";
										acotado = false;
									} else if (tipoColor == 3) {
										goleadores += "<b>";
										acotado = false;
									} else if (tipoColor == 4) {
										// Skips the opening '$' and copies up to the closing one,
										// leaving j on it. acotado stays true because no closing
										// tag is needed. A missing closing '$' throws an index
										// exception caught below.
										j++;
										String mayusculas = "";
										while (datos[8].charAt(j) != '$') {
											mayusculas += datos[8].charAt(j);
											j++;
										}
										goleadores += mayusculas.toUpperCase();
									} else if (tipoColor == 5) {
										goleadores += "<font color=yellow>";
										acotado = false;
									} else {
										acotado = false;
									}
								} else {
									if (tipoColor == 1)
										goleadores += "</u>";
									else if (tipoColor == 2)
										goleadores += "</i>";
									else if (tipoColor == 3)
										goleadores += "</b>";
									else if (tipoColor == 5)
										goleadores += "</font>";
									acotado = true;
								}
							}
						}
					}
					// More than 9 entries means next-match data at indices 9 to 12; the date line
					// adds ". " only after a non-empty datos[11].
					if (datos.length > 9) {
						views.setTextViewText(R.id.siguientepartidoid, datos[9]+" - "+datos[10]);
						proximofecha=datos[11]+(!datos[11].equals("")?". ":"")+datos[12];
						views.setTextViewText(
								R.id.siguientefechaid,proximofecha);
					} else {
						views.setTextViewText(R.id.siguientepartidoid, "");
						views.setTextViewText(R.id.siguientefechaid, "");
					}
				} catch (IndexOutOfBoundsException e) {
					// Any index error clears the cached "ultimosdatos", while views already set
					// before the error stay as they are.
					SharedPreferences.Editor editor = context
							.getSharedPreferences("servicioRO", 0)
							.edit();
					editor.putString("ultimosdatos", null);
					editor.apply();
				}
			}
		}
	}

}
