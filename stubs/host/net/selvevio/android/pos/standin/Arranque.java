// Start of the stand-ins for the README: starts the host and web stand-ins on free ports,
// points the terminal at them and runs the launcher activity in Robolectric (PantallasDelLanzador),
// which prints each screen it lands on.
package net.selvevio.android.pos.standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Arranque {

	public static void main(String[] args) throws Exception {
		StandIn standIn = new StandIn(0, 0);
		System.setProperty("pos.host", "127.0.0.1");
		System.setProperty("pos.port", String.valueOf(standIn.puertoHost));
		System.setProperty("pos.registro", standIn.urlRegistro());
		System.out.println("Host de transacciones: 127.0.0.1:" + standIn.puertoHost
				+ ", servidor web: https://127.0.0.1:" + standIn.puertoWeb);
		Result resultado = new JUnitCore().run(PantallasDelLanzador.class);
		for (Failure fallo : resultado.getFailures()) {
			System.out.println(fallo.getTrace());
		}
		System.exit(resultado.wasSuccessful() ? 0 : 1);
	}
}
