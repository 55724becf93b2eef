package net.selvevio.android.pos.des2;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.selvevio.android.pos.db.FCTpvAbstractCustomCursorLoader;
import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.operacion.Constantes;
import net.selvevio.android.pos.settings.Settings;

/**
 * Fragment que muestra los elementos de un nivel del menu de productos en una
 * cuadricula de miniaturas.
 * <p>
 * Las actividades que contienen este fragment deben implementar la interfaz
 * {@link OnMenuProductosItemSelectedListener}.
 */
public class ProductosThumbnailFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ActionModeCancelable {

	/**
	 * Operation codes handed to the listener, one per digit of the "opsbitmap" column. OP_CONSULTA
	 * comes from the hundreds digit, OP_DEVOLUCION from the tens and OP_VENTA from the units.
	 */
	private static final String OP_VENTA = "V";
	private static final String OP_DEVOLUCION = "D";
	private static final String OP_CONSULTA = "X";
	private static final String UNO = "1";
	/**
	 * Clave del Bundle (estado guardado) que indica si el fragment esta oculto.
	 */
	private static final String STATE_IS_HIDDEN = "net.selvevio.android.pos.des2.STATE_IS_HIDDEN";

	/**
	 * Adaptador que muestra los elementos del menu
	 */
	MenuItemListAdapter adapter;

	/**
	 * "procod" is mapped twice so the view binder is called both for the overflow icon and for the
	 * product image. The binder tells the two apart by view id.
	 */
	private String[] fromColumns;
	private int[] toViews;

	/**
	 * THUMBNAILS thumbnail: columns
	 */
	private GridView gridView;
	private int columnWidth;

	private FCTpvDbAdapter db;

	/**
	 * icono overflow, el mismo para cualquier tipo de operacion
	 */
	private Drawable overflowIcon;
	private Drawable emptyDrawable;
	/**
	 * Drawable para carpetas
	 */
	private Drawable carpetaRoja;
	/**
	 * Drawable "arriba"
	 */
	private Drawable atras;
	/**
	 * Drawable cuando no hay logo 
	 */
	private Drawable productoSinIcono;

	ImageView lineaInfoInferiorImagen;
	
	TextView lineaInfoInferior;
	
	ActionMode actionMode;
	/**
	 * Codigo del elemento atras del nivel mostrado
	 */
	protected String nivelPadre;

	private View viewGridSelected;

	/**
	 * Nivel del menu que se esta mostrando
	 **/
	String nivel;

	/**
	 * Used as the loader id passed to initLoader.
	 */
	int pagina;

	/**
	 * The Constant ARG_NIVEL_PADRE.
	 */
	public static final String ARG_NIVEL_PADRE = "net.selvevio.android.pos.des2.NIVEL_PADRE";

	public static final String ARG_PAGINA = "net.selvevio.android.pos.des2.PAGINA";

	public static final String ARG_SUBMENU = "net.selvevio.android.pos.des2.SUBMENU";

	/**
	 * Identifica el id del elemento atras... en _id
	 * cualquier numero bastante grande para que nunca sea
	 * la clave de un producto
	 */
	private static final int ATRAS_KEY_ID = 99999999;



	/**
	 * The Interface OnMenuProductosItemSelectedListener.
	 */
	public interface OnMenuProductosItemSelectedListener {

		/**
		 * Callback for when a subcarpeta has been selected.
		 * 
		 * @param subcarpeta
		 *            el nivel de la subcarpeta pulsada
		 * @param nivelPadre
		 *            el nivel desde el que se entra
		 */
		public void onSubcarpetaPulsada(String subcarpeta, String nivelPadre);

		/**
		 * Called with the product code, the action string, the item's "mlnivel" and one of the OP_
		 * codes.
		 */
		public void onMenuProductosItemSelected(String id, String accion,
				String nivelPadre, String operacion);
	}

	/**
	 * El callback.
	 */
	OnMenuProductosItemSelectedListener callback;

	/**
	 * The constructor.
	 */
	public ProductosThumbnailFragment() {
	}

