/*
 * Collects a terminal registration form, checks it, and sends it either as a pre-filled email or
 * as a signed HTTP form POST, depending on Settings.getTipoRegistroTerminal(). The form holds a
 * name, a surname, an optional customer code, up to four cascading locality levels, an address,
 * phones, an email and comments. onCreate applies the stored language, binds every view with its
 * listeners and shows as many locality rows as Ciudades reports levels. Register runs
 * validarFormulario, which records the first failing field in campoErroneo and campoErroneoTitulo;
 * if the form passes, consultaMandarRegistro shows the summary from getMensajeEmail and, once
 * confirmed, both send paths build their payload with writeJson. Success leads to a thanks dialog
 * that opens the login screen, failures to dialogs offering retry or exit, and choosing another
 * language in the spinner stores it and restarts the activity.
 */
package net.selvevio.android.pos.registro;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.des2.HelpDialog;
import net.selvevio.android.pos.des2.Installation;
import net.selvevio.android.pos.des2.LoginUsuarioActivity;
import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.settings.Ciudades;
import net.selvevio.android.pos.settings.JerarquiaLocalidad;
import net.selvevio.android.pos.settings.Settings;
import net.selvevio.android.pos.settings.SettingsDistribucion;
import net.selvevio.android.pos.util.EmailValidator;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the item-selected listener of the language spinner, through onItemSelected and
 * onNothingSelected.
 */
