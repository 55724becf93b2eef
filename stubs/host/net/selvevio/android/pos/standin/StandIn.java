// Stand-in for the transaction host and the registration/ticket web server, which can't be had
// here: starts both on 127.0.0.1 (main for a command line, arrancar() for tests, one per JVM).
package net.selvevio.android.pos.standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * El host de transacciones (TCP) y el servidor web (HTTPS) con el catálogo de
 * stubs/host/catalogo.txt, leído desde el directorio de trabajo (la raíz del proyecto).
 */
public class StandIn {

	public static final Path CATALOGO = Path.of("stubs/host/catalogo.txt");

	private static StandIn instancia;

	public final int puertoHost;
	public final int puertoWeb;

	/** Si es true, la siguiente venta o devolución se registra y se corta la conexión sin responder. */
	public volatile boolean cortarTrasRegistrar;

	/**
	 * Si no es null, la siguiente respuesta a una operación (venta, devolución, consulta,
	 * sincronización o saldo) lleva este campo 63: MTI(4) + código de proceso(6) [+ procod(8)], p. ej.
	 * "0800930100" (reinicialización) o "0200000100RCMOV001" (venta siguiente). Vale una vez.
	 */
	public volatile String siguienteOperacion;

	/** Altas recibidas: serie → JSON. */
	public final Map<String, String> registros = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/** Tiques recibidos (JSON), en lugar de enviarlos por correo. */
	public final List<String> tiques = Collections.synchronizedList(new ArrayList<String>());

	/** Puerto 0 = uno libre. */
	public StandIn(int puertoHost, int puertoWeb) throws Exception {
		Catalogo catalogo = Catalogo.lee(CATALOGO);
		HostTransacciones host = new HostTransacciones(this, catalogo, puertoHost);
		this.puertoHost = host.getPuerto();
		this.puertoWeb = new ServidorWeb(this, catalogo, puertoWeb).getPuerto();
		host.arranca();
	}

	/** La instancia de esta JVM, en puertos libres. */
	public static synchronized StandIn arrancar() throws Exception {
		if (instancia == null) {
			instancia = new StandIn(0, 0);
		}
		return instancia;
	}

	/** La URL de registro que el terminal debe usar (propiedad pos.registro). */
	public String urlRegistro() {
		return "https://127.0.0.1:" + puertoWeb + "/android/registro";
	}

	static Thread hilo(Runnable tarea) {
		Thread hilo = new Thread(tarea, "standin");
		hilo.setDaemon(true);
		return hilo;
	}

	/** Argumentos: [puerto del host] [puerto web]; 0 o sin dar = uno libre. */
	public static void main(String[] args) throws Exception {
		StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Host de transacciones: 127.0.0.1:" + standIn.puertoHost);
		System.out.println("Servidor web: https://127.0.0.1:" + standIn.puertoWeb);
		System.out.println("-Dpos.host=127.0.0.1 -Dpos.port=" + standIn.puertoHost + " -Dpos.registro=" + standIn.urlRegistro());
		Thread.currentThread().join();
	}
}
