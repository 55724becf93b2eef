package net.selvevio.android.pos.uicontrol;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;

import java.text.NumberFormat;
import java.util.Locale;

import net.selvevio.android.pos.factory.FCTpvParametro;
import net.selvevio.android.pos.settings.Settings;

public class ControlNumeroDecimal extends ControlEntradaTexto {

	private Double getDoubleAnswerValue() {
		String data = (String) parametro.getRespuesta();
		Double d = null;
		try {
			// A null or non-numeric stored answer leaves d null, so the formatted prefill below is
			// skipped.
			d = Double.valueOf(data);
		} catch (Exception e) {
			// numero incorrecto
		}
		return d;
	}

	public ControlNumeroDecimal(Context context, FCTpvParametro parametro) {
		super(context, parametro, true);
		respuesta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, respuestaFontsize);
		respuesta.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		respuesta.setHorizontallyScrolling(true);
		respuesta.setSingleLine(true);
		respuesta.setGravity(Gravity.RIGHT);
		// Allows a sign and a decimal point.
		respuesta.setKeyListener(new DigitsKeyListener(true, true));
		InputFilter[] fa = new InputFilter[1];
		// Replaces the parent's 50-character limit with 15.
		fa[0] = new InputFilter.LengthFilter(15);
		respuesta.setFilters(fa);

		Double d = getDoubleAnswerValue();

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
		nf.setMaximumFractionDigits(15);
		nf.setMaximumIntegerDigits(15);
		nf.setGroupingUsed(false);
		if (d != null) {
			// The root locale formats with Latin digits and a decimal point whatever the device's
			// locale, so parseDouble reads the result. For example, 12.5 formats as "12.5" and is
			// read back as 12.5. Grouping is off, so no thousands separator gets in the way.
			d = Double.parseDouble(nf.format(d));
			respuesta.setText(d.toString());
		}
		setupChangeListener();
	}

	@Override
	public String getRespuesta() {
		clearFocus();
		String s = respuesta.getText().toString();
		return s;
	}

	@Override
	public String getParametroEnvioHost() {
		String s;
		try {
			Double parametroDouble = Double.parseDouble(getRespuesta());
			// Redondeo para evitar errores de coma flotante al escalar
			long parametroEnvioHost = Math.round(parametroDouble
					* Math.pow(10, Settings.getDecimales()));
			s = String.valueOf(parametroEnvioHost);
		} catch (NumberFormatException e) {
			// Unparsable text clears the field and sends "".
			respuesta.setText("");
			s = "";
		}
		return s;
	}

}
