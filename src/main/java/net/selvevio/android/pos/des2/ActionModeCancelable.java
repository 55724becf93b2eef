package net.selvevio.android.pos.des2;

/**
 * Interficie del TPV que define el API para obligar a las actividades
 * de TPV a proveer un callback para cancelar un ActionMode contextual
 * de selección.
 */
public interface ActionModeCancelable {	
    /**
     * Called to close the activity's open contextual selection ActionMode.
     */
    void cancelaActionMode();
}