	// Container Activity must implement this interface

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time rather than at the first click if the activity does
			// not implement the listener.
			callback = (OnMenuProductosItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " debe implementar onMenuProductosItemSelected");
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Reads the "nivel" field when the cursor is built, so the level shown is the current one
		// at that moment.
		FCTpvAbstractCustomCursorLoader loader = new FCTpvAbstractCustomCursorLoader(
				getActivity()) {
			@Override
			protected Cursor buildCursor() {
				// se crea el cursor
				Cursor cursor = db.getMenuNivelOpsCursor(
						Settings.getVersionMenu(), nivel);
				return cursor; 
			}
		};
		return loader;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get arguments.
		if (getArguments() != null) {
			// If both keys are present, ARG_SUBMENU wins because it is read last.
			if (getArguments().containsKey(ProductosThumbnailFragment.ARG_NIVEL_PADRE)) 
				nivel = getArguments().getString(ProductosThumbnailFragment.ARG_NIVEL_PADRE);
			if (getArguments().containsKey(ProductosThumbnailFragment.ARG_PAGINA)) 
				pagina = getArguments().getInt(ProductosThumbnailFragment.ARG_PAGINA);
			if (getArguments().containsKey(ProductosThumbnailFragment.ARG_SUBMENU)) {
				nivel = getArguments().getString(ProductosThumbnailFragment.ARG_SUBMENU);
			}
		}

		overflowIcon = getResources().getDrawable(R.drawable.ic_core_overflow);
		carpetaRoja = getResources().getDrawable(R.drawable.carpeta);
		atras = getResources().getDrawable(R.drawable.carpeta_arriba);
		productoSinIcono  = getResources().getDrawable(R.drawable.logo_no_definido);

