/*
 * Runs the country variant of the terminal registration form, in which the user fills in identity,
 * document, up to four locality levels, address and contact fields. The Register button runs
 * validarFormulario, and on success consultaMandarRegistro shows a summary built by
 * getMensajeEmail. The user then sends it either as an email through a chooser or as a signed form
 * POST run by HttpPostRegistro, depending on Settings. writeJson is the single source of field
 * values for the summary, the email and the POST, and each call also generates and stores a
 * terminal serial. campoErroneo and campoErroneoTitulo carry the last validation result to the
 * "incomplete form" dialog, and progressDialog is shared between enviaJSon and the async task.
 * Picking another language stores it in Settings and restarts the activity so the new locale
 * applies.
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
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
 * The activity itself listens only to the language spinner. Each locality spinner gets its own
 * LocalidadOnItemSelectedListener instead.
 */
public class RegistroActivityPais extends RegistroActivity implements OnItemSelectedListener {
	private static final String CR = "\n";
	private static final String LINEA_SEPARACION = "==================";
	/**
	 * These keys are shared by writeJson, which puts the values, and getMensajeEmail, which reads
	 * them back with getString. A key read there but never put in writeJson makes getString throw
	 * JSONException.
	 */
	private static final String EMAIL = "email";
	private static final String TELEFONO1 = "telefono1";
	private static final String CELULAR = "celular";
	private static final String BARRIO = "barrio";
	private static final String DIRECCION = "direccion";
	private static final String CODLOCALIDAD1 = "codlocalidad1";
	private static final String CODLOCALIDAD2 = "codlocalidad2";
	private static final String CODLOCALIDAD3 = "codlocalidad3";
	private static final String CODLOCALIDAD4 = "codlocalidad4";
	private static final String LOCALIDAD1 = "localidad1";
	private static final String LOCALIDAD2 = "localidad2";
	private static final String LOCALIDAD3 = "localidad3";
	private static final String LOCALIDAD4 = "localidad4";
	private static final String DOCID = "docid";
	private static final String TIPDOCDESCRIPCION = "tipdocdescripcion";
	private static final String TIPDOC = "tipdoc";
	private static final String CLICOD = "clicod";
	private static final String COMENTARIOS = "comentarios";
	private static final String APELLIDO2 = "apellido2";
	private static final String APELLIDO1 = "apellido1";
	private static final String NOMBRE = "nombre";
	private static final String SERIE = "serie";
	private static final String MODELO = "modelo";
	private static final String LOCALIZACION = "localizacion";
	private static final String APP_INSTALLATION = "app_installation";

	/**
	 * Read in onCreate and embedded in the app installation value as "version(code)".
	 */
	private int versionCodeApk;
	/**
	 * Shown as the action bar subtitle on every onResume.
	 */
	private String versionApk;
	FCTpvDbAdapter db;
	/**
	 * Holds the first field that failed the most recent validarFormulario run, or null when every
	 * check passed. irAPrimerCampoNoValidado scrolls to it.
	 */
	View campoErroneo = null;
	/**
	 * Holds the label of that field, appended to the "incomplete form" dialog message.
	 */
	String campoErroneoTitulo = "";

