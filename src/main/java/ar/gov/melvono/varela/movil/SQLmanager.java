/*
 * Opens the app's local SQLite database, named FVmovil, and keeps its schema current. On a fresh
 * install the helper's onCreate builds every table at the latest layout in one pass. On a device
 * whose stored schema version is lower than DATABASE_VERSION, onUpgrade replays a chain of
 * fall-through switch steps, starting at the stored version and running every step after it. Both
 * paths must end in the same schema, so a table or column added in onUpgrade needs the matching
 * change in onCreate. Both methods write each statement into the shared sql field and then run it.
 */
package ar.gov.melvono.varela.movil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The framework calls onCreate or onUpgrade the first time the database is opened for reading or
 * writing, not when the constructor runs.
 */
public class SQLmanager extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper stores this number in the database file, and raising it makes onUpgrade run
     * with the stored value as oldVersion. The last upgrade label is 33, so a device at 33 gains
     * CLIMAVARELA.nivelarroyo on reaching 34.
     */
    private static final int DATABASE_VERSION = 34;
    private static final String DATABASE_NAME = "FVmovil";
    /**
     * Scratch text for the current statement, overwritten before every execSQL; no step reads what
     * a previous step left in it.
     */
    private String sql = "";

    /**
     * Context passed to the constructor, kept on the instance alongside the one handed to the
     * superclass.
     */
    private Context Ctx;

    /**
     * Passes the fixed name and version to the superclass; a null factory makes queries use the
     * default cursor type.
     */
    public SQLmanager(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);

        Ctx = context;
    }

    /**
     * Runs only when the database file does not yet exist, so it writes the complete current
     * layout directly instead of replaying the upgrade steps; IF NOT EXISTS makes each table
     * statement do nothing when that table is already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db){

        try {
            // The backticks around farbarrio are an identifier quote that SQLite accepts; this is
            // the same column that step 1 of onUpgrade adds.
            sql = "CREATE TABLE IF NOT EXISTS FARMACIAS(id_farmacia INTEGER PRIMARY KEY, " +
                    "farnombre TEXT, fardireccion TEXT,`farbarrio` TEXT, fartelefono TEXT, farlatitud TEXT,   " +
                    "farlongitud TEXT)";
            db.execSQL(sql);

            // FARMACIASTURNO ties a date to a pharmacy through id_farmacia, the same name as the
            // FARMACIAS key.
            sql = "CREATE TABLE IF NOT EXISTS FARMACIASTURNO(id_farturno INTEGER PRIMARY KEY, " +
                    "id_farmacia INTEGER, ftufecha DATE)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS NOTICIAS(id_noticia INTEGER PRIMARY KEY, " +
                    "nottipo TEXT, id_noticiaseccion INTEGER, nottitulo TEXT, notsubtitulo TEXT, " +
                    "notdescripcion TEXT,  notimgpreviu TEXT, notlatitud TEXT, notlongitud TEXT, " +
                    "notfecalta DATETIME,  notvideo TEXT, notnomvideo TEXT, notduracion TEXT, " +
                    "notfecsincro DATETIME)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS NOTICIASECCIONES(id_noticiaseccion INTEGER PRIMARY KEY, " +
                    "nsetitulo TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS TELEFONOS(id_telefono INTEGER PRIMARY KEY, " +
                    "id_entidad INTEGER, teldescripcion TEXT, teldireccion TEXT, teltelefono1 TEXT, " +
                    "teltelefono2 TEXT, telbarrio TEXT, tellatitud TEXT, tellongitud TEXT, telobservaciones TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS TELEFONOSENTIDADES(id_entidad INTEGER PRIMARY KEY, " +
                    "id_entidadpadre INTEGER, entdescripcion TEXT)";
            db.execSQL(sql);

            // TRAMITESCATE forms a tree: each row points at its parent through id_tramitecatepadre
            // and carries a level number in tcanivel, and TRAMITES rows attach to it by
            // id_tramitecate.
            sql = "CREATE TABLE IF NOT EXISTS TRAMITESCATE(id_tramitecate INTEGER PRIMARY KEY," +
                    "id_tramitecatepadre INTEGER," +
                    "tcanivel INTEGER, " +
                    "tcadescripcion TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS TRAMITES(id_tramite INTEGER PRIMARY KEY," +
                    "id_tramitecate INTEGER, " +
                    "tratitulo TEXT, " +
                    "tratexto TEXT, " +
                    "tralink TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS TRANSPORTE(id_transporte INTEGER PRIMARY KEY," +
                    "tratitulo TEXT, " +
                    "tratexto TEXT, " +
                    "tralink TEXT, " +
                    "trarecorrido TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS TRANSPORTERECORRIDO(id_transreco INTEGER PRIMARY KEY," +
                    "id_transporte INTEGER," +
                    "treidaovuelta TEXT, " +
                    "tredescripcion TEXT, " +
                    "trecoordenadas TEXT, " +
                    "treorden INTEGER)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS REGISTRO(id_registro INTEGER PRIMARY KEY, " +
                    "regdocumento INTEGER, regnombre TEXT,regapellido TEXT, reggenero TEXT, " +
                    "regfecnac DATE, regemail TEXT, regtelmovil TEXT,regtelfijo TEXT, " +
                    "regdireccion TEXT, regaltura INTEGER, regpiso TEXT, regdepartamento TEXT," +
                    "regentrecalles TEXT, id_barrio INTEGER, regfoto TEXT, regpartida INTEGER, reglegajo INTEGER, regcodigoweb INTEGER, regadmin TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS RECLAMOS(id_reclamo INTEGER PRIMARY KEY, " +
                    "id_tiporeclamo INTEGER,recdireccion TEXT, id_barrio INTEGER, " +
                    "recdescripcion TEXT, reclatitud TEXT,reclongitud TEXT, recimagen TEXT, " +
                    "id_callcenter INTEGER, recestado TEXT, recfecestado DATETIME, recfecalta DATETIME )";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS RECLAMOSTIPO(id_tiporeclamo INTEGER PRIMARY KEY, " +
                    "tredescripcion TEXT, trefecbaja DATETIME )";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS BARRIOS(id_barrio INTEGER PRIMARY KEY, " +
                    "bardescripcion TEXT, barfecbaja DATETIME )";
            db.execSQL(sql);

            // PARAMETROS, and MODULOS further down, are keyed by a text name, so each name can
            // appear at most once.
            sql = "CREATE TABLE IF NOT EXISTS PARAMETROS(parnombre TEXT PRIMARY KEY, " +
                    "parvalor TEXT)";
            db.execSQL(sql);

            // CLIMAVARELA is keyed by date, which allows one row per day; its layout is the one
            // step 21 of onUpgrade rebuilds, plus nivelarroyo from step 33.
            sql = "CREATE TABLE IF NOT EXISTS CLIMAVARELA(fecha DATE PRIMARY KEY, " +
                    "color TEXT,riesgo TEXT, viento TEXT, precipitacion TEXT, " +
                    "tmin INTEGER, tmax INTEGER,fechorahoy DATETIME, tactual FLOAT, " +
                    "senstermica FLOAT, velviento FLOAT, dirviento TEXT, " +
                    "mmlluvia FLOAT, presion FLOAT, humedad FLOAT, rocio FLOAT, nivelarroyo FLOAT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS VIDEOS(id_video INTEGER PRIMARY KEY, " +
                    "id_refmodulo INTEGER, modulo TEXT,   " +
                    "vidlink TEXT, vidtitulo TEXT, viddescripcion TEXT, vidtag TEXT, " +
                    "vidduracion TEXT, vidfecha DATE)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS IMAGENES(id_imagen INTEGER PRIMARY KEY, " +
                    "id_refmodulo INTEGER,imgmodulo TEXT, imgprincipal TEXT)";
            db.execSQL(sql);

            // Unlike the tables, these indexes have no IF NOT EXISTS, so SQLite rejects them if an
            // index of the same name already exists; the names match those that step 17 of
            // onUpgrade creates.
            sql = "CREATE INDEX imgmodulo ON IMAGENES(imgmodulo)";
            db.execSQL(sql);
            sql = "CREATE INDEX imgprincipal ON IMAGENES(imgprincipal)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS ENCUESTAS(id_encuesta INTEGER PRIMARY KEY, " +
                    "encfecdesde DATE,encfechasta DATE, encnombre TEXT, encyavoto TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS ENCUESTASCONSULTAS(id_encconsulta INTEGER PRIMARY KEY, " +
                    "id_encuesta INTEGER,encconsulta TEXT)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS ENCUESTASITEMS(id_encitem INTEGER PRIMARY KEY, " +
                    "id_encconsulta INTEGER,eitdescripcion TEXT, eitorden INTEGER)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS MODULOS(nommodulo TEXT PRIMARY KEY, cantidad INTEGER)";
            db.execSQL(sql);

            // CULTURA uses the same parent-and-level shape as TRAMITESCATE, and CULTURADET rows
            // attach to it by id_cultura.
            sql = "CREATE TABLE IF NOT EXISTS CULTURA(id_cultura INTEGER PRIMARY KEY,"+
                    "id_culturapadre INTEGER, "+
                    "nivel INTEGER, "+
                    "descripcion TEXT, "+
                    "observacion TEXT)";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS CULTURADET(id_culturadet INTEGER PRIMARY KEY,"+
                    "id_cultura INTEGER, "+
                    "titulo TEXT, "+
                    "texto TEXT, "+
                    "link TEXT, "+
                    "fecalta DATETIME)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS ADJUNTOS(id_adjunto INTEGER PRIMARY KEY,"+
                    "id_referencia INTEGER, "+
                    "nombre TEXT, "+
                    "tamanio TEXT)";
            db.execSQL(sql);


            // SINCRO keeps one sync timestamp per table name; because tabla is the primary key, a
            // second row for the same table is rejected.
            db.execSQL("CREATE TABLE IF NOT EXISTS SINCRO"
                    + "(tabla TEXT PRIMARY KEY NOT NULL, "
                    + "fecha_sincro DATETIME)");

        } catch (Exception e) {
        }
    }

    /**
     * The switch jumps to the label equal to oldVersion and, because no case has a break, falls
     * through every later label to the end. For example, oldVersion 26 adds the NOTICIAS video
     * columns, then runs 29's notfecsincro, then step 30's culture tables and VIDEOS columns, then
     * 33's nivelarroyo. Labels must stay in ascending order and new steps go at the bottom,
     * because later steps alter tables that earlier ones create.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Logs the stored version under Global.TAG, which shows which label the upgrade entered.
        Log.i(Global.TAG, "Ingreso a onUpgrade vers.vieja="+oldVersion);

        switch(oldVersion) {
            case  1:
                // Step 1 adds the column first, then moves SINCRO from a numeric key to a key by
                // table name.
                db.execSQL("ALTER TABLE FARMACIAS ADD COLUMN `farbarrio` TEXT");

                // SINCRO is rebuilt keyed by table name; the old sync date is kept for NOTICIAS
                Cursor cursor = db.rawQuery("SELECT fecha_sincro FROM SINCRO where id_sincro = 1", null);
                // If the old table has no row with id_sincro 1, the NOTICIAS entry falls back to
                // Global.FECHASINCRO_DEFAULT.
                String fechaSincro = cursor.moveToFirst() ? cursor.getString(0) : Global.FECHASINCRO_DEFAULT;
                cursor.close();

                // The date has to be read before this drop, because the old rows are gone
                // afterward.
                db.execSQL("DROP TABLE IF EXISTS SINCRO");
                db.execSQL("CREATE TABLE SINCRO"
                        + "(tabla TEXT PRIMARY KEY NOT NULL, "
                        + "fecha_sincro DATETIME)");
                db.execSQL("INSERT INTO SINCRO(tabla, fecha_sincro) values('NOTICIAS','" + fechaSincro + "')");
            case  2:
                // Creates TRAMITES with a subcategory column. Step 5 later extends it and step 6
                // replaces it, so a device that starts here ends with the TRAMITESCATE layout.
                sql = "CREATE TABLE IF NOT EXISTS TRAMITES(id_tramite INTEGER PRIMARY KEY," +
                        "id_tramitesubcategoria INTEGER, " +
                        "tratitulo TEXT, " +
                        "tratexto TEXT, " +
                        "tralink TEXT)";
                db.execSQL(sql);
            case  4:
                sql = "CREATE TABLE IF NOT EXISTS TRANSPORTE(id_transporte INTEGER PRIMARY KEY," +
                        "tratitulo TEXT, " +
                        "tratexto TEXT, " +
                        "tralink TEXT)";
                db.execSQL(sql);
            case  5:
                sql = "ALTER TABLE TRAMITES ADD COLUMN id_tramitesubsubcategoria INTEGER";
                db.execSQL(sql);
            case  6:
                // Step 6 replaces the earlier category tables with the single TRAMITESCATE tree
                // and recreates TRAMITES and TELEFONOS with their current columns. Dropping the
                // tables discards their stored rows.
                sql = "DROP TABLE TRAMITES";
                db.execSQL(sql);
                sql = "DROP TABLE TRAMITESCATEGORIAS";
                db.execSQL(sql);
                sql = "DROP TABLE TRAMITESSUBCATEGORIAS";
                db.execSQL(sql);
                sql = "DROP TABLE TRAMITESSUBSUBCATEGORIAS";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS TRAMITESCATE(id_tramitecate INTEGER PRIMARY KEY," +
                        "id_tramitecatepadre INTEGER," +
                        "tcanivel INTEGER, " +
                        "tcadescripcion TEXT)";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS TRAMITES(id_tramite INTEGER PRIMARY KEY," +
                        "id_tramitecate INTEGER, " +
                        "tratitulo TEXT, " +
                        "tratexto TEXT, " +
                        "tralink TEXT)";
                db.execSQL(sql);

                sql = "DROP TABLE TELEFONOS";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS TELEFONOS(id_telefono INTEGER PRIMARY KEY, " +
                        "id_entidad INTEGER, teldescripcion TEXT, teldireccion TEXT, teltelefono1 TEXT, " +
                        "teltelefono2 TEXT, telbarrio TEXT, tellatitud TEXT, tellongitud TEXT, telobservaciones TEXT)";
                db.execSQL(sql);

                // Removes the stored sync dates for the two tables that were just emptied, so
                // SINCRO holds no date for them.
                sql = "DELETE FROM SINCRO WHERE tabla = 'TRAMITES'";
                db.execSQL(sql);
                sql = "DELETE FROM SINCRO WHERE tabla = 'TELEFONOS'";
                db.execSQL(sql);

            case  7:
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notimagen INTEGER";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS IMAGENES(id_imagen INTEGER PRIMARY KEY, " +
                        "id_refmodulo INTEGER,imgmodulo TEXT, imgprincipal TEXT)";
                db.execSQL(sql);

            case  8:
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notlatitud TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notlongitud TEXT";
                db.execSQL(sql);

            case  9:
                // Step 9 creates REGISTRO and RECLAMOS with only a few columns. Steps 10, 11, 15,
                // 18, 22 and 25 add the rest with ALTER TABLE, so they depend on this step having
                // run first.
                sql = "CREATE TABLE IF NOT EXISTS REGISTRO(id_registro INTEGER PRIMARY KEY, " +
                        "regnombre TEXT,regapellido TEXT, reggenero TEXT, " +
                        "regfecnac DATE, regemail TEXT )";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS RECLAMOS(id_reclamo INTEGER PRIMARY KEY, " +
                        "id_tiporeclamo INTEGER,recdireccion TEXT, " +
                        "recdescripcion TEXT, recimagen TEXT, recfecalta DATETIME )";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS RECLAMOSTIPO(id_tiporeclamo INTEGER PRIMARY KEY, " +
                        "tredescripcion TEXT, trefecbaja DATETIME )";
                db.execSQL(sql);

            case  10:
                // SQLite's ALTER TABLE ADD COLUMN fails when the column already exists. That is
                // why each of these steps is entered only from its own version or by falling
                // through from an earlier one.
                sql = "ALTER TABLE REGISTRO ADD COLUMN regdocumento INTEGER";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regtelmovil TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regtelfijo TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regdireccion TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regaltura INTEGER";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regpiso TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regdepartamento TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regentrecalles TEXT";
                db.execSQL(sql);

            case  11:
                sql = "ALTER TABLE RECLAMOS ADD COLUMN id_barrio INTEGER";
                db.execSQL(sql);
                sql = "ALTER TABLE RECLAMOS ADD COLUMN recestado TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE RECLAMOS ADD COLUMN recfecestado DATETIME";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS BARRIOS(id_barrio INTEGER PRIMARY KEY, " +
                        "bardescripcion TEXT, barfecbaja DATETIME )";
                db.execSQL(sql);

            case  12:
                sql = "CREATE TABLE IF NOT EXISTS PARAMETROS(parnombre TEXT PRIMARY KEY, " +
                        "parvalor TEXT)";
                db.execSQL(sql);

            case  13:
                // This first CLIMAVARELA layout is dropped and rebuilt in step 21, so its rows do
                // not survive an upgrade that passes through both steps.
                sql = "CREATE TABLE IF NOT EXISTS CLIMAVARELA(fecha DATE PRIMARY KEY, " +
                        "color TEXT,riesgo TEXT, viento TEXT, precipitacion TEXT, " +
                        "tmin INTEGER, tmax INTEGER)";
                db.execSQL(sql);

            case  15:

                sql = "CREATE TABLE IF NOT EXISTS VIDEOS(id_video INTEGER PRIMARY KEY, " +
                        "vidlink TEXT,  vidtitulo TEXT, viddescripcion TEXT, vidtag TEXT, vidduracion TEXT, vidfecha DATE)";
                db.execSQL(sql);

                sql = "ALTER TABLE RECLAMOS ADD COLUMN reclatitud TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE RECLAMOS ADD COLUMN reclongitud TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE RECLAMOS ADD COLUMN id_callcenter INTEGER";
                db.execSQL(sql);

                sql = "ALTER TABLE REGISTRO ADD COLUMN regfoto TEXT";
                db.execSQL(sql);

            case  16:
                sql = "ALTER TABLE TRANSPORTE ADD COLUMN trarecorrido TEXT";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS TRANSPORTERECORRIDO(id_transreco INTEGER PRIMARY KEY," +
                        "id_transporte INTEGER,treidaovuelta TEXT, " +
                        "tredescripcion TEXT, trecoordenadas TEXT, treorden INTEGER)";
                db.execSQL(sql);

            case  17:
                // The index names match the ones onCreate makes, so both paths end with the same
                // two indexes on IMAGENES.
                sql = "CREATE INDEX imgmodulo ON IMAGENES(imgmodulo)";
                db.execSQL(sql);
                sql = "CREATE INDEX imgprincipal ON IMAGENES(imgprincipal)";
                db.execSQL(sql);

            case  18:
                sql = "ALTER TABLE REGISTRO ADD COLUMN id_barrio INTEGER";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regpartida INTEGER";
                db.execSQL(sql);
                sql = "ALTER TABLE REGISTRO ADD COLUMN regcodigoweb INTEGER";
                db.execSQL(sql);

            case  19:
            // Versions 19 and 20 share the same steps: label 19 has no statements and falls
            // straight into 20.
            case  20:
                sql = "CREATE TABLE IF NOT EXISTS MODULOS(nommodulo TEXT PRIMARY KEY, cantidad INTEGER)";
                db.execSQL(sql);

                sql = "ALTER TABLE TELEFONOSENTIDADES ADD COLUMN id_entidadpadre INTEGER";
                db.execSQL(sql);
            case  21:
                // The sync row is deleted along with the table, so no stored sync date remains for
                // a table that is recreated empty just below.
                db.execSQL("DELETE FROM SINCRO WHERE tabla = 'CLIMAVARELA'");
                db.execSQL("DROP TABLE CLIMAVARELA");
                sql = "CREATE TABLE IF NOT EXISTS CLIMAVARELA(fecha DATE PRIMARY KEY, " +
                        "color TEXT,riesgo TEXT, viento TEXT, precipitacion TEXT, " +
                        "tmin INTEGER, tmax INTEGER,fechorahoy DATETIME, tactual FLOAT, " +
                        "senstermica FLOAT, velviento FLOAT, dirviento TEXT, " +
                        "mmlluvia FLOAT, presion FLOAT, humedad FLOAT, rocio FLOAT)";
                db.execSQL(sql);

            case  22:
                sql = "ALTER TABLE REGISTRO ADD COLUMN reglegajo INTEGER";
                db.execSQL(sql);
            case  23:
                sql = "CREATE TABLE IF NOT EXISTS ENCUESTAS(id_encuesta INTEGER PRIMARY KEY, " +
                        "encfecdesde DATE,encfechasta DATE, encnombre TEXT, encyavoto TEXT)";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS ENCUESTASCONSULTAS(id_encconsulta INTEGER PRIMARY KEY, " +
                        "id_encuesta INTEGER,encconsulta TEXT)";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS ENCUESTASITEMS(id_encitem INTEGER PRIMARY KEY, " +
                        "id_encconsulta INTEGER,eitdescripcion TEXT, eitorden INTEGER)";
                db.execSQL(sql);

            case  25:
                sql = "ALTER TABLE REGISTRO ADD COLUMN regadmin TEXT";
                db.execSQL(sql);

            case  26:
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notvideo TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notnomvideo TEXT";
                db.execSQL(sql);
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notduracion TEXT";
                db.execSQL(sql);

            case 29:
                sql = "ALTER TABLE NOTICIAS ADD COLUMN notfecsincro DATETIME";
                db.execSQL(sql);

            case 30:

                // IF EXISTS lets this drop succeed on devices that never had a TRANSITO table.
                sql = "DROP TABLE IF EXISTS TRANSITO";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS CULTURA(id_cultura INTEGER PRIMARY KEY,"+
                        "id_culturapadre INTEGER, "+
                        "nivel INTEGER, "+
                        "descripcion TEXT, "+
                        "observacion TEXT)";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS CULTURADET(id_culturadet INTEGER PRIMARY KEY,"+
                        "id_cultura INTEGER, "+
                        "titulo TEXT, "+
                        "texto TEXT, "+
                        "link TEXT, "+
                        "fecalta DATETIME)";
                db.execSQL(sql);

                sql = "CREATE TABLE IF NOT EXISTS ADJUNTOS(id_adjunto INTEGER PRIMARY KEY,"+
                        "id_referencia INTEGER, "+
                        "nombre TEXT, "+
                        "tamanio TEXT)";
                db.execSQL(sql);

                // VIDEOS gains the id_refmodulo and modulo columns here, matching the VIDEOS
                // layout in onCreate.
                sql = "ALTER TABLE VIDEOS ADD COLUMN id_refmodulo INTEGER";
                db.execSQL(sql);

                sql = "ALTER TABLE VIDEOS ADD COLUMN modulo TEXT";
                db.execSQL(sql);

            case 33:
                // This is the final step: it brings a version 33 database to 34, and the next
                // version bump needs a new label 34 placed below it.
                sql = "ALTER TABLE CLIMAVARELA ADD COLUMN nivelarroyo FLOAT";
                db.execSQL(sql);

        }

    }
}
