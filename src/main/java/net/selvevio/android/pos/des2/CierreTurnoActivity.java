/*
 * Shows the closing ticket of the current shift, lets the user email it, and closes the shift.
 * onResume posts report generation onto the ticket view. The report reads the shift's transactions
 * through FCTpvDbAdapter twice, once for the detail list and once for per-product totals. It also
 * fills turno, fechaInicio and fechaFin, which the email subject reads later, so the subject is
 * only complete after a report has been built. Confirming the close deletes that shift's
 * transactions, advances the shift counter, clears the PIN and finishes the activity.
 */
package net.selvevio.android.pos.des2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.settings.Settings;

@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public class CierreTurnoActivity extends TimedActivity {

	TextView tiqueCierreView;
	/**
	 * turno, fechaInicio and fechaFin are written only by generaInformeCierreTurno and read only
	 * by getAsuntoEmail; they stay null until a report succeeds far enough to set them.
	 */
	String turno;
	String fechaInicio;
	String fechaFin;

    private static final String CR = "\n";
    private static final String LINEA_SEPARACION = "===" + CR;
	private Button botonEnviarTique;
	private Button botonCerrarTurno;
	private Button botonSalir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        /**
         * Recupera el estado de navegación de los extras y fija el idioma
         * por defecto antes de crear la vista.
         */
        extraeExtrasEstadoNavegacionMenuProductos(getIntent().getExtras());
        // Extras and language are applied before setContentView, so the layout inflates with the
        // chosen locale.
        seleccionaIdiomaPorDefecto();      
		setContentView(R.layout.activity_cierre_turno);	

		setupActionBar();

		recuperaReferenciasUi();
		// Must follow recuperaReferenciasUi, which looks up the buttons these listeners attach to.
		anexaListenersBotones();
	}

	private void recuperaReferenciasUi() {
		tiqueCierreView = (TextView) findViewById(R.id.tique_cierre);
		// Placeholder text shown until the runnable posted in onResume replaces it with the
		// report.
		tiqueCierreView.setText(R.string.en_proceso);
		botonEnviarTique = (Button) findViewById(R.id.enviar_cierre_button);
		botonCerrarTurno = (Button) findViewById(R.id.cierre_total_button);
		botonSalir = (Button) findViewById(R.id.salir_tique);
	}

	/**
	 * Setup the action bar.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contactenos_faq, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The language is applied again on each resume, and the report is rebuilt each time, so it
		// reflects any change made while the screen was away.
		seleccionaIdiomaPorDefecto();					
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setTitle(R.string.cierre_turno);
		}
		
		/**
		 * Genera el tique de cierre de turno en un hilo de post-a-UI
		 */
		tiqueCierreView.post(new Runnable() {
			@Override
			public void run() {
				// post queues this on the UI thread after the current pass, so the placeholder is
				// shown first; the database reads still run on the UI thread.
				String informe = generaInformeCierreTurno();
				tiqueCierreView.setText(informe);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean resultado = true;
		// Returns true for the three handled items and defers any other id to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button; it leaves the activity.
			salir();
			break;

		case R.id.action_contacto:
			muestraInformacionContacto();
			break;

		case R.id.action_faq:
			muestraInformacionFaqs();
			break;

		default:
			resultado = super.onOptionsItemSelected(item);
			break;
		}
		return resultado;
	}

	private void anexaListenersBotones() {
		anexaListenerCompartirTique();
		anexaListenerCerrarTurno();
		anexaListenerSalir();
	}

	private void anexaListenerSalir() {
		botonSalir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				salir();
			}
		});
	}

	private void anexaListenerCompartirTique() {
		botonEnviarTique.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				preguntarCompartirTique();
			}
		});
	}

	private void anexaListenerCerrarTurno() {
		botonCerrarTurno.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				preguntarCierreTurno();
			}
		});
	}

	/**
	 * Asks for an address and emails whatever text the ticket view holds at that moment, which can
	 * be the placeholder or an error text if the report is not ready or failed.
	 */
	private void preguntarCompartirTique() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.DialogosSelvevio));

		alert.setTitle(getString(R.string.enviar_email));
		alert.setMessage(getString(R.string.indicar_direccion_envio));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setTextColor(Color.RED);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		alert.setView(input);

		alert.setPositiveButton(getString(R.string.enviar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String address = input.getText().toString();
						// The typed text goes to sendEmail as entered, including an empty string.
						sendEmail(address);
					}
				});

		alert.setNegativeButton(getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelado.
					}
				});

		alert.show();
	}

	/**
	 * Only the positive button closes the shift; cancelling leaves the database and session
	 * untouched.
	 */
	private void preguntarCierreTurno() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.DialogosSelvevio));

		alert.setTitle(getString(R.string.cierre_turno));
		alert.setMessage(getString(R.string.cierre_turno_pregunta));

		alert.setPositiveButton(getString(R.string.cerrar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						cerrarTurnoEInvalidarSesion();
					}
				});

		alert.setNegativeButton(getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelado.
					}
				});

		alert.show();
	}

	/**
	 * Cierre de turno sin reversión del proceso
	 */
	private synchronized void cerrarTurnoEInvalidarSesion() {
		FCTpvDbAdapter dbParaCerrar = null;
		try {
			dbParaCerrar = new FCTpvDbAdapter(this);
			dbParaCerrar.open();
            // The shift number is read before deletion, and the same value is shown in the toast
            // together with the count of deleted rows.
            int turnoAEliminar = Settings.getTurno();
			long numeroTransaccionesEliminadas = dbParaCerrar.deleteTransaccionesContablesTurno(turnoAEliminar);
			Toast.makeText(this, String.format(getString(R.string.eliminadas_transacciones_turno),numeroTransaccionesEliminadas, turnoAEliminar), Toast.LENGTH_LONG)
			.show();

			// incrementa contador de turnos
			dbParaCerrar.incrementaTurno();
		} catch (Exception e) {
			// On any exception the error toast is shown and the method returns, but the finally
			// block still runs.
			Toast.makeText(this, getString(R.string.error_en_la_eliminacion_del_turno), Toast.LENGTH_LONG)
			.show();
			return;
		} finally {
			if (dbParaCerrar != null) {
				dbParaCerrar.close();
			}
			// Runs on both success and failure, so the PIN is cleared and the screen finishes even
			// when the deletion failed.
			invalidarSesion();
		}
	}

	private void invalidarSesion() {
		// Replaces the stored PIN with an empty string, then finishes this activity.
		Settings.setPin("");
		finish();
	}

	/**
	 * Construye el tique de cierre del turno actual con los datos guardados en la BBDD:
	 * 
	 * 1. Cabecera con TPV, turno, número de transacciones, fecha actual y fecha del
	 * último cierre de turno.
	 * 2. Relación de operaciones: las de código 'V' se cuentan como ventas y el resto
	 * como devoluciones, acumulando sus importes.
	 * 3. Totales agrupados por producto y tipo de operación.
	 * 4. Resumen con el total de ventas, de devoluciones y el total del turno.
	 * 
	 * @return el tique de cierre de turno, o un mensaje de error si falla
	 */
	private String generaInformeCierreTurno() {
		// Both start as null so the finally block closes only what was actually opened.
		Cursor cTrxsTurno = null;
		FCTpvDbAdapter dbParaCerrar = null;
		try {
			dbParaCerrar = new FCTpvDbAdapter(this);
		    dbParaCerrar.open();

			cTrxsTurno = dbParaCerrar.getTransaccionesContables(Settings.getTurno());
			// The count is taken before iterating; the cursor starts before the first row, so the
			// moveToNext loop visits every row once.
			String trxsTurno = String.valueOf(cTrxsTurno.getCount());
			Date dtFecha = new Date();
			String fecha = String.valueOf(Settings.formatoFechaTextoCorta(dtFecha));
			String hora = String.valueOf(Settings.formatoHoraCorta(dtFecha));
			String fechaAnt = String.valueOf(Settings.formatoFechaTextoCorta(Settings.getFechaInicioTurno()));
			String horaAnt = String.valueOf(Settings.formatoHoraCorta(Settings.getFechaInicioTurno()));
			// Saved in fields for the email subject, built later by getAsuntoEmail.
			fechaInicio = fechaAnt+" "+horaAnt;
			fechaFin = fecha+" "+hora;
			turno = ""+Settings.getTurno();

			StringBuilder tiqueTrxsTurno = new StringBuilder();
			tiqueTrxsTurno.append(getString(R.string.id_tpv_etiqueta)+Settings.getCodTPV()+
								  getString(R.string.turno_etiqueta)+turno+CR);
			tiqueTrxsTurno.append("# TRX: "+trxsTurno+CR);
			tiqueTrxsTurno.append(getString(R.string.fecha_etiqueta)+fecha+getString(R.string.hora_etiqueta)+
								  hora+CR);	
			tiqueTrxsTurno.append(CR);
			tiqueTrxsTurno.append(getString(R.string.ultimo_cierre_turno_etiqueta));
			tiqueTrxsTurno.append(CR);
			tiqueTrxsTurno.append(CR);
			tiqueTrxsTurno.append(getString(R.string.fecha_etiqueta)+fechaAnt+
								  getString(R.string.hora_etiqueta)+horaAnt+CR);
			tiqueTrxsTurno.append("                                                "+CR);
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			tiqueTrxsTurno.append(getString(R.string.relacion_operaciones_etiqueta));
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			// Amounts are summed as the raw long values stored in the table; formatting happens
			// only when printing.
			long totalImporteVenta = 0;
			long totalImporteDevolucion =0;
			int cuentaVentas = 0;
			int cuentaDevoluciones = 0;
			while(cTrxsTurno.moveToNext()){				
				// The fecha column is read as milliseconds since the epoch, which is what new
				// Date(long) expects.
				Date dtFechaOper = new Date(cTrxsTurno.getLong(cTrxsTurno.getColumnIndex("fecha")));
				String fechaOper = String.valueOf(Settings.formatoFechaTextoCorta(dtFechaOper));
				String horaOper = String.valueOf(Settings.formatoHoraCorta(dtFechaOper));
				long importeLong = cTrxsTurno.getLong(cTrxsTurno.getColumnIndex("importe"));
				String importe = Settings.formatoMoneda(importeLong);
				String descProd = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("descproducto"));
				String refCliente = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("refcliente"));
				String codOper = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("codigooper"));
				String operacion = null;
				// Only the code "V" counts as a sale; any other code is treated as a return. A
				// null code throws here, and the catch turns the whole ticket into the error
				// message.
				if (codOper.equals("V")){
					operacion = getString(R.string.vta_etiqueta);
					cuentaVentas++;
					totalImporteVenta += importeLong;
				}else{
					operacion = getString(R.string.dev_etiqueta);
					cuentaDevoluciones++;
					totalImporteDevolucion += importeLong;
				}
				tiqueTrxsTurno.append(fechaOper+" "+horaOper+" "+operacion+": "+importe+CR);
				String codProducto = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("procod"));
				String refLocalProd = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("reflocal"));
				String refRemotaProd = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("refremota"));
				tiqueTrxsTurno.append(descProd+" REF:"+refCliente+CR);
				tiqueTrxsTurno.append(getString(R.string.producto_etiqueta)+codProducto+" RF:"+refLocalProd+CR);
				tiqueTrxsTurno.append(getString(R.string.ref_prov_etiqueta)+refRemotaProd+CR);
				tiqueTrxsTurno.append(CR);					
			}
			
			// calcula el total
			long totalCierre = totalImporteVenta-totalImporteDevolucion;
			
			cTrxsTurno.close();
			// Closing and nulling the first cursor before reusing the variable means the finally
			// block closes only the second one, and never closes the first one twice.
			cTrxsTurno=null;

			// Second query: one row per product and operation code for the same shift, with the
			// summed amount in column total.
			cTrxsTurno = dbParaCerrar.getTransaccionesGroupByProductoOperacion(Settings.getTurno());
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			tiqueTrxsTurno.append(getString(R.string.total_producto_operacion_etiqueta));
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			while(cTrxsTurno.moveToNext()){
				long importeLong= cTrxsTurno.getLong(cTrxsTurno.getColumnIndex("total"));
				String importe = Settings.formatoMoneda(importeLong);
				String descProd = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("descproducto"));
				String codProducto = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("procod"));
				String codOper = cTrxsTurno.getString(cTrxsTurno.getColumnIndex("codigooper"));
				String operacion = null;
				// Same rule as the detail loop: only "V" is labelled a sale.
				if (codOper.equals("V")){
					operacion = getString(R.string.vta_etiqueta);
				}else{
					operacion = getString(R.string.dev_etiqueta);
				}
				tiqueTrxsTurno.append(getString(R.string.total_etiqueta)+operacion+
									  getString(R.string.prod_etiqueta)+codProducto+"-"+descProd+CR);
				tiqueTrxsTurno.append("TOTAL:"+importe+CR);
				tiqueTrxsTurno.append(CR);
			}		
			// The summary uses the totals and counts built in the detail loop, not the grouped
			// rows.
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			tiqueTrxsTurno.append(getString(R.string.total_por_operacion_etiqueta));
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			tiqueTrxsTurno.append(getString(R.string.total_ventas_etiqueta)+Settings.formatoMoneda(totalImporteVenta)+CR);
			tiqueTrxsTurno.append(getString(R.string.total_devol_etiqueta)+Settings.formatoMoneda(totalImporteDevolucion)+CR);		
			tiqueTrxsTurno.append("                                                "+CR);		
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			tiqueTrxsTurno.append(getString(R.string.cierre_de_turno_total_etiqueta)+Settings.formatoMoneda(totalCierre)+CR);
			tiqueTrxsTurno.append(LINEA_SEPARACION);
			// The sale and return counts come from the detail loop, so they match the number of
			// rows listed above.
			tiqueTrxsTurno.append(getString(R.string.ventas_etiqueta)+cuentaVentas+CR);
			tiqueTrxsTurno.append(getString(R.string.devol_etiqueta)+cuentaDevoluciones+CR);	
			tiqueTrxsTurno.append(getString(R.string.total_ventas_etiqueta)+Settings.formatoMoneda(totalImporteVenta)+CR);
			tiqueTrxsTurno.append(getString(R.string.total_devol_etiqueta)+Settings.formatoMoneda(totalImporteDevolucion)+CR);		
			tiqueTrxsTurno.append("                                                "+CR);
			return tiqueTrxsTurno.toString();
					
		} catch (Exception e) {
			// The error text replaces the ticket in the view and is what would be emailed;
			// getLocalizedMessage can be null, which is appended as the text "null".
			return getString(R.string.ocurrio_un_error_en_el_informe_de_cierre)+e.getLocalizedMessage();
		} finally {
			// Closes the second cursor, or the first if the failure came before it was released,
			// then the adapter.
			if (cTrxsTurno != null){
				cTrxsTurno.close();
			}
			if (dbParaCerrar != null){
				dbParaCerrar.close();
			}
		}
	}
	
	private void sendEmail(String address) {
		// ACTION_SENDTO with a mailto URI targets email apps; the address becomes the recipient.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", address, null));
		emailIntent
				.putExtra(Intent.EXTRA_SUBJECT, getAsuntoEmail());
		// The body is the view's current text, not a freshly generated report.
		emailIntent.putExtra(Intent.EXTRA_TEXT, tiqueCierreView.getText());

		// The chooser lets the user pick an email app each time, titled with the enviar_informe
		// string.
		this.startActivity(Intent.createChooser(emailIntent,
				getString(R.string.enviar_informe)));
	}

	private String getAsuntoEmail() {
		// For shift 7 this gives "SELVEVIO: " plus the cierre_de_turno text, "7] ", the start, "
		// - " and the end.
		String asunto = "SELVEVIO: ";
		// turno, fechaInicio and fechaFin come from the last report run and are null before one
		// has set them.
		asunto += getString(R.string.cierre_de_turno)+turno+"] ";
		asunto += fechaInicio +" - "+fechaFin;
		return asunto;
	}
}
