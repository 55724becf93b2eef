package net.selvevio.android.pos.uicontrol;

import android.content.Context;

import net.selvevio.android.pos.factory.FCTpvFormato;
import net.selvevio.android.pos.factory.FCTpvParametro;

/**
 * Crea el control de entrada adecuado para un parametro a partir de su
 * formato.
 */
public final class ControlFactory {

	private ControlFactory() {
		super();
	}

	/**
	 * Crea el control de entrada correspondiente al formato del parametro.
	 * 
	 * @param parametro
	 * @param context
	 * @return
	 */
	public static ControlCampoEntrada createControlFromParametro(
			FCTpvParametro parametro, Context context) {
		// The control type is chosen by the formato class, so getFormato must not return null.
		FCTpvFormato formato = parametro.getFormato();
		return formato.createControlCampoEntrada(context, parametro);
	}
}
