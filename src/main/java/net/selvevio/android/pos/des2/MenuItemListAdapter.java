/*
 * Shows cursor rows in list items by pairing each column named in from with the view id at the
 * same index in to.
 */
package net.selvevio.android.pos.des2;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Adaptador base para los items del menú.
 */
public class MenuItemListAdapter extends SimpleCursorAdapter {

   public MenuItemListAdapter(
      FragmentActivity context,
      int layout,
      Cursor c,
      String[] from,
      int[] to,
      int flags) {
      // Passes every argument unchanged; flags control whether the adapter observes cursor
      // changes.
      super(context, layout, c, from, to, flags);
   }
}
