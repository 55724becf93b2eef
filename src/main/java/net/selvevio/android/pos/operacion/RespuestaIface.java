package net.selvevio.android.pos.operacion;

import java.util.List;

import org.jpos.iso.ISOMsg;

public interface RespuestaIface {

	/**
	 * Código único de referencia de la operación
	 */
	public String getReflocal();
	/**
	 * Mensaje de error en caso de que la operación haya fallado
	 */
	public String getError();
	/**
	 * El campo 60
	 */
	public List<String> getCampo60();
	/**
	 * El campo 48
	 */
	public List<String> getCampo48();

	/**
	 * La respuesta en formato iso
	 */
	public ISOMsg getIsoRespuesta();

	/**
	 * Mensaje de vendedor asociado a este ISOMsg, o cadena vacía
	 * si no lo tiene
	 * @return String
	 */
	public String getMensajeVendedor();

	/**
	 * Both implementations read field 61 from the message set here for getMensajeVendedor, and
	 * return an empty string until it is set.
	 */
	public void setIsoRespuesta(ISOMsg isoRespuesta);
}
