/*
 * Shows the parameter's question beside a column of radio buttons, one per enumeration item, and
 * returns the value of the checked item. The buttons are not in a RadioGroup; this class listens
 * to each one and unchecks the others itself. addParametroText runs from the superclass
 * constructor, before this constructor's body, and creates questionLayout, which the constructor
 * later fills with the buttons and adds to the view.
 */
package net.selvevio.android.pos.uicontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import net.selvevio.android.pos.factory.FCTpvParametro;
import net.selvevio.android.pos.factory.ItemEnumeracion;

/**
 * Lista de botones de radio en la que solo se puede escoger una opcion.
 */
public class ControlListaSeleccionUnica extends ControlCampoEntrada implements
		CompoundButton.OnCheckedChangeListener {

	Vector<ItemEnumeracion> mItems;
	ArrayList<RadioButton> buttons;
	/**
	 * Has no initializer, so the value that addParametroText sets during the superclass
	 * constructor is not overwritten when this class's field initializers run.
	 */
	LinearLayout questionLayout;

	public ControlListaSeleccionUnica(Context context, FCTpvParametro param,
			boolean compactar) {
		super(context, param);
		mItems = param.getItemsEnumeracion();
		buttons = new ArrayList<RadioButton>();

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(VERTICAL);

		// Valor a preseleccionar en el control
		String s = (String) param.getRespuesta();
		if (mItems != null) {
			for (int i = 0; i < mItems.size(); i++) {
				RadioButton r = new RadioButton(getContext());
				r.setId(newUniqueId());
				// The tag and the list position both equal i, and getCheckedId relies on buttons
				// keeping the same order as mItems.
				r.setTag(i);
				r.setEnabled(true);
				r.setFocusable(true);

				buttons.add(r);
				// Seleccionado
				if (mItems.get(i).getValor().equals(s)) {
					r.setChecked(true);
				}
				// The listener is attached after the preset check, so preselection does not run
				// onCheckedChanged.
				r.setOnCheckedChangeListener(this);

				TextView label = new TextView(getContext());
				label.setText(param.getEleccionEnumeracionText(mItems.get(i)));
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						respuestaFontsize);
				label.setGravity(Gravity.LEFT);
				// Without compactar the label is never added, so each row shows only its radio
				// button.
				if (!compactar) {
					label.setVisibility(View.GONE);
				}
				LinearLayout choiceLabel = new LinearLayout(getContext());

				choiceLabel.addView(r);
				int id = newUniqueId();
				if (compactar) {
					label.setId(id);
					choiceLabel.addView(label);
				}
				choiceLabel.setPadding(4, 8, 4, 8);
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1;
				buttonLayout.addView(choiceLabel, layoutParams);
			}
		}

		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		// buttonLayout sits to the right of the question text in the horizontal questionLayout,
		// and with weight 1 each they share the width.
		questionLayout.addView(buttonLayout, layoutParams);
		this.addView(questionLayout);
	}

	@Override
	public void clearRespuesta() {
		// Stops at the first checked button, since onCheckedChanged keeps at most one checked.
		for (RadioButton boton : buttons) {
			if (boton.isChecked()) {
				boton.setChecked(false);
				break;
			}
		}
	}

	@Override
	public String getRespuesta() {
		int i = getCheckedId();
		String result;
		// With no button checked the answer is null, not an empty string.
		if (i == -1) {
			result = null;
		} else {
			ItemEnumeracion sc = mItems.elementAt(i);
			result = sc.getValor();
		}
		return result;
	}

	@Override
	public void setFocus(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Se oculta el teclado virtual
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	/**
	 * El identificador del boton seleccionado es la posicion en la que fue
	 * creado, o -1 si no hay ninguno seleccionado.
	 * 
	 * @return
	 */
	public int getCheckedId() {
		for (int i = 0; i < buttons.size(); i++) {
			RadioButton boton = buttons.get(i);
			if (boton.isChecked()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Unchecking another button calls this method again with isChecked false, which does
			// nothing, so the loop does not recurse. Example: with button 0 checked, checking
			// button 2 unchecks 0 and leaves only 2 checked.
			for (RadioButton boton : buttons) {
				if (boton.isChecked()) {
					if (buttonView == boton) {
						continue;
					}
					boton.setChecked(false);
				}
			}
		}
	}

	@Override
	protected void addParametroText(FCTpvParametro p) {
		TextView questionText = new TextView(getContext());
		questionText.setText(p.getLiteral());
		questionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, literalFontsize);
		questionText.setTypeface(null, Typeface.BOLD);
		questionText.setPadding(0, 0, 0, 7);
		questionText.setId(newUniqueId());
		questionText.setHorizontallyScrolling(false);
		// Only a null literal hides the question; an empty literal still takes space, unlike the
		// base label. The base literalText is never created here and stays null, which is why the
		// base cancelLongPress checks it.
		if (p.getLiteral() == null) {
			questionText.setVisibility(View.GONE);
		}
		LayoutParams textViewLayoutParam = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textViewLayoutParam.weight = 1;
		questionLayout = new LinearLayout(getContext());
		questionLayout.setOrientation(LinearLayout.HORIZONTAL);
		questionLayout.addView(questionText, textViewLayoutParam);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		for (RadioButton r : buttons) {
			r.setOnLongClickListener(l);
		}
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		for (RadioButton r : buttons) {
			r.cancelLongPress();
		}
	}

	@Override
	public String getParametroEnvioHost() {
		return null;
	}

	@Override
	public boolean isMandatorio() {
		return true;
	}
}
