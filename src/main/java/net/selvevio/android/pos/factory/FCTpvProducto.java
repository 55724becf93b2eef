package net.selvevio.android.pos.factory;

import android.content.Context;

import java.util.Map;

import net.selvevio.android.pos.des2.R;
import net.selvevio.android.pos.settings.Settings;

/**
 * Product record with limits on the amount (minimum, maximum, increment), menu position and a
 * positional flags string.
 */
public final class FCTpvProducto {

    private final String descripcion;
    private final String flags;
    private final long id;
    private final long incremento;
    private final boolean lineaFinal;
    private final String logoId;
    private final long maximo;
    private final long minimo;
    private final String nivelMenu;
    private final String codigoProducto;
    private final long versionMenu;

    /**
     * Constructor de FCTpvProducto
     *
     * @param descripcion   descripcion
     * @param flags         flags
     * @param id            id de la fila
     * @param incremento    incremento
     * @param lineaFinal    linea final: true en caso afirmativo, false en caso
     *                      negativo.
     * @param logoId        id del logo
     * @param maximo        valor maximo.
     * @param minimo        valor minimo
     * @param nivelMenu     nivel del menu
     * @param codigoProducto     codigo del producto
     * @param versionMenu   versión del menu
     */
    public FCTpvProducto(final String descripcion, final String flags,
                         final long id, final long incremento, final boolean lineaFinal,
                         final String logoId, final long maximo, final long minimo,
                         final String nivelMenu, final String codigoProducto, final long versionMenu) {
        super();

        this.descripcion = descripcion;
        this.flags = flags;
        this.id = id;
        this.incremento = incremento;
        this.lineaFinal = lineaFinal;
        this.logoId = logoId;
        this.maximo = maximo;
        this.minimo = minimo;
        this.nivelMenu = nivelMenu;
        this.codigoProducto = codigoProducto;
        this.versionMenu = versionMenu;
    }

    /**
     * Constructor de FCTpvProducto a partir de un mapa de campos.
     *
     * @param ficha Map con los datos de un producto
     */
    public FCTpvProducto(final Map<String, String> ficha) {
        super();

        // Keys are read by fixed names. A missing or non-numeric "_id", "incremento", "maximo",
        // "minimo" or "version" throws NumberFormatException. The text fields just stay null when
        // absent.
        this.descripcion = ficha.get("descripcion");
        this.flags = ficha.get("flags");
        this.id = Long.parseLong(ficha.get("_id"));
        this.incremento = Long.parseLong(ficha.get("incremento"));
        // Only the exact value "1" means true. A missing "lineafinal" key throws because equals is
        // called on null.
        this.lineaFinal = ficha.get("lineafinal").equals("1");
        this.logoId = ficha.get("logoid");
        this.maximo = Long.parseLong(ficha.get("maximo"));
        this.minimo = Long.parseLong(ficha.get("minimo"));
        this.nivelMenu = ficha.get("mlnivel");
        this.codigoProducto = ficha.get("procod");
        this.versionMenu = Long.parseLong(ficha.get("version"));
    }

    /**
     * Obtiene la descripcion de la ficha del producto
     *
     * @return descripcion de la ficha del producto
     */
    public final String getDescripcion() {
        return this.descripcion;
    }

    /**
     * Obtiene los flags de la ficha del producto
     *
     * @return flags de la ficha del producto
     */
    public final String getFlags() {
        return this.flags;
    }

    /**
     * Obtiene el id de la ficha del producto
     *
     * @return id de la ficha del producto
     */
    public final long getId() {
        return this.id;
    }

    /**
     * Obtiene el incremento de la ficha del producto
     *
     * @return incremento de la ficha del producto
     */
    public final long getIncremento() {
        return this.incremento;
    }

    /**
     * Indica si el producto es de linea final
     *
     * @return true en caso afirmativo, false en caso negativo.
     */
    public final boolean isLineaFinal() {
        return this.lineaFinal;
    }

