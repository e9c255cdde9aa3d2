package es.telnotix.widget;

import static es.telnotix.widget.ServidorPrueba.*;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=Arranque): the server stand-in with the data of
 * stubs/datos, and the app's launcher screen in its Robolectric host against it. Once the match is on
 * screen it saves target/pantalla-principal.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void muestraLaPantallaPrincipal() throws Exception {
        // Runs before the activity is built, so the launch finds the server data ready.
        arranca();
        MainActivity a = registraMovil().get();
        TextView casa = a.findViewById(R.id.equipocasaid);
        // The home team name only appears once the match data has arrived from the server. It is
        // the sign the screen is filled.
        assertTrue("el partido no llego a la pantalla", espera(() -> casa.getText().length() > 0));
        // The result is ignored, so the picture is still taken if the background never arrives;
        // the wait only gives it a chance.
        espera(() -> new java.io.File(a.getFilesDir(), "home01.png").exists());

        View pantalla = a.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out by setup().
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        // The path is relative to the working directory, which is the project root under mvn, so
        // target/ already exists.
        try (FileOutputStream f = new FileOutputStream("target/pantalla-principal.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Pantalla principal guardada en target/pantalla-principal.png. Textos:");
        textos(pantalla);
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree. The texts print depth-first in
     * layout order.
     */
    private static void textos(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textos(((ViewGroup) v).getChildAt(i));
    }
}
