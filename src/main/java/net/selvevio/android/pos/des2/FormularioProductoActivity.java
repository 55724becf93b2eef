package net.selvevio.android.pos.des2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * An activity hosting a single {@link FormularioProductoFragment}.
 */
public class FormularioProductoActivity extends TimedActivity implements FormularioProductoFragment.Callbacks {

	/**
	 * Hosts the product form. Navigation state arrives in the intent extras and is passed on to
	 * the next form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extracted before the layout is set, so the state is available from the start of the
		// activity.
		extraeExtrasEstadoNavegacionMenuProductos(getIntent().getExtras()); //Bundle con los extras y estados pasados como parámetro en la llamada.

		seleccionaIdiomaPorDefecto();

		setContentView(R.layout.activity_formulario_producto);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			
			Bundle arguments = new Bundle();
			// Missing extras are copied as null values. The fragment receives all three keys in
			// every case.
			copiaArgumentosExtrasFormularioA(arguments);
			
			FormularioProductoFragment formularioFragment = new FormularioProductoFragment();
			formularioFragment.setArguments(arguments);
			// The retained fragment survives configuration changes, and the check above keeps a
			// second copy from being added.
			formularioFragment.setRetainInstance(true);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.menuitem_detail_container, formularioFragment)
					.commit();
		}
	}
	
	private void copiaArgumentosExtrasFormularioA(Bundle arguments){
		arguments.putString(FormularioProductoFragment.ARG_ITEM_ACCION_ID,
				getIntent().getStringExtra(FormularioProductoFragment.ARG_ITEM_ACCION_ID));

		arguments.putString(FormularioProductoFragment.ARG_ITEM_NIVEL_MENU,
				getIntent().getStringExtra(FormularioProductoFragment.ARG_ITEM_NIVEL_MENU));

		arguments.putString(FormularioProductoFragment.ARG_ITEM_OPERACION,
				getIntent().getStringExtra(FormularioProductoFragment.ARG_ITEM_OPERACION));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_contactenos_faq, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			salir();
			break;
		case R.id.action_contacto:
			muestraInformacionContacto();
			break;
		case R.id.action_faq:
			muestraInformacionFaqs();
			break;
	
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
	
		return handled;
	}

	/**
	 * The navigation state travels with the next form. This activity finishes, so Back does not
	 * return to it.
	 */
	@Override
	public void siguienteFormulario(Intent i) {
		incluirExtrasEstadoNavegacionMenuProductos(i);
		startActivity(i);			
		finish();
	}

	@Override
	public void setProcesandoOperacion() {
		setOperacionEnProgreso();
		
	}

	@Override
	public void unsetProcesandoOperacion() {
		unsetOperacionEnProgreso();
		
	}

	@Override
	public void abandonaFormulario() {
		salir();
		
	}

}