    /**
     * Obtiene el logoId de la ficha del producto
     *
     * @return logoId de la ficha del producto
     */
    public final String getLogoId() {
        return this.logoId;
    }

    /**
     * Obtiene el valor maximo de la ficha del proudcto
     *
     * @return valor maximo de la ficha del proudcto
     */
    public final long getMaximo() {
        return this.maximo;
    }

    /**
     * Obtiene el valor minimo de la ficha del proucto
     *
     * @return valor minimo de la ficha del proucto
     */
    public final long getMinimo() {
        return this.minimo;
    }

    /**
     * Obtiene el nivel del menu del producto
     *
     * @return nivel del menu del producto
     */
    public final String getNivelMenu() {
        return this.nivelMenu;
    }

    /**
     * Obtiene el codigo del producto
     *
     * @return codigo del producto
     */
    public final String getCodigoProducto() {
        return this.codigoProducto;
    }

    /**
     * Obtiene el nivel de la version del menu
     *
     * @return version del menu
     */
    public final long getVersionMenu() {
        return this.versionMenu;
    }

    @Override
    public String toString() {
        final String descripcionTxt = "descripcion = " + this.descripcion;
        final String flagsTxt = ", flags = " + this.flags;
        final String idTxt = ", id = " + this.id;
        final String incrementoTxt = ", incremento = " + this.incremento;
        final String lineaFinalTxt = ", lineaFinal = " + this.lineaFinal;
        final String logoIdTxt = ", logoId = " + this.logoId;
        final String maximoTxt = ", maximo = " + this.maximo;
        final String minimoTxt = ", minimo = " + this.minimo;
        final String nivelMenuTxt = ", nivelMenu = " + this.nivelMenu;
        final String codigoProductoTxt = ", codigoProducto = " + this.codigoProducto;
        final String versionMenuTxt = ", versionMenu = " + this.versionMenu;

        return descripcionTxt + flagsTxt + idTxt + incrementoTxt + lineaFinalTxt + logoIdTxt
                + maximoTxt + minimoTxt + nivelMenuTxt + codigoProductoTxt + versionMenuTxt;
    }

    public final String getDescripcionValoresValidos(final Context context) {

        String descripcionVV = "";

        // All three values are formatted up front, even in the branches that show none of them.
        final String strMinimo = Settings.formatoNumero(this.minimo);
        final String strMaximo = Settings.formatoNumero(this.maximo);
        final String strIncremento = Settings.formatoNumero(this.incremento);

        // When minimum, maximum and increment are equal, for example all 100, no text is shown.
        if ((this.minimo == this.maximo) && (this.minimo == this.incremento)) {
            // No se muestra
            descripcionVV = "";
        } else if (this.minimo == this.maximo) {

            // When there is a single fixed amount, for example minimum and maximum both 500, only
            // that amount is shown.
            descripcionVV = strMinimo;

        } else {

            // For a range, the text is the "desde" and "hasta" resource strings around the
            // formatted minimum and maximum. With minimum 100, maximum 1000 and increment 50, the
            // increment part is added. With increment 1 it is omitted.
            descripcionVV = context.getString(R.string.desde) + strMinimo
                    + context.getString(R.string.hasta) + strMaximo;
            descripcionVV += this.incremento == 1 ? ""
                    : context.getString(R.string.en_incrementos) + strIncremento;
        }

        return descripcionVV;
    }

    // flags

    public boolean isVisibleCierre() {
        // flags is read by position: index 0 is menu visibility, 1 is visibility at closing, 4 is
        // negativo. flags must have at least five characters, or charAt throws. Only the character
        // '1' counts as set.
        return (this.flags.charAt(1) == '1');
    }

    public boolean isNegativo() {
        return (this.flags.charAt(4) == '1');
    }

    public boolean isVisibleMenu() {
        return (this.flags.charAt(0) == '1');
    }
}
