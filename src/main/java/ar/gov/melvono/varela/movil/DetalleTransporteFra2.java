/*
 * Builds one text block for a bus line from two tables: first the line's own text from TRANSPORTE,
 * then, for each direction, a heading followed by one stop description per TRANSPORTERECORRIDO
 * row. The title comes from the "titulo" argument, not from the database, so it is shown even when
 * the database is closed.
 */
package ar.gov.melvono.varela.movil;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RECORRIDO tab of a bus line: its text and the TRANSPORTERECORRIDO descriptions, outbound then
 * return, in treorden order.
 */
public class DetalleTransporteFra2 extends Fragment {

    public DetalleTransporteFra2() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detalle_tramite, container, false);
        String idTransporte = getArguments().getString("id");
        ((TextView) rootView.findViewById(R.id.tv_det_titulo)).setText(getArguments().getString("titulo"));

        if (Global.db != null && idTransporte != null) {
            StringBuilder texto = new StringBuilder();
            Cursor cursor = Global.db.rawQuery("SELECT tratexto FROM TRANSPORTE WHERE id_transporte = ?",
                    new String[]{idTransporte});
            if (cursor.moveToFirst()) texto.append(cursor.getString(0));
            cursor.close();

            // Each pair maps a stored direction code to the heading printed above its rows. The
            // array order makes outbound always come before return.
            String[][] tramos = {{"I", "IDA"}, {"V", "VUELTA"}};
            for (String[] tramo : tramos) {
                cursor = Global.db.rawQuery("SELECT tredescripcion FROM TRANSPORTERECORRIDO"
                        + " WHERE id_transporte = ? AND trim(treidaovuelta) = ? ORDER BY treorden",
                        new String[]{idTransporte, tramo[0]});
                // A direction with no rows adds no heading at all.
                if (cursor.moveToFirst()) {
                    // When TRANSPORTE had no text, this leading blank line is removed by the final
                    // trim before the block is shown.
                    texto.append("\n\n").append(tramo[1]);
                    do {
                        texto.append("\n").append(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            ((TextView) rootView.findViewById(R.id.tv_det_contenido)).setText(texto.toString().trim());
        }
        return rootView;
    }
}
