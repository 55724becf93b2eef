/*
 * Adds no behaviour to FCTpvAbstractCursorLoader: it only forwards the context, and subclasses
 * still have to implement buildCursor().
 */
package net.selvevio.android.pos.db;

import android.content.Context;

/**
 * Cursor loader of the product grid, whose cursors may be merged from a fixed "up" row and the
 * menu lines.
 */
public abstract class FCTpvAbstractCustomCursorLoader extends FCTpvAbstractCursorLoader {

	public FCTpvAbstractCustomCursorLoader(Context context) {
		super(context);
	}
}
