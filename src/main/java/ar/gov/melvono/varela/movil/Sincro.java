/*
 * Pulls changed rows for one table group from the sync server and writes them to the local SQLite
 * database held in Global.db. actualizar checks connectivity and link speed, posts a form-encoded
 * request through JSONParser, and walks the returned "datos" array, where each entry maps one
 * table name to its rows. A non-empty array goes to actualizarDatos; an empty one only marks that
 * table as synced. actualizarDatos turns each row into one SQL statement and runs it, folding
 * every failure into one result code: a delete or soft delete when the row has a "baja" key,
 * otherwise an INSERT OR REPLACE. Both methods share the instance's hayNovedades flag and the
 * timestamp taken when the instance is built.
 */
package ar.gov.melvono.varela.movil;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Date cutoffs and sync stamps come from the moment the instance is constructed, not from the
 * moment each call runs.
 */
public class Sincro {

	/**
	 * Endpoint that every request from actualizar is posted to, read from Global once at
	 * construction.
	 */
	private String urlSin = Global.URLSINCRO;
		
	/**
	 * One parser per instance, reused by every actualizar call made on it.
	 */
	private JSONParser jParser = new JSONParser();
	
	/**
	 * Set to true by actualizar as soon as any returned table carries at least one row, and read
	 * after its loop to decide on code 3; nothing in this class sets it back to false.
	 */
	private Boolean hayNovedades = false;

	private SimpleDateFormat sdf = Global.SDF;
	/**
	 * Captured once when the instance is built, so every purge cutoff and every notfecsincro stamp
	 * uses that moment, even for calls made much later. The date cases take its first ten
	 * characters as the date part, so Global.SDF must begin with a ten-character date for those
	 * cutoffs to mean a day.
	 */
	private String currentDateandTime = sdf.format(new Date());

	public Sincro() {
		super();
	}