public class RegistroActivityPaisUsa extends RegistroActivity
	implements AdapterView.OnItemSelectedListener {

	/**
	 * Keys of the JSON payload built by writeJson; getMensajeEmail reads the same keys back to
	 * print the summary, so a key renamed here changes both the sent data and the printed text.
	 */
	private static final String DOCID = "docid";

	private static final String TIPDOC = "tipdoc";

	private static final String CELULAR = "celular";

	private static final String BARRIO = "barrio";

	private static final String DIRECCION = "direccion";

	private static final String APELLIDO2 = "apellido2";

	private static final String APELLIDO1 = "apellido1";

	private static final String NOMBRE = "nombre";

	private static final String SERIE = "serie";

	private static final String APP_INSTALLATION = "app_installation";

	private static final String LOCALIZACION = "localizacion";

	private static final String MODELO = "modelo";

	private static final String EMAIL = "email";

	private static final String TELEFONO1 = "telefono1";

	private static final String COMENTARIOS = "comentarios";

	private static final String LOCALIDAD4 = "localidad4";

	private static final String LOCALIDAD3 = "localidad3";

	private static final String LOCALIDAD2 = "localidad2";

	private static final String LOCALIDAD1 = "localidad1";

	/**
	 * The codlocalidad keys never carry a real locality code: getTextoCodLocalidad stores "0" for
	 * a visible level and "" for a hidden one.
	 */
	private static final String CODLOCALIDAD1 = "codlocalidad1";

	private static final String CODLOCALIDAD2 = "codlocalidad2";

	private static final String CODLOCALIDAD3 = "codlocalidad3";

	private static final String CODLOCALIDAD4 = "codlocalidad4";

	/**
	 * Written to the payload by writeJson with the fixed value "-1", but never printed in the
	 * summary.
	 */
	private static final String TIPDOCDESCRIPCION = "tipdocdescripcion";

	private static final String CLICOD = "clicod";

	/**
	 * Separator between the blocks of the summary and of the email body.
	 */
	private static final String LINEA_SEPARACION = "==================";
	
	/**
	 * Line terminator used for every line of the summary and the email text.
	 */
	private static final String CR = "\n"; 
	
	private EditText correoElectronico;
	private EditText comentarios;
	private EditText celular;
	private EditText telefonoFijo;
	private AutoCompleteTextView localidadesNivel1;
	private AutoCompleteTextView localidadesNivel2;
	private AutoCompleteTextView localidadesNivel3;
	private AutoCompleteTextView localidadesNivel4;
	private EditText barrio;
	private EditText direccion;
	private EditText nombre;
	private EditText apellido1;
	private EditText codigoCliente;
	private CheckBox checkBoxClienteSelvevio;
	
	/**
	 * Each separator is shown or hidden together with its locality field and title by
	 * setVisibilityViews.
	 */
	private View separadorLocalidadNivel2;
	private View separadorLocalidadNivel1;
	private View separadorLocalidadNivel3;
	private View separadorLocalidadNivel4;
	
	/**
	 * Localized labels loaded in onCreate; validarFormulario copies one of them into
	 * campoErroneoTitulo so that indicaFormularioNoValidado can name the missing field.
	 */
	private String tituloNombre;
	private String tituloApellido1;
	private String tituloCodigoCliente;
	/**
	 * Unlike the other titles these are views, whose text is replaced by the level names that
	 * Ciudades supplies.
	 */
	private TextView tituloLocalidadNivel1;
	private TextView tituloLocalidadNivel2;
	private TextView tituloLocalidadNivel3;
	private TextView tituloLocalidadNivel4;
	private String tituloDireccion;
	private String tituloCelular;
	private String tituloCorreoElectronico;
	
	/**
	 * versionApk becomes the action bar subtitle; versionCodeApk goes in parentheses inside the
	 * app_installation value built by writeJson.
	 */
	private String versionApk;	
	private int versionCodeApk;
	private Button botonRegistrar;
	private Button botonCancelar;
	private ScrollView scrollView;
	/**
	 * A new dialog is created for each online send in enviaJSon; HttpPostRegistro shows it before
	 * the request and dismisses it afterwards.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Opened and closed only around saving the serial in generaSerialRegistro.
	 */
	FCTpvDbAdapter db;

	/**
	 * First field that failed the most recent validarFormulario run, with its label; they are
	 * reset at the start of each run, so null means the last check passed.
	 */
	View campoErroneo = null;
	String campoErroneoTitulo = "";
	private Spinner spinnerIdioma;
	/**
	 * Static and set in muestraNivelesLocalidades; the locality click handlers read it to load the
	 * child localities of the item picked.
	 */
	private static Ciudades ciudades;

	/**
	 * Factory required by RegistroActivity; it returns a fresh instance of this country's form.
	 */
	@Override
	public RegistroActivity createRegistroActivity() {
		return new RegistroActivityPaisUsa();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single listener instance shared by every field: any focus change anywhere reruns the
		// whole validation, which keeps campoErroneo up to date.
		final View.OnFocusChangeListener listenerValidador = new ValidadorOnFocusChangeListener();
		try {
			// If the package info lookup throws, the toast is shown and finish() is requested, but
			// onCreate still runs to the end and sets up the layout below.
			versionApk = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionCodeApk = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// Runs before setContentView, so the layout and the strings loaded below already use
			// the chosen locale; it may also finish and restart the activity.
			seleccionaIdiomaPorDefecto();
		} catch (PackageManager.NameNotFoundException e1) {
			Toast.makeText(this, getString(R.string.nombre_de_version_no_registrado), Toast.LENGTH_LONG).show();
			finish();
		}
		db = new FCTpvDbAdapter(this);
		setContentView(R.layout.activity_registro_pais_usa);

		// Loaded after the locale has been updated, so the labels used in validation messages
		// follow the selected language.
		tituloApellido1 = getString(R.string.registro_etiqueta_apellido);
		tituloNombre = getString(R.string.registro_etiqueta_nombre);
		tituloDireccion = getString(R.string.registro_etiqueta_direccion);
		tituloCelular = getString(R.string.registro_etiqueta_celular);
		tituloCorreoElectronico = getString(R.string.registro_etiqueta_email);
		tituloCodigoCliente = getString(R.string.registro_etiqueta_codigo_cliente);

		// Mandatory fields get an editor listener that flags them when the keyboard action tries
		// to leave them empty; optional fields pass null and keep only the focus validator.
		nombre = (EditText) findViewAndAssignListeners(R.id.EditTextNombre, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_nombre_required_error));
		apellido1 = (EditText) findViewAndAssignListeners(R.id.EditTextApellido1, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_apellidos_required_error));

		// The checkbox has no listener of its own; validarFormulario reads its state to decide
		// whether the customer code is required.
		checkBoxClienteSelvevio = (CheckBox) findViewById(R.id.checkbox_soycliente);
		codigoCliente = (EditText) findViewAndAssignListeners(R.id.EditTextCodigoCliente, listenerValidador, null);

		// All four locality rows are looked up before muestraNivelesLocalidades, which shows or
		// hides each of them.
		tituloLocalidadNivel1 = (TextView) findViewById(R.id.TextViewLocalidadNivel1);
		separadorLocalidadNivel1 = findViewById(R.id.SeparadorLocalidadNivel1);
		localidadesNivel1 = (AutoCompleteTextView) findViewAndAssignListeners(R.id.SpinnerLocalidadNivel1, listenerValidador, null);
		tituloLocalidadNivel2 = (TextView) findViewById(R.id.TextViewLocalidadNivel2);
		separadorLocalidadNivel2 = findViewById(R.id.SeparadorLocalidadNivel2);
		localidadesNivel2 = (AutoCompleteTextView) findViewAndAssignListeners(R.id.SpinnerLocalidadNivel2, listenerValidador, null);
		tituloLocalidadNivel3 = (TextView) findViewById(R.id.TextViewLocalidadNivel3);
		localidadesNivel3 = (AutoCompleteTextView) findViewAndAssignListeners(R.id.SpinnerLocalidadNivel3, listenerValidador, null);
		separadorLocalidadNivel3 = findViewById(R.id.SeparadorLocalidadNivel3);
		tituloLocalidadNivel4 = (TextView) findViewById(R.id.TextViewLocalidadNivel4);
		localidadesNivel4 = (AutoCompleteTextView) findViewAndAssignListeners(R.id.SpinnerLocalidadNivel4, listenerValidador, null);
		separadorLocalidadNivel4 = findViewById(R.id.SeparadorLocalidadNivel4);
		
		muestraNivelesLocalidades();
		
		direccion = (EditText) findViewAndAssignListeners(R.id.EditTextDireccion, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_direccion_required_error));
		barrio = (EditText) findViewAndAssignListeners(R.id.EditTextBarrio, listenerValidador, null);
		celular = (EditText) findViewAndAssignListeners(R.id.EditTextCelular, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_celular_required_error));
		telefonoFijo = (EditText) findViewAndAssignListeners(R.id.EditTextTelefonoFijo, listenerValidador, null);
		// The email field gets a listener that checks its format as well as emptiness.
		correoElectronico = (EditText) findViewAndAssignListeners(R.id.EditTextEmail, listenerValidador, new CampoEmailObligatorioEditorListener());
		comentarios = (EditText) findViewAndAssignListeners(R.id.EditTextComentarios, listenerValidador, null);

		botonCancelar = findButtonAndAssignListener(R.id.ButtonRegistroCancelar, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				exitRegistro();
			}
		});

		// Register checks the whole form first; only a passing form reaches the confirmation
		// dialog, otherwise a dialog names the first missing field.
		botonRegistrar = findButtonAndAssignListener(R.id.ButtonRegistroRegistrar, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validarFormulario()) {
					consultaMandarRegistro();
				} else {
					indicaFormularioNoValidado();
				}
			}
		});
		botonRegistrar.setEnabled(true);
		scrollView = (ScrollView) findViewById(R.id.ScrollView01);
		spinnerIdioma = (Spinner) findViewById(R.id.idiomas_spinner);
		// The saved language is selected before the listener is attached; an initial selection
		// callback for that same language does not restart, because onItemSelected compares it
		// with the stored value.
		rellenaIdiomas(spinnerIdioma);
		spinnerIdioma.setOnItemSelectedListener(this);
	}

	/**
	 * Fills the spinner from the idiomas_array resource and selects the entry equal to
	 * Settings.getIdioma(). The comparison is case-sensitive and stops at the first match; with no
	 * match the spinner keeps its first entry selected.
	 */
	private void rellenaIdiomas(Spinner spinner) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.idiomas_array,  android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(Settings.getIdioma())) {
				spinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Picks the stored language. If none is stored it uses the device language and saves it, and
	 * if that is also empty it stores "en" and restarts, so the next onCreate takes the stored
	 * path. Example: stored "" and device "es" gives Settings.setIdioma("es") and Locale("es")
	 * applied below.
	 */
	private void seleccionaIdiomaPorDefecto() {
		String languageToLoad = Settings.getIdioma();
		if (languageToLoad.isEmpty()) {
			languageToLoad = getResources().getConfiguration().locale.getLanguage();
			if (languageToLoad.isEmpty()) {
				languageToLoad = "en";
				cambiaIdiomaYReinicia(languageToLoad);
				return;
			}
			Settings.setIdioma(languageToLoad);
		}
		
		// Sets both the JVM default locale and the base context configuration, so that resources
		// loaded after this point resolve in the chosen language.
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config,
	            getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Assumes the id exists in the current layout and is a Button; the cast and setOnClickListener
	 * run unconditionally.
	 */
	private Button findButtonAndAssignListener(int id, View.OnClickListener listener) {
		Button b = (Button) findViewById(id);
		b.setOnClickListener(listener);
		return b;
	}

	/**
	 * Either listener may be null and is then skipped; the editor listener is attached only to
	 * EditText views, which includes AutoCompleteTextView.
	 */
	private View findViewAndAssignListeners(int id,
			View.OnFocusChangeListener onFocusListener,
			TextView.OnEditorActionListener onEditorActionListener) {
		final View view = findViewById(id);
		if (onFocusListener != null) {
			view.setOnFocusChangeListener(onFocusListener);
		}
		if (onEditorActionListener != null && view instanceof EditText) {
			EditText editText = (EditText) view;
			editText.setOnEditorActionListener(onEditorActionListener);
		}
		return view; 
	}

	/**
	 * The level count from Ciudades decides which rows are shown. Example: 2 shows levels 1 and 2
	 * and hides 3 and 4 (GONE); 0 hides all four; any count above 4 shows all four.
	 */
	private void muestraNivelesLocalidades() {
		ciudades = Settings.getCiudades();
		final int numeroNiveles = ciudades.getNumeroNiveles();
		if (numeroNiveles > 0) {
			muestraYSetListenersLocalidadesNivel1();	
		} else {
			setVisibilityLocalidadesNivel1(View.GONE);
		}
		if (numeroNiveles > 1) {
			muestraYSetListenersLocalidadesNivel2();	
		} else {
			setVisibilityLocalidadesNivel2(View.GONE);
		}
		if (numeroNiveles > 2) {
			muestraYSetListenersLocalidadesNivel3();	
		} else {
			setVisibilityLocalidadesNivel3(View.GONE);
		}
		if (numeroNiveles > 3) {
			muestraYSetListenersLocalidadesNivel4();	
		} else {
			setVisibilityLocalidadesNivel4(View.GONE);
		}
	}

	/**
	 * Only level 1 starts with suggestions, the full list for IDX_NIVEL_1; the other levels get
	 * theirs when a parent item is picked.
	 */
	private void muestraYSetListenersLocalidadesNivel1() {
		ArrayAdapter<JerarquiaLocalidad> adapterNivel1 =
				new ArrayAdapter<JerarquiaLocalidad>(this, R.layout.spinner_registro_item, ciudades.getLocalidadesNivel(this, Ciudades.IDX_NIVEL_1));
		localidadesNivel1.setAdapter(adapterNivel1);
		tituloLocalidadNivel1.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_1));
		localidadesNivel1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// The item is taken from the parent adapter, so the position refers to the
				// filtered suggestion list the user actually saw.
				JerarquiaLocalidad jerarquia = (JerarquiaLocalidad) parent.getItemAtPosition(position);
				final int codigo = jerarquia.getCodigo();
				final ArrayAdapter<JerarquiaLocalidad> adapterLocalidadesNivel =
						new ArrayAdapter<JerarquiaLocalidad>(RegistroActivityPaisUsa.this, R.layout.spinner_registro_item, ciudades.getLocalidadesHijasByCodigo(RegistroActivityPaisUsa.this, codigo, Ciudades.IDX_NIVEL_1));
				// Replaces the level-2 suggestions with the children of the chosen level-1
				// locality, then revalidates because selecting an item does not move focus.
				localidadesNivel2.setAdapter(adapterLocalidadesNivel);
				validarFormulario();
			}
		});
		setVisibilityLocalidadesNivel1(View.VISIBLE);
	}

	/**
	 * Level 2 gets no adapter here; the level-1 click handler supplies one. Picking a level-2 item
	 * in turn loads the level-3 suggestions.
	 */
	private void muestraYSetListenersLocalidadesNivel2() {
		tituloLocalidadNivel2.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_2));
		localidadesNivel2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				JerarquiaLocalidad jerarquia = (JerarquiaLocalidad) parent.getItemAtPosition(position);
				final int codigo = jerarquia.getCodigo();
				final ArrayAdapter<JerarquiaLocalidad> adapterLocalidadesNivel =
						new ArrayAdapter<JerarquiaLocalidad>(RegistroActivityPaisUsa.this, R.layout.spinner_registro_item, ciudades.getLocalidadesHijasByCodigo(RegistroActivityPaisUsa.this, codigo, Ciudades.IDX_NIVEL_2));
				localidadesNivel3.setAdapter(adapterLocalidadesNivel);
				validarFormulario();
			}
		});
		setVisibilityLocalidadesNivel2(View.VISIBLE);
	}
	
	/**
	 * Only the title and visibility are set; the level-3 suggestions come from the level-2 click
	 * handler.
	 */
	private void muestraYSetListenersLocalidadesNivel3() {
		tituloLocalidadNivel3.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_3));
		setVisibilityLocalidadesNivel3(View.VISIBLE);
	}

	private void muestraYSetListenersLocalidadesNivel4() {
		tituloLocalidadNivel4.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_4));
		setVisibilityLocalidadesNivel4(View.VISIBLE);
		// setOnFocusChangeListener keeps a single listener, so this replaces the shared validator
		// that onCreate attached to level 4.
		localidadesNivel4.setOnFocusChangeListener(new LocalidadOnFocusChangeListener());
	}

	private void setVisibilityLocalidadesNivel1(int visibility) {
		setVisibilityViews(visibility, localidadesNivel1, tituloLocalidadNivel1, separadorLocalidadNivel1);
	}

	private void setVisibilityLocalidadesNivel2(int visibility) {
		setVisibilityViews(visibility, localidadesNivel2, tituloLocalidadNivel2, separadorLocalidadNivel2);
	}

	private void setVisibilityLocalidadesNivel3(int visibility) {
		setVisibilityViews(visibility, localidadesNivel3, tituloLocalidadNivel3, separadorLocalidadNivel3);
	}

	private void setVisibilityLocalidadesNivel4(int visibility) {
		setVisibilityViews(visibility, localidadesNivel4, tituloLocalidadNivel4, separadorLocalidadNivel4);
	}
	
	/**
	 * Applies one visibility value to each view passed in; the callers always pass field, title
	 * and separator together.
	 */
	private void setVisibilityViews(int visibility, View...views) {
		for (View view : views) {
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Called from onResume, so the subtitle is set again each time the activity returns to the
	 * foreground.
	 */
	private void showVersion() {
		ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(versionApk);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showVersion();
	}

	/**
	 * The registro_activity_co menu provides the contact and FAQ entries handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.registro_activity_co, menu);
			return true;
	}

	/**
	 * Contact and FAQ each open a HelpDialog with a resource from Settings and consume the event;
	 * any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_contacto) {
			final HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoContacto());
			helpDialog.setTitle(getString(R.string.contactanos));
			helpDialog.show();
		} else if (itemId == R.id.action_faq) {
			final HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoAyuda());
			helpDialog.setTitle(getString(R.string.preguntas_frecuentes));
			helpDialog.show();
		} else {
			eventConsumed = super.onOptionsItemSelected(item);
		}
		return eventConsumed;
	}

	/**
	 * Checks in a fixed order and stops at the first failure: name, surname, customer code (only
	 * if the customer checkbox is ticked), address, mobile phone, then email. Example: name filled
	 * and surname empty sets campoErroneo to apellido1 and returns false without checking the
	 * rest. Localities, neighbourhood, landline and comments are never checked, and text made only
	 * of spaces counts as filled.
	 */
	private boolean validarFormulario() {
		boolean validar = true;
		campoErroneo = null;
		campoErroneoTitulo = "";
		if (nombre.getText().toString().isEmpty()) {
			campoErroneo = nombre;
			campoErroneoTitulo = tituloNombre;
			validar = false;
		} else if (apellido1.getText().toString().isEmpty()) {
			campoErroneo = apellido1;
			campoErroneoTitulo = tituloApellido1;
			validar = false;
		} 
		else if (checkBoxClienteSelvevio.isChecked() && codigoCliente.getText().toString().isEmpty()) {
			campoErroneo = codigoCliente;
			campoErroneoTitulo = tituloCodigoCliente;
			validar = false;
		} else if (direccion.getText().toString().isEmpty()) {
			campoErroneo = direccion;
			campoErroneoTitulo = tituloDireccion;
			validar = false;
		} else if (celular.getText().toString().isEmpty()) {
			campoErroneo = celular;
			campoErroneoTitulo = tituloCelular;
			validar = false;
		} else if (!emailCorrecto(correoElectronico.getText().toString())) {
			campoErroneo = correoElectronico;
			campoErroneoTitulo = tituloCorreoElectronico;
			validar = false;
		}
		return validar;
	}

	private boolean emailCorrecto(String emailAddress) {
		return (emailAddress != null && emailAddress.length() >= 6
				&& EmailValidator.validate(emailAddress));
	}

	/**
	 * On PREVIOUS, DONE or NEXT with empty text it sets the error hint and returns true, which
	 * consumes the action so focus stays in the field; in every other case false lets the default
	 * action run.
	 */
	private class CampoTextoObligatorioEditorListener implements
			TextView.OnEditorActionListener {
		private final int hintResourceId;

		CampoTextoObligatorioEditorListener(int hintResourceId) {
			this.hintResourceId = hintResourceId;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_PREVIOUS
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT) {
				if (v.getText().toString().isEmpty()) {
					v.setError(getString(hintResourceId));
					return true;
				}
			}
			return false;
		}
	}

	private class CampoEmailObligatorioEditorListener implements
			TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_PREVIOUS
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT) {
				if (correoElectronico.getText().toString().isEmpty()) {
					correoElectronico.setError(getString(R.string.edit_text_email_required_error));
					return true;
				} else if (!correoElectronico.getText().toString().contains("@") 
							|| !correoElectronico.getText().toString().contains(".")) {
					correoElectronico.setError(getString(R.string.edit_text_email_erroneo_error));
				}
			}
			return false;
		}
	}

	/**
	 * Runs on both gaining and losing focus; the boolean result is discarded and only the update
	 * of campoErroneo and campoErroneoTitulo matters.
	 */
	private class ValidadorOnFocusChangeListener implements
			View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			validarFormulario();
		}
	};

	/**
	 * When the level-4 field loses focus while empty it takes focus back and shows a toast, so the
	 * user cannot leave it blank by moving to another field.
	 */
	private class LocalidadOnFocusChangeListener implements
	View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if (((AutoCompleteTextView)v).getText().toString().isEmpty()) {
					v.requestFocus();
					Toast.makeText(RegistroActivityPaisUsa.this, getString(R.string.selecciona_localidad), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Posted to the ScrollView's queue so that it runs after the current event, such as the
	 * dismissal of the dialog, has been processed; it then focuses the field and scrolls to its
	 * top.
	 */
	private final void focusOnView(final View view) {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				scrollView.scrollTo(0, view.getTop());
			}
		});
	}

	/**
	 * Does nothing when the last validation passed.
	 */
	private void irAPrimerCampoNoValidado() {
		if (campoErroneo != null) {
			focusOnView(campoErroneo);
		}
	}

	private String getMensajeEmail() throws JSONException {
		
		JSONObject json = writeJson();
		
		StringBuilder sb = new StringBuilder();
		sb.append(LINEA_SEPARACION).append(CR);
		sb.append("Android POS registration request").append(CR);
		sb.append("Solicitud Terminal ANDROID ").append(CR);
		sb.append(LINEA_SEPARACION).append(CR);
		
		// Each key keeps a fixed number, so a line's number identifies its field even when earlier
		// fields are left out.
		escribeCampoPantalla(json, sb, "02: ", NOMBRE);
		escribeCampoPantalla(json, sb, "03: ", APELLIDO1);
		escribeCampoPantalla(json, sb, "04: ", APELLIDO2);
		escribeCampoPantalla(json, sb, "05: ", CLICOD);
		escribeCampoPantalla(json, sb, "06: ", TIPDOC);
		escribeCampoPantalla(json, sb, "07: ", DOCID);
		
		escribeCampoPantalla(json, sb, "08: ", LOCALIDAD1);
		escribeCampoPantalla(json, sb, "09: ", CODLOCALIDAD1);
		escribeCampoPantalla(json, sb, "10: ", LOCALIDAD2);
		escribeCampoPantalla(json, sb, "11: ", CODLOCALIDAD2);
		escribeCampoPantalla(json, sb, "12: ", LOCALIDAD3);
		escribeCampoPantalla(json, sb, "13: ", CODLOCALIDAD3);
		escribeCampoPantalla(json, sb, "14: ", LOCALIDAD4);
		
		escribeCampoPantalla(json, sb, "15: ", DIRECCION);
		escribeCampoPantalla(json, sb, "16: ", BARRIO);
		escribeCampoPantalla(json, sb, "17: ", CELULAR);
		escribeCampoPantalla(json, sb, "18: ", TELEFONO1);
		escribeCampoPantalla(json, sb, "19: ", EMAIL);
		escribeCampoPantalla(json, sb, "20: ", COMENTARIOS);
		
		sb.append(LINEA_SEPARACION).append(CR);
		
		// getString throws JSONException if a key is missing; writeJson always sets these three.
		sb.append("22: ").append(CR)
		.append(json.getString(APP_INSTALLATION)).append(CR)
		.append("23: ").append(json.getString(MODELO)).append(CR)
		.append("24: ").append(json.getString(LOCALIZACION)).append(CR);
		sb.append(LINEA_SEPARACION).append(CR);
		
		String mensaje = sb.toString();
		return mensaje;
	}

	/**
	 * Skips values that are null, blank or exactly "0". Example: TIPDOC is always "0" and never
	 * printed; a visible level's codlocalidad "0" and a hidden level's "" are both skipped.
	 */
	private void escribeCampoPantalla(JSONObject json, StringBuilder sb,
			String numCampo, String nombreCampo) throws JSONException {
		String campo = json.getString(nombreCampo);
		
		if (campo == null || campo.trim().isEmpty() || campo.equals("0")) {
			return;
		}
		sb.append(numCampo).append(campo).append(CR);
	}
	
	/**
	 * Returns "0" for a visible level and "" for a hidden one, whatever the field contains.
	 */
	private String getTextoCodLocalidad(AutoCompleteTextView localidades) {
		return localidades.getVisibility() == View.VISIBLE ? "0" : "";
	}

	/**
	 * Hidden levels contribute an empty string, so rows removed by muestraNivelesLocalidades add
	 * nothing to the payload.
	 */
	private String getTextoLocalidad(AutoCompleteTextView localidades) {
		String s = "";
		if (localidades.getVisibility() == View.VISIBLE) {
			try {
				s = localidades.getText().toString();
			} catch (Exception e) {
			}
		}
		return s;
	}

	/**
	 * Snapshots every field into a new JSONObject. generaSerialRegistro runs first among the
	 * computed values and can show an alert and throw JSONException, which stops the build.
	 * APELLIDO2, TIPDOC, TIPDOCDESCRIPCION and DOCID are fixed values, not form input.
	 */
	private JSONObject writeJson() throws JSONException {


		String txtNombre = nombre.getText().toString();
		String txtApellido1 = apellido1.getText().toString();
		String txtCodigoCliente = codigoCliente.getText().toString();

		String txtLocalidad1 = getTextoLocalidad(localidadesNivel1);
		String txtLocalidad2 = getTextoLocalidad(localidadesNivel2);
		String txtLocalidad3 = getTextoLocalidad(localidadesNivel3);
		String txtLocalidad4 = getTextoLocalidad(localidadesNivel4);
		String txtCodLocalidad1 = getTextoCodLocalidad(localidadesNivel1);
		String txtCodLocalidad2 = getTextoCodLocalidad(localidadesNivel2);
		String txtCodLocalidad3 = getTextoCodLocalidad(localidadesNivel3);
		String txtCodLocalidad4 = getTextoCodLocalidad(localidadesNivel4);
		
		String txtDireccion = direccion.getText().toString();
		String txtBarrio = barrio.getText().toString();
		String txtCelular = celular.getText().toString();
		String txtTelefonoFijo = telefonoFijo.getText().toString();
		String txtCorreoElectronico = correoElectronico.getText().toString();
		String txtComentarios = comentarios.getText().toString();
		
		String txtSerial = generaSerialRegistro();

		// Format versionName(versionCode)|installationId, with versionName taken from Settings
		// rather than the versionApk field; for example Settings version "1.4" and code 12 give
		// "1.4(12)|" followed by the installation id.
		String txtAppId = new StringBuilder().append(Settings.getVersionApk())
				.append("(").append(versionCodeApk).append(")").append("|")
				.append(Installation.id(this)).toString();
		
		String txtModelo = getDeviceInfo();
		
		String txtLocalizacion = getLocation();

		JSONObject object = new JSONObject();
		object.put(SERIE, txtSerial);

		object.put(CLICOD, txtCodigoCliente);
		object.put(NOMBRE, txtNombre);
		object.put(APELLIDO1, txtApellido1);
		object.put(APELLIDO2, "");
		
		object.put(TIPDOC, "0");
		object.put(TIPDOCDESCRIPCION, "-1");
		object.put(DOCID, "");
	
		object.put(LOCALIDAD1, txtLocalidad1);
		object.put(CODLOCALIDAD1, txtCodLocalidad1);
		object.put(LOCALIDAD2, txtLocalidad2);
		object.put(CODLOCALIDAD2, txtCodLocalidad2);
		object.put(LOCALIDAD3, txtLocalidad3);
		object.put(CODLOCALIDAD3, txtCodLocalidad3);
		object.put(LOCALIDAD4, txtLocalidad4);
		object.put(CODLOCALIDAD4, txtCodLocalidad4);
		
		object.put(DIRECCION, txtDireccion);
		object.put(BARRIO, txtBarrio);
		object.put(CELULAR, txtCelular);
		object.put(TELEFONO1, txtTelefonoFijo);
		object.put(EMAIL, txtCorreoElectronico);
		// The comment field is sent with the language prepended: language "es" and comments "hola"
		// become "IDIOMA es\nhola".
		object.put(COMENTARIOS, new StringBuilder("IDIOMA ").append(Settings.getIdioma()).append(CR).append(txtComentarios).toString());
		
		object.put(MODELO, txtModelo);

		object.put(LOCALIZACION, txtLocalizacion);
		object.put(APP_INSTALLATION, txtAppId);
		return object;
	}

	private String getLocation() {
		return "";
	}

	/**
	 * Rebuilds the JSON on every call, so a retry sends the current field values and generates and
	 * saves the serial again.
	 */
	private void enviaSolicitudOnline() throws JSONException {
		JSONObject registroJson = writeJson();
		enviaJSon(Settings.getUrlRegistroOnline(), registroJson);
	}

	/**
	 * The AsyncTask reads the URL from Settings itself; the progress dialog is created here,
	 * before execute, because onPreExecute uses it.
	 */
	private void enviaJSon(String urlRegistroOnline, JSONObject registroJson) {
		progressDialog = new ProgressDialog(this);
		new HttpPostRegistro().execute(registroJson);
	}

	/**
	 * Posts the registration off the UI thread and yields either the HTTP status or a negative
	 * local code: -1 encoding, -2 protocol, -3 I/O, -5 signature failure. onPostExecute maps these
	 * to messages.
	 */
	private class HttpPostRegistro extends AsyncTask<JSONObject, Void, Integer> {
	
		/**
		 * Connection setup may take up to 15 seconds, and waiting for response data up to 45
		 * seconds.
		 */
		private static final int CONNECT_TIMEOUT_MILLISEC = 15000;
	    private static final int READ_TIMEOUT_MILLISEC = 45000;

	    @Override
	    protected void onPreExecute() {
	    	// Runs on the UI thread before doInBackground, so the progress dialog is visible
	    	// during the request.
	    	progressDialog.setMessage(getString(R.string.registro_en_proceso));
			progressDialog.show();
	    }

	    @Override
		protected Integer doInBackground(JSONObject... registro) {
	        int statusCode;
	        HttpURLConnection conn = null;
			try {
				// The JSON text is UTF-8 encoded and then Base64 encoded with DEFAULT flags, which
				// insert line breaks; the signature is computed over that Base64 text before URL
				// encoding, so the receiver must URL-decode before verifying.
				JSONObject json = registro[0];
				String datosJsonB64 = Base64.encodeToString(json.toString()
						.getBytes("UTF-8"), Base64.DEFAULT);
				// HMAC signature of the Base64 payload, sent alongside it
				String firma = FirmaRegistro.calculaRFC2104HMAC(
						datosJsonB64, "HMAC_KEY_PLACEHOLDER");

				// The form body carries two parameters, json and firma.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("json",
						datosJsonB64));
				params.add(new BasicNameValuePair("firma", firma));

	            URL url;
				String query = getQuery(params);
				String direccionServer = Settings.getUrlRegistroOnline();
	            url = new URL(direccionServer);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLISEC);
	            conn.setReadTimeout(READ_TIMEOUT_MILLISEC);
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            // Redirects are not followed, so a 3xx status comes back as the result and reaches
	            // the default error message.
	            conn.setInstanceFollowRedirects(false);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            conn.setRequestProperty("charset", "utf-8");
	            // query is pure ASCII after URLEncoder, so the default-charset byte count equals
	            // the number of UTF-8 bytes written below.
	            conn.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));	                       
	            conn.setUseCaches(false);
	            
				// Closing the writer also closes the connection's output stream, which ends the
				// request body.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();

				// getResponseCode completes the request and blocks until the status line arrives
				// or the read timeout expires.
				statusCode = conn.getResponseCode();
				
			} catch (UnsupportedEncodingException e) {
	        	// Catch order matters: UnsupportedEncodingException and ClientProtocolException
	        	// both extend IOException and have to come before it to keep their own codes.
	        	return -1;
			} catch (ClientProtocolException e) {
				return -2;
			} catch (IOException e) {
				return -3;
			} catch (SignatureException e) {
				return -5;
            } finally {
	            // Runs on both the success path and the error paths, releasing the connection
	            // after the status has been read.
	            if (conn != null) {
	                conn.disconnect();
	            }
	        }	         
	        return statusCode;
	    }

	    
	    /**
	     * Joins the pairs as name=value separated by '&', URL-encoding names and values in UTF-8.
	     * Example: json="ab+c" and firma="x/y" give "json=ab%2Bc&firma=x%2Fy".
	     */
	    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	    {
	        StringBuilder result = new StringBuilder();
	        boolean first = true;
	 
	        for (NameValuePair pair : params)
	        {
	            if (first)
	                first = false;
	            else
	                result.append("&");
	 
	            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	            result.append("=");
	            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	        }
	 
	        return result.toString();
	    }
	    
	    @Override
		protected void onPostExecute(Integer result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == 202) {
				graciasPorRegistrarSuTerminal();
			} else {
				String mensajeError;
				switch (result) {
				case 400:
					mensajeError= getString(R.string.registro_error_400_datos_erroneos);
					break;
				case 404:
					mensajeError = getString(R.string.registro_error_404_error_validacion);
					break;
				case 408:
					mensajeError = getString(R.string.registro_error_408_servicio_no_disponible);
					break;
				case 409:
					mensajeError = getString(R.string.registro_error_409_numero_serie_ya_existe);
					break;
				case -1:
					mensajeError = getString(R.string.registro_error_1_url_registro_erronea);
					break;
				case -2:
					mensajeError = getString(R.string.registro_error_2_url_registro_erronea);
					break;
				case -3:
					mensajeError = getString(R.string.registro_error_3_error_conexion);
					break;
				case -5:
					mensajeError = getString(R.string.registro_error_5_error_autenticacion);
					break;
				default:
					mensajeError = "[Error: " + result + "] \n " + getString(R.string.error_en_registro_comunica_con_atencion_al_cliente);
					break;
				}
				informaErrorRegistroOnline(mensajeError);
			}
		}


	}

	/**
	 * Opens the database, obtains the serial from Installation, stores it in Settings and persists
	 * the settings. On any failure it shows an alert whose button finishes the activity and
	 * rethrows as JSONException, so the caller's JSONException handler also runs. The database is
	 * closed on every path.
	 */
	private String generaSerialRegistro() throws JSONException {
		String serial = "";
		try {
			db.open();
			serial = Installation.serial(this);
			Settings.setSerialTPV(serial);
			db.grabarSettings();
		} catch (Exception e1) {
			AlertDialog alertbox = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
			.setMessage(getString(R.string.ha_ocurrido_un_problema_con_el_registro_de_su_terminal_))
			.setNeutralButton(getString(R.string.salir), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
					}
				})
				.setTitle(R.string.salir)
			.setIcon(android.R.drawable.ic_dialog_alert).show();
			// The alert stays up and the registration stops here, without a serial.
			throw new JSONException(e1.toString());
		} finally {
			db.close();
		}
		return serial;
	}

	/**
	 * Builds the email body from the summary and appends integrity hashes and a footer. The
	 * message goes to the configured registration address, with a copy to the configured CC
	 * address and to the user's own email.
	 */
	private void enviaCorreoElectronico() throws JSONException {
		String txtCorreoElectronico = correoElectronico.getText().toString();
		String mensaje = getMensajeEmail();

		// Both hashes cover the summary only; the hash lines and the footer added after them are
		// not included.
		String md5 = Installation.getMD5EncryptedString(mensaje);
		String sha1 = Installation.getSHA1EncryptedString(mensaje);
		mensaje += "MD5 : " + md5 + CR;
		mensaje += "SHA1: " + sha1 + CR;

		mensaje += LINEA_SEPARACION + CR;
		mensaje += "NOTE: This is an automated message generated by the registration process. Please, do not modify it."
				+ CR;
		mensaje += LINEA_SEPARACION + CR;
		mensaje += "ATENCIÓN: Este mensaje está generado de forma automática, por favor, no lo modifique"
				+ CR;
		mensaje += LINEA_SEPARACION + CR;
		mensaje += CR + "SELVEVIO" + CR;

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {	Settings.getEmailRegistroTo() });
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] {Settings.getEmailRegistroCc(), txtCorreoElectronico });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Selvevio Alta cliente ANDROID");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mensaje);
		emailIntent.setType("message/rfc822");

		// startActivity returns at once, so the thanks dialog appears without waiting for the mail
		// app, whether or not the message is actually sent.
		startActivity(Intent.createChooser(emailIntent,	getString(R.string.elige_tu_programa_de_correo)));

		graciasPorRegistrarSuTerminal();
	}

	/**
	 * The dialog's only button opens the login screen.
	 */
	private void graciasPorRegistrarSuTerminal() {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
		.setMessage(R.string.gracias_por_registrar_su_terminal)
		.setNeutralButton(getString(R.string.salir), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface arg0, int arg1) {
				login();
		      }
			})
				.setTitle(R.string.registro_en_proceso)
				.setIcon(android.R.drawable.ic_dialog_email).show();
	}

	/**
	 * finish() removes this form from the back stack, so Back from the login screen does not
	 * return to it.
	 */
	private void login() {
		final Intent intentLogin = new Intent(RegistroActivityPaisUsa.this,
				LoginUsuarioActivity.class);
		startActivity(intentLogin);

		finish();
	}

	/**
	 * getMensajeEmail runs while the dialog is being built, so writeJson and the saving of the
	 * serial happen before the user confirms. A JSONException there skips the dialog and shows the
	 * error instead. Confirming branches on the registration type; No only closes the dialog.
	 */
	protected void consultaMandarRegistro() {
		
		try {
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
			.setMessage(getMensajeEmail())
			.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						try {
							if (Settings.getTipoRegistroTerminal() == SettingsDistribucion.TipoRegistroTerminal.EMAIL)
								enviaCorreoElectronico();
							else
								enviaSolicitudOnline();
						} catch (JSONException e) {
							informaErrorRegistro(e.getLocalizedMessage());
						}
					}
				})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					}
				})
			.setTitle(R.string.alert_mandar_mail_registro)
			.setIcon(android.R.drawable.ic_dialog_email)
			.show(); 
		} catch (JSONException e) {
			informaErrorRegistro(e.getLocalizedMessage());
		}


	}

	/**
	 * Back goes through the exit confirmation instead of closing the activity directly; every
	 * other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventHasBeenConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitRegistro();
			eventHasBeenConsumed = true;
		} else {
			eventHasBeenConsumed = super.onKeyDown(keyCode, event);
		}
		return eventHasBeenConsumed;
	}

	/**
	 * Shows a fixed error text; its only button leads to the exit confirmation.
	 */
	private void informaErrorRegistro(String localizedMessage) {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
		.setMessage(getString(R.string.ocurrio_un_error_en_el_registro))
		.setNeutralButton(getString(R.string.salir), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface arg0, int arg1) {
				exitRegistro();
		      }
			})
				.setTitle(R.string.registro_en_proceso)
				.setIcon(android.R.drawable.ic_dialog_email).show();
	}

	/**
	 * Shows the given message with a retry question; Send reruns enviaSolicitudOnline, which
	 * rebuilds the JSON from the current fields, and Exit leads to the exit confirmation.
	 */
	private void informaErrorRegistroOnline(String mensaje) {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
		.setMessage(mensaje + "\n" + getString(R.string.quieres_intentar_otra_vez))
		.setNegativeButton(getString(R.string.salir), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface arg0, int arg1) {
				exitRegistro();
		      }
			})
		.setPositiveButton(getString(R.string.enviar), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface arg0, int arg1) {
					try {
						enviaSolicitudOnline();
					} catch (JSONException e) {
						informaErrorRegistro(e.getLocalizedMessage());
					}
		      }
			})
				.setTitle(R.string.registro_en_proceso)
				.setIcon(android.R.drawable.ic_dialog_email).show();
	}

	/**
	 * Yes deletes the installation registration through Installation.eliminaRegistro and finishes;
	 * No leaves the form open. Of the two setTitle calls, the later one sets the shown title.
	 */
	protected void exitRegistro() {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
		.setMessage(getString(R.string.alert_abandona_registro_terminal_content))
		.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					Installation.eliminaRegistro(RegistroActivityPaisUsa.this);
					finish();
				}
			})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				}
			})
		.setTitle(R.string.salir)
		.setTitle(R.string.alert_abandona_registro_terminal)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show(); 
	}

	/**
	 * Joins six Build values with '|', replacing null with "", so the result always has five
	 * separators, for example "maker|brand|product|model|release|serial".
	 */
	public String getDeviceInfo() {
	    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
	    String brand = Build.BRAND == null ? "" : Build.BRAND;
	    String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
	    String model = Build.MODEL == null ? "" : Build.MODEL;
	    String version = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
	    String serial = Build.SERIAL == null ? "" : Build.SERIAL;
	    
	    String sInfo = new StringBuilder().append(manufacturer).append("|").append(brand).append("|").append(product).append("|").append(model).append("|").append(version).append("|").append(serial).toString();
	    
	    return sInfo;
	}

	
	/**
	 * Names the first missing field found by the last validation; OK scrolls to it and focuses it.
	 */
	protected void indicaFormularioNoValidado() {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
			.setTitle(getString(R.string.formulario_incompleto))
			.setMessage(getString(R.string.revisa_el_formulario_faltan_campos_obligatorios_) + " " + campoErroneoTitulo)
			.setNeutralButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface arg0, int arg1) {
		    	  irAPrimerCampoNoValidado();
		      }
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Compares ignoring case and restarts only on an actual change, which also keeps the initial
	 * selection callback from looping.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		final String idioma = (String) parent.getItemAtPosition(position);
		if (!(idioma.equalsIgnoreCase(Settings.getIdioma()))) {
			cambiaIdiomaYReinicia(idioma);
		}
	}

	/**
	 * Saves the language and relaunches this activity's own intent; the new instance applies the
	 * language in seleccionaIdiomaPorDefecto. setFlags replaces any existing flags with
	 * NO_HISTORY, so the relaunched screen is not kept in history once the user leaves it.
	 */
	private void cambiaIdiomaYReinicia(final String idioma) {
		Settings.setIdioma(idioma);
		
		finish();
		Intent intent = getIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
