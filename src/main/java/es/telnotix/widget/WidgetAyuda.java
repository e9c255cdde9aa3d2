/*
 * Shows the help screen, where one text view gets HTML built from two string resources around a
 * mailto link; LinkMovementMethod makes that link tappable so it opens a mail app.
 */
package es.telnotix.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class WidgetAyuda extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetayuda);
		
		TextView correo = (TextView)findViewById(R.id.widgetayuda6id);
		correo.setText(Html.fromHtml(getResources().getString(R.string.widgetayuda6a) + "&nbsp;<a href=\"mailto:soporte@widgetapp.example\">soporte@widgetapp.example</a>&nbsp;" + getResources().getString(R.string.widgetayuda6b)));
		correo.setMovementMethod(LinkMovementMethod.getInstance()); 
	}
	
}
