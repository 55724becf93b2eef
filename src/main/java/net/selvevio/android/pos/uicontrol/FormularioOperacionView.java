/*
 * Builds a vertical form with one input control for each parameter of an operation form, or a
 * single notice when the form has no parameters. The controls are kept in screen order in widgets,
 * and each query method walks that list. The queries collect the answers keyed by parameter index,
 * a text summary, the values sent to the host, and whether every mandatory field is filled. The
 * notice is never added to widgets, so with no parameters the queries return empty results and
 * isParametrosInformados returns true.
 */
package net.selvevio.android.pos.uicontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.factory.FCTpvFormulario;
import net.selvevio.android.pos.factory.FCTpvParametro;

@SuppressLint("ViewConstructor")
public class FormularioOperacionView extends FrameLayout implements View.OnLongClickListener {

	/**
	 * Base for control ids: the n-th control, counting from zero, gets VIEW_ID + n, so the third
	 * one gets 12347.
	 */
	private static final int VIEW_ID = 12345;
	
	private LinearLayout view;
	private LinearLayout.LayoutParams layout;
	
	private ArrayList<ControlCampoEntrada> widgets;

	/**
	 * Inicialización del formulario de operación del TPV. Genera una línea más por cada parámetro a informar en una operación.
	 * Si no hay parámetros, muestra un aviso indicando que se dispone de toda la información.
	 * @param context
	 * @param formulario formulario con los parámetros necesarios a completar para la operación
	 */
	public FormularioOperacionView (Context context,FCTpvFormulario formulario) {
	    super(context);
		FCTpvParametro[] parametros;
		ControlCampoEntrada qw;
		parametros=formulario.getParametros();
	    widgets=new ArrayList<ControlCampoEntrada>();
	    view= new LinearLayout(getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.TOP);
		view.setPadding(0, 0, 0, 0);
		// One params object is shared by every row: full width, wrapped height, and margins of 2,
		// 4, 2 and 2.
		layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layout.setMargins(2, 4, 2, 2);
        int idx=0;
        ControlMensajeAviso avisoNoHayParametros;
		if (parametros.length!=0){
			for (FCTpvParametro p: parametros) {
				qw=ControlFactory.createControlFromParametro(p,getContext());	
				qw.setLongClickable(true);
				// Long clicks go to onLongClick, which returns false, so the event is not consumed
				// here.
				qw.setOnLongClickListener(this);
				qw.setId(VIEW_ID+(idx++));
				widgets.add(qw);
				view.addView(qw,layout);
			}
		}
		else {
			// The notice text is the string resource with the operation's literal formatted into
			// it.
			avisoNoHayParametros=new ControlMensajeAviso(context, String.format(context.getString(R.string.disponemos_de_toda_la_informacion), formulario.getOperacion().getLiteral()));
			view.addView(avisoNoHayParametros, layout);
		}
        addView(view);
	}
	
	public LinkedHashMap<Integer, String> getRespuestas(){
		// LinkedHashMap keeps answers in screen order; if two parameters share an index, the later
		// answer replaces the value but keeps the first position.
		LinkedHashMap<Integer, String> respuestas=new LinkedHashMap<Integer, String>();
		FCTpvParametro p;
		ControlCampoEntrada q;
		String respuesta;
		for(Iterator<ControlCampoEntrada> i = widgets.iterator(); i.hasNext();){
			q=i.next();
			p=q.getParametro();
			respuesta=q.getRespuesta();
		    respuestas.put(p.getIndex(),respuesta);
		}
		return respuestas;
	}
	
	public String getDescripcionRespuestas(){
		StringBuilder resumen=new StringBuilder();
		ControlCampoEntrada q;
		for(Iterator<ControlCampoEntrada> i = widgets.iterator(); i.hasNext();){
			q=i.next();
		    resumen.append(q.toString());
		    resumen.append("\n");
		}
		return resumen.toString();
	}
	
	public String[] getParametrosHost() {
		// The array has the same length and order as widgets, so entry n belongs to the n-th
		// control.
		String[]parametrosHost=new String[widgets.size()];
		int idx=0;
		ControlCampoEntrada q;
		for(Iterator<ControlCampoEntrada> i = widgets.iterator(); i.hasNext();){
			q=i.next();
			parametrosHost[idx++]=q.getParametroEnvioHost();
		}
		return parametrosHost;
	}

	public boolean isParametrosInformados(){
		ControlCampoEntrada q;
		boolean parametrosInformados=true;
		for (Iterator<ControlCampoEntrada> i= widgets.iterator();i.hasNext();){
			q=i.next();
			// A field fails only when it is mandatory and its host value is empty; optional empty
			// fields pass, and the loop stops at the first failure.
			parametrosInformados=q.getParametroEnvioHost().isEmpty()&&q.isMandatorio()?false:parametrosInformados;
			if (!parametrosInformados) break;
		}
		return parametrosInformados;
	}

	/**
	 * Only the first control receives focus; with no controls this does nothing.
	 */
	public void setFocus(Context context){
		if (widgets.size()>0) {
			widgets.get(0).setFocus(context);
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers also change what the query methods see.
	 */
	public ArrayList<ControlCampoEntrada> getWidgets(){
		return widgets;
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		ControlCampoEntrada qw;
		for (int i=0;i<widgets.size(); i++){
			qw=widgets.get(i);
			qw.setOnFocusChangeListener(l);
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	@Override
	public void cancelLongPress() {
		// After the frame's own pending long press is cancelled, each control's is cancelled too.
		super.cancelLongPress();
		for (ControlCampoEntrada qw:widgets){
			qw.cancelLongPress();
		}
	}
}
