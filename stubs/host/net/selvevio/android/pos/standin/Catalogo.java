// Stand-in for the transaction host and the registration/ticket web server, which can't be had here:
// the catalogue and settings it serves, read from stubs/host/catalogo.txt (format at its top).
package net.selvevio.android.pos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Claves, terminales, parámetros, formatos y líneas de menú del fichero de datos.
 */
class Catalogo {

	String claveInicial;
	String moneda = "   ";
	final List<String> clavesHmac = new ArrayList<String>();
	/** Por serie; "*" es el terminal por defecto. Cada valor: pin, tpvcod, saldo inicial. */
	final Map<String, String[]> terminales = new LinkedHashMap<String, String[]>();
	final Map<String, String> fijos = new LinkedHashMap<String, String>();
	final Map<String, String> variables = new LinkedHashMap<String, String>();
	/** Por código: tipo seguido de sus parámetros. */
	final Map<String, List<String>> formatos = new LinkedHashMap<String, List<String>>();
	/** Carpetas y productos en el orden del fichero. */
	final List<Linea> lineas = new ArrayList<Linea>();
	final Map<String, Linea> productos = new LinkedHashMap<String, Linea>();

	static class Linea {
		String mlnivel, descripcion, procod, logo, flags;
		long minimo, maximo, incremento, comision;
		final Map<String, Operacion> operaciones = new LinkedHashMap<String, Operacion>();

		boolean isProducto() {
			return procod != null;
		}
	}

	static class Operacion {
		String codigo, ticket, literal;
		/** Pares {literal, formato}. */
		final List<String[]> parametros = new ArrayList<String[]>();
	}

	static Catalogo lee(Path fichero) throws IOException {
		Catalogo c = new Catalogo();
		for (String linea : Files.readAllLines(fichero, StandardCharsets.UTF_8)) {
			if (linea.trim().isEmpty() || linea.startsWith("#")) {
				continue;
			}
			String[] f = linea.split("\\|", -1);
			switch (f[0]) {
			case "CLAVE":
				c.claveInicial = f[1];
				break;
			case "HMAC":
				c.clavesHmac.add(f[1]);
				break;
			case "MONEDA":
				c.moneda = f[1];
				break;
			case "TERMINAL":
				c.terminales.put(f[1], new String[] { f[2], f[3], f[4] });
				break;
			case "FIJO":
				c.fijos.put(f[1], desescapa(linea.split("\\|", 3)[2]));
				break;
			case "VARIABLE":
				c.variables.put(f[1], desescapa(linea.split("\\|", 3)[2]));
				break;
			case "FORMATO":
				c.formatos.put(f[1], new ArrayList<String>(Arrays.asList(f).subList(2, f.length)));
				break;
			case "CARPETA":
			case "PRODUCTO":
				Linea l = new Linea();
				l.mlnivel = f[1];
				l.descripcion = f[2];
				if (f[0].equals("PRODUCTO")) {
					l.procod = f[3];
					l.logo = f[4];
					l.flags = f[5];
					l.minimo = Long.parseLong(f[6]);
					l.maximo = Long.parseLong(f[7]);
					l.incremento = Long.parseLong(f[8]);
					l.comision = Long.parseLong(f[9]);
					c.productos.put(l.procod, l);
				}
				c.lineas.add(l);
				break;
			case "OPERACION":
				Operacion o = new Operacion();
				o.codigo = f[2];
				o.ticket = f[3];
				o.literal = f[4];
				for (String p : f[5].isEmpty() ? new String[0] : f[5].split(",")) {
					o.parametros.add(p.split(":"));
				}
				c.productos.get(f[1]).operaciones.put(o.codigo, o);
				break;
			default:
				throw new IOException("Línea desconocida en " + fichero + ": " + linea);
			}
		}
		return c;
	}

	/** \e, \n, \r, \f, \xHH y \\ como en la cabecera del fichero. */
	static String desescapa(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch != '\\' || i + 1 == s.length()) {
				sb.append(ch);
				continue;
			}
			char e = s.charAt(++i);
			switch (e) {
			case 'e': sb.append('\u001B'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 'f': sb.append('\f'); break;
			case 'x': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; break;
			default: sb.append(e);
			}
		}
		return sb.toString();
	}
}
