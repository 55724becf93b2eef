/*
 * Connects SimpleCursorTreeAdapter to loaders. When child rows are needed, it reads "dia" and
 * "turno" from the group row and starts a loader whose id is the group position. It returns null
 * at once, and DiarioExpandableActivity.onLoadFinished later supplies the children. The context
 * must be that activity, because it is cast to it.
 */
package net.selvevio.android.pos.des2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.SimpleCursorTreeAdapter;

public class DiarioExpandableListAdapter extends SimpleCursorTreeAdapter {

	private Context context;
	int position;

	public DiarioExpandableListAdapter(Context context, Cursor cursor,
			int groupLayout, String[] groupFrom, int[] groupTo,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo,
				childLayout, childFrom, childTo);

		this.context = context;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {

		position = groupCursor.getPosition();

		String dia = groupCursor.getString(groupCursor
				.getColumnIndex("dia"));

		int turno = groupCursor.getInt(groupCursor
				.getColumnIndex("turno"));

		Bundle bundle = new Bundle();
		bundle.putInt("turno", turno);
		bundle.putString("dia", dia);

		Loader<Cursor> loader = ((DiarioExpandableActivity) context)
				.getSupportLoaderManager().getLoader(position);

		// A loader that already exists is restarted so the new bundle takes effect. initLoader
		// would keep the existing loader and its old arguments.
		if (loader != null && !loader.isReset()) {
			((DiarioExpandableActivity) context).getSupportLoaderManager()
					.restartLoader(position, bundle,
							((DiarioExpandableActivity) context));
		} else {
			((DiarioExpandableActivity) context).getSupportLoaderManager()
					.initLoader(position, bundle,
							((DiarioExpandableActivity) context));
		}

		// Children are delivered asynchronously by the loader for this group
		return null;
	}
}
