package net.selvevio.android.pos.operacion;

import java.util.ArrayList;
import java.util.List;

import org.jpos.iso.ISOMsg;

/**
 * La respuesta del POS a una operación cualquiera
 */
public class RespuestaErronea implements RespuestaIface {

	/**
	 * Código único de referencia de la operación
	 */
	private String reflocal;
	/**
	 * Mensaje de error en caso de que la operación haya fallado
	 */
	private String error;
	/**
	 * El campo 60 de la respuesta
	 */
	private List<String> campo60;

	private ISOMsg isoRespuesta;

	@Override
	public String getReflocal() {
		return reflocal;
	}

	public void setReflocal(String reflocal) {
		this.reflocal = reflocal;
	}

	@Override
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	@Override
	public List<String> getCampo60() {
		return campo60;
	}

	public void setCampo60(List<String> campo60) {
		this.campo60 = campo60;
	}

	@Override
	public List<String> getCampo48() {
		// Returns a new empty list on each call, so error responses never expose field 48, and
		// changes to the list are not kept.
		return new ArrayList<String>();
	}

	@Override
	public ISOMsg getIsoRespuesta() {
		return isoRespuesta;
	}

	@Override
	public String getMensajeVendedor(){
		//Si tiene mensaje de vendedor
		return ( isoRespuesta != null ) ? ( isoRespuesta.hasField(61)? (isoRespuesta.getString(61)).trim() : "") : "";
	}

	@Override
	public void setIsoRespuesta(ISOMsg isoRespuesta) {
		this.isoRespuesta = isoRespuesta;
	}


}
