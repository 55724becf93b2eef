package net.selvevio.android.pos.des2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.settings.Settings;

/**
 * Activity super básica para poner la clave de acceso a la app.
 */
public class LoginUsuarioActivity extends Activity implements AdapterView.OnItemSelectedListener {

   /**
    * Tag for the log lines written by this activity.
    */
   private static final String TAG = "LoginUsuarioActivity";

   // UI references.
   private EditText passwordView;
   private View loginFormView;
   private View loginStatusView;
   private TextView loginStatusMessageView;

   /**
    * Non-null while a key check is running. attemptLogin ignores new attempts until onPostExecute
    * or onCancelled clears it.
    */
   private UserLoginTask authTask = null;
   private String password;
   private Spinner spinnerIdioma;

   private String versionApk = "";
   /** Para saber cuando intentar cambiar la clave. */
   private static int intentos = 0;

   private int versionCode = 0;

   /**
    * These navigation defaults stay in place when the launching intent lacks the extras. They are
    * passed on unchanged to MenuProductosActivity after a successful login.
    */
   protected int paginaActual = 0;

   protected String submenuActual = TimedActivity.NIVEL_ORIGEN;

   protected String submenuAnterior = TimedActivity.NIVEL_ORIGEN;

   protected String[] stackNavegacionActual = new String[0];

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The navigation extras are read first, so they are available to carry forward once the key
      // is accepted.
      extraeExtrasEstadoNavegacionMenuProductos(getIntent().getExtras());
      try {
         versionApk = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
         versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
         Log.d(TAG, "Version Code " + versionCode);
         Settings.setSettingsPorDefectoDistribucionVersionApk(versionApk, versionCode);
         // The stored language is applied before the layout is inflated, so the views get their
         // strings in that language.
         seleccionaUltimoIdioma();
      }
      catch (PackageManager.NameNotFoundException e) {
         Toast.makeText(this, getString(R.string.nombre_de_version_no_registrado), Toast.LENGTH_LONG)
          .show();
         this.finish();
      }
      // Comprobar que la app está registrada y que tiene clave de usuario
      if (compruebaSiHaRegistradoLaApp() && compruebaSiHaCreadoClaveDeUsuario()) {
         setContentViews();
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onResume()
    */
   @Override
   protected void onResume() {
      super.onResume();
      // Borramos el PIN de Settings para que siempre haya que volver a desencriptarlo al hacer el login
      Settings.setPin("");
   }

   private void seleccionaUltimoIdioma() {
      // Settings are loaded from the database first, so Settings.getIdioma returns the stored
      // language.
      leerSettings();
      seleccionaIdiomaPorDefecto();
   }

   private void leerSettings() {
      // The adapter is closed in finally, even when open or the read throws.
      FCTpvDbAdapter db = null;
      try {
         db = new FCTpvDbAdapter(this);
         db.open();
         db.leerSettings();
      }
      finally {
         if (db != null) {
            db.close();
         }
      }
   }

   private void guardarIdioma(String idioma) {
      FCTpvDbAdapter db = null;
      try {
         db = new FCTpvDbAdapter(this);
         db.open();
         db.setIdioma(idioma);
      }
      finally {
         if (db != null) {
            db.close();
         }
      }
   }

   /**
    * Extrae los extras
    * 
    * @param extras
    */
   private void extraeExtrasEstadoNavegacionMenuProductos(Bundle extras) {
      // With no extras, the defaults stay. An exception stops the remaining extractions, and
      // fields already read keep their new values.
      if (extras != null) {
         try {
            extraeExtraPaginaActualMenuProductos(extras);

            extraeExtraSubmenuActualMenuProductos(extras);

            extraeExtraSubmenuAnteriorMenuProductos(extras);

            extraeExtraStackNavegacionActualMenuProductos(extras);

         }
         catch (Exception e) {
            // No logeamos nada. Si se va a dar el caso es cuando falten extras
            // y entonces no se puede extraer la página actual y la pila de
            // navegación.
         }
      }
   }

   private void extraeExtraStackNavegacionActualMenuProductos(Bundle extras) {
      if (extras.containsKey(TimedActivity.STACK_ACTUAL)) {
         stackNavegacionActual = extras.getStringArray(TimedActivity.STACK_ACTUAL);
      }
   }

   private void extraeExtraSubmenuActualMenuProductos(Bundle extras) {
      if (extras.containsKey(TimedActivity.SUBMENU_ACTUAL)) {
         submenuActual = extras.getString(TimedActivity.SUBMENU_ACTUAL);
      }
   }

   private void extraeExtraSubmenuAnteriorMenuProductos(Bundle extras) {
      if (extras.containsKey(TimedActivity.SUBMENU_ANTERIOR)) {
         submenuAnterior = extras.getString(TimedActivity.SUBMENU_ANTERIOR);
      }
   }

   private void extraeExtraPaginaActualMenuProductos(Bundle extras) {
      if (extras.containsKey(TimedActivity.PAGINA_ACTUAL)) {
         // A missing key leaves the page at 0.
         paginaActual = extras.getInt(TimedActivity.PAGINA_ACTUAL, 0);
      }
   }

   private void setContentViews() {
      // Rellenamos la vista
      setContentView(R.layout.activity_login_usuario);

      // Set up the login form.
      passwordView = (EditText) findViewById(R.id.password);
      passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // This fires on the IME action with id R.id.login, or on IME_NULL, which a hardware
            // Enter key sends.
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
               attemptLogin();
               return true;
            }
            return false;
         }
      });

      loginFormView = findViewById(R.id.login_form);
      loginStatusView = findViewById(R.id.login_status);
      loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

      findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            attemptLogin();
         }
      });

      spinnerIdioma = (Spinner) findViewById(R.id.idiomas_spinner);
      // Rellenamos los idiomas que tenemos disponibles y que los administradores
      // pueden añadir desde R.array.idiomas_array
      rellenaIdiomas(spinnerIdioma);
      // Seleccionamos el que está por defecto
      // Tb configuramos que cuando se seleccione idioma haga algo el spinner
      spinnerIdioma.setOnItemSelectedListener(this);

      // Mostramos la versión en el subtítulo del actionbar
      showVersion();
   }

   private void rellenaIdiomas(Spinner spinnerIdioma_) {
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.idiomas_array,
       android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerIdioma_.setAdapter(adapter);
      for (int i = 0; i < adapter.getCount(); i++) {
         // The match is exact and case-sensitive. If nothing matches, position 0 stays selected.
         if (adapter.getItem(i).equals(Settings.getIdioma())) {
            spinnerIdioma_.setSelection(i);
            break;
         }
      }
   }

   private boolean compruebaSiHaRegistradoLaApp() {
      boolean resultado;
      // On failure this opens the splash screen and finishes this activity, so the caller must not
      // set up the layout.
      if (!Installation.isDone(this)) {
         // Nos mandan a la splash
         Intent intent = new Intent();
         intent.setClass(LoginUsuarioActivity.this, SplashScreenActivity.class);
         startActivity(intent);
         LoginUsuarioActivity.this.finish();
         resultado = false;
      }
      else {
         resultado = true;
      }
      return resultado;
   }

   private boolean compruebaSiHaCreadoClaveDeUsuario() {
      boolean resultado;
      // On failure this opens the key creation screen and finishes this activity.
      if (!Installation.isClaveUsuarioCreada(this)) {
         // Nos mandan a una nueva activity para crear clave de usuario
         Intent intent = new Intent();
         intent.setClass(LoginUsuarioActivity.this, ClaveUsuarioActivity.class);
         startActivity(intent);
         LoginUsuarioActivity.this.finish();
         resultado = false;
      }
      else {
         resultado = true;
      }
      return resultado;
   }

   private void seleccionaIdiomaPorDefecto() {
      String languageToLoad = Settings.getIdioma();
      // The Locale is built from the stored language value. Only resources loaded after
      // updateConfiguration use it.
      Locale locale = new Locale(languageToLoad);
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
   }

   private void showVersion() {
      ActionBar actionbar = getActionBar();
      // The version name is shown as the action bar subtitle.
      actionbar.setSubtitle(versionApk);
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);

      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.login, menu);
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean accionRealizada = true;
      // Handle action bar item clicks here. The action bar will
      // automatically handle clicks on the Home/Up button, so long
      // as you specify a parent activity in AndroidManifest.xml.
      switch (item.getItemId()) {
         case R.id.action_info_serial:
            Dialog dialog = new Dialog(new ContextThemeWrapper(this, R.style.DialogosSelvevio));
            dialog.setTitle(getString(R.string.info));
            TextView text = new TextView(this);
            text.setTextColor(Color.WHITE);
            text.setText(getString(R.string.serial_id_) + Installation.serial(this) + "\n");
            dialog.setContentView(text);
            dialog.show();
            break;
         case R.id.action_cambio_clave:
            preguntarCambioClave();
            break;
         case R.id.action_contacto:
            HelpDialog helpDialog = new HelpDialog(this, Settings.getRecursoContacto());
            helpDialog.setTitle(getString(R.string.contactanos));
            helpDialog.show();
            break;
         case R.id.action_faq:
            helpDialog = new HelpDialog(this, Settings.getRecursoAyuda());
            helpDialog.setTitle(getString(R.string.preguntas_frecuentes));
            helpDialog.show();
            break;
         default:
            // Items not handled here fall back to the default handling.
            accionRealizada = super.onOptionsItemSelected(item);
      }
      return accionRealizada;
   }

   private void preguntarCambioClave() {
      AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this,
       R.style.DialogosSelvevio));
      alert.setTitle(getString(R.string.cambio_clave));
      alert.setMessage(getString(R.string.cambio_clave_content));
      alert.setPositiveButton(getString(R.string.cambiar), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // Only the positive button forces the key change. Cancel just closes the dialog.
            forzarCambioDeClave();
         }
      });

      alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // Do nothing.
         }
      });

      alert.show();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      finish();
   }

   /**
    * Attempts to sign in with the password specified by the login form. If there are form errors
    * (missing or invalid password), the errors are presented and no actual login attempt is made.
    */
   public void attemptLogin() {
      // Taps are ignored while a check is already running.
      if (authTask != null) {
         return;
      }

      // Reset errors.
      passwordView.setError(null);

      // Store values at the time of the login attempt.
      password = passwordView.getText().toString();

      boolean cancel = false;
      View focusView = null;

      // Check for a valid password, if the user entered one.
      if (TextUtils.isEmpty(password)) {
         passwordView.setError(getString(R.string.error_field_required));
         focusView = passwordView;
         cancel = true;
      }
      else if (password.length() != 4) {
         passwordView.setError(getString(R.string.error_invalid_password));
         focusView = passwordView;
         cancel = true;
      }

      if (cancel) {
         // There was an error; don't attempt login and focus the first
         // form field with an error.
         focusView.requestFocus();
      }
      else {
         // Show a progress spinner, and kick off a background task to
         // perform the user login attempt.
         loginStatusMessageView.setText(R.string.login_progress_signing_in);
         // The progress view is shown before the task starts. onPostExecute and onCancelled hide
         // it again.
         showProgress(true);
         authTask = new UserLoginTask();
         authTask.execute((Void) null);
      }
   }

   /**
    * Shows the progress UI and hides the login form.
    */
   @SuppressLint("InlinedApi")
   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
   private void showProgress(final boolean show) {
      // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
      // for very easy animations. If available, use these APIs to fade-in
      // the progress spinner.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
         // The platform short animation duration is used for both fades.
         int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

         loginStatusView.setVisibility(View.VISIBLE);
         // Both views are made visible first so the fade can be seen. The end listener then sets
         // the faded-out view to GONE.
         loginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
          .setListener(new AnimatorListenerAdapter() {
             @Override
             public void onAnimationEnd(Animator animation) {
                loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
             }
          });

         loginFormView.setVisibility(View.VISIBLE);
         loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
          .setListener(new AnimatorListenerAdapter() {
             @Override
             public void onAnimationEnd(Animator animation) {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
             }
          });
      }
      else {
         // The ViewPropertyAnimator APIs are not available, so simply show
         // and hide the relevant UI components.
         loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
         loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
   }

   /**
    * Represents an asynchronous login task used to authenticate the user.
    */
   public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected Boolean doInBackground(Void... params) {
         try {
            Thread.sleep(10);
         }
         catch (InterruptedException e) {
            // An interrupt during the pause counts as a failed check.
            return false;
         }

         Boolean valido;
         try {
            // Para que pete y salga falso en el catch
            int codigo = Integer.parseInt(password);

            // Only values from 0 to 9999 go on to the stored key check.
            if (codigo > 9999 || codigo < 0) {
               valido = false;
            }
            else {
               valido = Installation.isClaveValida(getApplicationContext(), password);
            }
         }
         catch (Exception e) {
            valido = false; //No es un número de 4 digitos
         }

         return valido;
      }

      @Override
      protected void onPostExecute(final Boolean success) {
         // The running task is cleared first, so a new attempt can start.
         authTask = null;
         showProgress(false);

         if (success) {
            // A successful login resets the failure counter.
            intentos = 0;
            Intent intent = new Intent();
            incluirExtrasEstadoNavegacionMenuProductos(intent);
            intent.setClass(LoginUsuarioActivity.this, MenuProductosActivity.class);
            // The key and the pin are stored before the product menu starts. If recuperaPin
            // throws, the pin stays empty, and onResume empties it again on every return here.
            Settings.setClaveUsuario(password);
            String pin = "";
            try {
               pin = Installation.recuperaPin(LoginUsuarioActivity.this, password);
            }
            catch (IOException e) {
            }
            Settings.setPin(pin);
            startActivity(intent);
            finish();
         }
         else {
            // The counter is static, so failures count across instances of this activity in the
            // same process, including the restart after a language change. For example, failures 1
            // to 4 show an error, and the fifth forces a key change and resets the counter to 0.
            intentos++;
            if (intentos >= 5) {
               forzarCambioDeClave();
               intentos = 0;
            }
            else {
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     passwordView.setText("");
                     passwordView.setError(getString(R.string.error_incorrect_password));
                     passwordView.requestFocus();
                  }
               });
            }
         }
      }

      @Override
      protected void onCancelled() {
         authTask = null;
         showProgress(false);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
    * android.view.View, int, long)
    */
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      String idioma = (String) parent.getItemAtPosition(pos);

      // Only a language that differs from the stored one, ignoring case, is saved. The activity
      // then restarts with its own intent, which keeps the navigation extras, and with NO_HISTORY
      // set.
      if (!idioma.equalsIgnoreCase(Settings.getIdioma())) {
         guardarIdioma(idioma);
         finish();
         Intent intent = getIntent();
         intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
         startActivity(intent);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
    */
   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }

   private void forzarCambioDeClave() {
      // This marks the app as not initialised and deletes the key signature before opening the key
      // creation screen.
      Settings.setInicializado(false);
      Installation.borraFirmaClave(LoginUsuarioActivity.this);
      Intent intent = new Intent(this, ClaveUsuarioActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      finish();
      startActivity(intent);
   }

   /**
    * Incluye extras para el estado de navegación del menú (página actual y pila de navegación)
    * 
    * @param intent
    */
   private void incluirExtrasEstadoNavegacionMenuProductos(Intent intent) {
      // These keys must match the ones read in extraeExtrasEstadoNavegacionMenuProductos.
      intent.putExtra(TimedActivity.PAGINA_ACTUAL, paginaActual);
      intent.putExtra(TimedActivity.SUBMENU_ACTUAL, submenuActual);
      intent.putExtra(TimedActivity.SUBMENU_ANTERIOR, submenuAnterior);
      intent.putExtra(TimedActivity.STACK_ACTUAL, stackNavegacionActual);
   }
}
