/*
 * Mutable bean with no validation; the parameter list is kept as given, not copied. In
 * CatalogoDbTest an enumeration format lists its items as label and value in turn, such as Norte,
 * 01, Sur, 02.
 */
package net.selvevio.android.pos.model.ini;

import java.util.List;

/**
 * Input format downloaded from the host: its code, its type (FCTpvFactory) and its parameters.
 */
public class Formato {

	private String codigo;
	private String tipo;
	private List<String> parametros;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public List<String> getParametros() {
		return parametros;
	}

	public void setParametros(List<String> parametros) {
		this.parametros = parametros;
	}
}
