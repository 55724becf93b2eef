/*
 * Builds an integer field on top of the text control: it takes only digits and a sign, aligns them
 * right, can mask them, and takes its maximum length from the parameter's numeric or barcode
 * format. A minimum length above zero is what makes the field mandatory.
 */
package net.selvevio.android.pos.uicontrol;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;

import net.selvevio.android.pos.factory.FCTpvFormatoCodigoBarras;
import net.selvevio.android.pos.factory.FCTpvFormatoNumerico;
import net.selvevio.android.pos.factory.FCTpvParametro;

public class ControlNumeroEntero extends ControlEntradaTexto {

	private final int longitudMinima;
	private final int longitudMaxima;
	private Integer getIntegerAnswerValue() {
		String data = (String) parametro.getRespuesta();
		Integer d = Integer.valueOf(data);
		return d;
	}

	public ControlNumeroEntero(Context context, FCTpvParametro parametro) {
		super(context, parametro, true);
		respuesta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, respuestaFontsize);
		respuesta.setHorizontallyScrolling(false);
		respuesta.setSingleLine(true);
		respuesta.setGravity(Gravity.RIGHT);
		// Masked formats show the digits as a password while keeping the numeric keyboard.
		if (parametro.getFormato().isEntradaEnmascarada()) {
			respuesta.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_NUMBER);
		} else {
			respuesta.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// Accepts digits and a leading sign but no decimal point.
		respuesta.setKeyListener(new DigitsKeyListener(true, false));

		// Longitudes minima y maxima del campo
		if (parametro.getFormato() instanceof FCTpvFormatoNumerico) {
			longitudMinima = ((FCTpvFormatoNumerico) (parametro.getFormato()))
					.getLongitudMinima();
			longitudMaxima = ((FCTpvFormatoNumerico) (parametro.getFormato()))
					.getLongitudMaxima();
		} else if (parametro.getFormato() instanceof FCTpvFormatoCodigoBarras) {
			longitudMinima = ((FCTpvFormatoCodigoBarras) (parametro.getFormato())).getLongitudMinima();
			longitudMaxima = ((FCTpvFormatoCodigoBarras) (parametro.getFormato())).getLongitudMaxima();
		} else {
			// Any other format falls back to 0 to 9 characters, so the field is optional and takes
			// at most nine characters.
			longitudMinima = 0;
			longitudMaxima = 9;
		}

		InputFilter[] fa = new InputFilter[1];
		fa[0] = new InputFilter.LengthFilter(longitudMaxima);

		// Replaces the parent's 50-character filter with the format's maximum.
		respuesta.setFilters(fa);
		setupChangeListener();
	}

	@Override
	public String getRespuesta() {
		clearFocus();
		String s = respuesta.getText().toString();
		if (s == null || s.equals("")) {
			s = "";
		}
		return s;
	}

	@Override
	public boolean isMandatorio() {
		// Example: a minimum length of 4 makes the field mandatory, while 0 leaves it optional.
		return longitudMinima > 0;
	}
}
