/*
 * Shows the transactions of the current shift as an expandable list, with one group per day and
 * that day's transactions as its children. Loader -1 loads the day rows. The adapter then starts
 * one loader per group, whose id is the group position. onLoadFinished sends each cursor to the
 * group slot or a child slot according to the loader id. The view binder formats dates and
 * amounts, shows sales and returns in different colours, and makes the two reference fields copy
 * to the clipboard when tapped. The database adapter is opened in onCreate and onRestart and
 * closed in onStop, and every loader reads from it.
 */
package net.selvevio.android.pos.des2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.selvevio.android.pos.db.FCTpvAbstractCursorLoader;
import net.selvevio.android.pos.db.FCTpvDbAdapter;
import net.selvevio.android.pos.settings.Settings;

@SuppressLint("SimpleDateFormat")
public class DiarioExpandableActivity extends TimedActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	DiarioExpandableListAdapter adapter;
	ExpandableListView expandable;
	FCTpvDbAdapter db;
	Cursor cursorDias;
	TextView infoDiarioView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		seleccionaIdiomaPorDefecto();

		ProgressBar waitingView = new ProgressBar(this);
		waitingView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		waitingView.setIndeterminate(true);

		// The progress bar is added to the window's content frame after the layout is set, so it
		// sits over the list and can act as its empty view.
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);

		db = new FCTpvDbAdapter(this);

		db.open();

		// These entries pair by index with child_views. "fecha" appears twice because the date
		// view and the hour view are both built from the same timestamp column, and "codigooper"
		// drives the operation icon.
		String[] child_fields = new String[] { "fecha",
				"fecha",
				"descproducto", "refcliente",
				"reflocal",
				"refremota",
				"codigooper", "importe"

		};

		int[] child_views = new int[] { R.id.fechaDiario, R.id.horaDiario,
				R.id.productoDiario, R.id.refCliente,
				R.id.referenciaLocal, R.id.refOperador, R.id.imageOperacion,
				R.id.importeDiario };

		// The group cursor starts as null; onLoadFinished supplies it when loader -1 delivers the
		// day rows.
		adapter = new DiarioExpandableListAdapter(this, null,
				R.layout.activity_diario_header_group,
				new String[] { "dia" },
				new int[] { R.id.lblListHeader }, R.layout.activity_diario_item_list,
				child_fields, child_views);

		
		setContentView(R.layout.activity_diario_expandable_simple);
		root.addView(waitingView);
		expandable = (ExpandableListView) findViewById(R.id.diarioExpandableListView);
		infoDiarioView = ((TextView)findViewById(R.id.infoDiario));
		infoDiarioView.setVisibility(View.GONE);
		
		expandable.setAdapter(adapter);

		setupActionBar();

		// Returning true means this binder set the view itself. Returning false leaves the view to
		// SimpleCursorTreeAdapter's default text binding.
		adapter.setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(final View view, Cursor cursor,
					int columnIndex) {
				TextView newTextView;
				String cadena;
				int viewId = view.getId();
				boolean handled = false;

				if (viewId == R.id.lblListHeader) {
					// The group's "dia" is text in yyyy-MM-dd form. It is parsed and then
					// re-rendered as a long date, and if parsing fails, false is returned so the
					// raw text is shown instead.
					String dia = cursor.getString(cursor
							.getColumnIndex("dia"));

					Date dtFecha;

					TextView myTextView = (TextView) view;
					SimpleDateFormat formatoAnsi = new SimpleDateFormat(
							"yyyy-MM-dd");

					try {
						dtFecha = formatoAnsi.parse(dia);
						cadena = String.valueOf(Settings.formatoFechaTextoLargo(dtFecha));
					} catch (ParseException e) {
						return handled;
					}

					myTextView.setText(cadena);

					handled = true;

				} else if (viewId == R.id.fechaDiario) {
					// Child "fecha" is read as epoch milliseconds. horaDiario uses the same value,
					// so the date and hour always come from one instant.
					long fecha = cursor.getLong(cursor
							.getColumnIndex("fecha"));
					Date dtFecha = new Date(fecha);

					cadena = String.valueOf(Settings.formatoFechaTextoLargo(dtFecha));
					newTextView = (TextView) view;
					newTextView.setText(cadena);
					handled = true;

				} else if (viewId == R.id.horaDiario) {
					long fecha = cursor.getLong(cursor
							.getColumnIndex("fecha"));
					Date dtFecha = new Date(fecha);

					cadena = String.valueOf(Settings.formatoHoraCorta(dtFecha));
					newTextView = (TextView) view;
					newTextView.setText(cadena);
					handled = true;
				} else if (viewId == R.id.productoDiario) {
					String operacion = cursor
							.getString(cursor
									.getColumnIndex("codigooper"));
					String producto = cursor
							.getString(cursor
									.getColumnIndex("descproducto"));
					newTextView = (TextView) view;
					newTextView.setText(producto);
					// Only "V" (black) and "D" (red) set a colour; any other code leaves the
					// view's current colour unchanged.
					if (operacion.equals("V")) {
						newTextView.setTextColor(Color.BLACK);
					} else if (operacion.equals("D")) {
						newTextView.setTextColor(Color.RED);
					}
					handled = true;
				} else if (viewId == R.id.refCliente) {
					// The value is final so the click listener can capture it. The listener is
					// replaced on every bind, so a tap copies the value of the row currently
					// shown.
					final String referenciaCliente = cursor
							.getString(cursor
									.getColumnIndex("refcliente"));

					newTextView = (TextView) view;

					SpannableString content = new SpannableString(
							referenciaCliente);

					// The underline spans the whole text, from 0 to its length, marking the
					// reference as tappable.
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

					newTextView.setText(content);

					newTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The value is placed on the clipboard under the label "CLIENT REF.",
							// and a short toast echoes the copied text.
							ClipboardManager clipboard = (ClipboardManager) DiarioExpandableActivity.this
									.getSystemService(Context.CLIPBOARD_SERVICE);

							ClipData clip = ClipData.newPlainText(
									"CLIENT REF.", referenciaCliente);
							clipboard.setPrimaryClip(clip);

							Toast.makeText(
									DiarioExpandableActivity.this,
									DiarioExpandableActivity.this
											.getString(R.string.copied_to_clipboard)
											+ referenciaCliente,
									Toast.LENGTH_SHORT).show();
						}
					});
					handled = true;
				} else if (viewId == R.id.referenciaLocal) {
					newTextView = (TextView) view;
					// Bound the same way as the client reference, but copied under the label
					// "SELVEVIO REF.".
					final String referenciaLocal = cursor
							.getString(cursor
									.getColumnIndex("reflocal"));

					SpannableString content = new SpannableString(
							referenciaLocal);

					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

					newTextView.setText(content);

					newTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ClipboardManager clipboard = (ClipboardManager) DiarioExpandableActivity.this
									.getSystemService(Context.CLIPBOARD_SERVICE);

							ClipData clip = ClipData.newPlainText(
									"SELVEVIO REF.", referenciaLocal);
							clipboard.setPrimaryClip(clip);

							Toast.makeText(
									DiarioExpandableActivity.this,
									DiarioExpandableActivity.this
											.getString(R.string.copied_to_clipboard)
											+ referenciaLocal,
									Toast.LENGTH_SHORT).show();
						}
					});
					
					
					handled = true;
				} else if (viewId == R.id.refOperador) {
					cadena = cursor
							.getString(cursor
									.getColumnIndex("refremota"));
					newTextView = (TextView) view;
					newTextView.setText(cadena);
					handled = true;
				} else if (viewId == R.id.imageOperacion) {
					// The icon is chosen from the operation code: "V" shows the buy icon and "D"
					// the return icon.
					String operacion = cursor
							.getString(cursor
									.getColumnIndex("codigooper"));
					ImageView image = (ImageView) view;
					if (operacion.equals("V")) {
						image.setImageResource(R.drawable.ic_action_comprar);
					} else if (operacion.equals("D")) {
						image.setImageResource(R.drawable.ic_action_devolver);
					}
					handled = true;
				} else if (viewId == R.id.importeDiario) {
					String operacion = cursor
							.getString(cursor
									.getColumnIndex("codigooper"));
					// For a return the amount is negated before formatting, so an importe of 500
					// with code "D" is shown as the money format of -500, in red.
					int importe = cursor
							.getInt(cursor
									.getColumnIndex("importe"));

					newTextView = (TextView) view;
					if (operacion.equals("V")) {
						cadena = Settings.formatoMoneda(importe);
						newTextView.setTextColor(Color.BLACK);
						newTextView.setText(cadena);
					} else if (operacion.equals("D")) {
						cadena = Settings.formatoMoneda(-1 * importe);
						newTextView.setTextColor(Color.RED);
						newTextView.setText(cadena);
					}

					handled = true;
				}

				return handled;
			}

		});

		// Id -1 is reserved for the day list. Child loaders use group positions 0 and up, so their
		// ids never collide with it.
		getSupportLoaderManager().initLoader(-1, null, this);

		super.onCreate(savedInstanceState);
		
		// The progress bar is visible only while the list is empty.
		expandable.setEmptyView(waitingView);
	}

	@SuppressWarnings("unused")
	private boolean isDevolucionEnabled(String codigoProducto) {
		String nivelMenu = db.getMenuNivelProducto(Settings.getVersionMenu(),
				codigoProducto);
		Map<String, String> operaciones = db.getOperacionesMenuNivel(
				Settings.getVersionMenu(), nivelMenu);

		return (operaciones != null) ? operaciones
				.containsKey("D") : false;
	}

	@Override
	protected void onResume() {

		super.onResume();

		seleccionaIdiomaPorDefecto();
		
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null)
			actionBar.setTitle(R.string.diario);

		
	}

	@Override
	protected void onStop() {

		// The database is closed and nulled here and reopened in onRestart. Loaders build their
		// cursors from the db field, so they can only query between those two calls.
		if (cursorDias != null) {
			cursorDias.close();
			cursorDias = null;
		}

		if (db != null) {
			db.close();
			db = null;
		}

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		db = new FCTpvDbAdapter(this);
		db.open();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contactenos_faq, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home calls salir. Contact and FAQ each open a HelpDialog with the resource that Settings
		// supplies. Any other item goes to the superclass, whose result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			salir();
			break;
		case R.id.action_contacto:
			HelpDialog dialog = new HelpDialog(this, Settings.getRecursoContacto());
			dialog.setTitle(getString(R.string.contactanos));
			dialog.show();
			break;
			
		case R.id.action_faq:
			dialog = new HelpDialog(this, Settings.getRecursoAyuda());
			dialog.setTitle(getString(R.string.preguntas_frecuentes));
			dialog.show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {

		// Id -1 builds the day-list loader for Settings.getTurno(). Any other id is a child loader
		// for the group at that position, and it is configured by the bundle the adapter passes
		// in.
		if (id == -1) {

			return new FCTpvAbstractCursorLoader(this) {

				@Override
				protected Cursor buildCursor() {
					// The db field is read when the cursor is built, not when the loader is
					// created, so whichever adapter is open at load time is used.
					return db
							.getDiasTransaccionesTurno(Settings.getTurno());
				}
			};
		} else {

			// Without arguments the query falls back to shift 0 and an empty day string.
			int turno = 0;
			String dia = "";

			if (args != null) {
				turno = args.getInt("turno");
				dia = args.getString("dia");
			}

			// The values are copied into final locals so the anonymous loader can capture them.
			final int turnoLoader = turno;
			final String diaLoader = dia;

			return new FCTpvAbstractCursorLoader(this) {

				@Override
				protected Cursor buildCursor() {
					return db.getTransaccionesDiaTurno(turnoLoader,
							diaLoader);
				}

			};
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Day rows replace the group cursor, and the first group is expanded. Child results are
		// stored under their loader id, which equals the group position the adapter used.
		if (loader.getId() == -1) {
			adapter.setGroupCursor(data);
			expandable.expandGroup(0);
		} else {
			adapter.setChildrenCursor(loader.getId(), data);
		}
		// This check runs for group and child results alike, so an empty child load also reveals
		// the info text. Because each change is posted 200 ms later, the most recent load finished
		// decides what is shown.
		if (data == null || data.getCount() <= 0){
			infoDiarioView.postDelayed(new Runnable() {

				@Override
				public void run() {
					infoDiarioView.setVisibility(View.VISIBLE);					
				}
			}, 200);
		} else {
			infoDiarioView.postDelayed(new Runnable() {

				@Override
				public void run() {
					infoDiarioView.setVisibility(View.GONE);					
				}
			}, 200);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// A reset of any loader clears only the group cursor.
		adapter.setGroupCursor(null);
	}
}