	/**
	 * Writes one table's rows from the server and returns 1 on success or 4 if any statement
	 * failed. Rows are applied one at a time in array order, each with its own execSQL, so a
	 * failed row does not stop the rest and rows already written are never rolled back. A
	 * malformed row, such as a missing key or a non-numeric id, makes getInt or getString throw
	 * JSONException; that leaves the method at once, with earlier rows already stored and the
	 * table not marked as synced. ctx is not read here.
	 */
	private Integer actualizarDatos(Context  ctx, String tabla, JSONArray datos) throws JSONException {

		// Starts at 1, so a null Global.db, or a table name that matches no case, still returns 1
		// and marks the table synced without writing anything.
		Integer resultado = 1;
		
		if (Global.db != null) { 

			String sql= "";

			// Each case resets resultado to 1 and sets it to 0 on any failed statement; the loop
			// keeps going after a failure, so a table with one bad row still gets its other rows
			// applied.
			switch(tabla) {
                case "FARMACIAS":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        // Only the presence of "baja" counts; its value is never read here.
                        // Removal goes by id alone, so such rows need no other fields.
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM FARMACIAS"
                                    + " WHERE id_farmacia = "
                                    + elemento.getInt("id");
                        } else {
                            // INSERT OR REPLACE acts as an upsert: SQLite drops any existing row
                            // that clashes on a primary or unique key and inserts the new one, so
                            // a resent id overwrites every column. sqlEscapeString wraps each text
                            // in single quotes and doubles any quote inside it; lat and lng are
                            // therefore stored as quoted text, not numbers.
                            sql = "INSERT OR REPLACE INTO FARMACIAS(id_farmacia, farnombre, fardireccion,"
                                    + "farbarrio, fartelefono, farlatitud, farlongitud) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("dir")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("bar")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tel")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lat")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lng")) + ") ";
                        }
                        try {
                            // An exception here only clears resultado; the loop moves on to the
                            // next row.
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "FARMACIASTURNO":
                    resultado = 1;
                    // Date part of the instance timestamp, moved through Global.cambiarDia with an
                    // offset of -1; turn rows dated before the result are purged. Because the
                    // purge runs before the loop, a row sent in this batch is kept even if its
                    // date falls before the cutoff.
                    String fechaDesde = currentDateandTime.substring(0,10);
                    fechaDesde = Global.cambiarDia(fechaDesde, -1);
                    // The comparison is between text values, so it follows date order only while
                    // ftufecha is stored in the same format as fechaDesde and that format's text
                    // order matches its date order.
                    sql = "DELETE FROM FARMACIASTURNO WHERE ftufecha < '" + fechaDesde + "'";
                    // A failed purge sets resultado to 0, but the rows below are still written,
                    // and the method then returns 4.
                    try {
                        Global.db.execSQL(sql);
                    } catch (Exception e){
                        resultado = 0;
                    }
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM FARMACIASTURNO"
                                    + " WHERE id_farturno = "
                                    + elemento.getInt("id");
                        } else {
                            // idfar is wrapped in quotes, so SQLite receives it as text and the
                            // column's affinity decides how it is stored; fec is kept exactly as
                            // the server sent it.
                            sql = "INSERT OR REPLACE INTO FARMACIASTURNO(id_farturno, id_farmacia, ftufecha) values("
                                    + elemento.getInt("id") + ","
                                    + "'" + elemento.getInt("idfar") + "',"
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("fec")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e){
                            resultado = 0;
                        }

                    }
                    break;
                case "NOTICIAS":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM NOTICIAS"
                                    + " WHERE id_noticia = "
                                    + elemento.getInt("id");
                        } else {
                            // Besides the server fields, notfecsincro is stamped with
                            // currentDateandTime, so every news row written through one Sincro
                            // instance carries the same sync time. sec is quoted like idfar above,
                            // while id goes in unquoted.
                            sql = "INSERT OR REPLACE INTO NOTICIAS(id_noticia, notvideo, id_noticiaseccion, nottitulo, "
                                    + " notsubtitulo, notdescripcion, notimgpreviu, notfecalta, notlatitud, notlongitud, "
                                    + " notnomvideo, notduracion, notfecsincro ) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("vid")) + ","
                                    + "'" + elemento.getInt("sec") + "',"
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("sub")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("desc")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("img")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("fecalta")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lat")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lng")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("nomvid")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("dur")) + ","
                                    + "'" + currentDateandTime + "') ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e){
                            resultado = 0;
                        }
                    }
                    break;
                case "NOTICIASECCIONES":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM NOTICIASECCIONES"
                                    + " WHERE id_noticiaseccion = "
                                    + elemento.getInt("id");
                        } else {
                            // Sections carry only an id and a title, so a resent id simply
                            // replaces the title.
                            sql = "INSERT OR REPLACE INTO NOTICIASECCIONES(id_noticiaseccion, nsetitulo) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "TELEFONOSENTIDADES":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM TELEFONOSENTIDADES"
                                    + " WHERE id_entidad = "
                                    + elemento.getInt("id");
                        } else {
                            // An empty "idpadre" string stores 0 instead of calling getInt, which
                            // would throw JSONException on "". Any other value goes through
                            // getInt, which also accepts numeric strings. Example: "idpadre":""
                            // stores 0 and "idpadre":"7" stores 7.
                            sql = "INSERT OR REPLACE INTO TELEFONOSENTIDADES(id_entidad, id_entidadpadre, entdescripcion) values("
                                    + elemento.getInt("id") + ","
                                    + (elemento.getString("idpadre").equals("")? 0 : elemento.getInt("idpadre")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("desc")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "TELEFONOS":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM TELEFONOS"
                                    + " WHERE id_telefono = "
                                    + elemento.getInt("id");
                        } else {
                            // Both id and id_ent go through getInt unquoted, so every row that is
                            // not a baja must carry a numeric id_ent. The two phone numbers, the
                            // address and the observations stay text.
                            sql = "INSERT OR REPLACE INTO TELEFONOS(id_telefono, id_entidad, teldescripcion, "
                                    + "teldireccion, teltelefono1, teltelefono2, "
                                    + "telbarrio, tellatitud, tellongitud, telobservaciones) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("id_ent") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("desc")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("dir")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tel1")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tel2")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("bar")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lat")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lng")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("obs")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }

                    }
                    break;
                case "EVENTOSTIPOS":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM EVENTOSTIPOS"
                                    + " WHERE id_eventotipo = "
                                    + elemento.getInt("id");
                        } else {
                            // Event types hold only an id and a description; a baja deletes the
                            // type row itself, and no rows in EVENTOS are touched by it.
                            sql = "INSERT OR REPLACE INTO EVENTOSTIPOS(id_eventotipo, etidescripcion) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("desc")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "EVENTOS":
                    resultado = 1;
                    // All cases share the switch block's scope, so this fecha local is also the
                    // one the CLIMAVARELA case assigns and uses later.
                    String fecha = currentDateandTime.substring(0,10);
                    fecha = Global.cambiarDia(fecha, -4);

                    // Appending the end-of-day time makes the text comparison cover the whole
                    // cutoff day when evtfechahasta holds a time part. The cutoff day itself is
                    // four days before today, so events that ended earlier are purged.
                    sql = "DELETE FROM EVENTOS WHERE evtfechahasta < '" + fecha + " 23:59:59'";
                    try {
                        Global.db.execSQL(sql);
                    } catch (Exception e) {
                        resultado = 0;
                    }
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM EVENTOS"
                                    + " WHERE id_evento = "
                                    + elemento.getInt("id");
                        } else {
                            // fecdes and fechas are stored as text exactly as received, and the
                            // purge above compares evtfechahasta as text, so the server's date
                            // format decides which rows a later run removes. diacom is kept as
                            // quoted text.
                            sql = "INSERT OR REPLACE INTO EVENTOS(id_evento, id_eventotipo, evtfechadesde, "
                                    + "evtfechahasta, evttitulo, evtubicacion, evtdescripcion, evtdiacompleto, "
                                    + "evtlatitud, evtlongitud) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idevetip") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("fecdes")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("fechas")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("ubi")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("diacom")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lat")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lng")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }

                    }
                    break;
                case "TRAMITESCATE":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM TRAMITESCATE"
                                    + " WHERE id_tramitecate = "
                                    + elemento.getInt("id");
                        } else {
                            // Same empty-parent rule as the entity table, plus nivel, which must
                            // be numeric because getInt has no empty-string check in front of it.
                            sql = "INSERT OR REPLACE INTO TRAMITESCATE(id_tramitecate,id_tramitecatepadre,tcanivel,"
                                    + " tcadescripcion) values("
                                    + elemento.getInt("id") + ","
                                    + (elemento.getString("idpadre").equals("")? 0 : elemento.getInt("idpadre")) + ","
                                    + elemento.getInt("nivel") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }

                    }
                    break;
                case "TRAMITES":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM TRAMITES"
                                    + " WHERE id_tramite = "
                                    + elemento.getInt("id");
                        } else {
                            // idcat ties each procedure to its category row in TRAMITESCATE and
                            // must be numeric; the title, text and link are stored as text.
                            sql = "INSERT OR REPLACE INTO TRAMITES(id_tramite,id_tramitecate,tratitulo,"
                                    + "tratexto,tralink) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idcat") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("txt")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lnk")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "TRANSPORTE":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM TRANSPORTE"
                                    + " WHERE id_transporte = "
                                    + elemento.getInt("id");
                        } else {
                            // Transport lines keep their route text in trarecorrido; the
                            // individual route segments arrive separately through the
                            // TRANSPORTERECORRIDO case.
                            sql = "INSERT OR REPLACE INTO TRANSPORTE(id_transporte,tratitulo,tratexto,tralink,trarecorrido) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("txt")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lnk")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tre")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "TRANSPORTERECORRIDO":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM TRANSPORTERECORRIDO"
                                    + " WHERE id_transreco = "
                                    + elemento.getInt("id");
                        } else {
                            // idtra must be numeric, but ord goes through sqlEscapeString and
                            // reaches SQLite as quoted text rather than a number, unlike eitorden
                            // in ENCUESTASITEMS.
                            sql = "INSERT OR REPLACE INTO TRANSPORTERECORRIDO(id_transreco,id_transporte,treidaovuelta,tredescripcion,"
                                    + "trecoordenadas,treorden) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idtra") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("iov")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("coo")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("ord")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "RECLAMOSTIPO":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            // Here a baja does not delete anything: the row stays and the server's
                            // "fec" is written into trefecbaja.
                            sql = "UPDATE RECLAMOSTIPO SET trefecbaja = " + DatabaseUtils.sqlEscapeString(elemento.getString("fec"))
                                    + " WHERE id_tiporeclamo = "
                                    + elemento.getInt("id");
                        } else {
                            // A resent active type writes NULL into trefecbaja, so the full-row
                            // replace also clears any earlier baja date.
                            sql = "INSERT OR REPLACE INTO RECLAMOSTIPO(id_tiporeclamo,tredescripcion,trefecbaja) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + "NULL) ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "RECLAMOS":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        // No baja branch; a claim already on the phone is replaced by the server's row.
                        sql = "INSERT OR REPLACE INTO RECLAMOS(id_reclamo,id_callcenter,recdireccion,id_barrio,recdescripcion,"
                                + "recimagen,reclatitud,reclongitud,recestado,recfecestado,recfecalta) "
                                + "values("
                                + elemento.getInt("id") + ","
                                + elemento.getInt("idcall") + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("dir")) + ","
                                + elemento.getInt("idbar") + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("img")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("lat")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("lng")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("est")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("fest")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("falta")) + ") ";
                        try {
                            if (!sql.isEmpty()) {
                                Global.db.execSQL(sql);
                            }
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "RECLAMOSESTADO":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        // Only the state and its date change; other columns keep their local
                        // values. An id missing from RECLAMOS matches no row, which SQLite does
                        // not treat as an error, so resultado stays 1.
                        sql = "UPDATE RECLAMOS SET recestado = " + DatabaseUtils.sqlEscapeString(elemento.getString("est"))
                                + ", recfecestado = " + DatabaseUtils.sqlEscapeString(elemento.getString("fmod"))
                                + " WHERE  id_reclamo = " + elemento.getInt("id");

                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "BARRIOS":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            // Soft delete like RECLAMOSTIPO: the neighbourhood row stays and the
                            // server's "fec" goes into barfecbaja.
                            sql = "UPDATE BARRIOS SET barfecbaja = " + DatabaseUtils.sqlEscapeString(elemento.getString("fec"))
                                    + " WHERE id_barrio = "
                                    + elemento.getInt("id");
                        } else {
                            // The replace names only the id and the description, so every other
                            // column of an existing row, including barfecbaja, is reset to its
                            // default when the row is written again.
                            sql = "INSERT OR REPLACE INTO BARRIOS(id_barrio,bardescripcion) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }
                    }
                    break;
                case "PARAMETROS":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        // There is no baja branch for parameters; each row is a name and value
                        // pair. Whether a repeated name replaces the old value depends on a unique
                        // key on parnombre in the table schema.
                        sql = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values("
                                + DatabaseUtils.sqlEscapeString(elemento.getString("nom")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("val")) + ") ";
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }

                    }
                    break;
                case "CLIMAVARELA":
                case "CLIMAVARELAACTUAL":
                    // Both weather table names write into CLIMAVARELA. The cutoff is today's date
                    // part from the instance timestamp, and the purge runs only when the batch has
                    // rows, so an empty batch never empties the table.
                    if (datos.length() > 0) {
                        fecha = currentDateandTime.substring(0,10);
                        sql = "DELETE FROM CLIMAVARELA WHERE fecha < '" + fecha + "'";
                        // A failed purge is only printed and does not touch resultado, which is
                        // set to 1 right after.
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        // min and max use getInt with no empty-string check, so they must be
                        // numeric. The other readings store 0.0 (hum stores 0) when the field is
                        // "", and the parsed number unquoted otherwise. Example: "tact":"" writes
                        // 0.0 and "tact":"18.5" writes 18.5.
                        sql = "INSERT OR REPLACE INTO CLIMAVARELA(fecha,color,riesgo,"
                                + "viento,precipitacion,tmin,tmax,fechorahoy,tactual,senstermica,velviento,dirviento,mmlluvia,presion,humedad,rocio,nivelarroyo) "
                                + "values("
                                + DatabaseUtils.sqlEscapeString(elemento.getString("fec")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("col")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("rie")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("vie")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("pre")) + ","
                                + elemento.getInt("min") + ","
                                + elemento.getInt("max") + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("fhhoy")) + ","
                                + (elemento.getString("tact").equals("") ? 0.0 : elemento.getDouble("tact")) + ","
                                + (elemento.getString("ster").equals("") ? 0.0 : elemento.getDouble("ster")) + ","
                                + (elemento.getString("vvto").equals("") ? 0.0 : elemento.getDouble("vvto")) + ","
                                + DatabaseUtils.sqlEscapeString(elemento.getString("dvto")) + ","
                                + (elemento.getString("llu").equals("") ? 0.0 : elemento.getDouble("llu")) + ","
                                + (elemento.getString("pres").equals("") ? 0.0 : elemento.getDouble("pres")) + ","
                                + (elemento.getString("hum").equals("") ? 0 : elemento.getInt("hum")) + ","
                                + (elemento.getString("roc").equals("") ? 0.0 : elemento.getDouble("roc")) + ","
                                + (elemento.getString("narr").equals("") ? 0.0 : elemento.getDouble("narr")) + ") ";
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e) {
                            resultado = 0;
                        }

                    }
                    break;
                case "IMAGENES":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM IMAGENES"
                                    + " WHERE id_imagen = "
                                    + elemento.getInt("id");
                        } else {
                            // idref is quoted like idfar, so it reaches SQLite as text; mod and
                            // pri are stored as text as well.
                            sql = "INSERT OR REPLACE INTO IMAGENES(id_imagen,id_refmodulo,imgmodulo,imgprincipal) values("
                                    + elemento.getInt("id") + ","
                                    + "'" + elemento.getInt("idref") + "',"
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("mod")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("pri")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }

                    }
                    break;
                case "VIDEOS":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM VIDEOS"
                                    + " WHERE id_video = "
                                    + elemento.getInt("id");
                        } else {
                            // Unlike IMAGENES and ADJUNTOS, idref here is written as a bare
                            // integer. A video is attached to a record through the pair of idref
                            // and mod.
                            sql = "INSERT OR REPLACE INTO VIDEOS(id_video, id_refmodulo, modulo, vidlink, vidtitulo,  "
                                    + "viddescripcion, vidtag, vidduracion, vidfecha) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idref") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("mod")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lnk")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tag")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("dur")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("fec")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
                case "ENCUESTAS":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM ENCUESTAS"
                                    + " WHERE id_encuesta = "
                                    + elemento.getInt("id");
                        } else {
                            // encyavoto is always written as 'n'. Since the replace rewrites the
                            // whole row, a resent survey also resets any local 'yes' flag back to
                            // 'n'.
                            sql = "INSERT OR REPLACE INTO ENCUESTAS(id_encuesta, encfecdesde, encfechasta, "
                                    + " encnombre, encyavoto) values("
                                    + elemento.getInt("id") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("has")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("nom")) + ","
                                    + "'n') ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
                case "ENCUESTASCONSULTAS":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM ENCUESTASCONSULTAS"
                                    + " WHERE id_encconsulta = "
                                    + elemento.getInt("id");
                        } else {
                            // idenc links each question to its survey and must be numeric; the
                            // question text is stored as text.
                            sql = "INSERT OR REPLACE INTO ENCUESTASCONSULTAS(id_encconsulta, id_encuesta, encconsulta) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idenc") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("con")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
                case "ENCUESTASITEMS":
                    resultado = 1;
                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM ENCUESTASITEMS"
                                    + " WHERE id_encitem = "
                                    + elemento.getInt("id");
                        } else {
                            // Both idcon and ord go through getInt, so options carry a numeric
                            // order, unlike treorden.
                            sql = "INSERT OR REPLACE INTO ENCUESTASITEMS(id_encitem, id_encconsulta, eitdescripcion, eitorden) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idcon") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("opc")) + ","
                                    + elemento.getInt("ord") + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
                case "CULTURA":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM CULTURA"
                                    + " WHERE id_cultura = "
                                    + elemento.getInt("id");
                        } else {
                            // Same parent rule as TRAMITESCATE: an empty idpadre becomes 0, and
                            // nivel must be numeric.
                            sql = "INSERT OR REPLACE INTO CULTURA(id_cultura,id_culturapadre,nivel,descripcion,observacion) values("
                                    + elemento.getInt("id") + ","
                                    + (elemento.getString("idpadre").equals("")? 0 : elemento.getInt("idpadre")) + ","
                                    + elemento.getInt("nivel") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("des")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("obs")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
                case "CULTURADET":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM CULTURADET"
                                    + " WHERE id_culturadet = "
                                    + elemento.getInt("id");
                        } else {
                            // idcul links each detail to its CULTURA node; fecalta is stored as
                            // sent, without conversion.
                            sql = "INSERT OR REPLACE INTO CULTURADET(id_culturadet,id_cultura,titulo,texto,link,fecalta) values("
                                    + elemento.getInt("id") + ","
                                    + elemento.getInt("idcul") + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tit")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("txt")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("lnk")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("fecalta")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
                case "ADJUNTOS":
                    resultado = 1;

                    for (int i = 0; i < datos.length(); i++) {
                        JSONObject elemento = datos.getJSONObject(i);
                        sql = "";
                        if (elemento.has("baja")) {
                            sql = "DELETE FROM ADJUNTOS"
                                    + " WHERE id_adjunto = "
                                    + elemento.getInt("id");
                        } else {
                            // idref is quoted like the image reference, and tam is stored as text,
                            // not as a number.
                            sql = "INSERT OR REPLACE INTO ADJUNTOS(id_adjunto,id_referencia,nombre,tamanio) values("
                                    + elemento.getInt("id") + ","
                                    + "'" + elemento.getInt("idref") + "',"
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("nom")) + ","
                                    + DatabaseUtils.sqlEscapeString(elemento.getString("tam")) + ") ";
                        }
                        try {
                            Global.db.execSQL(sql);
                        } catch (Exception e)  {
                            resultado = 0;
                        }
                    }
                    break;
            }
		}
			
		// Any failure in the table gives 4, and the table's sync mark is left as it was; only a
		// clean run calls Global.actualizarSINCRO(tabla) and returns 1.
		if (resultado == 0) return 4;
		else  {
			Global.actualizarSINCRO(tabla);
			return 1;
		}
	}
	
	// Devuelve: 0 sin datos, 1 actualizado, 2 sin internet, 3 sin novedades,
	// 4 error al grabar, 5 error en el JSON, 6 conexion lenta
	public Integer actualizar(Context ctx, String tabla, String fechaSINCRO) {
		
		// 2 is the default. It is kept when there is no connection, and also when the server
		// answers with a "timeout" key, because that branch assigns nothing. fechaSINCRO must not
		// be null: URLEncoder.encode throws NullPointerException on null, and only
		// UnsupportedEncodingException is caught.
		Integer resultado = 2;
		
		if (Global.hasInternetConnection(ctx)) {
			// A slow link returns 6 without sending any request.
			if (Conexion.isConnectedFast(ctx)) {
					String parametros = null;
					// Form-encoded body: tipo, dat (the table group), k from Global.SEGURIDAD and
					// fec, each encoded as UTF-8.
					try {
						parametros = "tipo=" + URLEncoder.encode("sincro", "UTF-8")
								+ "&dat=" + URLEncoder.encode(tabla, "UTF-8")
								+ "&k=" + URLEncoder.encode(Global.SEGURIDAD, "UTF-8")
								+ "&fec=" + URLEncoder.encode(fechaSINCRO, "UTF-8");
						// Only these three groups add idreg from Global.IDREG, and it is appended
						// as it is, without URLEncoder.
						if (tabla.equals("RECLAMOS") || tabla.equals("RECLAMOSESTADO") || tabla.equals("ENCUESTAS")) {
							parametros += "&idreg=" + Global.IDREG;
						}
					}
					catch (UnsupportedEncodingException e) {
						// UTF-8 is a charset every Java platform must support, so this path is not
						// expected to run.
						e.printStackTrace();
					}
					
				try {
					// The log line shows only dat and fec, not the k parameter.
					Log.i(Global.TAG, urlSin + "?dat=" + tabla + "&fec=" + fechaSINCRO);
					// Expected shape: {"datos":[{"FARMACIAS":[...]},{"NOTICIAS":[...]}]}, one
					// single-key object per table. A null result or an empty object returns 0.
					JSONObject json = jParser.makeHttpRequest(urlSin, "POST", parametros);
						if (json != null) {
							Log.i(Global.TAG,"Datos Obtenidos : " + json.toString());
							if (json.length() > 0) {
								if ( !json.has("timeout")) {
									// getJSONArray throws JSONException when "datos" is absent,
									// which ends in code 5.
									JSONArray datos = json.getJSONArray("datos");
									// Set before the loop. Each non-empty table then overwrites it
									// with actualizarDatos's 1 or 4, so the value returned comes
									// from the last non-empty table in the array. Example:
									// FARMACIAS fails (4), then NOTICIAS succeeds (1), and the
									// method returns 1.
									resultado = 0;

									for (int i = 0; i < datos.length(); i++) {
										JSONObject item = datos.getJSONObject(i);
										// The entry's first key is taken as the table name, so
										// each entry must hold exactly that one key; any other
										// keys in it are ignored.
										String itemname = item.names().getString(0);
										JSONArray itemdatos = item.getJSONArray(itemname);
										if (itemdatos.length() > 0) {
											hayNovedades = true;
											// actualizarDatos can throw JSONException on a bad
											// row; it is caught below as 5, and the tables after
											// it in the array are not processed.
											resultado = actualizarDatos(ctx,itemname,itemdatos);
										} else {
											// An empty array marks the table as synced without any
											// write.
											Global.actualizarSINCRO(itemname);
										}
									}
									// Example: datos [{"BARRIOS":[]},{"VIDEOS":[]}] marks both
									// tables as synced and returns 3, provided no earlier call on
									// this instance set hayNovedades.
									if (! hayNovedades) resultado = 3;

								}
							}
							else {
								// An empty JSON object is reported as 0, no data.
								resultado = 0;
							}
						}
						else {
							// A null from JSONParser is also reported as 0, the same code as an
							// empty answer.
							resultado = 0; 
						}
				} catch (JSONException e) {
					e.printStackTrace();
					// Code 5 covers both a malformed response and a malformed row inside
					// actualizarDatos; rows written before the throw stay in the database.
					resultado = 5;
				}
			}
			else resultado = 6;
		}

		return resultado;
	}
}
