package net.selvevio.android.pos.uicontrol;

import android.content.Context;

import net.selvevio.android.pos.factory.FCTpvParametro;

/**
 * Control que solo muestra un mensaje. No recoge ninguna respuesta ni envia
 * nada al host.
 */
public class ControlMensajeAviso extends ControlCampoEntrada {

	private ControlMensajeAviso(Context context, FCTpvParametro p) {
		super(context, p);
	}

	public ControlMensajeAviso(Context context, String mensaje) {
		// The message becomes the label. An empty message hides the label, following the base
		// class rule.
		super(context, new FCTpvParametro(mensaje, null, null, 0, false));
	}

	@Override
	public String getRespuesta() {
		// An empty answer makes toString give the message followed by " = ".
		return "";
	}

	@Override
	public void clearRespuesta() {
		// nada
	}

	/**
	 * Este es un control de mensaje, no necesita recibir el foco.
	 */
	@Override
	public void setFocus(Context context) {
		// nada
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// nada
	}

	@Override
	public boolean isMandatorio() {
		// Only shows text, so it never blocks completion.
		return false;
	}

	@Override
	public String getParametroEnvioHost() {
		return null;
	}

}
