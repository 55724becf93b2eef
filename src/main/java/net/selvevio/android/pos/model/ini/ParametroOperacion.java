/*
 * Plain bean linking an input field to its format by code: formato holds a Formato's codigo, such
 * as F01, not the Formato itself.
 */
package net.selvevio.android.pos.model.ini;

/**
 * Input field of an operation: the key of its literal and the code of its format.
 */
public class ParametroOperacion {

	private String literal;
	private String formato;

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(String literal) {
		this.literal = literal;
	}

	public String getFormato() {
		return formato;
	}

	public void setFormato(String formato) {
		this.formato = formato;
	}
}
