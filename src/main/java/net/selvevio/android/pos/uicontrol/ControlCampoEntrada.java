package net.selvevio.android.pos.uicontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.factory.FCTpvParametro;
import net.selvevio.android.pos.settings.Settings;

/**
 * Un control con una etiqueta y un campo de entrada (o cualquier otro tipo de
 * control) que recoge o visualiza el contenido de un parametro introducido por
 * el usuario. Cada parametro tiene su etiqueta asociada. Las clases derivadas
 * de esta se ocupan de rellenar la parte de entrada.
 */
public abstract class ControlCampoEntrada extends LinearLayout {

	/**
	 * Shared by every control in the process, so view ids never repeat between controls. The first
	 * id handed out is 1211323 because of the pre-increment.
	 */
	private static int idGenerator = 1211322;

	/**
	 * Genera un identificador para una vista incrementando un contador.
	 * 
	 * @return el nuevo identificador
	 */
	public static int newUniqueId() {
		return ++idGenerator;
	}

	/**
	 * Parametro al que remite este campo de entrada.
	 */
	protected FCTpvParametro parametro;

	private TextView literalText;
	private Context context;

	/**
	 * Tamano de fuente del literal, leido de la configuracion. La respuesta
	 * usa ese tamano mas 8.
	 */
	protected final int literalFontsize;
	protected final int respuestaFontsize;
	private LayoutParams layoutParams;

	/**
	 * The constructor calls addParametroText, which subclasses override. Those overrides run
	 * before the subclass's own fields are initialised, so they must not rely on them.
	 */
	public ControlCampoEntrada(Context context, FCTpvParametro parametro) {
		super(context);
		// Set before addParametroText, which reads context for the label colour.
		this.context = context;
		literalFontsize = Settings.getCampoEntradaFontsize();
		// For example, a configured size of 16 gives a label of 16 dip and an answer of 24 dip.
		respuestaFontsize = literalFontsize + 8;

		this.parametro = parametro;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.LEFT);

		// Must exist before addParametroText, which uses it to add the label.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		addParametroText(parametro);
	}

	public FCTpvParametro getParametro() {
		return parametro;
	}

	public boolean suppressFlingGesture(MotionEvent e1, MotionEvent e2,
			float velocidadX, float velocidadY) {
		return false;
	}

	/**
	 * Anade el literal del parametro como etiqueta del control. Si el literal
	 * esta vacio, la etiqueta se oculta.
	 * 
	 * @param p
	 */
	protected void addParametroText(FCTpvParametro p) {
		literalText = new TextView(getContext());

		// The literal must not be null here, because the length check below would fail on it.
		literalText.setText(p.getLiteral());
		literalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, literalFontsize);
		literalText.setTypeface(null, Typeface.BOLD);
		literalText.setTextColor(context.getResources().getColor(
				R.color.color_schema_fc_red_oscuro));
		literalText.setId(newUniqueId());
		literalText.setHorizontallyScrolling(false);
		literalText.setPadding(4, 0, 4, 0);

		LinearLayout.LayoutParams texviewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		texviewParams.setMargins(0, 0, 0, 0);
		literalText.setLayoutParams(texviewParams);
		// A null or empty literal hides the label. It is still added, so the order of child views
		// stays the same.
		if ((p.getLiteral() == null) || (p.getLiteral().length() == 0)) {
			literalText.setVisibility(View.GONE);
		}
		this.addView(literalText, layoutParams);
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		// Subclasses that override addParametroText never set literalText, so it can be null.
		if (literalText != null)
			literalText.cancelLongPress();
	}

	@Override
	public String toString() {
		// getRespuesta can change state in subclasses. ControlEntradaTexto clears focus, for
		// example. toString is therefore not free of side effects.
		String str = parametro.getLiteral() + " = "
				+ (getRespuesta() == null ? "" : getRespuesta());
		return str;
	}

	/**
	 * Un control es mandatorio si debe ser rellenado.
	 * 
	 * @return si el control debe ser rellenado
	 */
	public boolean isMandatorio() {
		return true;
	}

	/**
	 * Da el foco al control y gestiona el teclado en pantalla.
	 * 
	 * @param context
	 */
	public abstract void setFocus(Context context);

	/**
	 * Devuelve el valor tal como se visualiza. Para obtener el valor tal como
	 * se envia al host se usa getParametroEnvioHost.
	 */
	public abstract String getRespuesta();

	/**
	 * Devuelve la respuesta tal como se envia al host.
	 * 
	 * @return
	 */
	public abstract String getParametroEnvioHost();

	/**
	 * Borra la respuesta del control.
	 */
	public abstract void clearRespuesta();

	/**
	 * Declared abstract again so each subclass must route the listener to its own inner view.
	 */
	@Override
	public abstract void setOnLongClickListener(OnLongClickListener l);
}