	private TextView tituloLocalidadNivel1, tituloLocalidadNivel2, tituloLocalidadNivel3, tituloLocalidadNivel4;
	private String tituloNombre, tituloApellido1, tituloCorreoElectronico, tituloDireccion, tituloCelular, tituloCodigoCliente, tituloDocumento;
	private EditText nombre, apellido1, apellido2, codigoCliente, documento, direccion, barrio, celular, telefonoFijo, correoElectronico, comentarios;
	private CheckBox checkBoxClienteSelvevio;
	private RadioGroup tiposDocumento;
	private Spinner localidadesNivel1, localidadesNivel2, localidadesNivel3, localidadesNivel4;
	/**
	 * Static, so every instance shares it. muestraNivelesLocalidades replaces it each time it
	 * runs, and the locality listeners read it later to load child levels.
	 */
	private static Ciudades ciudades;
	/**
	 * Created anew by enviaJSon before each request, shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog;
	private Button botonRegistrar, botonCancelar;
	private View separadorLocalidadNivel1, separadorLocalidadNivel2, separadorLocalidadNivel3, separadorLocalidadNivel4;
	private ScrollView scrollView;
	private Spinner spinnerIdioma;

	@Override
	public RegistroActivity createRegistroActivity() {
		// Supplies a new instance of this country-specific form to the base RegistroActivity.
		return new RegistroActivityPais();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One shared listener re-runs the whole validation whenever an attached view gains or
		// loses focus, so campoErroneo tracks the current form state.
		OnFocusChangeListener listenerValidador = new ValidadorOnFocusChangeListener();

		// finish() only schedules the activity to close, so after the toast the rest of onCreate
		// still runs and inflates the layout.
		try {
			versionApk = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionCodeApk = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// The locale is applied before setContentView and the getString calls below, so the
			// layout and cached titles use the chosen language.
			seleccionaIdiomaPorDefecto();
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this, getString(R.string.nombre_de_version_no_registrado), Toast.LENGTH_LONG).show();
			finish();
		}
		db = new FCTpvDbAdapter(this);
		setContentView(R.layout.activity_registro_pais);

		// These labels are cached so the validation dialog can name the missing field without
		// looking it up again.
		tituloApellido1 = getString(R.string.registro_etiqueta_apellido);
		tituloNombre = getString(R.string.registro_etiqueta_nombre);
		tituloDireccion = getString(R.string.registro_etiqueta_direccion);
		tituloCelular = getString(R.string.registro_etiqueta_celular);
		tituloCorreoElectronico = getString(R.string.registro_etiqueta_email);
		tituloCodigoCliente = getString(R.string.registro_etiqueta_codigo_cliente);
		tituloDocumento = getString(R.string.registro_etiqueta_documento);

		// Required text fields get an editor-action listener that flags them when left empty on
		// Done, Next or Previous. Optional fields pass null and rely only on focus validation.
		nombre = (EditText)findViewAndAssignListeners(R.id.EditTextNombre, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_nombre_required_error));
		apellido1 = (EditText)findViewAndAssignListeners(R.id.EditTextApellido1, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_apellidos_required_error));
		apellido2 = (EditText)findViewAndAssignListeners(R.id.EditTextApellido2, listenerValidador, null);

		checkBoxClienteSelvevio = (CheckBox)findViewById(R.id.checkbox_soycliente);
		codigoCliente = (EditText)findViewAndAssignListeners(R.id.EditTextCodigoCliente, listenerValidador, null);
		// A RadioGroup is not an EditText, so only the focus listener can attach here.
		tiposDocumento = (RadioGroup)findViewAndAssignListeners(R.id.radioGroupTiposDocumentos, listenerValidador, null);
		documento = (EditText)findViewAndAssignListeners(R.id.EditTextDocumento, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_documento_required_error));

		tituloLocalidadNivel1 = (TextView)findViewById(R.id.TextViewLocalidadNivel1);
		separadorLocalidadNivel1 = findViewById(R.id.SeparadorLocalidadNivel1);
		localidadesNivel1 = (Spinner)findViewAndAssignListeners(R.id.SpinnerLocalidadNivel1, listenerValidador, null);
		tituloLocalidadNivel2 = (TextView)findViewById(R.id.TextViewLocalidadNivel2);
		separadorLocalidadNivel2 = findViewById(R.id.SeparadorLocalidadNivel2);
		localidadesNivel2 = (Spinner)findViewAndAssignListeners(R.id.SpinnerLocalidadNivel2, listenerValidador, null);
		tituloLocalidadNivel3 = (TextView)findViewById(R.id.TextViewLocalidadNivel3);
		localidadesNivel3 = (Spinner)findViewAndAssignListeners(R.id.SpinnerLocalidadNivel3, listenerValidador, null);
		separadorLocalidadNivel3 = findViewById(R.id.SeparadorLocalidadNivel3);
		tituloLocalidadNivel4 = (TextView)findViewById(R.id.TextViewLocalidadNivel4);
		localidadesNivel4 = (Spinner)findViewAndAssignListeners(R.id.SpinnerLocalidadNivel4, listenerValidador, null);
		separadorLocalidadNivel4 = findViewById(R.id.SeparadorLocalidadNivel4);
		// This must run after all four spinners, titles and separators are looked up, because it
		// sets their visibility and listeners.
		muestraNivelesLocalidades();
		direccion = (EditText)findViewAndAssignListeners(R.id.EditTextDireccion, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_direccion_required_error));
		barrio = (EditText)findViewAndAssignListeners(R.id.EditTextBarrio, listenerValidador, null);
		celular = (EditText)findViewAndAssignListeners(R.id.EditTextCelular, listenerValidador, new CampoTextoObligatorioEditorListener(R.string.edit_text_celular_required_error));
		telefonoFijo = (EditText)findViewAndAssignListeners(R.id.EditTextTelefonoFijo, listenerValidador, null);
		correoElectronico = (EditText)findViewAndAssignListeners(R.id.EditTextEmail, listenerValidador, new CampoEmailObligatorioEditorListener());
		comentarios = (EditText)findViewAndAssignListeners(R.id.EditTextComentarios, listenerValidador, null);

		// Cancel does not close the form directly. It asks for confirmation through exitRegistro.
		botonCancelar = findButtonAndAssignListener(R.id.ButtonRegistroCancelar, new View.OnClickListener() {
			public void onClick(View v) {
				exitRegistro();
			}
		});

		botonRegistrar = findButtonAndAssignListener(R.id.ButtonRegistroRegistrar, new View.OnClickListener() {
			public void onClick(View v) {
				// A failed validation shows a dialog naming the first missing field; a passed one
				// shows the summary for confirmation.
				if (validarFormulario()) {
					consultaMandarRegistro();
				} else {
					indicaFormularioNoValidado();
				}
			}
		});
		botonRegistrar.setEnabled(true);
		scrollView = (ScrollView)findViewById(R.id.ScrollView01);
		
		spinnerIdioma = (Spinner)findViewById(R.id.idiomas_spinner);
		// The initial selection is set before the listener is attached. When the spinner later
		// reports it, onItemSelected finds it equal to the stored language and does not restart.
		// If the stored language matches no item, the spinner stays on its first entry, which may
		// then be taken as a change.
		rellenaIdiomas(spinnerIdioma);
		spinnerIdioma.setOnItemSelectedListener(this);
	}

	/**
	 * Loads the language list from the idiomas_array resource and preselects the entry that
	 * exactly equals Settings.getIdioma(). The match is case-sensitive.
	 */
	private void rellenaIdiomas(Spinner spinner)
	{
		ArrayAdapter<CharSequence> adapterIdiomas = ArrayAdapter.createFromResource(this, R.array.idiomas_array, android.R.layout.simple_spinner_item);
		adapterIdiomas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapterIdiomas);
		for (int i = 0; i < adapterIdiomas.getCount(); i++ )
		{
			if (adapterIdiomas.getItem(i).equals(Settings.getIdioma()))
			{
				spinner.setSelection(i);
				break;
			}
					
		}		
	}

	/**
	 * Resolves the language in this order: the stored language, then the device locale's language
	 * (which is stored for next time), then "es". The "es" fallback restarts the activity through
	 * cambiaIdiomaYReinicia instead of applying the locale here.
	 */
	private void seleccionaIdiomaPorDefecto() {
		String languageToLoad = Settings.getIdioma();
		if (languageToLoad.isEmpty())
		{
			languageToLoad = getResources().getConfiguration().locale.getLanguage();
			if (languageToLoad.isEmpty()) {
				languageToLoad = "es";
				cambiaIdiomaYReinicia(languageToLoad);
				return;
			} else {
				Settings.setIdioma(languageToLoad);
			}
		}
		// Setting the default Locale and updating the base context's resources makes later
		// getString and layout inflation resolve in this language.
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());		
	}

	private Button findButtonAndAssignListener(int buttonResourceId,
			View.OnClickListener clickListener) {
		Button button = (Button)findViewById(buttonResourceId);
		button.setOnClickListener(clickListener);
		return button;
	}

	/**
	 * Attaches a focus listener to any view, and an editor-action listener only when the view is
	 * an EditText; otherwise that listener is silently dropped. The id must exist in the current
	 * layout, or the setter call throws NullPointerException.
	 */
	private View findViewAndAssignListeners(int viewResourceId,
			OnFocusChangeListener onFocusListener,
			OnEditorActionListener onEditorActionListener) {
		View view = findViewById(viewResourceId);
		if (onFocusListener != null) {
			view.setOnFocusChangeListener(onFocusListener);
		}
		if (onEditorActionListener != null && view instanceof EditText) {
			EditText editText = (EditText)view;
			editText.setOnEditorActionListener(onEditorActionListener);
		}
		return view;
	}

	/**
	 * Shows locality levels 1 to N, where N comes from the ciudades hierarchy, and hides each
	 * deeper level's spinner, title and separator. For example, with N = 2, levels 1 and 2 are
	 * visible and levels 3 and 4 are GONE. Only level 1 gets its items here; each deeper level is
	 * filled when its parent level's selection changes.
	 */
	private void muestraNivelesLocalidades() {
		ciudades = Settings.getCiudades();

		int numeroNiveles = ciudades.getNumeroNiveles();
		if (numeroNiveles > 0) {
			muestraYSetListenersLocalidadesNivel1();
		}
		else {
			setVisibilityLocalidadesNivel1(View.GONE);
		}
		if (numeroNiveles > 1) {
			muestraYSetListenersLocalidadesNivel2();
		}
		else {
			setVisibilityLocalidadesNivel2(View.GONE);
		}
		if (numeroNiveles > 2) {
			muestraYSetListenersLocalidadesNivel3();
		}
		else {
			setVisibilityLocalidadesNivel3(View.GONE);
		}
		if (numeroNiveles > 3) {
			muestraYSetListenersLocalidadesNivel4();
		}
		else {
			setVisibilityLocalidadesNivel4(View.GONE);
		}
	}

	/**
	 * Level 1 is filled from the full level-1 list. It gets a child-loading listener only when a
	 * level 2 exists.
	 */
	private void muestraYSetListenersLocalidadesNivel1() {
		ArrayAdapter<JerarquiaLocalidad> adapterProvincias = 
				new ArrayAdapter<JerarquiaLocalidad>(this, R.layout.spinner_registro_item, 
						ciudades.getLocalidadesNivel(this, Ciudades.IDX_NIVEL_1));

		localidadesNivel1.setAdapter(adapterProvincias);	
		tituloLocalidadNivel1.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_1));
		setVisibilityLocalidadesNivel1(View.VISIBLE);

		localidadesNivel1.setOnFocusChangeListener(new LocalidadOnFocusChangeListener());
		if (ciudades.getNumeroNiveles() > 1) {
			localidadesNivel1.setOnItemSelectedListener(new LocalidadOnItemSelectedListener(localidadesNivel2, Ciudades.IDX_NIVEL_1));
		}
	}
	/**
	 * Level 2 starts without an adapter. It is populated by level 1's
	 * LocalidadOnItemSelectedListener.
	 */
	private void muestraYSetListenersLocalidadesNivel2() {
		tituloLocalidadNivel2.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_2));
		setVisibilityLocalidadesNivel2(View.VISIBLE);
		localidadesNivel2.setOnFocusChangeListener(new LocalidadOnFocusChangeListener());
		if (ciudades.getNumeroNiveles() > 2) {
			localidadesNivel2.setOnItemSelectedListener(new LocalidadOnItemSelectedListener(localidadesNivel3, Ciudades.IDX_NIVEL_2));
		}
	}
	private void muestraYSetListenersLocalidadesNivel3() {
		tituloLocalidadNivel3.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_3));
		setVisibilityLocalidadesNivel3(View.VISIBLE);
		localidadesNivel3.setOnFocusChangeListener(new LocalidadOnFocusChangeListener());

		if (ciudades.getNumeroNiveles() > 3) {
			localidadesNivel3.setOnItemSelectedListener(new LocalidadOnItemSelectedListener(localidadesNivel4, Ciudades.IDX_NIVEL_3));
		}
	}
	/**
	 * The deepest supported level, so it never gets a child-loading listener.
	 */
	private void muestraYSetListenersLocalidadesNivel4() {
		tituloLocalidadNivel4.setText(ciudades.getNombreNivel(Ciudades.IDX_NIVEL_4));
		setVisibilityLocalidadesNivel4(View.VISIBLE);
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
	 * Applies one visibility value to the spinner, title and separator of a level together, so
	 * they never get out of step.
	 */
	private void setVisibilityViews(int visibility, View ... views) {
		for (View view : views) {
			view.setVisibility(visibility);
		}		
	}
	/**
	 * Called from onResume, so the subtitle is set again each time the activity comes back to the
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registro_activity_co, menu);
		return true;
	}	
	/**
	 * Contact and FAQ open a HelpDialog with content taken from Settings. Any other item is handed
	 * to the superclass, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HelpDialog helpDialog;
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_contacto) {
			helpDialog = new HelpDialog(this, Settings.getRecursoContacto());
			helpDialog.setTitle(getString(R.string.contactanos));
			helpDialog.show();
		} else if (itemId == R.id.action_faq) {
			helpDialog = new HelpDialog(this, Settings.getRecursoAyuda());
			helpDialog.setTitle(getString(R.string.preguntas_frecuentes));
			helpDialog.show();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, recording that field and its
	 * label. For example, with a name but an empty first surname, campoErroneo becomes apellido1
	 * and nothing after it is checked. The client code is required only while the checkbox is
	 * ticked. Second surname, barrio, landline, comments and localities are never checked here.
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
		} else 	if ((checkBoxClienteSelvevio.isChecked())
				&& (codigoCliente.getText().toString().isEmpty())) {
			campoErroneo = codigoCliente;
			campoErroneoTitulo = tituloCodigoCliente;
			validar = false;
		} else if (documento.getText().toString().isEmpty()) {
			campoErroneo = documento;
			campoErroneoTitulo = tituloDocumento;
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
		return emailAddress != null && emailAddress.length() >= 6
				&& EmailValidator.validate(emailAddress);
	}
	/**
	 * Posting to the ScrollView's queue defers focus and scrolling until pending UI work, such as
	 * dismissing the dialog, is done. getTop is the view's offset inside its direct parent and is
	 * used as the scroll position.
	 */
	private final void focusOnView(final View view) {
		scrollView.post(new Runnable() {
			public void run() {				
				view.requestFocus();
				scrollView.scrollTo(0, view.getTop());
			}
		});
	}

	private void irAPrimerCampoNoValidado() {
		if (campoErroneo != null) {
			focusOnView(campoErroneo);
		}
	}

	/**
	 * Builds the plain-text summary shown for confirmation and placed in the email body. Numbered
	 * entries are copied from writeJson and left out when empty, blank or "0". The installation,
	 * model and location values are appended even when empty. Because writeJson runs here,
	 * building the summary also generates and stores a serial.
	 */
	private String getMensajeEmail() throws JSONException {
		JSONObject json = writeJson();

		StringBuilder sb = new StringBuilder();
		sb.append(LINEA_SEPARACION).append(CR);
		sb.append("Solicitud Terminal ANDROID ");
		sb.append(CR);
		sb.append(LINEA_SEPARACION).append(CR);
		
		escribeCampoPantalla(json, sb, "01: ", SERIE);
		sb.append(CR);
		sb.append(LINEA_SEPARACION).append(CR);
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
		// The installation value is written without a numeric prefix, unlike the other entries.
		sb.append(json.getString(APP_INSTALLATION));
		sb.append(CR);
		sb.append("23: ").append(json.getString(MODELO)).append(CR);
		sb.append("24: ").append(json.getString(LOCALIZACION)).append(CR);
		sb.append(LINEA_SEPARACION).append(CR);
		return sb.toString();
	}

	/**
	 * getString throws JSONException when the key is absent. The "0" check means, for example,
	 * that tipdoc (which writeJson always sets to "0") never appears as entry 06.
	 */
	private void escribeCampoPantalla(JSONObject json, StringBuilder sb, String numCampo, String nombreCampo) throws JSONException {
		String campo = json.getString(nombreCampo);
		if ((campo != null) && (!campo.trim().isEmpty()) && (!campo.equals("0"))) {
			sb.append(numCampo).append(campo).append(CR);
		}
	}

	/**
	 * Returns "" for a hidden level. Any failure while reading the selection, such as no selected
	 * item or an item of another type, is swallowed and also yields "".
	 */
	private String getTextoCodLocalidad(Spinner localidades) {
		String s = "";
		if (localidades.getVisibility() == View.VISIBLE) {
			try {
				JerarquiaLocalidad localidad = (JerarquiaLocalidad)localidades.getSelectedItem();
				s = String.valueOf(localidad.getCodigo());
			}
			catch(Exception e) {}
		}
		return s;
	}	

	/**
	 * Uses the selected item's toString as its display text. A hidden level or a failure while
	 * reading the selection yields "".
	 */
	private String getTextoLocalidad(Spinner localidades) {
		String s = "";
		if (localidades.getVisibility() == View.VISIBLE) {
			try {
				s = localidades.getSelectedItem().toString();
			}
			catch(Exception e) {}
		}
		return s;
	}
	
	/**
	 * Reads every form field, generates the serial (which writes Settings and the database and may
	 * show an alert and throw JSONException), and packs everything into one JSONObject. The
	 * document description comes from the checked radio button's label, while tipdoc is fixed at
	 * "0". Comments are prefixed with a line holding the current language.
	 */
	private JSONObject writeJson() throws JSONException {
		String txtNombre, txtApellido1, txtApellido2, txtCodigoCliente, 
			txtTiposDocumento, txtDocumento, txtLocalidad1, txtCodLocalidad1,
			txtLocalidad2, txtCodLocalidad2, txtLocalidad3, txtCodLocalidad3,
			txtLocalidad4, txtCodLocalidad4, txtDireccion, 
			txtBarrio, txtCelular, txtTelefonoFijo, txtCorreoElectronico, txtComentarios, txtSerial, txtModelo, txtAppId, txtLocalizacion;
		
		txtNombre = nombre.getText().toString();
		txtApellido1 = apellido1.getText().toString();
		txtApellido2 = apellido2.getText().toString();
		txtCodigoCliente = codigoCliente.getText().toString();
		int radioButtonID = tiposDocumento.getCheckedRadioButtonId();
		RadioButton tipoDocumentoSelected = (RadioButton) findViewById(radioButtonID);
		txtTiposDocumento = tipoDocumentoSelected.getText().toString();
		txtDocumento = documento.getText().toString();
		txtLocalidad1 = getTextoLocalidad(localidadesNivel1);
		txtLocalidad2 = getTextoLocalidad(localidadesNivel2);
		txtLocalidad3 = getTextoLocalidad(localidadesNivel3);
		txtLocalidad4 = getTextoLocalidad(localidadesNivel4);
		txtCodLocalidad1 = getTextoCodLocalidad(localidadesNivel1);
		txtCodLocalidad2 = getTextoCodLocalidad(localidadesNivel2);
		txtCodLocalidad3 = getTextoCodLocalidad(localidadesNivel3);
		txtCodLocalidad4 = getTextoCodLocalidad(localidadesNivel4);
		txtDireccion = direccion.getText().toString();
		txtBarrio = barrio.getText().toString();
		txtCelular = celular.getText().toString();
		txtTelefonoFijo = telefonoFijo.getText().toString();
		txtCorreoElectronico = correoElectronico.getText().toString();
		txtComentarios = comentarios.getText().toString();
		txtSerial = generaSerialRegistro();
		// Format is version(code)|installationId. For example, version "2.1", code 15 and id X
		// give "2.1(15)|X".
		txtAppId = Settings.getVersionApk() + "(" + versionCodeApk + ")" + "|" + Installation.id(this);
		txtModelo = getDeviceInfo();
		txtLocalizacion = getLocation();

		JSONObject object = new JSONObject();

		object.put(SERIE, txtSerial);
		object.put(CLICOD, txtCodigoCliente);
		object.put(NOMBRE, txtNombre);
		object.put(APELLIDO1, txtApellido1);
		object.put(APELLIDO2, txtApellido2);
		object.put(TIPDOC, "0");
		object.put(TIPDOCDESCRIPCION, txtTiposDocumento);
		object.put(DOCID, txtDocumento);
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
		object.put(COMENTARIOS, "IDIOMA " + Settings.getIdioma() + "\n" + txtComentarios);
		object.put(MODELO, txtModelo);
		object.put(LOCALIZACION, txtLocalizacion);
		object.put(APP_INSTALLATION, txtAppId);

		return object;
	}

	/**
	 * Always returns an empty string, so the location entry in the summary is printed with nothing
	 * after its prefix.
	 */
	private String getLocation() {
		return "";
	}


	/**
	 * Builds the JSON again on every attempt, retries included, so each send also regenerates and
	 * stores the serial.
	 */
	private void enviaSolicitudOnline() throws JSONException {
		JSONObject registroJson = writeJson();
		enviaJSon(Settings.getUrlRegistroOnline(), registroJson);
	}


	/**
	 * The progress dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
	 * The task receives the single JSON object as its only argument.
	 */
	private void enviaJSon(String urlRegistroOnline, JSONObject registroJson) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		new HttpPostRegistro().execute(registroJson);			
	}	

	/**
	 * Stores the serial in Settings and the database, and always closes the database. On failure
	 * it shows an alert and throws, so no registration goes on without a serial.
	 */
	private String generaSerialRegistro() throws JSONException {
		String serial = "";	
		try {
			db.open();
			serial = Installation.serial(this);
			Settings.setSerialTPV(serial);
			db.grabarSettings();
		} catch (Exception e1) {
			AlertDialog alertbox = 
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
			.setMessage(getString(R.string.ha_ocurrido_un_problema_con_el_registro_de_su_terminal_))
			.setNeutralButton(getString(R.string.salir), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			})
			.setTitle(R.string.salir)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			// Rethrowing as JSONException lets the callers' JSONException handlers show
			// informaErrorRegistro. The user may then see both this alert and that error dialog.
			throw new JSONException(e1.toString());
		} finally {
			db.close();
		}
		return serial;
	}


	/**
	 * The email body is the summary followed by its MD5 and SHA-1 digests, then a fixed bilingual
	 * notice. The digests are taken before the notice is appended, so they cover only the summary
	 * text. The message goes to the configured address, with the configured CC address and the
	 * user's own address copied.
	 */
	private void enviaCorreoElectronico() throws JSONException {

		final String txtCorreoElectronico = correoElectronico.getText().toString();
		String mensaje = getMensajeEmail();
		
		String md5 = Installation.getMD5EncryptedString(mensaje);
		String sha1 = Installation.getSHA1EncryptedString(mensaje);
		
		mensaje += "MD5 : " + md5 + CR;
		mensaje += "SHA1: " + sha1 + CR;
		mensaje += LINEA_SEPARACION + CR;
		mensaje += "NOTE: This is an automated message generated by the registration process. Please, do not modify it.";
		mensaje += CR + LINEA_SEPARACION + CR;
		mensaje += "ATENCIÓN: Este mensaje está generado de forma automática, por favor, no lo modifique";
		mensaje += CR + LINEA_SEPARACION + CR;
		mensaje += CR + "EXAMPLECO" + CR;

		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Settings.getEmailRegistroTo()});
		email.putExtra(android.content.Intent.EXTRA_CC, new String[]{Settings.getEmailRegistroCc(), txtCorreoElectronico});
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Exampleco Alta cliente ANDROID");
		email.putExtra(android.content.Intent.EXTRA_TEXT, mensaje);
		email.setType("message/rfc822");

		// The thank-you dialog appears right after the chooser is launched, whether or not an
		// email is actually sent.
		startActivity(Intent.createChooser(email,getString(R.string.elige_tu_programa_de_correo)));
		graciasPorRegistrarSuTerminal();
	}

	/**
	 * Confirms that registration is in progress. Its only button leads to login, which finishes
	 * this activity.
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
		.setIcon(android.R.drawable.ic_dialog_email)
		.show();
	}




	private void login() {
		Intent intentLogin = new Intent(this, LoginUsuarioActivity.class);
		startActivity(intentLogin);
		finish();
	}

	/**
	 * The summary is built before the dialog exists, so a JSONException during building, including
	 * a serial failure, shows the error dialog instead. On Yes, the EMAIL registration type sends
	 * an email and any other type sends the online request. No does nothing.
	 */
	protected void consultaMandarRegistro() {
		try {
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
			.setMessage(getMensajeEmail())		
			.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						if (Settings.getTipoRegistroTerminal() == SettingsDistribucion.TipoRegistroTerminal.EMAIL) {
							enviaCorreoElectronico();
						} else {
							enviaSolicitudOnline();
						}
					} catch (JSONException e) {
						informaErrorRegistro(e.getLocalizedMessage());
					}
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {}
			})
			.setTitle(R.string.alert_mandar_mail_registro).setIcon(android.R.drawable.ic_dialog_email)
			.show();
		} catch (JSONException e) {
			informaErrorRegistro(e.getLocalizedMessage());
		}
	}

	/**
	 * Relies on campoErroneoTitulo from the latest validarFormulario call. Accept scrolls to and
	 * focuses that field.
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
	 * Back is intercepted so leaving always goes through the exit confirmation, which also removes
	 * the installation registration.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitRegistro();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Offers only an exit, which still asks for confirmation through exitRegistro.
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
		.setIcon(android.R.drawable.ic_dialog_email)
		.show();
	}

	/**
	 * Retry runs the whole online send again with freshly built JSON. Exit goes through the usual
	 * confirmation.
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
		.setIcon(android.R.drawable.ic_dialog_email)
		.show();
	}

	/**
	 * Confirming calls Installation.eliminaRegistro before finishing. Declining leaves the form as
	 * it is.
	 */
	protected void exitRegistro() {
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogosSelvevio))
		.setMessage(getString(R.string.alert_abandona_registro_terminal_content))
		.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Installation.eliminaRegistro(RegistroActivityPais.this);
				finish();
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		})
		.setTitle(R.string.salir)
		.setTitle(R.string.alert_abandona_registro_terminal)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	/**
	 * Joins six Build values with "|" and replaces null with "". For example, you might get
	 * "maker|brand|product|model|11|serial", with empty slots between pipes when a value is
	 * missing.
	 */
	public String getDeviceInfo()
	{
		String _manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
		String _brand = Build.BRAND != null ? Build.BRAND : "";
		String _product = Build.PRODUCT != null ? Build.PRODUCT : "";
		String _model = Build.MODEL != null ? Build.MODEL : "";
		String _osver = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : ""; 
		String _serial = null;
		
		if (Build.SERIAL != null)
			_serial = Build.SERIAL;
		else
			_serial = "";

		return _manufacturer+"|"
		+_brand+"|"
		+_product+"|"
		+_model+"|"
		+_osver+"|"
		+_serial;
	}


	/**
	 * The result is either the HTTP status code or a negative local error code. onPostExecute maps
	 * both to messages, and only 202 counts as success.
	 */
	private class HttpPostRegistro extends
	AsyncTask<JSONObject, Void, Integer> {

		/**
		 * 15 seconds to connect and 45 seconds to read the response.
		 */
		private static final int CONNECT_TIMEOUT_MILLISEC = 15*1000;
		private static final int READ_TIMEOUT_MILLISEC = 3*15*1000;

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.registro_en_proceso));
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(JSONObject... registro) {
			int statusCode;
			JSONObject json = registro[0];
			HttpURLConnection connection = null;

			try {
				// JSON text is encoded as UTF-8, then as Base64 in DEFAULT mode, which inserts
				// line breaks. The HMAC covers that exact Base64 string, so the receiver must
				// verify against the decoded form value and not re-encode it.
				String datosJsonB64 = Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT);
				String firma = FirmaRegistro.calculaRFC2104HMAC(datosJsonB64, "REGISTRO_HMAC_KEY_PLACEHOLDER");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The form body carries exactly two parameters, json and firma.
				params.add(new BasicNameValuePair("json", datosJsonB64));
				params.add(new BasicNameValuePair("firma", firma));

				String query = getQuery(params);
				String direccionServer = Settings.getUrlRegistroOnline();
				URL url = new URL(direccionServer);
				connection = (HttpURLConnection) url.openConnection();           

				connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISEC);
				connection.setReadTimeout(READ_TIMEOUT_MILLISEC); 

				connection.setDoOutput(true);                
				connection.setDoInput(true);
				// Redirects are not followed, so a 3xx status reaches onPostExecute as an unmapped
				// error code.
				connection.setInstanceFollowRedirects(false); 
				connection.setRequestMethod("POST"); 
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				// URLEncoder output is ASCII only, so the default-charset byte count matches the
				// UTF-8 bytes actually written.
				connection.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
				connection.setUseCaches(false);
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				// The writer is closed before getResponseCode so the whole body is sent before the
				// response is read.
				writer.close();
				statusCode = connection.getResponseCode();

			} catch (UnsupportedEncodingException e) {
				return -1;

			} catch (ClientProtocolException e) {
				return -2;

			} catch (IOException e) {
				return -3;

			} catch (SignatureException e) {
				return -5;

			}
			finally
			{
				if (connection != null) 
					connection.disconnect();

			}
			return statusCode;
		}

		/**
		 * URL-encodes each name and value as UTF-8 and joins the pairs with "&". For example,
		 * [("json","a+b"),("firma","x")] becomes "json=a%2Bb&firma=x".
		 */
		private String getQuery(List<NameValuePair> params)
				throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params) {
				if (first) {
					first = false;
				} else {
					result.append("&");
				}
				result.append(URLEncoder
						.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(),
						"UTF-8"));
			}

			return result.toString();
		}

		/**
		 * The dialog is dismissed only if it is still showing. Known codes get specific messages,
		 * and any other code is shown as a number. For example, 500 gives "[Error: 500]" plus the
		 * support text, then the retry dialog.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(result == 202) {
				graciasPorRegistrarSuTerminal();
			} else {
				String mensajeError;
				switch (result) {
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
				case 404:
					mensajeError = getString(R.string.registro_error_404_error_validacion);
					break;
				case 400:
					mensajeError = getString(R.string.registro_error_400_datos_erroneos);
					break;
				case 409:
					mensajeError = getString(R.string.registro_error_409_numero_serie_ya_existe);
					break;
				case 408:
					mensajeError = getString(R.string.registro_error_408_servicio_no_disponible);
					break;
				default:
					mensajeError = "[Error: " + result + "] " + "\n " + getString(R.string.error_en_registro_comunica_con_atencion_al_cliente);
				}
				informaErrorRegistroOnline(mensajeError);
			}
		}
	}


	/**
	 * Runs validation on both focus gain and focus loss. It only updates campoErroneo and shows
	 * nothing to the user.
	 */
	private class ValidadorOnFocusChangeListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			validarFormulario();
		}
	}

	/**
	 * The comparison ignores case. Only a real change stores the new language and restarts the
	 * activity.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String idioma = (String)parent.getItemAtPosition(position);
		if (!idioma.equalsIgnoreCase(Settings.getIdioma()))
		{
			cambiaIdiomaYReinicia(idioma);
			
		}
	}

	/**
	 * Stores the language, finishes, and relaunches with this activity's own intent. setFlags
	 * replaces any existing flags with FLAG_ACTIVITY_NO_HISTORY. The new instance applies the
	 * locale in onCreate.
	 */
	private void cambiaIdiomaYReinicia(String idioma) {
		Settings.setIdioma(idioma);
		finish();
		Intent intent = getIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * When level nivel changes, loads the children of the selected code into the next spinner and
	 * revalidates. Setting the child's adapter usually makes the child report its own first
	 * selection, so changes cascade down to the deepest visible level.
	 */
	private class LocalidadOnItemSelectedListener implements OnItemSelectedListener {

		private final Spinner spinnerHijo;
		private final int nivel;

		public LocalidadOnItemSelectedListener(Spinner hijo, int nivel) {
			this.spinnerHijo = hijo;
			this.nivel = nivel;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
			// Stays -1 when the adapter view is not a Spinner; that value is then passed as the
			// parent code.
			int codigo = -1;
			if (adapter instanceof Spinner) {
				Spinner spinner = (Spinner)adapter;
				SpinnerAdapter spinnerAdapter = spinner.getAdapter();
				JerarquiaLocalidad jerarquia = (JerarquiaLocalidad) spinnerAdapter.getItem(pos);
				codigo = jerarquia.getCodigo();
			}
			ArrayAdapter<JerarquiaLocalidad> adapterLocalidadesNivel = 
					new ArrayAdapter<JerarquiaLocalidad>(RegistroActivityPais.this, 
							R.layout.spinner_registro_item, 
							ciudades.getLocalidadesHijasByCodigo(RegistroActivityPais.this, codigo, nivel));
			spinnerHijo.setAdapter(adapterLocalidadesNivel);
			validarFormulario();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	/**
	 * When a locality spinner loses focus with a selection whose text is empty, focus is pulled
	 * back to it and a toast asks the user to choose one.
	 */
	private class LocalidadOnFocusChangeListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {

			if (!hasFocus) {			 
				if (((Spinner)view).getSelectedItem().toString().isEmpty()) {
					view.requestFocus();
					Toast.makeText(RegistroActivityPais.this, getString(R.string.selecciona_localidad), Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * On Done, Next or Previous with empty text, sets the error hint and returns true, consuming
	 * the action so focus stays on the field. In every other case it returns false and the default
	 * action runs.
	 */
	private class CampoTextoObligatorioEditorListener implements OnEditorActionListener {

		private final int hintResourceId;

		CampoTextoObligatorioEditorListener(int hintResourceId) {
			this.hintResourceId = hintResourceId;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean huboError = (actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_PREVIOUS);
			if (huboError) {
				if (v.getText().toString().isEmpty()) {
					v.setError(getString(hintResourceId));
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Empty input gets the "required" error and the action is consumed. Text containing both "@"
	 * and "." passes this light check, which is weaker than emailCorrecto at submission. Other
	 * text gets the "invalid" error but returns false, so focus still moves on. For example,
	 * "user@host" shows the error and focus still advances.
	 */
	private class CampoEmailObligatorioEditorListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)	{
			boolean huboError = (actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_PREVIOUS);
			if (huboError) {
				// Reads and marks correoElectronico directly instead of v, because this listener
				// is attached only to that field.
				if (correoElectronico.getText().toString().isEmpty()) {
					correoElectronico.setError(getString(R.string.edit_text_email_required_error));
					return true;
				} else if (
						correoElectronico.getText().toString().contains("@") &&
						correoElectronico.getText().toString().contains(".")) {
				} else {
					correoElectronico.setError(getString(R.string.edit_text_email_erroneo_error));
				}
			}
			return false;
		}
	}
}
