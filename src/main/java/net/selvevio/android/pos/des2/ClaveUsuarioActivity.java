/*
 * Key-setup screen: onCreate binds the three fields and wires the accept button to aceptarClaves,
 * which validates them in a fixed order and stops at the first failure. Only when every check
 * passes are the PIN and key written to Settings, the product menu started and this screen
 * finished. The options menu opens HelpDialog on the contact or FAQ raw resource that Settings
 * names.
 */
package net.selvevio.android.pos.des2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import net.selvevio.android.pos.settings.Settings;

/**
 * Pide la clave de desbloqueo (PIN del terminal) y crea la clave de usuario de 4 dígitos. La firma y
 * el PIN cifrado se guardan cuando el terminal se inicializa con ellos.
 */
public class ClaveUsuarioActivity extends Activity {

   private EditText claveDesbloqueoView;
   private EditText claveUsuarioView;
   private EditText claveUsuarioRepeticionView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_clave_usuario);
      claveDesbloqueoView = (EditText) findViewById(R.id.claveDesbloqueo);
      claveUsuarioView = (EditText) findViewById(R.id.claveUsuario);
      claveUsuarioRepeticionView = (EditText) findViewById(R.id.claveUsuarioRepeticion);
      findViewById(R.id.aceptar_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            aceptarClaves();
         }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_clave_usuario, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Declared once for both menu cases; each case builds a new dialog on its own raw resource
      // and title.
      HelpDialog helpDialog;
      switch (item.getItemId()) {
         case R.id.action_contacto:
            helpDialog = new HelpDialog(this, Settings.getRecursoContacto());
            helpDialog.setTitle(getString(R.string.contactanos));
            helpDialog.show();
            return true;
         case R.id.action_faq:
            helpDialog = new HelpDialog(this, Settings.getRecursoAyuda());
            helpDialog.setTitle(getString(R.string.preguntas_frecuentes));
            helpDialog.show();
            return true;
         default:
            // Items not handled here go to the platform's default handling.
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * El PIN tiene 6 caracteres, como exige el menú de productos; la clave, 4 dígitos como en el
    * login, y su repetición debe coincidir.
    */
   private void aceptarClaves() {
      String pin = claveDesbloqueoView.getText().toString();
      String clave = claveUsuarioView.getText().toString();
      String repeticion = claveUsuarioRepeticionView.getText().toString();
      // Errors from the previous attempt are cleared first, so only the field failing now shows a
      // message.
      claveDesbloqueoView.setError(null);
      claveUsuarioView.setError(null);
      claveUsuarioRepeticionView.setError(null);

      // The else-if chain marks and focuses only the first failure: a PIN of five characters gets
      // error_invalid_password and the key fields are not checked at all.
      if (TextUtils.isEmpty(pin)) {
         muestraError(claveDesbloqueoView, R.string.error_field_required);
      }
      else if (pin.length() != 6) {
         muestraError(claveDesbloqueoView, R.string.error_invalid_password);
      }
      else if (TextUtils.isEmpty(clave)) {
         muestraError(claveUsuarioView, R.string.error_field_required);
      }
      else if (clave.length() != 4 || !TextUtils.isDigitsOnly(clave)) {
         muestraError(claveUsuarioView, R.string.error_invalid_password);
      }
      else if (!clave.equals(repeticion)) {
         muestraError(claveUsuarioRepeticionView, R.string.clave_y_repeticion_no_coinciden);
      }
      else {
         // Reached only when all checks passed; nothing is stored on a failed attempt.
         Settings.setPin(pin);
         Settings.setClaveUsuario(clave);
         startActivity(new Intent(this, MenuProductosActivity.class));
         // Finishing removes this screen, so going back from the menu does not return to it.
         finish();
      }
   }

   /**
    * Shows the message on the field and moves focus there, so the user lands on the field to
    * correct.
    */
   private void muestraError(EditText campo, int mensaje) {
      campo.setError(getString(mensaje));
      campo.requestFocus();
   }
}
