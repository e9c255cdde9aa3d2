/*
 * Downloads one team image on a background thread, saves it in the app's files folder, decodes it
 * and shows it in an ImageView and/or a RemoteViews slot. run starts its own thread and returns at
 * once. Notification images come as a full URL and go to a temporary file that is deleted after
 * decoding; other images are fetched by name from a server folder and kept. getTerminado lets
 * other threads check whether the attempt has finished.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//CLASE PARA DESCARGAR LAS IMAGENES DE LOS ESCUDOS DE LOS EQUIPOS Y MOSTRARLOS EN LA ACTIVIDAD
public class CargaEscudo2 implements Runnable {

    private String escudo;
    private Context context;
    private ImageView imageView;
    private RemoteViews views;
    private Activity activity;
    private int idImagen;
    private volatile boolean terminado;
    private Bitmap bitmap;
    /**
     * buscaEnCamisetas picks the shirts folder over the crests folder, and the download itself may
     * switch it on. esImgNotificacion means escudo is a full URL.
     */
    private boolean buscaEnCamisetas, esImgNotificacion;

    public CargaEscudo2(String escudo, Context context, ImageView imageView, RemoteViews views, int idImagen, Activity activity, boolean buscaEnCamisetas, boolean esImgNotificacion) {
        this.escudo = escudo;
        this.context = context;
        this.imageView = imageView;
        this.views = views;
        this.idImagen = idImagen;
        this.activity = activity;
        this.buscaEnCamisetas = buscaEnCamisetas;
        this.esImgNotificacion = esImgNotificacion;
    }

    @Override
    public void run() {
        Runnable descargaEscudo = new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                FileOutputStream out = null;
                byte[] buffer = new byte[1024];
                String escudoSinLa = escudo;
                // "equipotshirt.png" loses its last 10 characters and gains ".png", becoming
                // "equipo.png" in the shirts folder. The local file keeps the full original name.
                if (escudo.endsWith("tshirt.png")){
                    escudoSinLa = escudo.substring(0,escudo.length()-10).concat(".png");
                    buscaEnCamisetas = true;
                }
                try {
                    URL url;
                    if (esImgNotificacion){//las imgs de las notificaciones vienen en una url completa; la extensión se toma de la url (jpg por defecto)
                        url = new URL(escudo);
                        try {
                            String arr[] = escudo.split("\\.");
                            if (arr.length > 2)
                                escudoSinLa = arr[arr.length-1];
                            else
                                escudoSinLa = "jpg";
                        }catch (IndexOutOfBoundsException e){
                            escudoSinLa = "jpg";
                        }
                    }else
                        url = new URL("http://www.servidor-app.example" + (buscaEnCamisetas ? "/camisetas/" : "/escudos/") + escudoSinLa);
                    HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();
                    // A connect or read slower than 8 seconds throws and ends in the handlers
                    // below, with no new bitmap decoded.
                    urlConnection.setReadTimeout(8000);
                    urlConnection.setConnectTimeout(8000);
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        input = urlConnection.getInputStream();
                        // A name that resolves outside the files folder throws IOException here,
                        // before anything is written.
                        File outputFile = archivoEnCarpeta(context.getFilesDir(), esImgNotificacion ? "imgtemporal."+escudoSinLa : escudo);
                        out = new FileOutputStream(outputFile);
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                        // The bitmap is decoded from the saved file, not from the network stream.
                        // Undecodable data yields null, and then nothing is shown.
                        try (FileInputStream leido = new FileInputStream(outputFile)) {
                            bitmap = BitmapFactory.decodeStream(leido);
                        }
                        if (esImgNotificacion)//si es temporal, se borra
                            outputFile.delete();
                    }
                } catch(Exception e) {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                    }
                }
                // With an Activity, the bitmap is applied on its UI thread; without one, it is
                // applied directly on this download thread. A null target is skipped.
                if (bitmap != null) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (imageView != null) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                    if (views != null) {
                                        views.setImageViewBitmap(idImagen, bitmap);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    } else {
                        try {
                            if (imageView != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                            if (views != null) {
                                views.setImageViewBitmap(idImagen, bitmap);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                // This is also set to true after handled failures, so it marks the end of the
                // attempt, not success. With an Activity, the image may still be queued for the UI
                // thread when this becomes true.
                terminado = true;
            }
        };
        new Thread(descargaEscudo).start();
    }

    public boolean getTerminado(){
        return terminado;
    }

    /**
     * Compares canonical paths, so a name such as "../x.png" is rejected. The trailing separator
     * stops a sibling folder whose name starts with the same text from passing.
     */
    private static File archivoEnCarpeta(File carpeta, String nombre) throws IOException {
        File archivo = new File(carpeta, nombre);
        String rutaCarpeta = carpeta.getCanonicalPath() + File.separator;
        if (!archivo.getCanonicalPath().startsWith(rutaCarpeta))
            throw new IOException("Nombre de archivo no válido: " + nombre);
        return archivo;
    }

}
