/*
 * Shows the title and text of one trámite, found in TRAMITES by the "idTra" argument, and also
 * sets the activity title.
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

public class DetalleTramiteFra extends Fragment{

    public DetalleTramiteFra(){
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.detalle_tramite, container, false);

		// Obtiene el Id del Tramite a mostrar
		Bundle bundle = this.getArguments();
		String idTramiteSel = bundle.getString("idTra");

		// With no database or no id, nothing is queried and the views keep their layout text.
		if (Global.db != null && idTramiteSel != null) {
            String query = "SELECT tratitulo, tratexto   FROM TRAMITES " +  "  where id_tramite=?";

			// The id is bound as a query argument rather than joined into the SQL.
			Cursor cursor = Global.db.rawQuery(query, new String[]{idTramiteSel});

			if (cursor.moveToFirst()) {
				// If several rows match, the last one decides the title and text.
				do {
					// Titulo de la pantalla de detalles
					getActivity().setTitle(cursor.getString(0));

					((TextView)rootView.findViewById(R.id.tv_det_titulo)).setText(cursor.getString(0));

					((TextView)rootView.findViewById(R.id.tv_det_contenido)).setText(cursor.getString(1));

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return rootView;
	}
}
