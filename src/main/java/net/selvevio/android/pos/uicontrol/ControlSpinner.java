/*
 * Shows the parameter label above a drop-down built from the format's enumeration pairs: the left
 * value of each pair is the text shown and the right value is what goes to the host. Both values
 * are looked up from the spinner's current selection, the host value by its position in items. The
 * label is added by addParametroText from the superclass constructor, before the spinner, so it
 * comes first in the vertical layout.
 */
package net.selvevio.android.pos.uicontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.factory.FCTpvFormatoEnumeracion;
import net.selvevio.android.pos.factory.FCTpvParametro;

public class ControlSpinner extends ControlCampoEntrada {

	Spinner spinner;
	LinearLayout questionLayout;
	/**
	 * Kept in the same order as the adapter's list, so a spinner position indexes straight into
	 * items.
	 */
	private final Vector<FCTpvFormatoEnumeracion.Pair<String, String>> items;

	public ControlSpinner(Context context, FCTpvParametro parametro,
			boolean compactar) {

		super(context, parametro);
		// The cast expects the parameter's format to be an enumeration format.
		items = ((FCTpvFormatoEnumeracion) parametro.getFormato()).getItemsEnumeracion();

		spinner = new Spinner(context);
		spinner.setBackgroundResource(R.drawable.rounded_edittext);
		List<String> list = new ArrayList<String>();
		// Only the left value of each pair is shown; the right values stay in items for
		// getParametroEnvioHost.
		for (FCTpvFormatoEnumeracion.Pair<String, String> p : items) {
			list.add(p.getLeft());
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
				R.layout.spinner_item, list);

		// Drop down layout style
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);

		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		this.addView(spinner, layoutParams);
	}

	@Override
	public void clearRespuesta() {
	}

	@Override
	public String getRespuesta() {

		// Returns the displayed text of the selected entry, which is the left value of its pair.
		return (((this.getCheckedId() == -1) ? null : (String) spinner.getSelectedItem()));
	}

	@Override
	public void setFocus(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Se oculta el teclado virtual
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	public long getCheckedId() {
		// With an ArrayAdapter the item id is the item's position.
		return spinner.getSelectedItemId();
	}

	@Override
	protected void addParametroText(FCTpvParametro p) {

		TextView questionText = new TextView(getContext());
		questionText.setText(p.getLiteral());
		questionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, literalFontsize);
		questionText.setTypeface(null, Typeface.BOLD);
		questionText.setPadding(0, 0, 0, 0);

		questionText.setId(newUniqueId());
		questionText.setTextColor(getContext().getResources().getColor(
				R.color.color_schema_fc_red_oscuro));
		questionText.setHorizontallyScrolling(false);
		// Only a null literal hides the label; an empty literal still takes space.
		if (p.getLiteral() == null) {
			questionText.setVisibility(View.GONE);
		}

		LayoutParams textViewLayoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		textViewLayoutParam.weight = 1;
		this.addView(questionText, textViewLayoutParam);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		spinner.setOnLongClickListener(l);
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		spinner.cancelLongPress();
	}

	@Override
	public String getParametroEnvioHost() {
		// Example: with items ("Si","1") and ("No","0") and "No" selected, position 1 gives "0".
		return ((getCheckedId() == -1) ? null : this.items.get(
				spinner.getSelectedItemPosition()).getRight());
	}

}
