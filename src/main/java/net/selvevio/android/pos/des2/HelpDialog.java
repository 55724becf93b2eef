/*
 * Builds a dialog with a fixed style and layout and fills its TextView with the raw resource's
 * text parsed as HTML; the resource is read completely in the constructor, on the caller's thread,
 * before the dialog is shown.
 */
package net.selvevio.android.pos.des2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;

/**
 * Dialog that shows the HTML text of a raw resource (the distribution's FAQ or contact page).
 */
public class HelpDialog extends Dialog {

	public HelpDialog(Context context, int recursoRaw) {
		super(context, R.style.DialogosSelvevio);
		setContentView(R.layout.dialogo_ayuda_html);
		TextView helpView = (TextView) findViewById(R.id.helpView);
		helpView.setText(Html.fromHtml(leeRecurso(context, recursoRaw)));
	}

	private static String leeRecurso(Context context, int recursoRaw) {
		InputStream is = context.getResources().openRawResource(recursoRaw);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// Copies in 1024-byte chunks until read returns -1: a 2500-byte resource takes reads
			// of 1024, 1024 and 452 bytes.
			for (int n; (n = is.read(buffer)) != -1;) {
				os.write(buffer, 0, n);
			}
			is.close();
			return os.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