		// Order matters: each column pairs with the view id at the same index in toViews.
		fromColumns = new String[] { "descripcion",
				"procod", "procod"
		};
		toViews = new int[] { R.id.descripcionProducto,
				R.id.overflowIcon, R.id.imagenProductoMenu };


	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, viewContainer, savedInstanceState);

			View rootView = inflater
					.inflate(R.layout.gridlist2, viewContainer, false);

			gridView = (GridView) rootView.findViewById(android.R.id.list);
 			lineaInfoInferior = (TextView) rootView.findViewById(R.id.tituloMenuPadre);
 			lineaInfoInferiorImagen = (ImageView) rootView.findViewById(R.id.tituloMenuPadreImagen);
			// ensure list and column size
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			/**
			 * ancho maximo de columna de las miniaturas
			 */
			int maxColumnWidth = getResources().getDimensionPixelSize(
					R.dimen.thumbSize);
			// Example: a 1080 px wide screen with a 200 px thumbSize gives 5 columns of 216 px
			// each. The thumbnails fill the full width instead of leaving a gap.
			int nColums = dm.widthPixels / maxColumnWidth;
			int calculatedWidth = dm.widthPixels / nColums;
			columnWidth = calculatedWidth;
			gridView.setColumnWidth(calculatedWidth);
			gridView.setNumColumns(GridView.AUTO_FIT);

			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);

			// The progress view stays visible until the cursor brings rows.
			gridView.setEmptyView(rootView.findViewById(R.id.progressRoot));
			
			adapter = new MenuItemListAdapter(getActivity(),
					R.layout.item_grid_menu_productos_overflow, null,
					fromColumns, toViews, 0);
			
			gridView.setAdapter(adapter);
		
			// set the binder for the gridView layout
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, final Cursor cursor,
						int columnIndex) {

					// Every field is read for each bound view, because the binder cannot know
					// which view comes first.
					final String campoLineaFinal = cursor.getString(cursor
							.getColumnIndex("lineafinal"));
					final Long keyId = cursor.getLong(cursor
							.getColumnIndex("_id"));
					final String codigoProducto = cursor.getString(cursor
					.getColumnIndex("procod"));
					final String titulo = cursor.getString(cursor
							.getColumnIndex("descripcion")).trim();
					
					// Rows with "lineafinal" equal to "1" are products. Any other value is a
					// folder.
					final boolean esLineaFinal = campoLineaFinal.equals(ProductosThumbnailFragment.UNO);

					boolean resultado = false;

					/* Configura el overflow drawable si estamos en ultimo nivel y no en ATRAS */
					if (view.getId() == R.id.overflowIcon) {
						final ImageView imageOverflowView = (ImageView) view;
						// The overflow icon shows only on products, never on the ATRAS_KEY_ID row.
						final int visibilityFinal = esLineaFinal && keyId != ATRAS_KEY_ID? View.VISIBLE
								: View.GONE;
						// Image changes are posted so they run on the UI thread after the current
						// bind pass.
						imageOverflowView.post(new Runnable() {
							@Override
							public void run() {
								imageOverflowView.setImageDrawable(ProductosThumbnailFragment.this.overflowIcon);
								imageOverflowView.setVisibility(visibilityFinal);
							}
						});
						  
						resultado = true;
					}
					
					/**
					 * Set Logo image
					 *
					 * Por defecto imagen de no definido o en su defecto el icono de carpeta...
					 * 
					 */
					else if (view.getId() == R.id.imagenProductoMenu) {
						final ImageView imageView = (ImageView) view;
						try {
							
							// The ATRAS_KEY_ID row points back up, and its "procod" is stored as
							// nivelPadre while it is being bound.
							if (keyId == ATRAS_KEY_ID) {
								nivelPadre = codigoProducto;
								imageView.post(new Runnable() {
									@Override
									public void run() {
										imageView.setImageDrawable(ProductosThumbnailFragment.this.atras);
									}
								});
								return true;
							}
							
							// Products look up their logo by code, folders by their trimmed
							// description. setLineaInferior relies on the same rule for the parent
							// folder.
							final String nombreLogo = esLineaFinal? codigoProducto : titulo;

							final byte[] logo = db.getLogoById(nombreLogo, true);

							// An empty logo array, or any exception while loading it, falls
							// through to the default drawable below.
							if (logo.length > 0){

								imageView.post(new Runnable() {
									@Override
									public void run() {
										imageView.setImageBitmap(BitmapFactory.decodeByteArray(logo,
												0, logo.length));
									}
								});

								return true;
							}

						} catch (Exception e) {

						}
						
						// Fallback: products without a logo get productoSinIcono, folders get
						// carpetaRoja.
						imageView.post(new Runnable() {
							@Override
							public void run() {
								if (esLineaFinal) {
									imageView.setImageDrawable(productoSinIcono);
								}
								else {imageView.setImageDrawable(carpetaRoja); }
							}
						});

						
						resultado = true;
					}

					// Returning false for the "descripcion" view lets SimpleCursorAdapter set the
					// text itself.
					return resultado;

				}

			});// End of custom row Grid layout

	// Because the adapter starts with a null cursor, the grid stays empty until onLoadFinished
	// swaps in data.
	getLoaderManager().initLoader(pagina, null, this);
	return rootView;
}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// db is assigned here, after onCreateView. onResume, and therefore setLineaInferior,
		// always comes after this point.
		db = ((MenuProductosActivity)getActivity()).getDb();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		setLineaInferior();
	}
	
	private void setLineaInferior() {
		// The bottom line shows the name and logo of the folder currently in "nivel", so it must
		// be refreshed whenever "nivel" changes.
		String nombreNivelPadre = db.getMenuCarpetaMap(Settings.getVersionMenu(), nivel).get("descripcion");
		nombreNivelPadre= nombreNivelPadre.trim();
		lineaInfoInferior.setText(nombreNivelPadre);
		setImagenLineaInferior(nombreNivelPadre);
	}
	
	void setImagenLineaInferior(final String nombreNivel) {
		
		final byte[] logo = db.getLogoById(nombreNivel, true);
		
		if (logo.length > 0){

			lineaInfoInferiorImagen.post(new Runnable() {
				@Override
				public void run() {
					lineaInfoInferiorImagen.setContentDescription(nombreNivel);
					lineaInfoInferiorImagen.setImageBitmap(BitmapFactory.decodeByteArray(logo,
							0, logo.length));
				}
			});
		} else {
			// The image is cleared right away rather than posted, so a previous folder's logo does
			// not stay on screen.
			lineaInfoInferiorImagen.setImageDrawable(null);
		}

	}

	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		gridView = null;
		if(emptyDrawable!=null){
			// Detaching the callback stops the drawable from keeping a reference to views that
			// have been destroyed.
			emptyDrawable.setCallback(null);
			emptyDrawable=null;
		}
		super.onDestroyView();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		try {
			// The cursor is closed before it is unhooked from the adapter. Any error during this
			// teardown is swallowed so that super.onDetach still runs.
			getLoaderManager().destroyLoader(pagina);
			if (adapter != null) {
				if (adapter.getCursor() != null) {
					adapter.getCursor().close();
				}
				adapter.changeCursor(null);
				adapter = null;
			}
		} catch (Throwable ignore) {
		}
		super.onDetach();
	}

	/**
	 * Opcion con mas accion para los productos: 
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 * @param adview
	 * @param view
	 * @param posicion
	 * @param id
	 * @return Tipica menu contextual con barra superior
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adview, View view, int posicion,
			long id) {
 		boolean consumido = false;
		if (actionMode == null) {
			Cursor item = (Cursor)adapter.getItem(posicion);
 			List<String> listaOperaciones = new ArrayList<String>();
			final boolean esLineaFinal = item.getString(
					item.getColumnIndex("lineafinal"))
					.equals(ProductosThumbnailFragment.UNO);
			int iconosBitMap = item.getInt(item
					.getColumnIndex("opsbitmap"));
			// Example: opsbitmap 101 offers Consulta and Venta, 10 offers only Devolucion, and 0
			// offers nothing.
			if (esLineaFinal){
				if(iconosBitMap / 100 == 1){
					listaOperaciones.add(ProductosThumbnailFragment.OP_CONSULTA);
				}
				if (iconosBitMap/ 10 % 10 == 1) {
					listaOperaciones.add(ProductosThumbnailFragment.OP_DEVOLUCION);   
				}
				if (iconosBitMap % 10 == 1) {
					listaOperaciones.add(ProductosThumbnailFragment.OP_VENTA);  
				}
			}
			
			// Only products open the contextual bar. For folders the long press is not consumed.
			if (esLineaFinal) {
				view.setSelected(true);
				viewGridSelected = view;
				// The position must be stored before startActionMode, because onCreateActionMode
				// reads it to find the cursor row.
				viewGridSelectedId = posicion;
				consumido = true;
				actionMode = getActivity()
						.startActionMode(actionModeCallback);   
			}
		}
		return consumido;
	}

	/**
	 * Variable calculada asignando el Id posicion del array. 
	 * Lo necesito dentro de la clase que implementa ActionMode.callback
	 */
	private int viewGridSelectedId;
	
	/**
	 * Opcion con mas accion para los productos: 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 * Con cursor.
	 * @param parent
	 * @param view
	 * @param posicion
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion,
			long id) {
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.

		if (actionMode != null) {
			// While the contextual bar is open, a tap only closes it and selects nothing.
			cancelaActionMode();

		} else {

			Cursor cursor = (Cursor) adapter.getItem(posicion);

			String mlnivel = cursor.getString(cursor
					.getColumnIndex("mlnivel"));
			final List<String> listaOperaciones = new ArrayList<String>();
			final String campoLineaFinal = cursor.getString(cursor
					.getColumnIndex("lineafinal"));
			final String flags = cursor.getString(cursor
					.getColumnIndex("flags"));
			final String codigoProducto = cursor.getString(cursor
					.getColumnIndex("procod"));
			final String titulo = cursor.getString(cursor
					.getColumnIndex("descripcion"));

			final boolean esLineaFinal = campoLineaFinal
					.equals(ProductosThumbnailFragment.UNO);
			boolean mostrarProductosAdjuntos = true;
			// The first character of "flags" decides whether attached products are shown. A null
			// value keeps the default of true.
			if (esLineaFinal && flags != null) {
				mostrarProductosAdjuntos = flags.charAt(0) == '1'? true : false;
			}
			
			
			int iconosBitMap = cursor.getInt(cursor
					.getColumnIndex("opsbitmap"));
			if (esLineaFinal){
				if(iconosBitMap / 100 == 1){
					listaOperaciones
					.add(ProductosThumbnailFragment.OP_CONSULTA);
				}
				if (iconosBitMap/ 10 % 10 == 1) {
					listaOperaciones.add(ProductosThumbnailFragment.OP_DEVOLUCION);   
				}
				if (iconosBitMap % 10 == 1) {
					listaOperaciones.add(ProductosThumbnailFragment.OP_VENTA);  
				}
				
			} 

			// Like mlnivel above: passed as the level of the product in the callbacks below.
			String nivel = cursor.getString(cursor.getColumnIndex("mlnivel"));

			// si es linea final hay que capturar el flag...
			if (esLineaFinal) {
				// lanza directamente la consulta...
				if (listaOperaciones.contains(ProductosThumbnailFragment.OP_CONSULTA )
						&& !mostrarProductosAdjuntos) {
					// The branches are checked in order. Without attached products, Consulta wins
					// (opsbitmap 101, flags "0" gives Consulta). With them, Venta wins (101 with
					// flags "1" gives Venta). Venta also wins when it is the only operation, as
					// with opsbitmap 1. With opsbitmap 11 and flags "0", no branch applies and no
					// callback is made.
					callback.onMenuProductosItemSelected(codigoProducto,
							Constantes.ACTION_CONSULTA, nivel,
							ProductosThumbnailFragment.OP_CONSULTA);
				} else if (listaOperaciones.contains(ProductosThumbnailFragment.OP_VENTA)
						&& (mostrarProductosAdjuntos || listaOperaciones.size() == 1)) {
					// baraja de posibilidades: solo venta, venta y consulta
					callback.onMenuProductosItemSelected(codigoProducto,
							Constantes.ACTION_VENTA, nivel,
							ProductosThumbnailFragment.OP_VENTA);
				} else if (listaOperaciones.contains(ProductosThumbnailFragment.OP_DEVOLUCION)
						&& mostrarProductosAdjuntos) {
					callback.onMenuProductosItemSelected(codigoProducto,
							Constantes.ACTION_DEVOLUCION, nivel,
							ProductosThumbnailFragment.OP_DEVOLUCION);
				}

				// cuando no hay venta y si hay con flags productos cmo
				// adjuntos o PDV...
				else if (listaOperaciones.contains(ProductosThumbnailFragment.OP_CONSULTA)
						&& mostrarProductosAdjuntos) {
					callback.onMenuProductosItemSelected(codigoProducto,
							Constantes.ACTION_CONSULTA, nivel,
							ProductosThumbnailFragment.OP_CONSULTA);
				}
			}
			else {
				// !linea final => es carpeta => recalcularnivel
				cambiaSubmenu(mlnivel, this.nivel);
			}

		}
	}
	
	/**
	 * Cambiasubmenu
	 * Este metodo cambia el menu activo y ...ojo
	 * @param nivelPulsado Nuevo nivel (entrando en carpeta, atras, arriba,... )
	 * @param nivelPadre referencia de donde procedemos de donde venimos
	 * Actualiza el cursor con el nuevo nivel
	 */
	public void cambiaSubmenu(String nivelPulsado, String nivelPadre) {
		// "nivel" is updated before the cursor swap and setLineaInferior, since both depend on the
		// new level. The caller's this.nivel argument has already been evaluated as the old level.
		nivel = nivelPulsado;
		cambiaCursorSubnivel(nivelPulsado);
		// avisamos a la actividad del cambio de nivel
		callback.onSubcarpetaPulsada(nivelPulsado, nivelPadre);
		setLineaInferior();
	}


	/**
	 * recalcular el cursor después de que se haya hecho el cd a las carpetas
	 **/
	private void cambiaCursorSubnivel(String nuevoNivel) {
		
		Cursor cursor = db.getMenuNivelOpsCursor(
				Settings.getVersionMenu(), nuevoNivel);
 		// The cursor is replaced directly rather than through the loader, so the grid changes
 		// without a reload round trip. The replaced cursor is closed.
 		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
    }

	// Estas son las funciones necesarias para
	// utilizar el cursorloader
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returneCursor) {
		// If a closed cursor arrives, a new load is forced instead of binding a cursor that cannot
		// be read.
		if (returneCursor.isClosed()) {
			loader.forceLoad();
		} else {
			if (adapter != null) {
				adapter.swapCursor(returneCursor);
			}
		}
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null)
			adapter.changeCursor(null);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores whether the fragment is hidden under STATE_IS_HIDDEN.
		outState.putBoolean(STATE_IS_HIDDEN, isHidden());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		gridView.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE
				: GridView.CHOICE_MODE_NONE); 
	}
	
	/* (non-Javadoc)
	 * @see net.selvevio.android.pos.des2.ActionModeCancelable#cancelaActionMode()
	 */
	@Override
	public void cancelaActionMode() {
		if (actionMode != null) {
			// finish() also triggers onDestroyActionMode, which clears actionMode and the
			// selection too.
			actionMode.finish();
			actionMode = null;
		}
		deseleccionaViewGridSelected();
	}
	
	private void deseleccionaViewGridSelected(){
		if (viewGridSelected != null) {
			viewGridSelected.setSelected(false);	
		}
	}

	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		String nivelProducto;
		String codigoProducto;
		MenuItem itemConsulta,  itemDevolucion, itemVenta ;
		private Menu menuOperativas;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
 			boolean consumido  = false;
			// Inflate the menu for the CAB
			
			Cursor cursor = (Cursor) adapter.getItem(viewGridSelectedId);
   			List<String> listaOperaciones = new ArrayList<String>();
 			final boolean esLineaFinal = cursor.getString(
					cursor.getColumnIndex("lineafinal"))
					.equals(ProductosThumbnailFragment.UNO);
			 
			if (esLineaFinal) {
				
				codigoProducto = cursor.getString(cursor
					.getColumnIndex("procod"));
				final String titulo = cursor.getString(cursor
					.getColumnIndex("descripcion"));
				
				int iconosBitMap = cursor.getInt(cursor
						.getColumnIndex("opsbitmap"));
				 
				nivelProducto = cursor.getString(cursor
						.getColumnIndex("mlnivel"));
				
				boolean mostrarProductosAdjuntos = true;
				
				final String flags = cursor.getString(cursor
						.getColumnIndex("flags"));
				
				// The same flag as in onItemClick: a leading '1' means attached products are
				// shown.
				if (  flags.charAt(0) == '1') {
					mostrarProductosAdjuntos = true;
				} else {
					mostrarProductosAdjuntos = false;
				}
				

				menuOperativas=menu;
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.menu_operativas_producto, menu);

				itemVenta = menu.findItem(R.id.venta);
				itemDevolucion = menu.findItem(R.id.devolucion);
				itemConsulta = menu.findItem(R.id.consulta);
				
				// Each menu item is visible only when its digit in opsbitmap is 1.
				if(iconosBitMap / 100 == 1){
					listaOperaciones.add(ProductosThumbnailFragment.OP_CONSULTA);
					itemConsulta.setVisible(true);
					itemConsulta.setEnabled(true);
				} else {
					itemConsulta.setVisible(false);
				}
				if (iconosBitMap/ 10 % 10 == 1) {
					listaOperaciones.add(ProductosThumbnailFragment.OP_DEVOLUCION);   
					itemDevolucion.setVisible(true);
					itemDevolucion.setEnabled(true);
				} else {
					itemDevolucion.setVisible(false);
				}
				// Venta is shown when its digit is 1 and either attached products are shown or
				// there is no Consulta. Example: opsbitmap 101 with flags "0" shows only Consulta.
				if (iconosBitMap % 10 == 1 && mostrarProductosAdjuntos ||
					iconosBitMap % 10 == 1 && !mostrarProductosAdjuntos && iconosBitMap / 100 == 0) {
					listaOperaciones.add(ProductosThumbnailFragment.OP_VENTA);  
					itemVenta.setVisible(true);
					itemVenta.setEnabled(true);
				} else {
					itemVenta.setVisible(false);
				}
				
				// Vista personalizada con la imagen y el titulo del producto
				LayoutInflater vi = getActivity()
				        .getLayoutInflater();
				View customNav = vi.inflate(R.layout.contextual_menu_imagen_producto, null);
				
				final ImageView image = (ImageView) customNav
				.findViewById(R.id.imagen);
				
				TextView tituloProducto = (TextView) customNav
						.findViewById(R.id.titulo_producto);
				tituloProducto.setText(titulo);
				// seteamos la imagen del producto.
				final byte[] logo = db.getLogoById(codigoProducto, true);
				if (logo.length > 0){
					image.post(new Runnable() {
						@Override
						public void run() {
							image.setContentDescription(titulo);
							image.setImageBitmap(BitmapFactory.decodeByteArray(logo,
									0, logo.length));
						}
					});

				}

				mode.setCustomView(customNav);
				nivelProducto = cursor.getString(cursor
						.getColumnIndex("mlnivel"));
				
				
				consumido = true;
				
			}
			// Returning false for a folder row keeps the action mode from starting.
			return consumido;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is fully set up in onCreateActionMode, so nothing changes here.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean consumido = true;
		    switch (item.getItemId()) {
		    
	        case R.id.venta:
				callback.onMenuProductosItemSelected(codigoProducto,
						Constantes.ACTION_VENTA, nivelProducto,
						ProductosThumbnailFragment.OP_VENTA);
				
	            // Closing the bar leads to onDestroyActionMode, which deselects the grid cell.
	            mode.finish(); // Action picked, so close the CAB
	            break;
	            
	        case R.id.devolucion:
				callback.onMenuProductosItemSelected(codigoProducto,
						Constantes.ACTION_DEVOLUCION, nivelProducto,
						ProductosThumbnailFragment.OP_DEVOLUCION);
				
	            mode.finish(); // Action picked, so close the CAB
	            break;	
	        case R.id.consulta:
				callback.onMenuProductosItemSelected(codigoProducto,
						Constantes.ACTION_CONSULTA, nivelProducto,
						ProductosThumbnailFragment.OP_CONSULTA);
				
	            mode.finish(); // Action picked, so close the CAB
	            break;	
	            
	        default:
	            consumido = false;
	        }
		    
		    return consumido;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			deseleccionaViewGridSelected();
		
		}
		
	};
}
