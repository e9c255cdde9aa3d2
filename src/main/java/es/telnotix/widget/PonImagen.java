/*
 * Shows a title, body text and image taken from the starting intent's extras, and lets the user
 * pinch-zoom and drag that image. onCreate closes the activity when the extras or the image name
 * are missing or empty; otherwise Tildes.PonEscudo loads the image. Touches the activity receives
 * go to both detectors, whose listeners set the image view's scale and scroll offset.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.TextView;

public class PonImagen extends Activity {
	
	private ImageView imageView;
	private float scaleFactor = 1.0f;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagen);

		imageView = (ImageView)findViewById(R.id.imagen);
		
		scaleGestureDetector=new ScaleGestureDetector(PonImagen.this, new ScaleListaner());
		gestureDetector = new GestureDetector(PonImagen.this, new ScrollDetector());
		
       // A null extras bundle makes the getString calls throw, and the outer catch turns that into
       // finish().
       try {
        	Bundle extras = getIntent().getExtras();
            String titulo = extras.getString("titulo");
            String cuerpo = extras.getString("cuerpo");
            String imagen = extras.getString("image");
            
            try {
            	TextView textView = (TextView)findViewById(R.id.id_texto);
            	textView.setText(cuerpo);
            	
            	setTitle(titulo);
	        } catch (NullPointerException nullPointerException1) {        	
	        }
            
            if (imagen!=null) {
            	if (!imagen.equals("")) {
	            	String[] dameNombre = imagen.split("\\.");
				    // Inserts a t before the extension: "foto.jpg" splits into "foto" and "jpg"
				    // and becomes "fotot.jpg"; a name without a dot is kept as is.
				    imagen = (dameNombre.length>1)? dameNombre[0] + "t." + dameNombre[1]:imagen;
				    
				    Tildes tildes = new Tildes();
				    
				    // With these two flags PonEscudo keeps the extension in the name it stores and
				    // downloads, and falls back to the unknown drawable.
				    tildes.PonEscudo("http://www.futbolapp.example/uploads/" + imagen, PonImagen.this.getApplicationContext(), null, 
		    		0, (ImageView)findViewById(R.id.imagen), PonImagen.this, false, true);		    	    
            	}
            	
            	else this.finish();
            }

            else this.finish();
            
        } catch (NullPointerException nullPointer) {
        this.finish();
        }
		
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        scaleGestureDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }
	
    private class ScaleListaner extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            scaleFactor *= scaleGestureDetector.getScaleFactor();
                    
            // The next line raises anything under 1, so the scale stays between 1 and 10: 1.2
            // times a pinch factor of 0.5 gives 0.6, which becomes 1.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f));
            if (scaleFactor<1) scaleFactor = 1;
            imageView.setScaleX(scaleFactor);
            imageView.setScaleY(scaleFactor);
                    
            return true;
        }
    }
    

    private class ScrollDetector extends GestureDetector.SimpleOnGestureListener {
        private int moverX = 0;
        private int moverY = 0;

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY){         
            // The distances are old minus new finger position, so adding them makes the content
            // follow the finger; each is truncated to int first, so a 0.8 px step adds nothing.
            moverX += (int) distanceX;
            moverY += (int) distanceY;
            imageView.scrollTo(moverX, moverY);
            return true;
        }
    }

}
