/*
 * Subclasses only supply buildCursor(); the loader framework drives the rest, calling
 * onStartLoading, then loadInBackground on a worker thread, then deliverResult on the main thread,
 * and onReset at the end. The single field holds the cursor the client currently has, so every
 * path that drops a cursor decides whether it must be closed here.
 */
package net.selvevio.android.pos.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor that buildCursor() gives on a background thread, keeps the last one delivered
 * and closes each cursor once it is replaced or no longer wanted.
 */
public abstract class FCTpvAbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	/**
	 * Owned by the loader: it is closed when replaced in deliverResult or in onReset, never by the
	 * client.
	 */
	private Cursor cursor;

	public FCTpvAbstractCursorLoader(Context context) {
		super(context);
	}

	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		// A null cursor is returned as is and later delivered as null.
		Cursor nuevo = buildCursor();
		if (nuevo != null) {
			// fills the cursor window here, off the main thread
			nuevo.getCount();
		}
		return nuevo;
	}

	@Override
	public void deliverResult(Cursor nuevo) {
		// A result that finishes after reset has no client any more, so it is closed instead of
		// kept.
		if (isReset()) {
			if (nuevo != null) {
				nuevo.close();
			}
			return;
		}
		Cursor anterior = cursor;
		cursor = nuevo;
		if (isStarted()) {
			// While stopped the new cursor is only kept; onStartLoading delivers it on the next
			// start.
			super.deliverResult(nuevo);
		}
		// The old cursor closes only after the client has switched to the new one; the identity
		// test stops a redelivery of the same cursor, as onStartLoading does, from closing what
		// was just delivered.
		if (anterior != null && anterior != nuevo && !anterior.isClosed()) {
			anterior.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		// Reloads on the first start, when there is no cursor yet, or when content changed while
		// stopped; otherwise the kept cursor is reused.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cancelado) {
		// A canceled load's cursor was never delivered, so nothing else will close it.
		if (cancelado != null && !cancelado.isClosed()) {
			cancelado.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Cleared so the next start loads a fresh cursor.
		cursor = null;
	}
}
