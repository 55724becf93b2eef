// Stand-in for the transaction host, which can't be had here: ISO 8583 over TCP on 127.0.0.1 with
// the app's framing, packager and ciphers, serving the catalogue of stubs/host/catalogo.txt and
// keeping each terminal's keys, balance and operations in memory.
package net.selvevio.android.pos.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.selvevio.android.pos.encriptacion.AbstractEncriptacion;
import net.selvevio.android.pos.encriptacion.EncriptacionDUKPTSpectra;
import net.selvevio.android.pos.encriptacion.EncriptacionTripleDES;
import net.selvevio.android.pos.operacion.FCHostIsoPackager;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

/**
 * Host de transacciones: una conexión por operación, tramas LEN(2) + TPDU(5) + ISO hasta EOF.
 * Claves: la F09 de la última inicialización para los pasos 9302xx-9306xx que la siguen; si no, el
 * DUKPT de la IPEK emitida al terminal (en la 930100 solo con idClave "3"); si no, la clave inicial.
 */
class HostTransacciones {

	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	/** Texto en claro máximo del campo 60 cifrado por trama (999 bytes ya rellenado a 8). */
	private static final int MAXIMO_TRAMA = 960;

	private final StandIn standIn;
	private final Catalogo catalogo;
	private final ServerSocket servidor;
	private final FCHostIsoPackager packager = new FCHostIsoPackager();
	private final Map<String, Terminal> terminales = new HashMap<String, Terminal>();
	private final SecureRandom azar = new SecureRandom();
	private int terminalesNuevos;
	private int indices;
	private long secuencia;

	static class Terminal {
		String pin, tpvcod;
		long saldo;
		byte[] ipek, claveSesion;
		String index;
		/** Ventas y devoluciones por traza (campo 11). */
		final Map<String, Registro> registros = new LinkedHashMap<String, Registro>();
	}

	/** Una venta o devolución tal como se contestó, para repetirla en la sincronización. */
	static class Registro {
		String procod, oper, referencia;
		long importe;
		boolean aceptada;
		final Map<Integer, String> campos = new LinkedHashMap<Integer, String>();
		List<String> lista60;
		byte[] prefijoSinc;
	}

	/** Estado de una conexión: trama en curso de cada operación multitrama y la inicialización. */
	private static class Conexion {
		final Map<String, Integer> tramas = new HashMap<String, Integer>();
		List<List<byte[]>> inicializacion;
		byte[] f09;
	}

	HostTransacciones(StandIn standIn, Catalogo catalogo, int puerto) throws Exception {
		this.standIn = standIn;
		this.catalogo = catalogo;
		this.servidor = new ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1"));
	}

	int getPuerto() {
		return servidor.getLocalPort();
	}

