/*
 * Describes one operation of a menu entry: its code, ticket text, literal and parameter list. The
 * fields are public and the accessors read and write those same fields, so both routes see the
 * same state.
 */
package net.selvevio.android.pos.model.ini;

import java.util.List;

public class Operacion {
	
	public String codigoOper;
	public String ticket;
	public String literal;
	public List<ParametroOperacion> parametros;
	
	public String getCodigoOper() {
		return codigoOper;
	}
	public void setCodigoOper(String codigoOper) {
		this.codigoOper = codigoOper;
	}
	public String getTicket() {
		return ticket;
	}
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
	public String getLiteral() {
		return literal;
	}
	public void setLiteral(String literal) {
		this.literal = literal;
	}
	public List<ParametroOperacion> getParametros() {
		return parametros;
	}
	public void setParametros(List<ParametroOperacion> parametros) {
		this.parametros = parametros;
	}

}
