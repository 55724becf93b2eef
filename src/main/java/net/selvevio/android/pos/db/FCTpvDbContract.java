/*
 * Holds the local database schema as Java string constants: table and view names, column names,
 * CREATE and DROP statements, default sort clauses, projection arrays and seed key/value lists,
 * plus a content URI and MIME types for content-provider access. The statements are built by
 * joining the small SQL fragments declared at the top, so every space and comma between tokens
 * comes from those fragments. SQL_CREATE_TABLE_ARRAY lists the eleven tables before the two views
 * that select from them, and SQL_DELETE_TABLE_ARRAY drops the same objects in the reverse order.
 * Seven menu tables carry a version column that heads their UNIQUE ... ON CONFLICT REPLACE key,
 * and they are listed in TABLAS_MENU_VERSIONADAS. All values are static and fixed when the class
 * initializes, including settings defaults that call Settings and read the clock.
 */
package net.selvevio.android.pos.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

import net.selvevio.android.pos.settings.Settings;

/**
 * Constant holder with one nested class per table or view; each nested class repeats the same
 * layout of TABLE_NAME or VIEW_NAME, column keys, CREATE and DROP text, DEFAULT_SORT_ORDER,
 * KEY_ARRAY and KEY_NULLABLE.
 */
public final class FCTpvDbContract {

    /**
     * Type and constraint fragments start with a space, so appending them straight after a column
     * name gives valid SQL; for example "version" + INTEGER_TYPE + NOT_NULL becomes "version
     * INTEGER NOT NULL".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    private static final String NOT_NULL = " NOT NULL";
    /**
     * COMMA_SEP has no surrounding spaces, so column definitions come out as ",clave TEXT NOT
     * NULL"; SQL ignores the missing space.
     */
    private static final String COMMA_SEP = ",";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    /**
     * Used both as a column constraint ("logoid TEXT NOT NULL UNIQUE") and, after COMMA_SEP, as a
     * table constraint ", UNIQUE(version,clave)".
     */
    private static final String UNIQUE = " UNIQUE";
    /**
     * AS, SELECT, FROM and UNION are padded on both sides so they can be placed between
     * identifiers without extra spacing in the view definitions.
     */
    private static final String AS = " AS ";
    private static final String SELECT = " SELECT ";
    private static final String FROM = " FROM ";
    private static final String UNION = " UNION ";
    /**
     * Appended to a table-level UNIQUE constraint: an insert whose unique columns match an
     * existing row deletes that row and stores the new one instead of failing, which makes
     * reloading a menu version idempotent per key.
     */
    private static final String ON_CONFLICT_REPLACE = " ON CONFLICT REPLACE";

    // To prevent someone from accidentally instantiating the contract class,
// make the constructor private.
    private FCTpvDbContract() {
    }

    /**
     * This is the four-letter text "null", not a Java null reference; every entry class exposes it
     * as KEY_NULLABLE.
     */
    private static final String NULL = "null";

