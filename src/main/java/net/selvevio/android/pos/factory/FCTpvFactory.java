package net.selvevio.android.pos.factory;

import java.util.Vector;

/**
 * Maps a form descriptor's format code to its FCTpvFormato subclass. The codes are the constants
 * below.
 */
public final class FCTpvFactory {

    public static final String FORMATO_NUMERICO = "01";
    public static final String FORMATO_NUMERICO_CON_VALIDACION = "02";
    public static final String FORMATO_IMPORTE = "03";
    public static final String FORMATO_ALFANUMERICO = "04";
    public static final String FORMATO_ENUMERACION = "06";
    public static final String FORMATO_RUC = "07";
    public static final String FORMATO_CODIGO_BARRAS = "08";

    public static final String FORMATO_NUMERICO_PASSWORD = "11";

    /**
     * Metodo estatico que devuelve el objeto FCTpvFormato con el tipo de
     * formato, leidos directamente de un descriptor de formularios.
     *
     * @param tipo        identifica el tipo de formato
     * @param parametros  lista de parametros del objeto FCTpvFormato
     * @param extras      valores extra (usados por el formato de importe)
     * @return el objeto FCTpvFormato con el tipo de formato indicado.
     */
    public static FCTpvFormato createFCTpvFormato(final String tipo,
                                                  final Vector<String> parametros,
                                                  final Vector<Long> extras) {

        // Any code not listed, including null, falls back to FCTpvFormatoNumerico. The RUC code
        // "07" reuses the alphanumeric format. Only the importe format reads extras, which
        // must then hold minimum, maximum and increment, in that order. Every other branch ignores
        // extras.
        return (FORMATO_NUMERICO.equals(tipo)) ? new FCTpvFormatoNumerico(tipo, parametros) :

            (FORMATO_NUMERICO_CON_VALIDACION.equals(tipo)) ? new FCTpvFormatoNumericoConValidacion(
                    tipo, parametros)
                    :
                    (FORMATO_NUMERICO_PASSWORD.equals(tipo)) ? new FCTpvFormatoPassword(tipo,
                            parametros)
                            :
                            (FORMATO_ENUMERACION.equals(tipo)) ? new FCTpvFormatoEnumeracion(tipo,
                                    parametros)
                                    :
                                    (FORMATO_IMPORTE.equals(tipo)) ? new FCTpvFormatoImporte(tipo,
                                            parametros, extras)
                                            :
                                            (FORMATO_ALFANUMERICO.equals(tipo)) ? new FCTpvFormatoAlfanumerico(
                                                    tipo, parametros)
                                                    : ((FORMATO_CODIGO_BARRAS.equals(tipo)) ? new FCTpvFormatoCodigoBarras(
                                                    tipo, parametros)
                                                    : ((FORMATO_RUC.equals(tipo))) ? new FCTpvFormatoAlfanumerico(
                                                    tipo, parametros)
                                                    : new FCTpvFormatoNumerico(tipo, parametros));
    }
}
