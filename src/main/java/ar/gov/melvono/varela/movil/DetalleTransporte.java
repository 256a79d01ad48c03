/*
 * Fills the shared detalle_tramite layout with one TRANSPORTE row chosen by the "id" argument. The
 * row's title is used both for the activity title and for the title view. With no open database,
 * no id or no matching row, the layout is returned as inflated.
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
 * Shows the title and text of one TRANSPORTE row.
 */
public class DetalleTransporte extends Fragment {

    public DetalleTransporte() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detalle_tramite, container, false);
        String idTransporte = getArguments().getString("id");

        if (Global.db != null && idTransporte != null) {
            Cursor cursor = Global.db.rawQuery("SELECT tratitulo, tratexto FROM TRANSPORTE WHERE id_transporte = ?",
                    new String[]{idTransporte});
            if (cursor.moveToFirst()) {
                // Column 0 is tratitulo and column 1 is tratexto, following the order of the
                // SELECT. The title is read twice from the same row.
                getActivity().setTitle(cursor.getString(0));
                ((TextView) rootView.findViewById(R.id.tv_det_titulo)).setText(cursor.getString(0));
                ((TextView) rootView.findViewById(R.id.tv_det_contenido)).setText(cursor.getString(1));
            }
            cursor.close();
        }
        return rootView;
    }
}
