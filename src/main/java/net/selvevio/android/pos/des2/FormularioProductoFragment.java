/*
 * Runs one point-of-sale operation screen end to end: it loads a product form from the local
 * database, confirms the user's answers, runs the host request on an AsyncTask and renders the
 * reply as a styled receipt built from a database template. The operation argument maps to a
 * one-letter code; sync and balance queries skip the form and start the request when view state is
 * restored. A three-value state (filling, requesting, showing receipt) decides which layout or
 * progress dialog is visible. Every result setter also writes a cache field, so the result screen
 * can be rebuilt from those caches or from the saved bundle. Sales and refunds insert a pending
 * transaction before the request, then update or delete it and mark it synchronized two seconds
 * after completion; the receipt can also be posted as signed Base64 JSON over HTTP.
 */
package net.selvevio.android.pos.des2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.exc.ProtocoloException;
import net.selvevio.android.pos.exc.RespuestaErroneaException;
import net.selvevio.android.pos.factory.FCTpvFormulario;
import net.selvevio.android.pos.operacion.Constantes;
import net.selvevio.android.pos.operacion.ExceptionListenerIface;
import net.selvevio.android.pos.operacion.FCPos;
import net.selvevio.android.pos.operacion.FCUtils;
import net.selvevio.android.pos.operacion.OperacionListener;
import net.selvevio.android.pos.operacion.RespuestaErronea;
import net.selvevio.android.pos.operacion.RespuestaIface;
import net.selvevio.android.pos.operacion.RespuestaTransaccion;
import net.selvevio.android.pos.operacion.Sesion;
import net.selvevio.android.pos.registro.FirmaRegistro;
import net.selvevio.android.pos.settings.Settings;
import net.selvevio.android.pos.uicontrol.FormularioOperacionView;
import net.selvevio.android.pos.util.EmailValidator;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.jpos.iso.ISOUtil;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class FormularioProductoFragment extends Fragment {

	/**
	 * Screen state, saved in the instance bundle by its text and read back through
	 * getEstadoFormulario.
	 */
	protected enum EstadosFormulario {
		RELLENANDO("RELLENANDO"),
		SOLICITANDO("SOLICITANDO"),
		MOSTRANDO_TIQUE("MOSTRANDO_TIQUE");
		
		private String textoEstado;
		
		private EstadosFormulario(String textoEstado) {
			this.textoEstado = textoEstado;
		}
		
		/**
		 * Matches ignoring case, so "mostrando_tique" restores MOSTRANDO_TIQUE; null or an unknown
		 * text falls back to RELLENANDO, so a damaged bundle reopens the form.
		 */
		public static EstadosFormulario getEstadoFormulario(String textoEstado) {
			EstadosFormulario estados[] = EstadosFormulario.values();
			for (EstadosFormulario e : estados) {
				if (e.textoEstado.equalsIgnoreCase(textoEstado)) {
					return e;
				}
			}
			return EstadosFormulario.RELLENANDO;
		}
		
		@Override
		public String toString() {
			return textoEstado;
		}
	}
	
	/**
	 * One-letter operation codes. They are compared both with the operacion field and with the
	 * code stored in the loaded form's operation.
	 */
	private static final String OP_VENTA_V = "V";
	private static final String OP_DEVOLUCION_D = "D";
	private static final String OP_SINCRONIZACION_S = "S";
	private static final String OP_CONSULTA_X = "X";
	private static final String OP_CONSULTA_SALDO = "C";

	/**
	 * Outcome of the host request, written by the listener callbacks of OperacionHostTask and read
	 * in onPostExecute; ENCURSO left in place means no callback reported a result.
	 */
	private enum EstadosFinalesOperacion {
		ENCURSO, ACEPTADA, DENEGADA, EXCEPCION, CANCELADA, SALDO_RECIBIDO
	}
	
	/**
	 * Bundle keys for the fragment arguments; the "continue" intent in anexaListenerCompartirTique
	 * reuses them to open the next form.
	 */
	public static final String ARG_ITEM_ACCION_ID = "item_id";
	public static final String ARG_ITEM_NIVEL_MENU = "item_nivelmenu";
	public static final String ARG_ITEM_OPERACION = "item_operacion";
	
	public static final String ARG_ITEM_OPERACION_SYN = "item_operacion_syn";
	public static final String ARG_ITEM_PROCOD_SYN = "item_procod_syn";
	public static final String ARG_ITEM_STAN_SYN = "item_stan_syn";

	/**
	 * Maps action ids from Constantes to the one-letter codes; filled once by the static block
	 * below.
	 */
	private static final Map<String, String> OPERACIONES = new HashMap<String, String>();

	/**
	 * Both "00" and "01" in the response error field count as accepted in ajustarRespuesta;
	 * anything else is shown as denied with the code appended.
	 */
	private static final String ACEPTADA_OPERADOR = "00";

	private static final String ACEPTADA_HOST = "01";
	
	private static final String CR = "\n";
	
	/**
	 * Printer font control characters, written as the two-digit hex text that ISOUtil.hexString
	 * yields for a single-byte character; for example the character 0x1E yields "1E".
	 */
	private static final String IMP_1E_RS_DOBLE_ANCHO_ALTO = "1E";
	private static final String IMP_1F_US_NEGRITA_DOBLE_ANCHO = "1F";
	private static final String IMP_1D_GS_REDUCIDA = "1D";
	private static final String IMP_1C_FS_NORMAL = "1C";
	
	protected static final  @SuppressLint("SimpleDateFormat")  SimpleDateFormat DT_HORA = new SimpleDateFormat("HH:mm:ss");
	protected static final  @SuppressLint("SimpleDateFormat")  SimpleDateFormat DT_FECHA = new SimpleDateFormat("dd-MM-yyyy");
	
	static {
		OPERACIONES.put(Constantes.ACTION_VENTA, OP_VENTA_V);
		OPERACIONES.put(Constantes.ACTION_DEVOLUCION, OP_DEVOLUCION_D);
		OPERACIONES.put(Constantes.ACTION_CONSULTA, OP_CONSULTA_X);
		OPERACIONES.put(Constantes.ACTION_SINCRONIZAR, OP_SINCRONIZACION_S);
		OPERACIONES.put(Constantes.ACTION_CONSULTAR_SALDO, OP_CONSULTA_SALDO);
	}

	/**
	 * The host activity must implement this; onAttach casts to it and rethrows a
	 * ClassCastException naming the activity if it does not.
	 */
	public interface Callbacks {
		public void abandonaFormulario();
		public void siguienteFormulario(Intent intent);
		public void setProcesandoOperacion();
		public void unsetProcesandoOperacion();
	}

	private String item_id;
	private TextView textoDelTique;
	private ProgressDialog dialogoOperacionEnProgreso;

	/**
	 * Localized texts loaded once in onCreate, so completion code can use them without calling
	 * getString later.
	 */
	private CharSequence mensajeContinuar;
	private String mensajeOperacionAceptada;
	private String mensajeSuSaldo;
	private String mensajeDenegadaError;
	private CharSequence mensajeDenegada;
	private String mensajeErrorDesconocido;
	private String mensajeRespuestaRecuperada;
	private CharSequence mensajeConsultaRealizada;
	private CharSequence mensajeSaldoRecibido;
	private CharSequence mensajeError;
	private CharSequence mensajeErrorAlConsultar;
	private FCPos connHost = FCPos.getInstancia();
	private CharSequence mensajeErrorEnOperacion;
	private String operacion;
	private String nivelMenu;
	private TextView textoResultadoOperacion;
	private TextView textoMensajeVendedor;
	private TextView textoTituloProducto;
	private TextView textoInformativoFormulario;
	private Button botonEnviarElTique;
	private Button botonSalirDelTique;
	private FCTpvFormulario estructuraFormulario;
	private LinearLayout layoutPreguntasFormulario;
	private FormularioOperacionView vistaFormulario;
	private String[] parametros;
	private String producto;
	private String saldo;
	private FCTpvDbAdapter db;
	private View layoutResultadoOperacion;
	private View layoutEntradaDatos;
	private TextView textoMensajeSaldo;
	/**
	 * Each cache holds the last value sent to a result view; recuperaUltimoTiqueYEstado replays
	 * them when the view is rebuilt with no saved bundle.
	 */
	private CharSequence cacheMensajeSaldo = null;
	private CharSequence cacheTique = null;
	private int cacheVisibilidadEnviarTique = View.GONE;
	private int cacheVisibilidadTextoSaldo = View.GONE;
	private CharSequence cacheResultadoOperacion;
	private CharSequence cacheMensajeVendedor;
	private CharSequence cacheBotonEnviar;
	private CharSequence cacheSalirDelTique;
	private Callbacks callback;
	private ImageView imageLogo;
	private int cacheVisibilidadSalirTique = View.VISIBLE;
	/**
	 * Local reference and address of the last receipt; both go into the JSON that is posted and
	 * are saved in the bundle.
	 */
	private String cacheRefLocal = "";
	private String cacheEmailEnvioTique = "";
	private String mensajeErrorEnInicio;
	
	/**
	 * Clears the initialised flag in Settings and persists the settings through the adapter;
	 * called when the host announces pending product updates.
	 */
	private void forzarInicializacion() {
		Settings.setInicializado(false);
		db.grabarSettings();
	}

	private EstadosFormulario estadoFormulario;
	/**
	 * Non-null while a host request is outstanding; onResume uses it to show the progress dialog
	 * again, and the task clears it when it finishes or reports an error.
	 */
	private OperacionHostTask operacionHostTask = null;
	/**
	 * Follow-up sale requested by the host; when both this and siguienteProducto are set, the
	 * share button becomes a "continue" button that opens that product's form.
	 */
	private String siguienteOperacion;
	private String siguienteProducto;
	/**
	 * Set by the listener when the host asks for an initialisation, key, parameter, menu or format
	 * step; checked in setNoInicializadoSiHayqueActualizarTpv.
	 */
	private boolean actualizarProductos;
	/**
	 * Whether the pending transaction may be marked synchronized; reset at the start of each
	 * request and consumed by setSincronizadoSiFragmentVisibleYAdded.
	 */
	private boolean sePuedeDarPorSincronizada = false;
	/**
	 * Operation, product and trace number of the record inserted before a sale or refund, passed
	 * to setNoSincronizado.
	 */
	protected OperacionPendienteSincronizacion operacionPendienteSyn;
	
	/**
	 * Built in onCreateView from the activity and applied by sustituyeFormatosFuentes to styled
	 * receipt lines.
	 */
	private TextAppearanceSpan appearanceNormal;
	private TextAppearanceSpan appearanceSmall;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.callback = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " debe implementar Callbacks");
		}
	}
	
	public FormularioProductoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs here so operacion is known before onCreateView branches on it; onActivityCreated
		// reads the arguments again.
		extraeArgumentosFragment();
		recuperaRecursosLocalizadosParaTareaAsincrona();
	}
	
	/**
	 * Loads every text that the completion code shows, while the fragment is attached and
	 * getString works.
	 */
	private void recuperaRecursosLocalizadosParaTareaAsincrona() {
		mensajeDenegada = getString(R.string.denegada);
		mensajeRespuestaRecuperada = getString(R.string.respuesta_recuperada);
		mensajeErrorEnOperacion = getString(R.string.error_en_operacion);
		
		mensajeConsultaRealizada = getString(R.string.consulta_realizada);
		mensajeOperacionAceptada = getString(R.string.operacion_aceptada);
		mensajeSuSaldo = getString(R.string.su_nuevo_saldo);
		mensajeDenegadaError = getString(R.string.denegada_error_);

		mensajeContinuar = getString(R.string.continuar);
		 
		mensajeErrorAlConsultar = getString(R.string.error_al_consultar);
		mensajeError = getString(R.string.error).toUpperCase();
		mensajeSaldoRecibido = getString(R.string.saldo_recibido);

		mensajeErrorEnInicio = getString(R.string.error_en_inicio);
		mensajeErrorDesconocido = getString(R.string.error_desconocido_operacion_en_curso);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		extraeArgumentosFragment();
	}

	private void extraeArgumentosFragment() {
		extraeArgumentoOperacion();
		extraeArgumentoNivelMenu();
	}

	/**
	 * Requires arguments to be set; an action id missing from OPERACIONES leaves operacion null.
	 */
	private void extraeArgumentoOperacion() {
		if (getArguments().containsKey(ARG_ITEM_ACCION_ID)) {
			this.item_id = (String) getArguments().get(
					FormularioProductoFragment.ARG_ITEM_ACCION_ID);
			this.operacion = OPERACIONES.get(item_id);
		}
	}

	private void extraeArgumentoNivelMenu() {
		if (getArguments().containsKey(ARG_ITEM_NIVEL_MENU)) {
			this.nivelMenu = (String) getArguments().get(
					FormularioProductoFragment.ARG_ITEM_NIVEL_MENU);
		}
	}

	/**
	 * Order matters: the adapter must be open before any form is read, and the view references
	 * must be stored before setEstadoFormularioYVista toggles their visibility.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		creaTiposDeLetra();
		creaAdaptadorBaseDatos();

		View view = inflaFormulario(inflater, container);
		guardaReferenciasAElementosUI(view);
		anexaListenersBotonesCompartirEnviar();
		
		// Synchronization rebuilds the form from the product and operation held in Sesion instead
		// of the menu, and shows no input questions before the request.
		if(operacion.equals(FormularioProductoFragment.OP_SINCRONIZACION_S)) {
			producto = Sesion.getInstancia().getProcod_sin();
			String codigoProducto = this.producto;
			
			recuperaFormularioDesdeProcod(Sesion.getInstancia().getProcod_sin(), Sesion.getInstancia().getOper_sin());
			showInfoProductoEnFormulario();
			this.setEstadoFormularioYVista(EstadosFormulario.SOLICITANDO);
			
			recuperaImagenDeBaseDeDatos(codigoProducto);
		}
		else if(operacion.equals(FormularioProductoFragment.OP_CONSULTA_SALDO)) {
			this.setEstadoFormularioYVista(EstadosFormulario.SOLICITANDO);
		}
		else {
			// Sale, refund and query path: the form for the menu level is loaded and its question
			// view is inserted before the state is chosen.
			recuperaFormularioDesdeNivelMenu();
			muestraInfoProductoEnTituloYBarra();
			view = insertaPreguntasFormulario(view);
			String codigoProducto = this.estructuraFormulario.getProducto().getCodigoProducto();
			showInfoProductoEnFormulario();
			EstadosFormulario estadoFormulario = recuperaUltimoEstado(savedInstanceState);
	
			// A saved SOLICITANDO state cannot be resumed without a running task, so it is shown
			// as a finished receipt instead.
			if (this.operacionHostTask == null && estadoFormulario == EstadosFormulario.SOLICITANDO) {
				estadoFormulario = EstadosFormulario.MOSTRANDO_TIQUE;
			}
	
			this.setEstadoFormularioYVista(estadoFormulario);
			recuperaImagenDeBaseDeDatos(codigoProducto);
		}
		// Only the receipt screen has content to restore, taken from the bundle or from the
		// caches.
		if (this.estadoFormulario == EstadosFormulario.MOSTRANDO_TIQUE) {
			recuperaUltimoTiqueYEstado(savedInstanceState);
		}
		
		return view;
	}

	private void creaTiposDeLetra() {
		appearanceNormal = new TextAppearanceSpan(getActivity(), android.R.style.TextAppearance_Medium);
		appearanceSmall = new TextAppearanceSpan(this.getActivity(), android.R.style.TextAppearance_Small);
	}

	/**
	 * Keeps one adapter for the fragment's life, but opens it on every call; salir and onDestroy
	 * close it.
	 */
	private void creaAdaptadorBaseDatos() {
		if (db == null)
			db = new FCTpvDbAdapter(getActivity());
		abreBaseDeDatos();
	}

	private void abreBaseDeDatos() {
		db.open();
	}

	private void recuperaFormularioDesdeNivelMenu() {
		estructuraFormulario = db.getTpvFormularioMenu(
				Settings.getVersionMenu(), this.nivelMenu,
				this.operacion);
	}
	
	private void recuperaFormularioDesdeProcod(String procod, String operacion) {
		estructuraFormulario = db.getTpvFormularioProducto(
			Settings.getVersionMenu(), procod, operacion);
	}

	/**
	 * An empty array means no stored logo, and the default image stays; callers pass the product
	 * code as the logo id.
	 */
	private void recuperaImagenDeBaseDeDatos(String logoId) {
		byte[] bytesImagen = db.getLogoById(logoId, true);
		if (bytesImagen.length > 0) {
			this.imageLogo.setImageBitmap(BitmapFactory.decodeByteArray(
					bytesImagen, 0, bytesImagen.length));
		}
	}

	private void muestraInfoProductoEnTituloYBarra() {
		showTituloProducto();
		showInfoTpvBarraAccion();
	}

	private String getNombreProducto() {
		return estructuraFormulario.getProducto().getDescripcion();
	}

	private void showTituloProducto() {
		getActivity().getActionBar().setTitle(getNombreProducto());
	}

	private String getCodigoProducto() {
		return estructuraFormulario.getProducto().getCodigoProducto();
	}

	private void showInfoTpvBarraAccion() {
		// Guarded because it is also called after an asynchronous reply, when the fragment may
		// already be detached.
		if(this.isAdded()) {
			getActivity().getActionBar().setSubtitle(
				Settings.getInfoTpvBarraAccion(getActivity()));
		}
	}

	private View inflaFormulario(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.fragment_formulario_producto,
				container, false);
		return view;
	}

	/**
	 * Wraps the form questions in a vertical container and wires the forward button to validation
	 * and the back button to salir.
	 */
	private View insertaPreguntasFormulario(View view) {
		layoutPreguntasFormulario = (LinearLayout) view
				.findViewById(R.id.questionholder);
		layoutPreguntasFormulario.setOrientation(LinearLayout.VERTICAL);

		addViewFormulario(view, this.estructuraFormulario);

		Button buttonAccion = (Button) view
				.findViewById(R.id.form_forward_button);
		
		// An empty operation literal falls back to the generic "process" label.
		if(estructuraFormulario.getOperacion().getLiteral().isEmpty()) {
			buttonAccion.setText(getString(R.string.procesar));
		}
		else {
			buttonAccion.setText(estructuraFormulario.getOperacion().getLiteral());
		}
		buttonAccion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				aceptarEntrada();
			}
		});

		Button buttonAtras = (Button) view.findViewById(R.id.form_back_button);
		buttonAtras.setText(getString(R.string.salir).toUpperCase(Locale.US));
		buttonAtras.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				salir();
			}
		});
		return view;
	}

	private void addViewFormulario(View rootView, FCTpvFormulario estructuraFormulario) {
		vistaFormulario = new FormularioOperacionView(
				rootView.getContext(), estructuraFormulario);
		layoutPreguntasFormulario.addView(vistaFormulario);
	}

	/**
	 * Stores the result, receipt and button views that the asynchronous setters post to later.
	 */
	private void guardaReferenciasAElementosUI(View view) {
		layoutResultadoOperacion = view
				.findViewById(R.id.rl_operacion_resultado);
		layoutEntradaDatos = view.findViewById(R.id.rl_formulario);
		textoResultadoOperacion = (TextView) view
				.findViewById(R.id.resultado_operacion_text);
		textoMensajeVendedor = (TextView) view
				.findViewById(R.id.resultado_mensaje_vendedor);
		textoDelTique = (TextView) view.findViewById(R.id.tique_operacion_text);
		textoTituloProducto = (TextView) view.findViewById(R.id.titulo_producto);
		imageLogo = (ImageView) view.findViewById(R.id.imagenProducto);
		
		botonEnviarElTique = (Button) view.findViewById(R.id.compartir_tique);
		botonSalirDelTique = (Button) view.findViewById(R.id.salir_tique);
		
		textoInformativoFormulario = (TextView) view.findViewById(R.id.info_producto);
		textoMensajeSaldo = (TextView) view.findViewById(R.id.resultado_saldo_text);
	}
	

	private void showInfoProductoEnFormulario() {
		textoTituloProducto.setText(getCodigoProducto() + " - " +
				getNombreProducto());
		textoInformativoFormulario.setText(getInfoProducto());
	}

	/**
	 * Starts with the operation literal; only sales append the product's description of valid
	 * values.
	 */
	private String getInfoProducto() {

		String info = estructuraFormulario.getOperacion().getLiteral() + " ";
		if (operacion.equals(OP_VENTA_V)) {
			info += estructuraFormulario.getProducto().getDescripcionValoresValidos(getActivity());
		}
		return info;
	}

	private void anexaListenersBotonesCompartirEnviar() {
		anexaListenerCompartirTique();
		anexaListenerSalirTique();
	}
	

	/**
	 * The button shares the receipt unless the host requested a follow-up; then it opens a new
	 * form for a sale of siguienteProducto.
	 */
	private void anexaListenerCompartirTique() {
		botonEnviarElTique.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(siguienteOperacion == null && siguienteProducto == null) {
					compartirTique();
				}
				else {
					Intent detailIntent = new Intent(getActivity(), FormularioProductoActivity.class);
					detailIntent.putExtra(ARG_ITEM_ACCION_ID, Constantes.ACTION_VENTA);
					// Looks up the menu level of the next product in the current menu version,
					// which onCreateView of the new fragment uses to load its form.
					detailIntent.putExtra(ARG_ITEM_NIVEL_MENU, db.getMenuNivelProducto(Settings.getVersionMenu(), siguienteProducto));
					detailIntent.putExtra(ARG_ITEM_OPERACION, siguienteOperacion);	
					siguienteFormulario(detailIntent);
				}
			}

		});
	}

	private void anexaListenerSalirTique() {
		botonSalirDelTique.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				salir();
			}

		});
	}

	/**
	 * Precedence is the in-memory state, then the state in the bundle, then RELLENANDO.
	 */
	private EstadosFormulario recuperaUltimoEstado(Bundle savedInstanceState) {
		EstadosFormulario estado;
		if (this.estadoFormulario != null) {
			estado = this.estadoFormulario;
		}
		else {
			estado = EstadosFormulario.RELLENANDO;
			if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_FORMULARIO_PETICION)) {
				String estadoRecuperado = savedInstanceState.getString(EXTRA_FORMULARIO_PETICION);
				estado = EstadosFormulario.getEstadoFormulario(estadoRecuperado);
			}
			
		}
		
		return estado;
	}

	private void setEstadoFormularioYVista(EstadosFormulario nuevoEstado) {
		this.estadoFormulario = nuevoEstado;
		activaDesactivaLayoutsEstado(estadoFormulario);
	}

	/**
	 * Each state shows exactly one of the input form, the progress dialog and the result layout;
	 * the switch reads the field, so the argument has no effect.
	 */
	private void activaDesactivaLayoutsEstado(EstadosFormulario estadoFormulario) {
		switch (this.estadoFormulario) {
		case RELLENANDO:
			mostrarResultadoOperacion(false);
			mostrarDialogoOperacionEnProceso(false);
			mostrarEntradaDatos(true);
			break;
		case SOLICITANDO:
			mostrarResultadoOperacion(false);
			mostrarDialogoOperacionEnProceso(true);
			mostrarEntradaDatos(false);
			break;
		case MOSTRANDO_TIQUE:
			mostrarEntradaDatos(false);
			mostrarDialogoOperacionEnProceso(false);
			mostrarResultadoOperacion(true);
			break;
		default:
			mostrarResultadoOperacion(false);
			mostrarDialogoOperacionEnProceso(false);
			mostrarEntradaDatos(true);
			break;
		}

	}

	private void mostrarEntradaDatos(boolean mostrar) {
		if (mostrar) {
			mostrarEntradaDatos();
		} else {
			ocultarEntradaDatos();
		}
	}

	private void mostrarEntradaDatos() {
		layoutEntradaDatos.setVisibility(View.VISIBLE);
	}

	private void ocultarEntradaDatos() {
		layoutEntradaDatos.setVisibility(View.GONE);
	}

	private void mostrarDialogoOperacionEnProceso(boolean mostrar) {
		if (mostrar) {
			muestraDialogoProgresoNoCancelable();
		} else {
			ocultaDialogoProgresoNoCancelable();
		}
	}

	/**
	 * Reuses one dialog per activity and makes it non-cancelable, so the user cannot dismiss it
	 * while the request runs.
	 */
	private void muestraDialogoProgresoNoCancelable() {
		if (dialogoOperacionEnProgreso == null) {
			dialogoOperacionEnProgreso = new ProgressDialog(getActivity());
		}
		dialogoOperacionEnProgreso
				.setMessage(getString(R.string.operacion_en_progreso));
		dialogoOperacionEnProgreso.setCancelable(false);
		dialogoOperacionEnProgreso.show();
	}

	private void ocultaDialogoProgresoNoCancelable() {
		if (dialogoOperacionEnProgreso != null
				&& dialogoOperacionEnProgreso.isShowing()) {
			dialogoOperacionEnProgreso.dismiss();
		}
	}

	private void mostrarResultadoOperacion(boolean mostrar) {
		if (mostrar) {
			mostrarResultadoOperacion();
		} else {
			ocultarResultadoOperacion();
		}
	}

	private void mostrarResultadoOperacion() {
		layoutResultadoOperacion.setVisibility(View.VISIBLE);
	}

	private void ocultarResultadoOperacion() {
		layoutResultadoOperacion.setVisibility(View.GONE);
	}

	/**
	 * With a bundle the views are filled from it; without one the cached values and visibilities
	 * are replayed, including button labels.
	 */
	private void recuperaUltimoTiqueYEstado(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			recuperaTextoTique(savedInstanceState);
			recuperaEstadoOperacion(savedInstanceState);
			recuperaMensajeVendedor(savedInstanceState);
			recuperaMensajeSaldo(savedInstanceState);
			recuperaRefLocal(savedInstanceState);
			recuperaDireccionEmailEnvio(savedInstanceState);
		} else {
			setTextTique(cacheTique);
			setTextMensajeSaldo(cacheMensajeSaldo);
			setVisibilityTextoSaldo(cacheVisibilidadTextoSaldo);
			setTextResultadoOperacion(cacheResultadoOperacion);
			setTextMensajeVendedor(cacheMensajeVendedor);
			setTextBotonEnviar(cacheBotonEnviar);
			setVisibilityBotonEnviar(cacheVisibilidadEnviarTique);
			setTextBotonSalir(cacheSalirDelTique);
			setVisibilityBotonSalir(cacheVisibilidadSalirTique);
		}
	}

	/**
	 * Bundle keys written by onSaveInstanceState and read by the recupera methods below.
	 */
	private static final String EXTRA_DIRECCION_ENVIO_MAIL = "net.selvevio.android.pos.des2.DIRECCION_ENVIO_MAIL";
	private static final String EXTRA_REF_LOCAL = "net.selvevio.android.pos.des2.REF_LOCAL";
	private static final String EXTRA_FORMULARIO_PETICION = "net.selvevio.android.pos.des2.FORMULARIOPETICION";
	private static final String EXTRA_TIQUE_COMPLETO = "net.selvevio.android.pos.des2.TIQUECOMPLETO";
	private static final String EXTRA_RESULTADO_OPERACION = "net.selvevio.android.pos.des2.RESULTADOOPERACION";
	private static final String EXTRA_MENSAJE_VENDEDOR = "net.selvevio.android.pos.des2.MENSAJEVENDEDOR";
	private static final String EXTRA_MENSAJE_SALDO = "net.selvevio.android.pos.des2.MENSAJESALDO";

	private void recuperaDireccionEmailEnvio(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_DIRECCION_ENVIO_MAIL)) {
				cacheEmailEnvioTique = savedInstanceState.getString(
						EXTRA_DIRECCION_ENVIO_MAIL);
			}
		}
	}

	private void recuperaRefLocal(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_REF_LOCAL)) {
				cacheRefLocal = savedInstanceState.getString(
						EXTRA_REF_LOCAL);
			}
		}
	}

	private void recuperaEstadoOperacion(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_RESULTADO_OPERACION)) {
				setTextResultadoOperacion(savedInstanceState.getString(
						EXTRA_RESULTADO_OPERACION));
			}
		}
	}

	/**
	 * Also sets cacheTique, so the restored receipt is saved again and can still be posted.
	 */
	private void recuperaTextoTique(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_TIQUE_COMPLETO)) {
				this.cacheTique = savedInstanceState.getString(
						EXTRA_TIQUE_COMPLETO);
				setTextTique(this.cacheTique);
			}
		}
	}

	private void recuperaMensajeVendedor(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_MENSAJE_VENDEDOR)) {
				setTextMensajeVendedor(savedInstanceState
						.getString(EXTRA_MENSAJE_VENDEDOR));
			}
		}
	}

	private void recuperaMensajeSaldo(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_MENSAJE_SALDO)) {
				setTextMensajeSaldo(savedInstanceState
						.getString(EXTRA_MENSAJE_SALDO));
			}
		}
	}

	/**
	 * Sync and balance requests start here, once the view exists; for the other operations the
	 * restored state is only looked up and not applied.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(operacion.equals(FormularioProductoFragment.OP_SINCRONIZACION_S)) {
			enviaSincronizacion();
		}
		else if(operacion.equals(FormularioProductoFragment.OP_CONSULTA_SALDO)) {
			enviaConsultaSaldo();
		}
		else {
			recuperaUltimoEstado(savedInstanceState);
		}
	}
	
	private void enviaSincronizacion() {
		ocultaBotonEnviarElTique();
		ejecutaOperacionHost();
	}

	private void enviaConsultaSaldo() {
		ocultaBotonEnviarElTique();
		ejecutaOperacionHost();
	}

	/**
	 * onPause drops the dialog, so it is rebuilt for the current activity if a request is still
	 * running.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (this.operacionHostTask != null) {
			mostrarDialogoOperacionEnProceso(true);
		}
	}

	@Override
	public void onPause() {
		anulaDialogoOperacionEnProceso();
		super.onPause();
	}

	/**
	 * Nulling the field makes muestraDialogoProgresoNoCancelable build a new dialog bound to the
	 * current activity.
	 */
	private void anulaDialogoOperacionEnProceso() {
		if (this.dialogoOperacionEnProgreso != null) {
			if (this.dialogoOperacionEnProgreso.isShowing()) {
				this.dialogoOperacionEnProgreso.dismiss();
			}
			this.dialogoOperacionEnProgreso = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		cierraBaseDeDatos();
		super.onDestroy();
	}

	/**
	 * The state and the cached receipt, address and reference are saved, with null replaced by "";
	 * result texts are read from the views.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_FORMULARIO_PETICION, this.estadoFormulario.toString());
		if(this.cacheTique != null) {
			outState.putString(EXTRA_TIQUE_COMPLETO, this.cacheTique.toString());
		}
		else {
			outState.putString(EXTRA_TIQUE_COMPLETO, "");
		}
		if(this.cacheEmailEnvioTique != null) {
			outState.putString(EXTRA_DIRECCION_ENVIO_MAIL, this.cacheEmailEnvioTique);
		}
		else {
			outState.putString(EXTRA_DIRECCION_ENVIO_MAIL, "");
		}
		if(this.cacheRefLocal != null) {
			outState.putString(EXTRA_REF_LOCAL, this.cacheRefLocal);
		}
		else {
			outState.putString(EXTRA_REF_LOCAL, "");
		}
		outState.putString(EXTRA_RESULTADO_OPERACION, this.textoResultadoOperacion.getText().toString());
		outState.putString(EXTRA_MENSAJE_VENDEDOR, this.textoMensajeVendedor.getText().toString());
		outState.putString(EXTRA_MENSAJE_SALDO, this.textoMensajeSaldo.getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * When an exception is passed its message is not shown; the generic "try later" text appears,
	 * and the only button leaves the form.
	 */
	private void salirPorExcepcion(String mensaje, Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.DialogosSelvevio));
		if (e != null) {
			builder.setTitle(getString(R.string.error)).setMessage(
					getString(R.string.ocurroi_un_error_intente_mas_tarde));
		} else {
			builder.setTitle(getString(R.string.error)).setMessage(mensaje);
		}
		builder.setPositiveButton(getString(R.string.salir),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						salir();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Blocks the request until the form view reports every parameter as filled in.
	 */
	protected void aceptarEntrada() {

		if (!vistaFormulario.isParametrosInformados()) {
			informaFaltanCampos();
		} else {
			confirmaOperacion();
		}
	}

	private void informaFaltanCampos() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.DialogosSelvevio));
		builder.setMessage(R.string.completa_el_formulario_para_continuar)
				.setTitle(R.string.faltan_campos);
		builder.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads product and parameters before showing the dialog, so the task sends exactly what was
	 * confirmed; the keyboard is hidden so the dialog is fully visible.
	 */
	private void confirmaOperacion() {
		String respuestas = vistaFormulario.getDescripcionRespuestas();
		final String codigoOperacionSolicitada = estructuraFormulario
				.getOperacion().getCodigo();

		ocultaBotonEnviarElTique();
		
		recuperaProductoYParametros();
		ocultaTeclados();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.DialogosSelvevio));
		builder.setMessage(getMensajeSolicitarOperacion(respuestas)).setTitle(
				geTituloSolicitarOperacion());
		
		builder.setPositiveButton(getString(R.string.si),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Reopens the adapter before writing, because it may have been closed since
					// the form was built.
					abreBaseDeDatos();
					// Only sales and refunds get a pending record, which the reply later updates
					// or deletes.
					if (codigoOperacionSolicitada.equals(OP_VENTA_V)
							|| codigoOperacionSolicitada.equals(OP_DEVOLUCION_D)) {

						guardaOperacionPendientedeSincronizar(codigoOperacionSolicitada);

					}
					ejecutaOperacionHost();
				}
			});

		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	private void recuperaProductoYParametros() {
		producto = estructuraFormulario.getProducto().getCodigoProducto();
		parametros = vistaFormulario.getParametrosHost();
	}

	private void ocultaBotonEnviarElTique() {
		setVisibilityBotonEnviar(View.GONE);
	}

	private void muestraBotonEnviarElTique() {
		setVisibilityBotonEnviar(View.VISIBLE);
	}

	private void ocultaTeclados() {
		InputMethodManager inputManager =
          (InputMethodManager) getActivity().
            getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(
				vistaFormulario.getWindowToken(),
				0); 
	}

	private String getMensajeSolicitarOperacion(String respuestas) {
		return respuestas + getString(R.string._pregunta_solicitar_);
	}

	private String geTituloSolicitarOperacion() {
		return estructuraFormulario.getOperacion().getLiteral()
				+ " " + estructuraFormulario.getProducto().getDescripcion();
	}

	/**
	 * Builds a new task for every request; the context argument is not kept by the constructor.
	 */
	private void ejecutaOperacionHost() {
		this.operacionHostTask = new OperacionHostTask(getActivity());
		this.operacionHostTask.execute((Void) null);
	}

	/**
	 * Stores the next trace number, current plus one; the reply handlers address the record with
	 * Settings.getStan(), so they match once that value has advanced. Example: stan 41 inserts
	 * record 42.
	 */
	private void guardaOperacionPendientedeSincronizar(
			String operacionSyn) {
		
		String descripcionProducto = estructuraFormulario
				.getProducto().getDescripcion();
		int stanSyn = Settings.getStan() + 1;
		String productoSyn = estructuraFormulario.getProducto()
				.getCodigoProducto();

		operacionPendienteSyn = new OperacionPendienteSincronizacion(operacionSyn, productoSyn, String.valueOf(stanSyn));
		db.insertTransaccion(new Date(),
				operacionSyn,
				productoSyn,
				descripcionProducto, stanSyn,
				Settings.getTurno(), 
				estructuraFormulario.getProducto().isVisibleCierre());
		// The new record starts as not synchronized until a completion path marks it.
		setNoSincronizado();
	}

	/**
	 * Closes the adapter before handing control to the activity, so no database stays open after
	 * leaving.
	 */
	protected void salir() {
		cierraBaseDeDatos();
		callback.abandonaFormulario();
	}

	protected void siguienteFormulario(Intent intent) {
		cierraBaseDeDatos();
		callback.siguienteFormulario(intent);
	}

	private void cierraBaseDeDatos() {
		if(db != null) {
			db.close();
		}
	}

	/**
	 * Asks for a destination address, pre-filled with the last one used, and posts the receipt
	 * when the user confirms.
	 */
	private void compartirTique() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.DialogosSelvevio));

		alert.setTitle(getString(R.string.enviar_email));
		alert.setMessage(getString(R.string.indicar_direccion_envio));

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		if(!cacheEmailEnvioTique.isEmpty()) {
			input.setText(cacheEmailEnvioTique);
		}
		input.setTextColor(Color.RED);
		input.setInputType(InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.enviar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String address = input.getText().toString();

				sendEmailOnline(address);

			}
		});

		alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();

	}

	/**
	 * The address is stored even when invalid, so the dialog pre-fills it next time; any failure
	 * building the message shows an error instead of propagating.
	 */
	private void sendEmailOnline(String address) {

		try {
			cacheEmailEnvioTique = address;
			if (!emailCorrecto(address)) {
				informaErrorEnvioTique(this.getActivity().getString(
						R.string.revisa_la_direccion));
			} else {
				enviaTiqueOnline();
			}

		} catch (Exception e) {
			informaErrorEnvioTique(this
					.getActivity()
					.getString(R.string.error_al_crear_mensaje_de_correo));
		}

	}

	/**
	 * Rejects null, addresses shorter than six characters and anything EmailValidator refuses.
	 */
	private boolean emailCorrecto(String emailAddress) {
		return !(emailAddress == null || emailAddress.length() < 6 || !EmailValidator
				.validate(emailAddress));
	}

	/**
	 * Denial path: a sale or refund deletes its pending record, the receipt is built from the
	 * template stored under key "K00" with the denial data, and no balance or share button is
	 * shown.
	 */
	private void ajustarRespuestaErronea(
			RespuestaErroneaException exc) {
		abreBaseDeDatos();
        
        if(operacion.equals(OP_VENTA_V) || operacion.equals(OP_DEVOLUCION_D)) {
        	db.deleteTransaccion(Settings.getStan());
        }
		setSePuedeDejarSincronizada();

		RespuestaErronea rerr = exc.getRespuesta();
		String tique = db.getParametroVariable(Settings.getVersionMenu(), "K00");

		// Uses the host's seller message when present, otherwise the generic denial text.
		if (rerr.getMensajeVendedor() != null
				&& !rerr.getMensajeVendedor().isEmpty()) {
			setTextMensajeVendedor(rerr.getMensajeVendedor());
		} else {
			setTextMensajeVendedor(mensajeDenegada);
		}

		// A recovered operation shows that it was recovered together with the denial code in
		// brackets.
		if(operacion.equals(FormularioProductoFragment.OP_SINCRONIZACION_S)) {
			setTextResultadoOperacion(mensajeRespuestaRecuperada + CR +
				mensajeDenegada + " [" + rerr.getError() + "]");
		}
		
		muestraTique(tique, rerr, 32);
		
		muestraTextoSaldo("");
		ocultaBotonEnviarElTique();
		
		// Tries to mark synchronized immediately; the delayed step of onPostExecute tries again if
		// the flag is still set.
		if (sePuedeDarPorSincronizada) {
			setSincronizadoSiFragmentVisibleYAdded();
		}
	}

	private void setSePuedeDejarSincronizada() {
		sePuedeDarPorSincronizada = true;
	}

	private void setNoSePuedeDejarSincronizada() {
		sePuedeDarPorSincronizada = false;
	}

	/**
	 * Two posts on the view queue: the first renders and caches the receipt, the second runs 250
	 * ms later, switching to the receipt screen and showing the text.
	 */
	private void muestraTique(final String tiqueAMostrar,
			final RespuestaIface respuestaAMostrar, final int columnasTique) {
		textoDelTique.post(new Runnable() {

			public void run() {
				final CharSequence tiqueProcesado = procesaTique(tiqueAMostrar, respuestaAMostrar, columnasTique);
				cacheTique = tiqueProcesado;
				textoDelTique.postDelayed(new Runnable() {

					public void run() {
						setEstadoFormularioYVista(EstadosFormulario.MOSTRANDO_TIQUE);
						textoDelTique.setText(tiqueProcesado);
					}
				}, 250);
			}
		});
		
	}

	/**
	 * Exception path: a non-sync operation failing with a ProtocoloException of error "-1" or "-2"
	 * may still be marked synchronized; a sale or refund with any other failure stays
	 * unsynchronized.
	 */
	private void ajustarRespuestaExcepcion(Exception exc) {
		abreBaseDeDatos();
        

		boolean hayExcepcion = false;
		if (exc != null) {
			hayExcepcion = true;
		} else {
			hayExcepcion = false;
		}

		boolean sincronizado = false;
		if(!operacion.equals(FormularioProductoFragment.OP_SINCRONIZACION_S) &&
				hayExcepcion &&
				exc instanceof ProtocoloException) {
			ProtocoloException exception = ((ProtocoloException)exc);
			if(exception.getError().equals("-1") || exception.getError().equals("-2")) {
				sincronizado = true;
			}
		}

		// Example: a sale ending in an IOException clears the flag; a query with any exception
		// sets it; a sync operation matches neither branch and keeps the value set by
		// onPreExecute.
		if (sincronizado == false &&
				(operacion.equals(OP_VENTA_V) || operacion.equals(OP_DEVOLUCION_D))) {
			setNoSePuedeDejarSincronizada();
		}
		else if(!operacion.equals(FormularioProductoFragment.OP_SINCRONIZACION_S)) {
			setSePuedeDejarSincronizada();
		}

		setTextResultadoOperacion(mensajeErrorEnOperacion);
		
		if (hayExcepcion) {
			setTextMensajeVendedor(exc.getLocalizedMessage());
		} else {
			setTextMensajeVendedor("");
		}
		
		// Clearing the caches leaves no receipt, reference or address to share after a failure.
		this.cacheTique = "";
		this.cacheRefLocal = "";
		this.cacheEmailEnvioTique = "";
		
		muestraTextoSaldo("");
		ocultaBotonEnviarElTique();
	}

	/**
	 * A fragment that is hidden or detached marks the record as not synchronized instead; after a
	 * successful mark the flag is reset so it happens once, and database errors are ignored.
	 */
	private void setSincronizadoSiFragmentVisibleYAdded() {
		if(!this.isVisible() || !this.isAdded()) {
			setNoSincronizado();
		}
		else if(sePuedeDarPorSincronizada) {
			try {
				db.setSincronizado();
				sePuedeDarPorSincronizada= false;
			} catch (Exception e) {}
		}
	}

	private void setNoSincronizado() {
		try {
			db.setNoSincronizado(this.operacionPendienteSyn);
		} catch (Exception e) {}
	}

	/**
	 * Accepted path: sales and refunds, judged by the form's operation code, update their stored
	 * record with the amounts and references; any parse or database error clears the sync flag.
	 */
	private void ajustarRespuesta(RespuestaTransaccion r) {
		abreBaseDeDatos();
        
        if (estructuraFormulario.getOperacion().getCodigo()
                .equals(FormularioProductoFragment.OP_VENTA_V)
                || estructuraFormulario.getOperacion().getCodigo()
                        .equals(FormularioProductoFragment.OP_DEVOLUCION_D)) {

            try {
            	setSePuedeDejarSincronizada();
			// Negative products store the amount with its sign flipped, e.g. "1500" is stored as
			// -1500. Any parse or database error in this block leaves the record unsynchronized,
			// and the result is still displayed.
			long importe = Long.parseLong(r.getImporte());
			if (estructuraFormulario.getProducto().isNegativo()) {
				importe *= -1;
			}
            
			if (operacion.equals(OP_VENTA_V) || operacion.equals(OP_DEVOLUCION_D)
					|| operacion.equals(OP_SINCRONIZACION_S)) {
					cacheRefLocal = r.getReflocal();
                // a recovered operation updates the record stored under its own trace
                db.updateTransaccion(
                        operacion.equals(OP_SINCRONIZACION_S)
                                ? Integer.parseInt(Sesion.getInstancia().getTrace_sin()) : Settings.getStan(),
                        r.getMoneda(),
                        Long.parseLong(r.getImporteOrigen()),
                        Long.parseLong(r.getFee()),
                        r.getReflocal(),
                        r.getRefRemota(),
                        r.getRefCliente(),
                        r.getDescripcionProducto(),
                        importe);
            }
				// A non-empty field 54 is stored as the new balance; a non-numeric value is
				// ignored and keeps the sync flag set.
				if (r.getIsoRespuesta().hasField(54)) {
					try {
						final String saldoRecibido = r.getIsoRespuesta().getString(54);
				if(!saldoRecibido.isEmpty()) {
					db.setSaldo(Long.parseLong(saldoRecibido));
						}
					} catch (NumberFormatException e) {
				}

			}

		} catch (Exception e) {
			setNoSePuedeDejarSincronizada();
		}
        }

        // Queries show only a confirmation; other accepted operations show the updated balance
        // from Settings and enable sharing; a denial shows its code and hides the balance.
        if (r.getError().equals(ACEPTADA_OPERADOR)
                || r.getError().equals(ACEPTADA_HOST)) {
            if (operacion.equals(FormularioProductoFragment.OP_CONSULTA_X)) {
                setTextResultadoOperacion(mensajeConsultaRealizada);
                muestraTextoSaldo("");
                ocultaBotonEnviarElTique();
            } else {
            	if(operacion.equals(FormularioProductoFragment.OP_SINCRONIZACION_S)) {
            		setTextResultadoOperacion(mensajeRespuestaRecuperada + CR +
            				r.getError() + " - " + mensajeOperacionAceptada);
            	}
            	else {
            		setTextResultadoOperacion(r.getError() + " - " + mensajeOperacionAceptada);
            	}
				String saldo = String.format(mensajeSuSaldo, Settings.getSaldoMoneda(this.getActivity()));
				muestraTextoSaldo(saldo);
				muestraBotonEnviarElTique();
			}

		} else {
			setTextResultadoOperacion(mensajeDenegadaError + r.getError());
			muestraTextoSaldo("");
		}
		// A requested follow-up sale replaces the share label with "continue".
		if (this.siguienteOperacion != null && this.siguienteProducto != null) {
			setTextBotonEnviar(mensajeContinuar);
			muestraBotonEnviarElTique();
		}
		 
		// The receipt template is chosen by the operation's template key and rendered at 32
		// columns.
		String tique = db.getParametroVariable(Settings.getVersionMenu(), 
				estructuraFormulario.getOperacion().getTique());
		
		muestraTique(tique, r, 32);
		
		setTextMensajeVendedor(r.getMensajeVendedor());
		showInfoTpvBarraAccion();
		
	}

	/**
	 * The cache is written at once and the view is updated through post, so the value outlives the
	 * view and the call works from any thread; this setter also ends the progress dialog, and null
	 * becomes "".
	 */
	private void setTextResultadoOperacion(final CharSequence mensaje) {
		cacheResultadoOperacion = mensaje;
		textoResultadoOperacion.post(new Runnable() {
			@Override
			public void run() {
				ocultaDialogoProgresoNoCancelable();
				if (mensaje != null) {
					textoResultadoOperacion.setText(mensaje);
				} else {
					textoResultadoOperacion.setText("");
				}
			}
		});
	}

	private void setTextMensajeVendedor(final CharSequence mensaje) {
		cacheMensajeVendedor = mensaje;
		textoMensajeVendedor.post(new Runnable() {
			@Override
			public void run() {
				if (mensaje != null) {
					textoMensajeVendedor.setText(mensaje);
				} else {
					textoMensajeVendedor.setText("");
				}
			}
		});
	}

	private void setTextTique(final CharSequence mensaje) {
		cacheTique = mensaje;
		textoDelTique.post(new Runnable() {
			@Override
			public void run() {
				if (mensaje != null) {
					textoDelTique.setText(mensaje);
				} else {
					textoDelTique.setText("");
				}
			}
		});
	}

	private void setTextMensajeSaldo(final CharSequence mensaje) {
		cacheMensajeSaldo = mensaje;
		textoMensajeSaldo.post(new Runnable() {
			@Override
			public void run() {
				if (mensaje != null) {
					textoMensajeSaldo.setText(mensaje);
				} else {
					textoMensajeSaldo.setText("");
				}
			}
		});
	}

	/**
	 * A null label is skipped, so the button keeps its previous text.
	 */
	private void setTextBotonEnviar(final CharSequence mensaje) {
		cacheBotonEnviar = mensaje;
		botonEnviarElTique.post(new Runnable() {
			@Override
			public void run() {
				if (mensaje != null) {
					botonEnviarElTique.setText(mensaje);
				}
			}
		});
	}

	private void setTextBotonSalir(final CharSequence mensaje) {
		cacheSalirDelTique = mensaje;
		botonSalirDelTique.post(new Runnable() {
			@Override
			public void run() {
				if (mensaje != null) {
					botonSalirDelTique.setText(mensaje);
				}
			}
		});
	}

	private void setVisibilityBotonEnviar(final int visibility) {
		cacheVisibilidadEnviarTique = visibility;
		botonEnviarElTique.post(new Runnable() {
			@Override
			public void run() {
				botonEnviarElTique.setVisibility(visibility);
			}
		});
	}

	private void setVisibilityBotonSalir(final int visibility) {
		cacheVisibilidadSalirTique = visibility;
		botonSalirDelTique.post(new Runnable() {
			@Override
			public void run() {
				botonSalirDelTique.setVisibility(visibility);
			}
		});
	}

	private void setVisibilityTextoSaldo(final int visibility) {
		cacheVisibilidadTextoSaldo = visibility;
		textoMensajeSaldo.post(new Runnable() {
			@Override
			public void run() {
				textoMensajeSaldo.setVisibility(visibility);
			}
		});
	}

	/**
	 * Balance reply: a value that is not a number shows an error and returns before any balance is
	 * displayed; otherwise the formatted balance appears both as the balance text and as the
	 * seller message.
	 */
	private void ajustarSaldo(String saldo) {
		abreBaseDeDatos();
        

		try {
			db.setSaldo(Long.parseLong(saldo));
		} catch (Exception e) {
			setTextResultadoOperacion(mensajeErrorAlConsultar);
			muestraTextoSaldo("");
			setTextMensajeVendedor(mensajeError);
			return;
		}
		setTextResultadoOperacion(mensajeSaldoRecibido);
		String saldoFormateado = String.format(mensajeSuSaldo,
				Settings.getSaldoMoneda(this.getActivity()));
		muestraTextoSaldo(saldoFormateado);
		setTextMensajeVendedor(saldoFormateado);

		ocultaBotonEnviarElTique();

		showInfoTpvBarraAccion();
	}

	/**
	 * An empty text hides the balance line; any other text shows it.
	 */
	private void muestraTextoSaldo(String saldo) {
		if (saldo.isEmpty()) {
			setVisibilityTextoSaldo(View.GONE);
			setTextMensajeSaldo("");
		}
		else {
			setVisibilityTextoSaldo(View.VISIBLE);
			setTextMensajeSaldo(saldo);
		}

	}

	/**
	 * Replaces each ESC [name] with the parameter of that name from the database; quoteReplacement
	 * keeps "$" and "\" literal, and a failed lookup leaves the marker in place because the
	 * skipped match is copied by the next append.
	 */
	private String sustituyeParametrosFijosYVariables(String tique) {
		
		StringBuffer sb= new StringBuffer();
		String regex_script ="\\e\\[([^\\]]*)\\]";
		Pattern p = Pattern.compile (regex_script);
		Matcher m = p.matcher(tique);
		
		while (m.find()) {
		    try {
		        String campo = db.getParametroTique(Settings.getVersionMenu(), m.group(1));
		        campo = Matcher.quoteReplacement(campo);
		        m.appendReplacement(sb,  campo);
		    }
		    catch (Exception e) {}
		    
		}
		m.appendTail(sb);
		
		return sb.toString();
	}

	/**
	 * ESC {n} takes the n-th element, counting from 1, of the reply's field-60 list; for example
	 * "\e{2}" becomes the second element, and an index out of range leaves the marker.
	 */
	private String sustituyeCamposIso60(String tique, RespuestaIface r) {

		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile ("\\e\\{([^\\}]*)\\}");
		final Matcher m = p.matcher(tique);
		
		while (m.find()) {
		    try {
		        String campo = r.getCampo60().get(Integer.parseInt(m.group(1)) - 1);
		        campo = Matcher.quoteReplacement(campo);
		        m.appendReplacement(resultado,  campo);
		    }
		    catch (Exception e) {
		    }
		    
		}
		m.appendTail(resultado);
		
		return resultado.toString();
	}

	/**
	 * ESC O[n] is filled from the same field-60 list with the same 1-based index.
	 */
	private String sustituyeCamposIso60Ocultos(String tique, RespuestaIface r) {
		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile ("\\eO\\[([^\\]]*)\\]");
		final Matcher m = p.matcher(tique);

		while (m.find()) {
		    try {
		        String campo = r.getCampo60().get(Integer.parseInt(m.group(1)) - 1);
		        campo = Matcher.quoteReplacement(campo);
		        m.appendReplacement(resultado,  campo);
		    }
		    catch (Exception e) {}
		    
		}
		m.appendTail(resultado);
		
		return resultado.toString();
	}

	/**
	 * ESC S{n} takes field n of the ISO reply, except field 48, which takes the first element of
	 * the reply's field-48 list; for example "\eS{39}" becomes field 39.
	 */
	private String sustituyeCamposIso(String tique, RespuestaIface r) {

		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile ("\\eS\\{([^\\}]*)\\}");
		final Matcher m = p.matcher(tique);
		
		while (m.find()) {
		    try {
		        int campoIso = Integer.parseInt(m.group(1));
		        String campo;
		        if(campoIso == 48) {
			        campo = r.getCampo48().get(0);
		        }
		        else {
			        campo = r.getIsoRespuesta().getString(campoIso);
		        }
		        campo = Matcher.quoteReplacement(campo);
		        m.appendReplacement(resultado,  campo);
		    }
		    catch (Exception e) {
		    }
		    
		}
		m.appendTail(resultado);
		
		return resultado.toString();
	}

	private String sustituyeImportes(String tique) {
		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile("\\eI(\\d*)");
		final Matcher m = p.matcher(tique);

		while (m.find()) {
			try {
				String campo = Settings.formatoMoneda(m.group(1));
				campo = Matcher.quoteReplacement(campo);
				m.appendReplacement(resultado,  campo);
			}
			catch (Exception e) {		 }
			
		}
		m.appendTail(resultado);
		
		return resultado.toString();
	}

	/**
	 * ESC D and ESC T use one Date, so date and time on the receipt always agree.
	 */
	private String sustituyeFechasYHoras(String tique) {
		final Date date = new Date();
		
		String conFecha = tique.replaceAll("\\eD", DT_FECHA.format(date));
		
		return conFecha.replaceAll("\\eT", DT_HORA.format(date));
		 
	}
	 
	/**
	 * ESC, two digits and one more character become that character filled by FCUtils.fillLeft to
	 * the given width; for example "\e05-" gives a run of five dashes.
	 */
	private String sustituyeTabuladores(String tique) {
		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile("\\e\\d\\d.");
		final Matcher m = p.matcher(tique);

		while (m.find()) {
			try {
				int columnas = Integer.parseInt(m.group(0).substring(1, 3));
				char caracter = m.group(0).substring(3, 4).charAt(0);
				String tabulacion = FCUtils.fillLeft("", caracter, columnas);
				tabulacion = Matcher.quoteReplacement(tabulacion);
				m.appendReplacement(resultado,  tabulacion);
			}
			catch (Exception e) {		 }
			
		}
		m.appendTail(resultado);
		
		return resultado.toString();
	}

	/**
	 * Each form feed becomes five line breaks.
	 */
	private String sustituyeFormFeed(String tique) {
		return tique.replaceAll("\\f", CR + CR + CR + CR + CR);
	}

	/**
	 * ESC C takes the rest of the line; a leading font character is kept and repeated on each
	 * output line, full lines of columnasTique characters are emitted, and the remainder is
	 * indented by half the width minus half its length.
	 */
	private String sustituyeCentrados(String tique, int columnasTique) {
		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile("\\eC(.+)");
		final Matcher m = p.matcher(tique);

		while (m.find()) {
			try {
				String textoACentrar = m.group(1);
				String textoCentrado = "";
				String prefijoFuente = "";
				if(!textoACentrar.isEmpty()) {
					prefijoFuente = textoACentrar.subSequence(0, 1).toString();
					// The first character's bytes as hex, compared with the four font constants;
					// any other character is treated as text and no prefix is kept.
					String tipoFuente = ISOUtil.hexString(prefijoFuente.getBytes());
					if(tipoFuente.equals(FormularioProductoFragment.IMP_1F_US_NEGRITA_DOBLE_ANCHO) ||
							tipoFuente.equals(FormularioProductoFragment.IMP_1E_RS_DOBLE_ANCHO_ALTO) ||
							tipoFuente.equals(FormularioProductoFragment.IMP_1D_GS_REDUCIDA) ||
							tipoFuente.equals(FormularioProductoFragment.IMP_1C_FS_NORMAL)) {
						textoACentrar = textoACentrar.substring(1, textoACentrar.length());
					}
					else {
						prefijoFuente = "";
					}
				}
				textoACentrar = textoACentrar.replaceAll("\\r", "");
				textoACentrar = textoACentrar.replaceAll("\\n", "");
				textoACentrar = textoACentrar.replaceAll("\\eC", "");
				
				int longitudTexto = textoACentrar.length();
				// Example with 32 columns and 40 characters: one full line of 32, a remainder of
				// 8, then 16 - 4 = 12 spaces before those 8 characters.
				int lineasCompletas = longitudTexto / columnasTique;
				int desborde = longitudTexto % columnasTique;
				int offset = 0;
				for(int i = 0; i < lineasCompletas; i++) {
					String nuevaLinea = prefijoFuente + textoACentrar.substring(offset, offset + columnasTique) + CR;
					offset += columnasTique; 
					textoCentrado = textoCentrado + nuevaLinea;
				}
				String centradoFinal = "";
				if(desborde > 0) {
					String resto = textoACentrar.substring(longitudTexto - desborde, longitudTexto);
					int columnas = columnasTique/2 - desborde/2;
					if(columnas < 0) {
						columnas = 0;
					}
					centradoFinal = prefijoFuente +
							FCUtils.fillLeft(resto, ' ', resto.length() + columnas) +
							CR;
				}
				String campo = textoCentrado + centradoFinal;
				campo = Matcher.quoteReplacement(campo);
				m.appendReplacement(resultado,  campo);
			}
			catch (Exception e) {}
		}
		m.appendTail(resultado);

		return resultado.toString();
	}

	/**
	 * Turns CRLF and lone CR into LF, so the later line patterns see only "\n".
	 */
	private String sustituyeRetornosDeLinea(final String tique) {

		return tique.replaceAll("\\r\\n", CR).replaceAll("\\r", CR);
	}

	/**
	 * Turns each font control character and the rest of its line into a styled span: 1F and 1E get
	 * the medium style in dark grey, 1D the small style in dark grey, 1C no span; the control
	 * character itself is dropped and the text between matches is copied unchanged.
	 */
	private CharSequence sustituyeFormatosFuentes(String tique) {

		final SpannableStringBuilder buf= new SpannableStringBuilder();
		String s = tique + "\r\n";
		
		final Pattern p = Pattern.compile ("[\\x1D\\x1E\\x1F\\x1C](.*)");
		final Matcher m = p.matcher(s);
		
		int offset = 0;

		while (m.find()) {
		    try {
				String textoAnterior = s.substring(offset, m.start());
				buf.append(textoAnterior);
		        
		    	int longitudSpan = m.group(1).length();
		    	final int inicioSpan = buf.length();
		    	if(m.group(0).endsWith("\n")) {
					buf.append(m.group(1) + CR);
					longitudSpan++;
				}
			    else {
					buf.append(m.group(1));
			    }
				final int finSpan = inicioSpan + longitudSpan;
				// Moves past the whole match, so the next copy of plain text starts after the
				// styled line.
				offset = m.start() + m.group(0).length();
		        
				String tipoFuente = ISOUtil.hexString(m.group(0).substring(0, 1).getBytes());
				if(tipoFuente.equals(FormularioProductoFragment.IMP_1F_US_NEGRITA_DOBLE_ANCHO)) {
					buf.setSpan(CharacterStyle.wrap(appearanceNormal), inicioSpan, finSpan,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					buf.setSpan(new ForegroundColorSpan(Color.rgb(40, 40, 40)), inicioSpan, finSpan,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				
				if(tipoFuente.equals(FormularioProductoFragment.IMP_1E_RS_DOBLE_ANCHO_ALTO)) {
					buf.setSpan(CharacterStyle.wrap(appearanceNormal), inicioSpan, finSpan,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					buf.setSpan(new ForegroundColorSpan(Color.rgb(40, 40, 40)), inicioSpan, finSpan,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				
				if(tipoFuente.equals(FormularioProductoFragment.IMP_1D_GS_REDUCIDA)) {
					buf.setSpan(CharacterStyle.wrap(appearanceSmall), inicioSpan, finSpan,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					buf.setSpan(new ForegroundColorSpan(Color.rgb(40, 40, 40)), inicioSpan, finSpan,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				
		    }
		    catch (Exception e) {}
		    
		}
		String textoAnterior = s.substring(offset, s.length());
		buf.append(textoAnterior);
		
		return buf;
	}
	
	/**
	 * Splits each line into chunks of columnasTique characters, repeating a leading font character
	 * on each chunk and leaving it out of the width; every output line ends in "\n".
	 */
	private String ajustaANumeroColumnas(String tique, int columnasTique) {
		final StringBuffer resultado= new StringBuffer();
		final Pattern p = Pattern.compile ("(.*)\\n");
		final Matcher m = p.matcher(tique + "\n");
		
		while (m.find()) {
		    try {
		        String linea = m.group(1);
		        String lineasAjustadas = "";
		        String prefijoFuente = "";
				if(!linea.isEmpty()) {
					prefijoFuente = linea.substring(0, 1);
					String tipoFuente = ISOUtil.hexString(prefijoFuente.getBytes());
					if(tipoFuente.equals(FormularioProductoFragment.IMP_1F_US_NEGRITA_DOBLE_ANCHO) ||
							tipoFuente.equals(FormularioProductoFragment.IMP_1E_RS_DOBLE_ANCHO_ALTO) ||
							tipoFuente.equals(FormularioProductoFragment.IMP_1D_GS_REDUCIDA) ||
							tipoFuente.equals(FormularioProductoFragment.IMP_1C_FS_NORMAL)) {
						linea = linea.substring(1, linea.length());
					}
					else {
						prefijoFuente = "";
					}
				}
		        int longuitudTexto = linea.length();
		        // Example with 32 columns: a 70-character line yields 32, 32 and a last line of 6;
		        // an empty line yields just "\n".
		        int lineasCompletas = longuitudTexto / columnasTique;
		        int desborde = longuitudTexto % columnasTique;
				int offset = 0;
		        for(int i = 0; i < lineasCompletas; i++) {
		        	String nuevaLinea = prefijoFuente + linea.substring(offset, offset + columnasTique) + CR;
					offset += columnasTique; 
					lineasAjustadas = lineasAjustadas + nuevaLinea;
		        }
				String restoFinal = "";
		        if(desborde > 0) {
		        	String resto = linea.substring(longuitudTexto - desborde, longuitudTexto);
			        restoFinal = prefijoFuente + resto;
		        }
			    if(restoFinal.endsWith("\n")) {
					resultado.append(lineasAjustadas + restoFinal);
				}
			    else if(restoFinal.isEmpty()){
			    	if(lineasAjustadas.endsWith("\n")) {
			    		resultado.append(lineasAjustadas);
			    	}
			    	else {
						resultado.append(lineasAjustadas + CR);
			    	}
				}
				else {
					resultado.append(lineasAjustadas + restoFinal + CR);
				}
		        
		    }
		    catch (Exception e) {
		    }
		    
		}
		
		return resultado.toString();
	}

	/**
	 * Step order matters: data placeholders are filled first, fills run before centering, line
	 * endings are normalised before the column fit, and font spans come last because they drop the
	 * control characters that earlier steps use as prefixes.
	 */
	private CharSequence procesaTique(String tique, RespuestaIface respuesta, int columnasTique) {
		
		String tiqueFormateado = sustituyeParametrosFijosYVariables(tique);
		
		tiqueFormateado = sustituyeCamposIso60(tiqueFormateado, respuesta);
		
		tiqueFormateado = sustituyeCamposIso60Ocultos(tiqueFormateado, respuesta);

		tiqueFormateado = sustituyeCamposIso(tiqueFormateado, respuesta);

		tiqueFormateado = sustituyeImportes(tiqueFormateado);
		
		tiqueFormateado = sustituyeFechasYHoras(tiqueFormateado);
		
		tiqueFormateado = sustituyeTabuladores(tiqueFormateado);
		
		tiqueFormateado = sustituyeCentrados(tiqueFormateado, columnasTique);
		
		tiqueFormateado = sustituyeFormFeed(tiqueFormateado);
		
		tiqueFormateado = sustituyeRetornosDeLinea(tiqueFormateado);
		
		tiqueFormateado = ajustaANumeroColumnas(tiqueFormateado, columnasTique);
		
		CharSequence resultadoFinal = sustituyeFormatosFuentes(tiqueFormateado);
		
		return resultadoFinal;
	}
	
	/**
	 * Runs one host request off the UI thread; the listener callbacks record the outcome and its
	 * data in these fields, and onPostExecute, back on the UI thread, applies it to the screen and
	 * the database.
	 */
	public class OperacionHostTask extends AsyncTask<Void, Void, Boolean> implements
			ExceptionListenerIface {

		private RespuestaErroneaException respuestaErroneaExcepcion = null;
		private Exception respuestaExcepcion = null;
		private RespuestaTransaccion respuesta = null;
		private EstadosFinalesOperacion estadoFinalOperacion;

		public OperacionHostTask(Context context) {
		}

		/**
		 * Clears the follow-up, update and sync flags of the previous request and switches to
		 * SOLICITANDO, which shows the progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			callback.setProcesandoOperacion();
			siguienteOperacion = null;
			siguienteProducto = null;
			actualizarProductos = false;
			sePuedeDarPorSincronizada = false;
			setEstadoFormularioYVista(EstadosFormulario.SOLICITANDO);
		}

		/**
		 * Dispatches on the operation code; an exception thrown here returns false, which
		 * onPostExecute reports as an unknown error.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				estadoFinalOperacion = EstadosFinalesOperacion.ENCURSO;
				sePuedeDarPorSincronizada = false;

				preparaConexionHostSiNoEsta();
				OperacionListener operacionListener = creaOperationListener();

				if (operacion.equals(OP_VENTA_V)) {
					FCPos.getInstancia().venta(producto,
							System.currentTimeMillis(), parametros,
							operacionListener);
				} else if (operacion.equals(OP_DEVOLUCION_D)) {
					FCPos.getInstancia().devolucion(producto,
							System.currentTimeMillis(), parametros,
							operacionListener);
				} else if (operacion.equals(OP_CONSULTA_X)) {
					FCPos.getInstancia().consulta(producto,
							System.currentTimeMillis(), parametros,
							operacionListener);
				} else if (operacion.equals(OP_SINCRONIZACION_S)) {
					FCPos.getInstancia().sincronizacion(
							operacionListener);

				} else if (operacion.equals(OP_CONSULTA_SALDO)) {

					FCPos.getInstancia().consultaSaldo(operacionListener);

				}

			} catch (Exception e) {
				sePuedeDarPorSincronizada = false;
				return false;
			}
			return true;
		}

		/**
		 * A failed connection setup does not stop the dispatch; the error dialog is posted to the
		 * UI thread because this runs in the background.
		 */
		private void preparaConexionHostSiNoEsta() {
			try {
				connHost.iniciarConSettingsMainHost(this, db);
			} catch (final Exception e) {
				sePuedeDarPorSincronizada = false;
				textoResultadoOperacion.post(new Runnable() {
					@Override
					public void run() {
						salirPorExcepcion(mensajeErrorEnInicio, e);
					}
				});
			}
		}

		/**
		 * Clears the task, checks for pending updates, applies the recorded outcome, forces the
		 * receipt screen, and always schedules the delayed sync step, even when applying the
		 * outcome fails.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				operacionHostTask = null;

				setNoInicializadoSiHayqueActualizarTpv();
				if (success) {
					switch (estadoFinalOperacion) {
					case ENCURSO:
						ajustarRespuestaExcepcion(new Exception(
								mensajeErrorDesconocido));
						break;
					case ACEPTADA:
						ajustarRespuesta(respuesta);
						break;
					case DENEGADA:
						ajustarRespuestaErronea(respuestaErroneaExcepcion);
						break;
					case EXCEPCION:
						ajustarRespuestaExcepcion(respuestaExcepcion);
						break;
					case CANCELADA:
						ajustarRespuestaExcepcion(new Exception("Cancelada"));
						break;
					case SALDO_RECIBIDO:
						ajustarSaldo(saldo);
						break;
					default:
						break;
					}
				} else {
					ajustarRespuestaExcepcion(new Exception(
							mensajeErrorDesconocido));
				}
				if (siguienteOperacion != null && siguienteProducto != null) {
					setTextBotonEnviar(mensajeContinuar);
					muestraBotonEnviarElTique();
				}
				// Switches only when no step above did it already, so the receipt screen is not
				// set twice.
				if (estadoFormulario != EstadosFormulario.MOSTRANDO_TIQUE) {
					setEstadoFormularioYVista(EstadosFormulario.MOSTRANDO_TIQUE);
				}
			} catch (Exception e) {
				setNoSePuedeDejarSincronizada();
			} finally {
				try {
					esperarYSincronizar(2000);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * The Handler is created in onPostExecute on the UI thread, so the delayed step runs
		 * there: it marks the record synchronized if still allowed, then releases the activity's
		 * processing flag.
		 */
		private void esperarYSincronizar(int milisegundos) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (sePuedeDarPorSincronizada) {
						setSincronizadoSiFragmentVisibleYAdded();
					}

					callback.unsetProcesandoOperacion();
				}
			}, milisegundos);
		}

		/**
		 * Records a cancelled outcome and clears the task reference so onResume no longer shows
		 * the progress dialog.
		 */
		@Override
		protected void onCancelled() {
			estadoFinalOperacion = EstadosFinalesOperacion.CANCELADA;
			operacionHostTask = null;
		}

		/**
		 * Called through ExceptionListenerIface; stores the failure for ajustarRespuestaExcepcion.
		 */
		@Override
		public void catchException(Exception exc) {
			estadoFinalOperacion = EstadosFinalesOperacion.EXCEPCION;
			operacionHostTask = null;
			respuestaExcepcion = exc;
		}

		/**
		 * Stores the host's denial for ajustarRespuestaErronea.
		 */
		@Override
		public void catchRespuestaErronea(
				RespuestaErroneaException exc) {
			estadoFinalOperacion = EstadosFinalesOperacion.DENEGADA;
			operacionHostTask = null;
			respuestaErroneaExcepcion = exc;
		}

		/**
		 * Forces reinitialisation only when the next message in Sesion is the initialisation MTI
		 * and either its process code is one of the listed update codes or an update step was
		 * requested during this request.
		 */
		private void setNoInicializadoSiHayqueActualizarTpv() {
			String mtiNext = Sesion.getInstancia().getMtiNext();
			String processCodeNext = Sesion.getInstancia().getProcesscodeNext();
			if (mtiNext != null && processCodeNext != null) {
				if (Constantes.MTI_INICIALIZACION.equals(mtiNext) && (Constantes.PROCESSCODE_INICIALIZACION.equals(processCodeNext)
					|| Constantes.PROCESSCODE_PARAMVARIABLES.equals(processCodeNext)
					|| Constantes.PROCESSCODE_FORMATOS.equals(processCodeNext)
					|| Constantes.PROCESSCODE_MENUS.equals(processCodeNext)
					|| Constantes.PROCESSCODE_TARJETAS.equals(processCodeNext)
					|| actualizarProductos)
						) {
					forzarInicializacion();
					muestraDialogoActualizacionPendiente();
				}
			}
		}

		/**
		 * Maps each listener callback onto the task's outcome fields; the follow-up callbacks
		 * either record a next sale or flag pending product updates.
		 */
		private OperacionListener creaOperationListener() {
			return new OperacionListener() {

				@Override
				public void procesarRespuestaTransaccion(RespuestaTransaccion res) {
					estadoFinalOperacion = EstadosFinalesOperacion.ACEPTADA;
					respuesta = res;
				}

				@Override
				public void procesarRespuestaEcho(boolean correcto) {							
				}

				@Override
				public void procesarRespuestaSaldo(String saldoRecuperado) {
					estadoFinalOperacion = EstadosFinalesOperacion.SALDO_RECIBIDO;
					saldo = saldoRecuperado;
				}

				// Only a sale MTI with the sale process code records a follow-up; other
				// combinations are ignored.
				@Override
				public void solicitarSiguienteOperacion() {
					final String mti = Sesion.getInstancia().getMtiNext();
					final String processCode = Sesion.getInstancia().getProcesscodeNext();
					if (Constantes.MTI_VENTA.equals(mti) && Constantes.PROCESSCODE_VENTA.equals(processCode)) {
						siguienteOperacion = FormularioProductoFragment.OP_VENTA_V;
						siguienteProducto = Sesion.getInstancia().getProcodNext();
					}
				}

				@Override
				public void solicitarSiguienteOperacionInicializacion() {
					actualizarProductos = true;
				}

				@Override
				public void solicitarSiguienteOperacionIpek() {
					actualizarProductos = true;
				}

				@Override
				public void solicitarSiguienteOperacionParamVariables() {
					actualizarProductos = true;
				}

				@Override
				public void solicitarSiguienteOperacionMenus() {
					actualizarProductos = true;
				}

				@Override
				public void solicitarSiguienteOperacionFormatos() {
					actualizarProductos = true;
				}

				@Override
				public void solicitarSiguienteOperacionConsulta() {
					solicitarSiguienteOperacion();
					
				}

				@Override
				public void solicitarSiguienteOperacionVenta() {
					solicitarSiguienteOperacion();					
				}
			};
		}
	}
	
	/**
	 * Informational only; the accept button just closes the dialog.
	 */
	public void muestraDialogoActualizacionPendiente() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogosSelvevio));
		AlertDialog.Builder dialogoActualizacionesPendientes = builder.setMessage(getString(R.string.hay_actualizaciones_de_productos_pendientes))

			.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

				}
			});
		
		builder.create();
		dialogoActualizacionesPendientes.show();
	}

	private void enviaTiqueOnline() throws JSONException {
		JSONObject registroJson = writeJsonTique();
		enviaJSon(registroJson);
	}

	/**
	 * Payload fields: installation serial, local reference, address, a timestamp to the
	 * millisecond and the cached receipt text.
	 */
	private JSONObject writeJsonTique() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("serialId", Installation.serial(getActivity()));
		object.put("refLocal", cacheRefLocal);
		object.put("emailAddress", cacheEmailEnvioTique);
		object.put("fechaHora", DateFormat.format("yyyy-MM-dd HH:mm:ss.SSS",
				new Date()));
		object.put("tique", cacheTique);
		return object;
	}

	private ProgressDialog progressDialogTique;
	/**
	 * Builds a new progress dialog for each send, then posts on a separate AsyncTask.
	 */
	private void enviaJSon(JSONObject tiqueJson) {
		creaProgressDailogTique();
		new HttpPostTique().execute(tiqueJson);
	}

	private void creaProgressDailogTique() {
		progressDialogTique = new ProgressDialog(getActivity());
		progressDialogTique.setCancelable(false);
	}

	private void muestraPogressDialogTique() {
		progressDialogTique.setMessage(this.getActivity().getString(
				R.string.enviando_ticket));
		progressDialogTique.show();
	}

	private void ocultaProgressDialogTique() {
		if (progressDialogTique.isShowing()) {
			progressDialogTique.dismiss();
		}
	}

	/**
	 * Returns the HTTP status of the post, or a negative code for a local failure that
	 * onPostExecute maps to a message.
	 */
	private class HttpPostTique extends AsyncTask<JSONObject, Void, Integer> {

		private static final int TIMEOUT_MILLISEC = 15000;

		@Override
		protected void onPreExecute() {
			muestraPogressDialogTique();
		}

		/**
		 * The JSON is encoded as UTF-8 and then Base64, the Base64 text is signed with
		 * FirmaRegistro's HMAC, and both are sent form-encoded to the "tiques" path under the
		 * server address stored as a fixed parameter.
		 */
		@Override
		protected Integer doInBackground(JSONObject... tique) {
			HttpURLConnection connection = null;
			try {
				JSONObject json = tique[0];
				String datosJsonB64 = Base64.encodeToString(json.toString()
						.getBytes("UTF-8"), Base64.DEFAULT);
				String firma = FirmaRegistro.calculaRFC2104HMAC(datosJsonB64,
						"HMAC_KEY_PLACEHOLDER");

				List<NameValuePair> params = new ArrayList<NameValuePair>();
			    params.add(new BasicNameValuePair("json", datosJsonB64));
			    params.add(new BasicNameValuePair("firma", firma));
				
			    String query = getQuery(params);

			    String direccionServer = FormularioProductoFragment.this.db.getParametroFijo(Settings.getVersionMenu(), "F32");
			    
		        URL url = new URL(getTiquesRequestAddress(direccionServer));
		        connection = (HttpURLConnection) url.openConnection();
		        connection.setConnectTimeout(TIMEOUT_MILLISEC);
		        connection.setReadTimeout(TIMEOUT_MILLISEC);
		        connection.setDoOutput(true);
		        connection.setDoInput(true);
		        // Redirects are not followed, so a 3xx status reaches onPostExecute and ends in
		        // the generic error message.
		        connection.setInstanceFollowRedirects(false); 
		        connection.setRequestMethod("POST"); 
		        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
		        connection.setRequestProperty("charset", "utf-8");
		        // URLEncoder output is ASCII, so its byte length in the default charset equals
		        // what the UTF-8 writer sends.
		        connection.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
		        connection.setUseCaches (false);

		        OutputStream os = connection.getOutputStream();
		        
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();

		        return connection.getResponseCode();

			} catch (UnsupportedEncodingException e) {
				return -1;
			} catch (ClientProtocolException e) {
				return -2;
			} catch (IOException e) {
				return -3;
			} catch (SignatureException e) {
				return -5;
			} finally {
		        if (connection != null) {
		            connection.disconnect();
		        }
		    }
		}
		
		/**
		 * Joins the pairs as name=value with "&", URL-encoding both sides, so the Base64 "+", "/",
		 * "=" and line breaks are percent-encoded.
		 */
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
		{
		    StringBuilder result = new StringBuilder();
		    boolean first = true;

		    for (NameValuePair pair : params)
		    {
		        if (first) {
		            first = false;
		        }
		        else {
		            result.append("&");
		        }

		        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
		        result.append("=");
		        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		    }

		    return result.toString();
		}

		/**
		 * Only status 202 counts as sent; any other value, including 200, shows an error, with
		 * known statuses and local codes mapped to specific texts.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			ocultaProgressDialogTique();
			if (result == 202) {
				informaTiqueEnviado();
			}
			else {
				String mensajeError = "";
				switch(result) {
				case -5: mensajeError = getString(R.string.error_5_error_de_autenticacion);
					break;
				case -3:
					mensajeError = getString(R.string.error_3_error_de_conexion_con_servicio_de_tickets);
					break;
				case -2:
					mensajeError = getString(R.string.error_2_url_de_envio_de_tickets_erronea);
					break;
				case -1:
					mensajeError = getString(R.string.error_1_url_de_envio_de_tickets_erronea);
					break;
				case 400:
					mensajeError = getString(R.string.error_400_datos_erroneos);
					break;
				case 404:
					mensajeError = getString(R.string.error_404_error_en_la_validacion_de_los_datos);
					break;
				case 408:
					mensajeError = getString(R.string.error_408_servicio_no_disponible_temporalmente_intente_mas_tarde);
					break;
				case 409:
					mensajeError = getString(R.string.error_409_el_ticket_ya_estaba_enviado);
					break;
				default:
					mensajeError = "[Error: " + result + "] \n" + getString(R.string.error_en_envio_de_ticket);
				}
				informaErrorEnvioTique(mensajeError);
			}
		}
	}

	/**
	 * Adds "/" only when missing, so "srv" and "srv/" both become "srv/tiques".
	 */
	private static String getTiquesRequestAddress(String direccionServer) {
		String requestAddress = direccionServer + (direccionServer.endsWith("/") ? "" : "/") +
				"tiques";
		
		return requestAddress;
	}

	/**
	 * Confirms delivery, showing the address the receipt was sent to.
	 */
	public void informaTiqueEnviado() {
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogosSelvevio))
		.setMessage(getString(R.string.ticket_enviado_a_) + cacheEmailEnvioTique)
		.setNeutralButton(getString(R.string.salir),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}
				}).setTitle(getString(R.string.ticket_enviado))
						.setIcon(android.R.drawable.ic_dialog_email).show();
	}

	/**
	 * Shows a send error with an email icon; the button only closes the dialog, and the receipt
	 * screen stays open.
	 */
	private void informaErrorEnvioTique(String localizedMessage) {
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogosSelvevio))
		.setMessage(localizedMessage)
				.setNeutralButton(getString(R.string.salir),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {

							}
						})
				.setTitle(getString(R.string.error_en_envio))
				.setIcon(android.R.drawable.ic_dialog_email).show();
	}

}
