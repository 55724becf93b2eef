// Stand-in for the registration and ticket web server, which can't be had here: HTTPS on 127.0.0.1
// with a certificate for that IP; registrations and tickets are kept in memory (tickets also in
// target/standin-tiques.txt) instead of being stored and e-mailed, logos come from stubs/host/logos.
package net.selvevio.android.pos.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.selvevio.android.pos.registro.FirmaRegistro;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * /android/registro (GET: sonda de conexión; POST: alta del terminal), /logos y /tiques.
 */
class ServidorWeb {

	private static final Path LOGOS = Path.of("stubs/host/logos");
	private static final Path ALMACEN = Path.of("target/standin-web.p12");
	private static final Path BUZON = Path.of("target/standin-tiques.txt");
	private static final char[] CLAVE_ALMACEN = "standin".toCharArray();
	private static final String[] OBLIGATORIOS = { "nombre", "apellido1", "direccion", "celular", "email", "serie" };

	private final StandIn standIn;
	private final Catalogo catalogo;
	private final HttpsServer servidor;
	private final Set<String> referenciasEnviadas = new HashSet<String>();

	ServidorWeb(StandIn standIn, Catalogo catalogo, int puerto) throws Exception {
		this.standIn = standIn;
		this.catalogo = catalogo;
		servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
		servidor.createContext("/android/registro", this::registro);
		servidor.createContext("/logos", this::logos);
		servidor.createContext("/tiques", this::tiques);
		servidor.setExecutor(Executors.newCachedThreadPool(StandIn::hilo));
		servidor.start();
	}

	int getPuerto() {
		return servidor.getAddress().getPort();
	}

	/** Certificado autofirmado para la IP 127.0.0.1, creado con keytool si falta. */
	private static SSLContext contextoSsl() throws Exception {
		if (!Files.exists(ALMACEN)) {
			Files.createDirectories(ALMACEN.getParent());
			Path nuevo = Files.createTempFile(ALMACEN.getParent(), "standin", ".p12");
			Files.delete(nuevo);
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", nuevo.toString(), "-storepass", "standin", "-keypass", "standin")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool no pudo crear " + ALMACEN);
			}
			Files.move(nuevo, ALMACEN, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ALMACEN.toFile())) {
			almacen.load(in, CLAVE_ALMACEN);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(almacen, CLAVE_ALMACEN);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(kmf.getKeyManagers(), null, null);
		return contexto;
	}

	private void registro(HttpExchange x) throws IOException {
		if (x.getRequestMethod().equals("GET")) {
			responde(x, 200, null);
			return;
		}
		JSONObject json = leeFirmado(x);
		if (json == null) {
			return;
		}
		for (String campo : OBLIGATORIOS) {
			if (json.optString(campo).trim().isEmpty()) {
				responde(x, 400, null);
				return;
			}
		}
		boolean nuevo;
		synchronized (standIn.registros) {
			nuevo = standIn.registros.putIfAbsent(json.optString("serie"), json.toString()) == null;
		}
		System.out.println("[web] registro " + json.optString("serie") + (nuevo ? "" : " repetido"));
		responde(x, nuevo ? 202 : 409, null);
	}

	private void tiques(HttpExchange x) throws IOException {
		JSONObject json = leeFirmado(x);
		if (json == null) {
			return;
		}
		String refLocal = json.optString("refLocal");
		synchronized (standIn.tiques) {
			if (!refLocal.isEmpty() && !referenciasEnviadas.add(refLocal)) {
				responde(x, 409, null);
				return;
			}
			standIn.tiques.add(json.toString());
			Files.writeString(BUZON, json.toString() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
		System.out.println("[web] tique " + refLocal + " para " + json.optString("emailAddress"));
		responde(x, 202, null);
	}

	/** 200 con el PNG si su md5 no es el pedido, 304 si lo es, 404 si no hay logo con ese nombre. */
	private void logos(HttpExchange x) throws IOException {
		Map<String, String> parametros = formulario(x.getRequestURI().getRawQuery());
		Path logo = LOGOS.resolve(parametros.getOrDefault("description", "") + ".png");
		if (!LOGOS.equals(logo.getParent()) || !Files.isRegularFile(logo)) {
			responde(x, 404, null);
			return;
		}
		byte[] bytes = Files.readAllBytes(logo);
		String md5;
		try {
			md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
		} catch (Exception e) {
			throw new IOException(e);
		}
		boolean igual = md5.equals(parametros.getOrDefault("md5", "").replaceFirst("^0+", ""));
		x.getResponseHeaders().set("Content-Type", "image/png");
		responde(x, igual ? 304 : 200, igual ? null : bytes);
	}

	/**
	 * El JSON de un envío json=<Base64>&firma=<HMAC del Base64 tal cual llega>, firmado con
	 * cualquiera de las claves del fichero; si no, contesta 404 (firma) o 400 (JSON) y da null.
	 */
	private JSONObject leeFirmado(HttpExchange x) throws IOException {
		Map<String, String> parametros;
		try (InputStream in = x.getRequestBody()) {
			parametros = formulario(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		String datos = parametros.get("json");
		boolean firmado = false;
		for (String clave : catalogo.clavesHmac) {
			try {
				firmado |= datos != null && FirmaRegistro.calculaRFC2104HMAC(datos, clave).equals(parametros.get("firma"));
			} catch (SignatureException e) {
				// no vale con esta clave
			}
		}
		if (!firmado) {
			responde(x, 404, null);
			return null;
		}
		try {
			return new JSONObject(new String(Base64.getMimeDecoder().decode(datos), StandardCharsets.UTF_8));
		} catch (Exception e) {
			responde(x, 400, null);
			return null;
		}
	}

	private static Map<String, String> formulario(String texto) {
		Map<String, String> parametros = new HashMap<String, String>();
		for (String par : texto == null ? new String[0] : texto.split("&")) {
			String[] nv = par.split("=", 2);
			parametros.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
					nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
		return parametros;
	}

	private static void responde(HttpExchange x, int codigo, byte[] cuerpo) throws IOException {
		x.sendResponseHeaders(codigo, cuerpo == null ? -1 : cuerpo.length);
		if (cuerpo != null) {
			try (OutputStream out = x.getResponseBody()) {
				out.write(cuerpo);
			}
		}
		x.close();
	}
}
