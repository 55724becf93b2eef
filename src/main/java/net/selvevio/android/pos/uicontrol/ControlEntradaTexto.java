/*
 * Builds a single-line text field under the parameter label, fills it with the parameter's stored
 * answer, and reads it back as both the display answer and the host value, which are the same
 * string here. Subclasses call the protected constructor, reconfigure the shared respuesta field,
 * and then call setupChangeListener themselves, so the watcher is attached only after all setup
 * and the initial text.
 */
package net.selvevio.android.pos.uicontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;

import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.factory.FCTpvParametro;

/**
 * Control para la captura de un texto simple. Es una entrada de texto de una
 * sola linea, con scroll horizontal y limitada a 50 caracteres.
 */
@SuppressLint("ViewConstructor")
public class ControlEntradaTexto extends ControlCampoEntrada {

	/**
	 * Longer typed or pasted text is cut at this many characters by the length filter.
	 */
	private static final int MAXIMA_LONGITUD_CARACTERES = 50;

	protected EditText respuesta;

	/**
	 * Chains to the protected constructor first, so the watcher is added only once the preset
	 * answer is already in the field.
	 */
	public ControlEntradaTexto(Context context, FCTpvParametro prompt) {
		this(context, prompt, true);
		setupChangeListener();
	}

	@SuppressLint("DefaultLocale")
	protected ControlEntradaTexto(Context context, FCTpvParametro prompt,
			boolean iniciar) {
		super(context, prompt);

		respuesta = new EditText(context);
		respuesta.setId(newUniqueId());
		respuesta.setBackgroundResource(R.drawable.rounded_edittext);
		respuesta.setTextColor(context.getResources().getColor(
				R.color.color_schema_fc_red_mas_oscuro));

		// Lista de filtros de transformacion
		InputFilter[] filters = new InputFilter[1];
		// A later setFilters call replaces this whole array, so a subclass that sets its own
		// filters drops this 50-character limit.
		filters[0] = new InputFilter.LengthFilter(MAXIMA_LONGITUD_CARACTERES);
		respuesta.setFilters(filters);

		// El literal del parametro se muestra como pista en el campo
		respuesta.setHint(prompt.getLiteral() == null ? null : prompt.getLiteral().toLowerCase());
		if (prompt.isAjustarDoneEnKeyboard()) {
			respuesta.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			respuesta.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		respuesta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, respuestaFontsize);

		TableLayout.LayoutParams edittextLayoutParams = new TableLayout.LayoutParams();
		edittextLayoutParams.setMargins(0, 0, 0, 0);
		respuesta.setPadding(16, 0, 16, 0);
		respuesta.setLayoutParams(edittextLayoutParams);
		respuesta
				.setKeyListener(new TextKeyListener(
						TextKeyListener.Capitalize.SENTENCES, false));
		respuesta.setHorizontallyScrolling(true);
		respuesta.setSingleLine(true);

		// A null stored answer leaves the field empty; when present, the cast expects the stored
		// answer to be a String.
		String s = (String) prompt.getRespuesta();
		if (s != null) {
			respuesta.setText(s);
		}
		this.addView(respuesta);
	}

	protected void setupChangeListener() {
		// beforeTextChanged records the text before each edit so that afterTextChanged can compare
		// it with the result.
		respuesta.addTextChangedListener(new TextWatcher() {
			private String oldText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				oldText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals(oldText)) {
					// No se ha modificado el contenido
				}
			}
		});

	}

	@Override
	public void clearRespuesta() {
		respuesta.setText("");
	}

	@Override
	public String getRespuesta() {
		// Reading the answer also clears focus from the focused child, so calling this while the
		// user types takes the cursor away.
		clearFocus();
		String r = respuesta.getText().toString();
		if (r == null || r.equals("")) {
			r = "";
		}
		return r;
	}

	@Override
	public void setFocus(Context context) {
		respuesta.requestFocus();
		// Focus moves to the field, but the soft keyboard is then hidden, so typing needs a
		// hardware keyboard or a later tap.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Se oculta el teclado virtual
		imm.hideSoftInputFromWindow(respuesta.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Con Alt pulsado no se atiende la tecla aqui y se devuelve false
		boolean accionDefault;
		// With Alt held, the key is reported as unhandled and the superclass never sees it.
		if (keyEvent.isAltPressed()) {
			accionDefault = false;
		} else {
			accionDefault = super.onKeyDown(keyCode, keyEvent);
		}
		return accionDefault;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		respuesta.setOnLongClickListener(l);
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		respuesta.cancelLongPress();
	}

	@Override
	public String getParametroEnvioHost() {
		return getRespuesta();
	}
}
