/*
 * Holds a transaction response: amounts and currency as strings, error text, the field 60 and
 * field 48 lists, and the raw ISOMsg. The seller message is read from field 61 of that message and
 * trimmed. The remote reference, customer reference and product description are picked from the
 * field 48 list by fixed indexes, falling back to an empty string when the list is null or too
 * short.
 */
package net.selvevio.android.pos.operacion;

import java.util.List;

import org.jpos.iso.ISOMsg;

/**
 * La respuesta del POS a una operación cualquiera
 */
public class RespuestaTransaccion implements RespuestaIface {


	/**
	 * Amounts are kept as text and are never parsed here.
	 */
	private String importe;
	private String importeOrigen;
	private String fee;
	private String moneda;
	private String reflocal;
	/**
	 * Mensaje de error en caso de que la operación haya fallado
	 */
	private String error;
	/**
	 * El campo 60 de la respuesta
	 */
	private List<String> campo60;
	/**
	 * El campo 48 de la respuesta
	 */
	private List<String> campo48;

	private ISOMsg isoRespuesta;

	@Override
	public String getReflocal() {
		return reflocal;
	}

	public void setReflocal(String reflocal) {
		this.reflocal = reflocal;
	}

	public String getImporte() {
		return importe;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public String getImporteOrigen() {
		return importeOrigen;
	}

	public void setImporteOrigen(String importeOrigen) {
		this.importeOrigen = importeOrigen;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getMoneda() {
		return moneda;
	}

	public void setMoneda(String moneda) {
		this.moneda = moneda;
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
		return campo48;
	}

	public void setCampo48(List<String> campo48) {
		this.campo48 = campo48;
	}

	@Override
	public ISOMsg getIsoRespuesta() {
		return isoRespuesta;
	}

	@Override
	public void setIsoRespuesta(ISOMsg isoRespuesta) {
		this.isoRespuesta = isoRespuesta;
	}

	/**
	 * Returns an empty string when there is no ISO message or the message lacks field 61.
	 */
	@Override
	public String getMensajeVendedor() {
		// Si tiene mensaje de vendedor
		return (isoRespuesta != null) ? (isoRespuesta.hasField(61) ? (isoRespuesta.getString(61)).trim() : "") : "";
	}

	/**
	 * A null list or an index past its end throws inside the try and yields ""; a null entry at
	 * that index is returned as null.
	 */
	public String getRefRemota() {
		String s = "";
		try {
			s = this.getCampo48().get(Constantes.CAMPO_48_REF_REMOTA);
		} catch (Exception ignore) {
			// ignore
		}
		return s;
	}

	public String getRefCliente() {
		String s = "";
		try {
			s = this.getCampo48().get(Constantes.CAMPO_48_REF_CLIENTE);
		} catch (Exception ignore) {
			// ignore
		}
		return s;
	}

	public String getDescripcionProducto() {
		String s = "";
		try {
			s = this.getCampo48().get(Constantes.CAMPO_48_DESCRIPCION);
		} catch (Exception ignore) {
			// ignore
		}
		return s;
	}

}