    public static final String AUTHORITY = "net.selvevio.android.pos.des2";
    public static final String SCHEME = "content";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);
    /**
     * The two MIME strings follow Android's cursor convention: the "dir" prefix marks a result of
     * many rows and the "item" prefix a single row.
     */
    public static final String MIME_TYPE_ROWS = "vnd.android.cursor.dir/vnd.net.selvevio.android.pos";
    public static final String MIME_TYPE_SINGLE_ROW = "vnd.android.cursor.item/vnd.net.selvevio.android.pos";

    /**
     * Nothing in this class assigns it after the initializer, so getDatabaseVersion returns 1.
     */
    private static int databaseVersion = 1;
    public static final String DATABASE_NAME = "tpvfullcarga.db";
    /**
     * Static accessor for the schema version paired with DATABASE_NAME.
     */
    public static final int getDatabaseVersion() {
        return databaseVersion;
    }

    /**
     * Thirteen statements in creation order: the eleven tables first, then the two views that
     * select from menulineas, operacionmenulinea, parfijos and parvariables, so those tables
     * already exist when each view is defined.
     */
    public static final String[] SQL_CREATE_TABLE_ARRAY = {
            ParametrosFijosEntry.CREATE_TABLE,
            ParametrosVariablesEntry.CREATE_TABLE,
            FormatosEntry.CREATE_TABLE,
            ParametrosFormatoEntry.CREATE_TABLE,
            MenuLineasEntry.CREATE_TABLE,
            OperacionMenuLineaEntry.CREATE_TABLE,
            ParametrosOperacionEntry.CREATE_TABLE,
            ContadoresEntry.CREATE_TABLE,
            LogosEntry.CREATE_TABLE,
            TransaccionesEntry.CREATE_TABLE,
            SettingsEntry.CREATE_TABLE,
            VistaMenuLineasOperacionesEntry.CREATE_VIEW,
            VistaParametrosEntry.CREATE_VIEW
    };

    /**
     * Mirror of the creation list: the views are dropped first, then the tables from last created
     * to first; every statement uses IF EXISTS, so running the list on a database lacking some
     * objects skips them instead of failing.
     */
    public static final String[] SQL_DELETE_TABLE_ARRAY = {
            VistaParametrosEntry.DELETE_VIEW,
            VistaMenuLineasOperacionesEntry.DELETE_VIEW,
            SettingsEntry.DELETE_TABLE,
            TransaccionesEntry.DELETE_TABLE,
            LogosEntry.DELETE_TABLE,
            ContadoresEntry.DELETE_TABLE,
            ParametrosOperacionEntry.DELETE_TABLE,
            OperacionMenuLineaEntry.DELETE_TABLE,
            MenuLineasEntry.DELETE_TABLE,
            ParametrosFormatoEntry.DELETE_TABLE,
            FormatosEntry.DELETE_TABLE,
            ParametrosVariablesEntry.DELETE_TABLE,
            ParametrosFijosEntry.DELETE_TABLE
    };

    /* Tablas versionadas del menú.
     Formato: pares {tabla, columna de versión} */
    public static final String[][] TABLAS_MENU_VERSIONADAS = {
            {FormatosEntry.TABLE_NAME, FormatosEntry.KEY_VERSION_ID},
            {MenuLineasEntry.TABLE_NAME, MenuLineasEntry.KEY_VERSION_ID},
            {OperacionMenuLineaEntry.TABLE_NAME, OperacionMenuLineaEntry.KEY_VERSION_ID},
            {ParametrosFijosEntry.TABLE_NAME, ParametrosFijosEntry.KEY_VERSION_ID},
            {ParametrosFormatoEntry.TABLE_NAME, ParametrosFormatoEntry.KEY_VERSION_ID},
            {ParametrosOperacionEntry.TABLE_NAME, ParametrosOperacionEntry.KEY_VERSION_ID},
            {ParametrosVariablesEntry.TABLE_NAME, ParametrosVariablesEntry.KEY_VERSION_ID}
    };

    /**
     * Column indices into each pair of TABLAS_MENU_VERSIONADAS; for example
     * TABLAS_MENU_VERSIONADAS[1][IDX_TABLE_NAME_TB_VERSIONADA] is "menulineas" and
     * TABLAS_MENU_VERSIONADAS[1][IDX_VERSION_ID_TB_VERSIONADA] is "version".
     */
    public static final int IDX_TABLE_NAME_TB_VERSIONADA = 0;
    /**
     * Every pair currently holds the same version column name "version", but callers should read
     * it through this index rather than assume it.
     */
    public static final int IDX_VERSION_ID_TB_VERSIONADA = 1;

    /* Inner class that defines the table contents */
    public static abstract class ParametrosFijosEntry implements BaseColumns {
        public static final String TABLE_NAME = "parfijos";
        /**
         * Alias for BaseColumns._ID ("_id"), the INTEGER PRIMARY KEY row id.
         */
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_CLAVE = "clave";
        public static final String KEY_VALOR = "valor";

        /**
         * Expands to "CREATE TABLE parfijos (_id INTEGER PRIMARY KEY,version INTEGER NOT
         * NULL,clave TEXT NOT NULL,valor TEXT NOT NULL, UNIQUE(version,clave) ON CONFLICT REPLACE
         * )"; inserting clave "A" twice under version 3 leaves only the second row.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CLAVE + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_VALOR + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_CLAVE + ")" + ON_CONFLICT_REPLACE +
                        " )";

        /**
         * Produces "version ASC ,clave ASC ", ordering by menu version and then by key within it.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_CLAVE + " ASC ";

        /**
         * Projection in cursor column order: index 0 is _id, 1 version, 2 clave, 3 valor.
         */
        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_CLAVE, KEY_VALOR};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Holds the text "null" from the outer NULL constant, the same value in every entry class.
         */
        public static final String KEY_NULLABLE = NULL;

        /**
         * Private constructor plus abstract keeps this a constant holder that is never
         * instantiated.
         */
        private ParametrosFijosEntry() {
        }
    }

    /**
     * Same four columns and unique (version, clave) rule as parfijos, stored in a separate table;
     * vwparametros merges both.
     */
    public static abstract class ParametrosVariablesEntry implements BaseColumns {
        public static final String TABLE_NAME = "parvariables";
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_CLAVE = "clave";
        public static final String KEY_VALOR = "valor";

        /**
         * Expands like the parfijos statement with table name parvariables; a repeated (version,
         * clave) replaces the earlier row.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CLAVE + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_VALOR + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_CLAVE + ")" + ON_CONFLICT_REPLACE +
                        " )";

        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_CLAVE + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_CLAVE, KEY_VALOR};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private ParametrosVariablesEntry() {
        }
    }

    /**
     * Format codes per menu version; each codigo appears once per version and carries one tipo.
     */
    public static abstract class FormatosEntry implements BaseColumns {
        public static final String TABLE_NAME = "formatos";
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_CODIGO = "codigo";
        public static final String KEY_TIPO = "tipo";

        /**
         * Unique key is (version, codigo) with REPLACE, so reloading a format code in the same
         * version overwrites its tipo.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CODIGO + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_TIPO + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_CODIGO + ")" + ON_CONFLICT_REPLACE +
                        " )";

        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_CODIGO + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_CODIGO, KEY_TIPO};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private FormatosEntry() {
        }
    }

    /**
     * Ordered values for a format: one format code can have many rows in a version, one per orden.
     */
    public static abstract class ParametrosFormatoEntry implements BaseColumns {
        public static final String TABLE_NAME = "parametrosformato";
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_CODIGO = "codigo";
        public static final String KEY_ORDEN = "orden";
        public static final String KEY_VALOR = "valor";

        /**
         * Unique key spans (version, codigo, orden); for example version 2, codigo "F1", orden 0
         * and orden 1 are distinct rows, while a second orden 1 replaces the first.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CODIGO + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_ORDEN + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_VALOR + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_CODIGO + COMMA_SEP + KEY_ORDEN + ")" + ON_CONFLICT_REPLACE +
                        " )";

        /**
         * Sorting by version, then codigo, then orden returns each format's values in their stored
         * order.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_CODIGO + " ASC " +
                COMMA_SEP +
                KEY_ORDEN + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_CODIGO, KEY_ORDEN, KEY_VALOR};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private ParametrosFormatoEntry() {
        }
    }

    /**
     * Menu lines per version, keyed by the mlnivel text; operacionmenulinea and paroperacion refer
     * back to a line through the same version and mlnivel values.
     */
    public static abstract class MenuLineasEntry implements BaseColumns {
        public static final String TABLE_NAME = "menulineas";
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_ML_NIVEL = "mlnivel";
        public static final String KEY_LINEA_FINAL = "lineafinal";
        public static final String KEY_PROCOD = "procod";
        public static final String KEY_DESCRIPCION = "descripcion";
        public static final String KEY_FLAGS = "flags";
        public static final String KEY_MINIMO = "minimo";
        public static final String KEY_MAXIMO = "maximo";
        public static final String KEY_INCREMENTO = "incremento";
        public static final String KEY_LOGO_ID = "logoid";

        /**
         * version, mlnivel, lineafinal and descripcion are NOT NULL; procod, flags, minimo,
         * maximo, incremento and logoid may be null, so readers must check those cursor columns
         * for null. Unique key (version, mlnivel) with REPLACE.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_ML_NIVEL + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_LINEA_FINAL + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_PROCOD + TEXT_TYPE +
                        COMMA_SEP + KEY_DESCRIPCION + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_FLAGS + TEXT_TYPE +
                        COMMA_SEP + KEY_MINIMO + INTEGER_TYPE +
                        COMMA_SEP + KEY_MAXIMO + INTEGER_TYPE +
                        COMMA_SEP + KEY_INCREMENTO + INTEGER_TYPE +
                        COMMA_SEP + KEY_LOGO_ID + TEXT_TYPE +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_ML_NIVEL + ")" + ON_CONFLICT_REPLACE +
                        " )";

        /**
         * Orders lines by version, then by mlnivel compared as TEXT, so "10" sorts before "9".
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_ML_NIVEL + " ASC ";

        /**
         * Eleven-column projection in table order; VistaMenuLineasOperacionesEntry.KEY_ARRAY
         * repeats it and appends opsbitmap.
         */
        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_ML_NIVEL, KEY_LINEA_FINAL, KEY_PROCOD,
                KEY_DESCRIPCION, KEY_FLAGS, KEY_MINIMO, KEY_MAXIMO, KEY_INCREMENTO, KEY_LOGO_ID};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private MenuLineasEntry() {
        }
    }

    /**
     * Operations attached to a menu line, linked by version and mlnivel rather than by _id.
     */
    public static abstract class OperacionMenuLineaEntry implements BaseColumns {
        public static final String TABLE_NAME = "operacionmenulinea";
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_ML_NIVEL = "mlnivel";
        /**
         * The codes 'X', 'D' and 'V' in this column are the ones counted by the opsbitmap column
         * of vwmenulineasops; other codes add 0 there.
         */
        public static final String KEY_CODIGO_OPER = "codigooper";
        public static final String KEY_LITERAL = "literal";
        public static final String KEY_TICKET = "ticket";

        /**
         * Unique key (version, mlnivel, codigooper) with REPLACE, so a menu line holds each
         * operation code at most once per version.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_ML_NIVEL + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CODIGO_OPER + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_LITERAL + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_TICKET + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_ML_NIVEL + COMMA_SEP + KEY_CODIGO_OPER + ")" + ON_CONFLICT_REPLACE +
                        " )";

        /**
         * Sort by version, then line, then operation code, grouping all operations of a line
         * together.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_ML_NIVEL + " ASC " +
                COMMA_SEP +
                KEY_CODIGO_OPER + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_ML_NIVEL, KEY_CODIGO_OPER, KEY_LITERAL, KEY_TICKET};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private OperacionMenuLineaEntry() {
        }
    }

    /**
     * Ordered parameters of one operation on one menu line, identified by version, mlnivel and
     * codigooper plus the orden position.
     */
    public static abstract class ParametrosOperacionEntry implements BaseColumns {
        public static final String TABLE_NAME = "paroperacion";
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = "version";
        public static final String KEY_ML_NIVEL = "mlnivel";
        public static final String KEY_CODIGO_OPER = "codigooper";
        public static final String KEY_ORDEN = "orden";
        public static final String KEY_LITERAL = "literal";
        public static final String KEY_FORMATO = "formato";

        /**
         * All seven columns are NOT NULL; the four-column unique key (version, mlnivel,
         * codigooper, orden) with REPLACE lets a reload overwrite a parameter at a given position.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_VERSION_ID + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_ML_NIVEL + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CODIGO_OPER + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_ORDEN + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_LITERAL + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_FORMATO + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + UNIQUE + "(" + KEY_VERSION_ID + COMMA_SEP + KEY_ML_NIVEL + COMMA_SEP + KEY_CODIGO_OPER + COMMA_SEP + KEY_ORDEN + ")" + ON_CONFLICT_REPLACE +
                        " )";

        /**
         * Four-level sort so each operation's parameters come back consecutively in ascending
         * orden.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_ML_NIVEL + " ASC " +
                COMMA_SEP +
                KEY_CODIGO_OPER + " ASC " +
                COMMA_SEP +
                KEY_ORDEN + " ASC ";

        /**
         * Projection with orden at index 4, literal at 5 and formato at 6.
         */
        public static final String[] KEY_ARRAY = {_ID, KEY_VERSION_ID, KEY_ML_NIVEL, KEY_CODIGO_OPER, KEY_ORDEN, KEY_LITERAL, KEY_FORMATO};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private ParametrosOperacionEntry() {
        }
    }

    /**
     * Named integer counters, one row per counter name; not versioned and not listed in
     * TABLAS_MENU_VERSIONADAS.
     */
    public static abstract class ContadoresEntry implements BaseColumns {
        public static final String TABLE_NAME = "contadores";
        public static final String KEY_ID = _ID;
        public static final String KEY_ID_CONTADOR = "idcontador";
        public static final String KEY_CONTADOR = "contador";

        /**
         * These three counter names are the same strings as SettingsEntry's VERSION_MENU, TURNO
         * and STAN setting keys.
         */
        public static final String ID_CONTADOR_VERSION_MENU = "VERSION_MENU";
        public static final String ID_CONTADOR_TURNO = "TURNO";
        public static final String ID_CONTADOR_STAN = "STAN";

        /**
         * Upper bound paired with each counter name in ID_CONTADORES_ARRAY.
         */
        public static final int MAX_CONTADOR = 999999;

        /**
         * idcontador is UNIQUE without an ON CONFLICT clause, so inserting an existing counter
         * name fails instead of replacing; contador is NOT NULL.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_ID_CONTADOR + TEXT_TYPE + UNIQUE +
                        COMMA_SEP + KEY_CONTADOR + INTEGER_TYPE + NOT_NULL +
                        " )";

        /**
         * Sorts by counter value, not by name.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_CONTADOR + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_ID_CONTADOR, KEY_CONTADOR};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        /**
         * Pairs {counter name, "999999"}: the bound is stored as text via String.valueOf, so a
         * reader must parse it back to an int.
         */
        public static final String[][] ID_CONTADORES_ARRAY = {
                {ID_CONTADOR_VERSION_MENU, String.valueOf(MAX_CONTADOR)},
                {ID_CONTADOR_TURNO, String.valueOf(MAX_CONTADOR)},
                {ID_CONTADOR_STAN, String.valueOf(MAX_CONTADOR)}
        };

        private ContadoresEntry() {
        }
    }

    /**
     * Logo images keyed by logoid, the same column name that menulineas uses to reference a logo.
     */
    public static abstract class LogosEntry implements BaseColumns {
        public static final String TABLE_NAME = "logos";
        public static final String KEY_ID = _ID;
        public static final String KEY_LOGO_ID = "logoid";
        public static final String KEY_IMAGEN = "imagen";

        /**
         * logoid is NOT NULL UNIQUE with no ON CONFLICT clause, so a second insert of the same
         * logoid fails; imagen is a required BLOB.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_LOGO_ID + TEXT_TYPE + NOT_NULL + UNIQUE +
                        COMMA_SEP + KEY_IMAGEN + BLOB_TYPE + NOT_NULL +
                        " )";

        public static final String DEFAULT_SORT_ORDER = KEY_LOGO_ID + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_LOGO_ID, KEY_IMAGEN};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private LogosEntry() {
        }
    }

    /**
     * Transaction history; unlike the menu tables it has no version column and no REPLACE conflict
     * rule.
     */
    public static abstract class TransaccionesEntry implements BaseColumns {
        public static final String TABLE_NAME = "transacciones";
        public static final String KEY_ID = _ID;
        public static final String KEY_FECHA = "fecha";
        public static final String KEY_CODIGO_OPER = "codigooper";
        public static final String KEY_PROCOD = "procod";
        public static final String KEY_DESC_MENU = "descmenu";
        public static final String KEY_IMPORTE = "importe";
        public static final String KEY_MONEDA = "moneda";
        public static final String KEY_IMPORTE_ORIGEN = "importeorigen";
        public static final String KEY_FEE = "fee";
        public static final String KEY_STAN = "stan";
        public static final String KEY_TURNO = "turno";
        public static final String KEY_REF_LOCAL = "reflocal";
        public static final String KEY_REF_REMOTA = "refremota";
        public static final String KEY_REF_CLIENTE = "refcliente";
        public static final String KEY_DESC_PRODUCTO = "descproducto";
        public static final String KEY_CONTABILIZAR = "contabilizar";
        public static final String KEY_SINCRONIZADA = "sincronizada";

        /**
         * stan is NOT NULL UNIQUE without a conflict clause, so storing a second transaction with
         * an existing stan fails; importe, moneda, importeorigen, fee and the reference and
         * product columns may be null.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_FECHA + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CODIGO_OPER + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_PROCOD + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_DESC_MENU + TEXT_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_IMPORTE + INTEGER_TYPE +
                        COMMA_SEP + KEY_STAN + INTEGER_TYPE + NOT_NULL + UNIQUE +
                        COMMA_SEP + KEY_TURNO + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_CONTABILIZAR + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_SINCRONIZADA + INTEGER_TYPE + NOT_NULL +
                        COMMA_SEP + KEY_MONEDA + TEXT_TYPE +
                        COMMA_SEP + KEY_IMPORTE_ORIGEN + INTEGER_TYPE +
                        COMMA_SEP + KEY_FEE + INTEGER_TYPE +
                        COMMA_SEP + KEY_REF_LOCAL + TEXT_TYPE +
                        COMMA_SEP + KEY_REF_REMOTA + TEXT_TYPE +
                        COMMA_SEP + KEY_REF_CLIENTE + TEXT_TYPE +
                        COMMA_SEP + KEY_DESC_PRODUCTO + TEXT_TYPE +
                        " )";

        /**
         * Newest shift first, and within a shift the largest fecha first.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_TURNO + " DESC " +
                COMMA_SEP +
                KEY_FECHA + " DESC ";

        /**
         * Projection order differs from the CREATE order (stan sits at index 10 here, turno at
         * 14), so cursor indices must be taken from this array, not from the table definition.
         */
        public static final String[] KEY_ARRAY = {_ID, KEY_FECHA, KEY_CODIGO_OPER, KEY_PROCOD, KEY_DESC_MENU, KEY_IMPORTE,
                KEY_MONEDA, KEY_IMPORTE_ORIGEN, KEY_FEE, KEY_REF_LOCAL, KEY_STAN, KEY_REF_REMOTA, KEY_REF_CLIENTE,
                KEY_DESC_PRODUCTO, KEY_TURNO, KEY_CONTABILIZAR, KEY_SINCRONIZADA};

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        /* PARA CONSULTAS DE RESUMENES */
        public static final String KEY_AS_TOTAL_IMPORTE = "total";
        /**
         * Alias names for summary queries; none of them is a column of the transacciones table.
         */
        public static final String KEY_AS_CUENTA = "cuenta";
        public static final String KEY_AS_DIA = "dia";


        private TransaccionesEntry() {
        }
    }

    /**
     * Generic key/value store where every value is TEXT and each clave occurs once.
     */
    public static abstract class SettingsEntry implements BaseColumns {
        public static final String TABLE_NAME = "settings";
        public static final String KEY_ID = _ID;
        public static final String KEY_CLAVE = "clave";
        public static final String KEY_VALOR = "valor";

        /* IDs de los datos almacenados */
        public static final String ID_SETTING_VERSION_MENU = "VERSION_MENU";
        /**
         * VERSION_MENU, TURNO and STAN reuse the counter names from ContadoresEntry but live in
         * this table.
         */
        public static final String ID_SETTING_TURNO = "TURNO";
        public static final String ID_SETTING_STAN = "STAN";
        public static final String ID_SETTING_INICIALIZADO = "INICIALIZADO";
        public static final String ID_SETTING_SINCRONIZADO = "SINCRONIZADO";
        public static final String ID_SETTING_COD_TPV = "CODIGO_TPV";
        public static final String ID_SETTING_SERIAL_TPV = "SERIAL_TPV";
        public static final String ID_SETTING_PAIS = "PAIS";
        public static final String ID_SETTING_CONN_TIMEOUT = "CONNECT_TIMEOUT";
        public static final String ID_SETTING_RESP_TIMEOUT = "RESPONSE_TIMEOUT";
        public static final String ID_SETTING_ID_CLAVE = "ID_CLAVE";
        public static final String ID_SETTING_IPEK = "IPEK";
        public static final String ID_SETTING_MAIN_SERVER_IP = "MAIN_SERVER_IP";
        public static final String ID_SETTING_MAIN_SERVER_PORT = "MAIN_SERVER_PORT";
        public static final String ID_SETTING_ALT_SERVER_IP = "ALT_SERVER_IP";
        public static final String ID_SETTING_ALT_SERVER_PORT = "ALT_SERVER_PORT";
        public static final String ID_SETTING_USUARIO = "USUARIO";
        public static final String ID_SETTING_CAMPO_ENTRADA_FONTSIZE = "CAMPO_ENTRADA_FONTSIZE";
        public static final String ID_SETTING_SIMBOLO_DECIMAL = "SIMBOLO_DECIMAL";
        public static final String ID_SETTING_SIMBOLO_MILES = "SIMBOLO_MILES";
        public static final String ID_SETTING_SIMBOLO_MONEDA = "SIMBOLO_MONEDA";
        public static final String ID_SETTING_POSICION_DIVISA_DELANTE = "POSICION_DIVISA_DELANTE";
        public static final String ID_SETTING_REINTENTOS = "REINTENTOS";
        public static final String ID_SETTING_YEAR = "YEAR";
        public static final String ID_SETTING_DECIMALES = "DECIMALES";
        public static final String ID_SETTING_INDEX = "INDEX";
        public static final String ID_SETTING_IDIOMA = "IDIOMA";
        public static final String ID_SETTING_SALDO = "SALDO";
        public static final String ID_SETTING_FECHA_INICIO_TURNO = "FECHA_INICIO_TURNO";
        public static final String ID_SETTING_STAN_SYN = "SYN_STAN";
        public static final String ID_SETTING_PROCOD_SYN = "SYN_PROCOD";
        public static final String ID_SETTING_OPERACION_SYN = "SYN_OPERACION";
        public static final String ID_SETTING_DISCONNECT_TIMEOUT = "DISCONNECT_TIMEOUT";

        /**
         * clave is NOT NULL UNIQUE without a conflict clause, so inserting an existing key fails;
         * changing a value needs an update.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        " (" + _ID + INTEGER_TYPE + PRIMARY_KEY +
                        COMMA_SEP + KEY_CLAVE + TEXT_TYPE + NOT_NULL + UNIQUE +
                        COMMA_SEP + KEY_VALOR + TEXT_TYPE + NOT_NULL +
                        " )";

        /**
         * Alphabetical by key.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_CLAVE + " ASC ";

        public static final String[] KEY_ARRAY = {_ID, KEY_CLAVE, KEY_VALOR};

        /**
         * Pairs {clave, default valor}; numbers and booleans are stored as text, for example "15"
         * or "false", and need parsing. The array is built once at class initialization: the
         * server entries take whatever Settings returns at that moment, and FECHA_INICIO_TURNO
         * holds the class-load time in milliseconds from Date.getTime(), not the time a row is
         * inserted.
         */
        public static final String[][] ID_SETTINGS_ARRAY = {
                {ID_SETTING_VERSION_MENU, "0"},
                {ID_SETTING_TURNO, "1"},
                {ID_SETTING_STAN, "0"},
                {ID_SETTING_INICIALIZADO, "false"},
                {ID_SETTING_SINCRONIZADO, "true"},
                {ID_SETTING_COD_TPV, "99999999"},
                {ID_SETTING_SERIAL_TPV, ""},
                {ID_SETTING_PAIS, ""},
                {ID_SETTING_CONN_TIMEOUT, "15"},
                {ID_SETTING_RESP_TIMEOUT, "60"},
                {ID_SETTING_ID_CLAVE, "1" },
                {ID_SETTING_MAIN_SERVER_IP, Settings.getMainServerIP()},
                {ID_SETTING_MAIN_SERVER_PORT, String.valueOf(Settings.getMainServerPort())},
                {ID_SETTING_ALT_SERVER_IP, Settings.getMainServerIP()},
                {ID_SETTING_ALT_SERVER_PORT, String.valueOf(Settings.getMainServerPort())},
                {ID_SETTING_IPEK, "" },
                {ID_SETTING_USUARIO, "    " },
                {ID_SETTING_CAMPO_ENTRADA_FONTSIZE, "21" },
                {ID_SETTING_SIMBOLO_DECIMAL, ","},
                {ID_SETTING_SIMBOLO_MILES, "."},
                {ID_SETTING_SIMBOLO_MONEDA, ""},
                {ID_SETTING_POSICION_DIVISA_DELANTE, "1"},
                {ID_SETTING_REINTENTOS, "3"},
                {ID_SETTING_YEAR, "0"},
                {ID_SETTING_DECIMALES, "2"},
                {ID_SETTING_INDEX, ""},
                {ID_SETTING_IDIOMA, ""},
                {ID_SETTING_SALDO, "0"},
                {ID_SETTING_FECHA_INICIO_TURNO, String.valueOf(new Date().getTime())},
                {ID_SETTING_STAN_SYN, ""},
                {ID_SETTING_PROCOD_SYN, ""},
                {ID_SETTING_OPERACION_SYN, ""},
                {ID_SETTING_DISCONNECT_TIMEOUT, "3000000"}
        };


        /**
         * Drops only this table; the seed array above is not touched.
         */
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String KEY_NULLABLE = NULL;

        private SettingsEntry() {
        }
    }

    /**
     * Read-only view over both parameter tables; it does not implement BaseColumns and has no _id
     * column.
     */
    public static abstract class VistaParametrosEntry {

        /**
         * The view selects version, clave and valor from parfijos (alias A) and from parvariables
         * (alias B) and combines them with UNION, which removes rows identical in all three
         * columns; a key present in both tables with different values appears twice.
         */
        public static final String VIEW_NAME = "vwparametros";

        /**
         * Three-column projection matching the view's output names.
         */
        public static final String[] KEY_ARRAY = {ParametrosFijosEntry.KEY_VERSION_ID,
                ParametrosFijosEntry.KEY_CLAVE, ParametrosFijosEntry.KEY_VALOR};

        /**
         * These reuse the parfijos column names because the view's AS aliases give its output
         * columns exactly those names.
         */
        public static final String KEY_VERSION_ID = ParametrosFijosEntry.KEY_VERSION_ID;
        public static final String KEY_CLAVE = ParametrosFijosEntry.KEY_CLAVE;
        public static final String KEY_VALOR = ParametrosFijosEntry.KEY_VALOR;

        /* Unión de parámetros fijos (alias A) y variables (alias B) */
        public static final String CREATE_VIEW =
                "CREATE VIEW " + VIEW_NAME + AS +
                        SELECT +
                        "A." + KEY_VERSION_ID + AS + KEY_VERSION_ID +
                        COMMA_SEP + "A." + ParametrosFijosEntry.KEY_CLAVE + AS + ParametrosFijosEntry.KEY_CLAVE +
                        COMMA_SEP + "A." + ParametrosFijosEntry.KEY_VALOR + AS + ParametrosFijosEntry.KEY_VALOR +
                        FROM + ParametrosFijosEntry.TABLE_NAME + " A " +
                        UNION +
                        SELECT +
                        "B." + KEY_VERSION_ID + AS + KEY_VERSION_ID +
                        COMMA_SEP + "B." + ParametrosVariablesEntry.KEY_CLAVE + AS + ParametrosVariablesEntry.KEY_CLAVE +
                        COMMA_SEP + "B." + ParametrosVariablesEntry.KEY_VALOR + AS + ParametrosVariablesEntry.KEY_VALOR +
                        FROM + ParametrosVariablesEntry.TABLE_NAME + " B ";

        /**
         * Same version-then-key order as the underlying tables.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_CLAVE + " ASC ";

        /**
         * Listed first in SQL_DELETE_TABLE_ARRAY so the view is removed before its source tables.
         */
        public static final String DELETE_VIEW = "DROP VIEW IF EXISTS " + VIEW_NAME;

        public static final String KEY_NULLABLE = NULL;

        private VistaParametrosEntry() {
        }
    }

    /**
     * View of each menu line with an extra opsbitmap column: menulineas (A) is LEFT JOINed to
     * operacionmenulinea (B) on both mlnivel and version, then grouped by every column of A so
     * there is one row per line.
     */
    public static abstract class VistaMenuLineasOperacionesEntry implements BaseColumns  {

        public static final String VIEW_NAME = "vwmenulineasops";

        /**
         * Twelve columns: the eleven menulineas columns in table order followed by opsbitmap at
         * index 11.
         */
        public static final String[] KEY_ARRAY = {MenuLineasEntry._ID, MenuLineasEntry.KEY_VERSION_ID, MenuLineasEntry.KEY_ML_NIVEL, MenuLineasEntry.KEY_LINEA_FINAL, MenuLineasEntry.KEY_PROCOD,
                MenuLineasEntry.KEY_DESCRIPCION, MenuLineasEntry.KEY_FLAGS, MenuLineasEntry.KEY_MINIMO, MenuLineasEntry.KEY_MAXIMO, MenuLineasEntry.KEY_INCREMENTO, MenuLineasEntry.KEY_LOGO_ID,
                VistaMenuLineasOperacionesEntry.KEY_OPS_BITMAP};

        /**
         * The view exposes A._id under the name _id, so this alias names a real column of the
         * view.
         */
        public static final String KEY_ID = _ID;
        public static final String KEY_VERSION_ID = MenuLineasEntry.KEY_VERSION_ID;
        public static final String KEY_ML_NIVEL = MenuLineasEntry.KEY_ML_NIVEL;
        public static final String KEY_LINEA_FINAL = MenuLineasEntry.KEY_LINEA_FINAL;
        public static final String KEY_PROCOD = MenuLineasEntry.KEY_PROCOD;
        public static final String KEY_DESCRIPCION = MenuLineasEntry.KEY_DESCRIPCION;
        public static final String KEY_FLAGS = MenuLineasEntry.KEY_FLAGS;
        public static final String KEY_MINIMO = MenuLineasEntry.KEY_MINIMO;
        public static final String KEY_MAXIMO = MenuLineasEntry.KEY_MAXIMO;
        public static final String KEY_INCREMENTO = MenuLineasEntry.KEY_INCREMENTO;
        public static final String KEY_LOGO_ID = MenuLineasEntry.KEY_LOGO_ID;
        public static final String KEY_OPS_BITMAP = "opsbitmap";  /* Suma de las operaciones asociadas X (100) D (10) V (1) */

        /**
         * Decimal weights kept as SQL literal text; each operation code sets its own decimal digit
         * of the sum.
         */
        private static final String BITMAP_X = "100";
        private static final String BITMAP_D = "10";
        private static final String BITMAP_V = "1";

        /**
         * Sums a weight per joined operation row: a line with X and V gives 100 + 1 = 101, D alone
         * gives 10. A line with no operations still yields one joined row whose B columns are
         * null; the CASE falls to ELSE 0 and the sum is 0. Because (version, mlnivel, codigooper)
         * is unique, each digit is 0 or 1.
         */
        private static final String CASE_OPERACION_BITMAP = "SUM ( CASE " + "B" +
                "." + OperacionMenuLineaEntry.KEY_CODIGO_OPER + " WHEN 'X' THEN " +
                BITMAP_X + " " +
                " WHEN 'D' THEN " +
                BITMAP_D + " " +
                " WHEN 'V' THEN " +
                BITMAP_V + " " +
                " ELSE 0 " +
                " END ) ";

        /* menulineas (alias A) unida a operacionmenulinea (alias B) */
        public static final String CREATE_VIEW =
                "CREATE VIEW " + VIEW_NAME + AS +
                        SELECT +
                        "A." + MenuLineasEntry._ID + AS + MenuLineasEntry._ID +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_VERSION_ID + AS + MenuLineasEntry.KEY_VERSION_ID + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_ML_NIVEL + AS + MenuLineasEntry.KEY_ML_NIVEL + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_LINEA_FINAL + AS + MenuLineasEntry.KEY_LINEA_FINAL + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_PROCOD + AS + MenuLineasEntry.KEY_PROCOD + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_DESCRIPCION + AS + MenuLineasEntry.KEY_DESCRIPCION + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_FLAGS + AS + MenuLineasEntry.KEY_FLAGS + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_MINIMO + AS + MenuLineasEntry.KEY_MINIMO + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_MAXIMO + AS + MenuLineasEntry.KEY_MAXIMO + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_INCREMENTO + AS + MenuLineasEntry.KEY_INCREMENTO + /* evitar ambiguedad */
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_LOGO_ID + AS + MenuLineasEntry.KEY_LOGO_ID + /* evitar ambiguedad */
                        COMMA_SEP + CASE_OPERACION_BITMAP + AS + KEY_OPS_BITMAP +
                        FROM + MenuLineasEntry.TABLE_NAME + " A " +
                        " LEFT JOIN " + OperacionMenuLineaEntry.TABLE_NAME + " B " +
                        " ON " + "A." + MenuLineasEntry.KEY_ML_NIVEL + " = " +
                        "B." + OperacionMenuLineaEntry.KEY_ML_NIVEL +
                        " AND " + "A." + MenuLineasEntry.KEY_VERSION_ID + " = " +
                        "B." + OperacionMenuLineaEntry.KEY_VERSION_ID +
                        " GROUP BY " +
                        "A." + MenuLineasEntry._ID +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_VERSION_ID +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_ML_NIVEL +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_LINEA_FINAL +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_PROCOD +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_DESCRIPCION +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_FLAGS +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_MINIMO +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_MAXIMO +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_INCREMENTO +
                        COMMA_SEP + "A." + MenuLineasEntry.KEY_LOGO_ID;

        /**
         * Orders by version and by mlnivel as text, the same order as MenuLineasEntry.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_VERSION_ID + " ASC " +
                COMMA_SEP +
                KEY_ML_NIVEL + " ASC ";

        /**
         * Dropped before menulineas and operacionmenulinea in SQL_DELETE_TABLE_ARRAY.
         */
        public static final String DELETE_VIEW = "DROP VIEW IF EXISTS " + VIEW_NAME;

        public static final String KEY_NULLABLE = NULL;

        /**
         * Private constructor on an abstract class: this view entry only carries constants.
         */
        private VistaMenuLineasOperacionesEntry() {
        }
    }
}