	void arranca() {
		StandIn.hilo(() -> {
			while (true) {
				try {
					Socket socket = servidor.accept();
					StandIn.hilo(() -> atiende(socket)).start();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
	}

	private void atiende(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			Conexion conexion = new Conexion();
			while (true) {
				int len;
				try {
					len = in.readUnsignedShort();
				} catch (EOFException e) {
					return;
				}
				byte[] trama = new byte[len];
				in.readFully(trama);
				ISOMsg peticion = new ISOMsg();
				peticion.setPackager(packager);
				peticion.unpack(Arrays.copyOfRange(trama, 5, len));
				ISOMsg respuesta = responde(peticion, conexion);
				if (respuesta == null) {
					return;
				}
				respuesta.setPackager(packager);
				byte[] iso = respuesta.pack();
				byte[] salida = new byte[iso.length + 7];
				salida[0] = (byte) ((iso.length + 5) >> 8);
				salida[1] = (byte) (iso.length + 5);
				System.arraycopy(trama, 0, salida, 2, 5);
				System.arraycopy(iso, 0, salida, 7, iso.length);
				out.write(salida);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("[host] conexión terminada: " + e);
		}
	}

	private synchronized ISOMsg responde(ISOMsg p, Conexion cx) throws Exception {
		String mti = p.getString(0);
		String pc = p.getString(3);
		ISOMsg r = new ISOMsg();
		r.setMTI(mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.charAt(3));
		for (int n : new int[] { 3, 11, 12, 13, 41 }) {
			if (p.hasField(n)) {
				r.set(n, p.getString(n));
			}
		}
		if (pc.equals("990000")) {
			r.set(39, "00");
			return r;
		}
		byte[] f62 = p.getBytes(62);
		String serie = new String(f62, 10, f62.length - 10, ISO).replace("\0", "").trim();
		Terminal t = terminal(serie);
		String idClave = null;
		if (pc.equals("930100")) {
			String f60 = new String(p.getBytes(60), ISO);
			idClave = f60.substring(serie.length() + 9, f60.length() - 21);
		}
		AbstractEncriptacion enc = clave(t, pc, p.getString(11), idClave);
		String pin = enc.decryptString(Arrays.copyOfRange(f62, 2, 10)).replace("\0", "");
		System.out.println("[host] " + mti + "/" + pc + " serie " + serie + " traza " + p.getString(11)
				+ (pin.equals(t.pin) ? "" : " PIN incorrecto"));
		if (!pin.equals(t.pin)) {
			return error(r, "55", "PIN INCORRECTO");
		}
		switch (pc) {
		case "930100":
			return inicializacion(r, t, cx);
		case "930600":
			return ipek(r, t, enc);
		case "930200":
			return multitrama(r, cx, pc, enc, 2, parametros(catalogo.variables), "930300");
		case "930300":
			return multitrama(r, cx, pc, enc, 0, formatos(), "930400");
		case "930400":
			return multitrama(r, cx, pc, enc, 0, menus(), null);
		case "000100":
		case "220100":
		case "400200":
			return siguiente(operacion(r, p, t, enc, pc));
		case "400100":
			return siguiente(sincronizacion(r, t, enc.decryptBytes(p.getBytes(60)), enc));
		case "400300":
			r.set(39, "00");
			r.set(4, String.format("%012d", t.saldo));
			r.set(54, String.format("%012d", t.saldo));
			return siguiente(r);
		default:
			return error(r, "12", "OPERACION NO SOPORTADA");
		}
	}

	/** Un terminal nuevo toma su línea del fichero, o la de "*" con el siguiente tpvcod. */
	private Terminal terminal(String serie) {
		return terminales.computeIfAbsent(serie, s -> {
			Terminal t = new Terminal();
			String[] datos = catalogo.terminales.get(s);
			if (datos == null) {
				datos = catalogo.terminales.get("*");
				t.tpvcod = String.format("%08X", Long.parseLong(datos[1], 16) + terminalesNuevos++);
			} else {
				t.tpvcod = datos[1];
			}
			t.pin = datos[0];
			t.saldo = Long.parseLong(datos[2]);
			return t;
		});
	}

	/** La misma regla que Sesion.getEnc() sigue en el terminal. */
	private AbstractEncriptacion clave(Terminal t, String pc, String traza, String idClave) throws Exception {
		if (pc.startsWith("93") && !pc.equals("930100") && t.claveSesion != null) {
			return new EncriptacionTripleDES(t.claveSesion);
		}
		if (t.ipek != null && (idClave == null || idClave.equals("3"))) {
			return new EncriptacionDUKPTSpectra(t.tpvcod, traza, t.ipek, t.index);
		}
		return new EncriptacionTripleDES(ISOUtil.hex2byte(catalogo.claveInicial));
	}

	/** Parámetros fijos en claro, en dos tramas; la F09 nueva vale desde la última. */
	private ISOMsg inicializacion(ISOMsg r, Terminal t, Conexion cx) {
		if (cx.inicializacion == null) {
			cx.f09 = new byte[24];
			azar.nextBytes(cx.f09);
			Map<String, String> fijos = new LinkedHashMap<String, String>(catalogo.fijos);
			fijos.put("F01", t.tpvcod);
			fijos.put("F09", ISOUtil.hexString(cx.f09));
			fijos.put("F32", "https://127.0.0.1:" + standIn.puertoWeb);
			fijos.put("F43", "127.0.0.1");
			fijos.put("F44", String.valueOf(standIn.puertoHost));
			fijos.put("F45", "127.0.0.1");
			fijos.put("F46", String.valueOf(standIn.puertoHost));
			List<byte[]> entradas = parametros(fijos);
			int mitad = entradas.size() / 2;
			cx.inicializacion = Arrays.asList(entradas.subList(0, mitad), entradas.subList(mitad, entradas.size()));
		}
		List<byte[]> trama = trama(r, cx, "930100", cx.inicializacion, "930600");
		if (!r.getString(3).endsWith("1")) {
			t.claveSesion = cx.f09;
		}
		r.set(39, "00");
		r.set(60, cuerpo(trama));
		return r;
	}

	/** La IPEK del terminal (se crea la primera vez) y su índice. */
	private ISOMsg ipek(ISOMsg r, Terminal t, AbstractEncriptacion enc) throws Exception {
		if (t.ipek == null) {
			t.ipek = new byte[24];
			azar.nextBytes(t.ipek);
			t.index = String.format("%06d", ++indices);
		}
		byte[] plano = concatena(llv(ISOUtil.hexString(t.ipek), ISO), llv(t.index, ISO));
		r.set(39, "00");
		r.set(60, enc.cryptBytes(new String(plano, ISO)));
		r.set(63, campo63("0800930200"));
		return r;
	}

	private ISOMsg multitrama(ISOMsg r, Conexion cx, String pc, AbstractEncriptacion enc, int cabecera,
			List<byte[]> entradas, String siguiente) throws Exception {
		List<List<byte[]>> tramas = new ArrayList<List<byte[]>>();
		List<byte[]> actual = new ArrayList<byte[]>();
		int tamano = cabecera + 1;
		for (byte[] entrada : entradas) {
			if (tamano + entrada.length > MAXIMO_TRAMA || actual.size() == 127) {
				tramas.add(actual);
				actual = new ArrayList<byte[]>();
				tamano = cabecera + 1;
			}
			actual.add(entrada);
			tamano += entrada.length;
		}
		tramas.add(actual);
		byte[] cuerpo = cuerpo(trama(r, cx, pc, tramas, siguiente));
		byte[] prefijo = cabecera == 0 ? new byte[0] : ISOUtil.str2bcd(String.format("%04d", cuerpo.length), true);
		r.set(39, "00");
		r.set(60, enc.cryptBytes(new String(concatena(prefijo, cuerpo), ISO)));
		return r;
	}

	/** La trama que toca en esta conexión: campo 3 acabado en 1 si quedan más; en la última, el 63. */
	private List<byte[]> trama(ISOMsg r, Conexion cx, String pc, List<List<byte[]>> tramas, String siguiente) {
		int n = Math.min(cx.tramas.merge(pc, 1, Integer::sum) - 1, tramas.size() - 1);
		boolean ultima = n == tramas.size() - 1;
		r.set(3, pc.substring(0, 5) + (ultima ? "0" : "1"));
		if (ultima && siguiente != null) {
			r.set(63, campo63("0800" + siguiente));
		}
		return tramas.get(n);
	}

	private List<byte[]> parametros(Map<String, String> valores) {
		List<byte[]> entradas = new ArrayList<byte[]>();
		for (Map.Entry<String, String> e : valores.entrySet()) {
			entradas.add(concatena(e.getKey().getBytes(ISO), llv(e.getValue(), ISO)));
		}
		return entradas;
	}

	private List<byte[]> formatos() {
		List<byte[]> entradas = new ArrayList<byte[]>();
		for (Map.Entry<String, List<String>> f : catalogo.formatos.entrySet()) {
			List<String> valores = f.getValue().subList(1, f.getValue().size());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes((f.getKey() + f.getValue().get(0)).getBytes(UTF8));
			b.write(valores.size());
			for (String valor : valores) {
				b.writeBytes(llv(valor, UTF8));
			}
			entradas.add(b.toByteArray());
		}
		return entradas;
	}

	private List<byte[]> menus() {
		List<byte[]> entradas = new ArrayList<byte[]>();
		for (Catalogo.Linea l : catalogo.lineas) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(l.mlnivel.getBytes(UTF8));
			b.writeBytes(llv(l.descripcion, UTF8));
			b.write(l.isProducto() ? '1' : '0');
			if (l.isProducto()) {
				b.writeBytes((l.procod + l.logo + "000000" + l.flags).getBytes(UTF8));
				b.writeBytes(llv(String.valueOf(l.minimo), UTF8));
				b.writeBytes(llv(String.valueOf(l.maximo), UTF8));
				b.writeBytes(llv(String.valueOf(l.incremento), UTF8));
				b.write(l.operaciones.size());
				for (Catalogo.Operacion o : l.operaciones.values()) {
					b.writeBytes((o.codigo + o.ticket + o.literal).getBytes(UTF8));
					b.write(o.parametros.size());
					for (String[] par : o.parametros) {
						b.writeBytes((par[0] + par[1]).getBytes(UTF8));
					}
				}
			}
			entradas.add(b.toByteArray());
		}
		return entradas;
	}

	/** Venta (V), devolución (D) o consulta (X) del producto con los parámetros del formulario. */
	private ISOMsg operacion(ISOMsg r, ISOMsg p, Terminal t, AbstractEncriptacion enc, String pc) throws Exception {
		byte[] f60 = enc.decryptBytes(p.getBytes(60));
		String procod = new String(f60, 0, 8, ISO);
		List<String> valores = new ArrayList<String>();
		int n = f60.length > 12 ? f60[12] : 0;
		for (int i = 0, o = 13; i < n; i++) {
			int len = Integer.parseInt(ISOUtil.bcd2str(f60, o, 4, true));
			valores.add(new String(f60, o + 2, len, ISO));
			o += 2 + len;
		}
		String oper = pc.equals("000100") ? "V" : pc.equals("220100") ? "D" : "X";
		String traza = p.getString(11);
		Registro reg = new Registro();
		reg.procod = procod;
		reg.oper = oper;
		reg.prefijoSinc = concatena(ISOUtil.str2bcd(traza, true),
				ISOUtil.str2bcd(new SimpleDateFormat("yy").format(new Date()) + p.getString(13) + p.getString(12), true));
		Catalogo.Linea producto = catalogo.productos.get(procod);
		Catalogo.Operacion op = producto == null ? null : producto.operaciones.get(oper);
		if (op == null) {
			deniega(reg, "12", "OPERACION NO PERMITIDA");
		} else {
			atiende(reg, t, producto, op, valores, traza);
		}
		if (!oper.equals("X")) {
			t.registros.put(traza, reg);
			if (standIn.cortarTrasRegistrar) {
				standIn.cortarTrasRegistrar = false;
				System.out.println("[host] traza " + traza + " registrada; se corta sin responder");
				return null;
			}
		}
		return respuesta(r, reg, enc, false);
	}

	private void atiende(Registro reg, Terminal t, Catalogo.Linea producto, Catalogo.Operacion op,
			List<String> valores, String traza) {
		long importe = producto.minimo;
		String referencia = "";
		try {
			for (int i = 0; i < op.parametros.size(); i++) {
				String tipo = catalogo.formatos.get(op.parametros.get(i)[1]).get(0);
				String valor = i < valores.size() ? valores.get(i) : "";
				if (tipo.equals("03")) {
					importe = Long.parseLong(valor);
				} else if (referencia.isEmpty() && "01 02 04 07 08".contains(tipo)) {
					referencia = valor;
				}
			}
		} catch (NumberFormatException e) {
			importe = -1;
		}
		reg.referencia = referencia;
		reg.importe = importe;
		long operaciones = 0, neto = 0;
		for (Registro otro : t.registros.values()) {
			if (otro.aceptada && otro.procod.equals(reg.procod) && otro.referencia.equals(referencia)) {
				operaciones++;
				neto += otro.oper.equals("V") ? otro.importe : -otro.importe;
			}
		}
		String mensaje;
		if (reg.oper.equals("X")) {
			mensaje = "CONSULTA REALIZADA";
			importe = neto;
		} else if (importe < producto.minimo || importe > producto.maximo
				|| (producto.incremento > 0 && importe % producto.incremento != 0)) {
			deniega(reg, "13", "IMPORTE NO VALIDO");
			return;
		} else if (reg.oper.equals("V") && importe > t.saldo) {
			deniega(reg, "51", "SALDO INSUFICIENTE");
			return;
		} else if (reg.oper.equals("D") && importe > neto) {
			deniega(reg, "12", "DEVOLUCION NO PERMITIDA");
			return;
		} else {
			t.saldo += reg.oper.equals("V") ? -importe : importe;
			mensaje = reg.oper.equals("V") ? "VENTA APROBADA" : "DEVOLUCION APROBADA";
		}
		String referenciaLocal = new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%06d", ++secuencia);
		reg.aceptada = true;
		reg.campos.put(39, "00");
		reg.campos.put(4, String.format("%012d", importe));
		reg.campos.put(6, String.format("%012d", importe));
		reg.campos.put(30, String.format("%08d", reg.oper.equals("X") ? 0 : importe * producto.comision / 100));
		reg.campos.put(37, referenciaLocal);
		reg.campos.put(48, new String(lista(Arrays.asList("OP" + t.tpvcod + traza, producto.descripcion, referencia), ISO), ISO));
		reg.campos.put(51, catalogo.moneda);
		reg.campos.put(54, String.format("%012d", t.saldo));
		reg.campos.put(61, mensaje);
		if (reg.oper.equals("X")) {
			reg.lista60 = Arrays.asList(referencia, String.valueOf(operaciones), String.valueOf(neto),
					producto.descripcion, String.valueOf(t.saldo));
		} else {
			reg.lista60 = Arrays.asList(referencia, String.valueOf(importe), String.format("%06d", azar.nextInt(1000000)),
					producto.descripcion, String.valueOf(t.saldo), String.format("%016d", Math.floorMod(azar.nextLong(), 10000000000000000L)));
		}
	}

	private static void deniega(Registro reg, String codigo, String mensaje) {
		reg.campos.put(39, codigo);
		reg.campos.put(61, mensaje);
		reg.lista60 = Arrays.asList(mensaje);
	}

	/** Lo registrado con la traza pedida, con la lista del campo 60 tras 9 bytes. */
	private ISOMsg sincronizacion(ISOMsg r, Terminal t, byte[] f60, AbstractEncriptacion enc) throws Exception {
		Registro reg = t.registros.get(ISOUtil.bcd2str(f60, 0, 6, true));
		if (reg == null || !reg.procod.equals(new String(f60, 3, 8, ISO)) || !reg.oper.equals(new String(f60, 11, 1, ISO))) {
			return error(r, "25", "OPERACION NO ENCONTRADA");
		}
		return respuesta(r, reg, enc, true);
	}

	private ISOMsg respuesta(ISOMsg r, Registro reg, AbstractEncriptacion enc, boolean sinc) throws Exception {
		for (Map.Entry<Integer, String> campo : reg.campos.entrySet()) {
			r.set(campo.getKey(), campo.getValue());
		}
		if (reg.aceptada) {
			byte[] lista = lista(reg.lista60, UTF8);
			r.set(60, enc.cryptBytes(new String(sinc ? concatena(reg.prefijoSinc, lista) : lista, ISO)));
		} else {
			r.set(60, lista(reg.lista60, ISO));
		}
		return r;
	}

	/** Denegación: código en el 39 y el motivo en claro en el 60 y en el 61. */
	private static ISOMsg error(ISOMsg r, String codigo, String mensaje) {
		r.set(39, codigo);
		r.set(60, lista(Arrays.asList(mensaje), ISO));
		r.set(61, mensaje);
		return r;
	}

	/** El campo 63 que StandIn.siguienteOperacion pida, una vez. */
	private ISOMsg siguiente(ISOMsg r) {
		String siguiente = standIn.siguienteOperacion;
		if (r != null && siguiente != null) {
			standIn.siguienteOperacion = null;
			r.set(63, campo63(siguiente));
		}
		return r;
	}

	/** MTI(4) + código de proceso(6) [+ procod]: 2 + 3 bytes BCD y 8 caracteres. */
	private static byte[] campo63(String siguiente) {
		String procod = String.format("%-8s", siguiente.substring(10));
		return concatena(ISOUtil.str2bcd(siguiente.substring(0, 4), true),
				ISOUtil.str2bcd(siguiente.substring(4, 10), true), procod.getBytes(ISO));
	}

	private static byte[] lista(List<String> valores, Charset charset) {
		List<byte[]> entradas = new ArrayList<byte[]>();
		for (String valor : valores) {
			entradas.add(llv(valor, charset));
		}
		return cuerpo(entradas);
	}

	/** Contador de un byte y las entradas. */
	private static byte[] cuerpo(List<byte[]> entradas) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(entradas.size());
		for (byte[] entrada : entradas) {
			b.writeBytes(entrada);
		}
		return b.toByteArray();
	}

	/** Longitud en 2 bytes BCD y el valor. */
	private static byte[] llv(String valor, Charset charset) {
		byte[] bytes = valor.getBytes(charset);
		return concatena(ISOUtil.str2bcd(String.format("%04d", bytes.length), true), bytes);
	}

	private static byte[] concatena(byte[]... partes) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] parte : partes) {
			b.writeBytes(parte);
		}
		return b.toByteArray();
	}
}
