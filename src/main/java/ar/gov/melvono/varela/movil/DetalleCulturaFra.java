/*
 * Reads one row, keyed by the "idCulDet" argument, from the shared Global.db and fills the reused
 * detalle_tramite layout with it. When the database is not open, the argument is missing or no row
 * matches, the inflated layout is returned with its views untouched.
 */
package ar.gov.melvono.varela.movil;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the title and text of one CULTURADET row; the title also becomes the activity title. A
 * tap on the text opens the row's link, when it has one (PDF links in verPdf).
 */
public class DetalleCulturaFra extends Fragment {

    public DetalleCulturaFra() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detalle_tramite, container, false);
        // The creator must put an arguments bundle holding "idCulDet" before the fragment is
        // shown.
        String idCulDet = getArguments().getString("idCulDet");

        if (Global.db != null && idCulDet != null) {
            Cursor cursor = Global.db.rawQuery("SELECT titulo, texto, link FROM CULTURADET WHERE id_culturadet = ?",
                    new String[]{idCulDet});
            if (cursor.moveToFirst()) {
                final String titulo = cursor.getString(0);
                // A null link becomes "" and any surrounding spaces are trimmed. Missing and blank
                // links are then treated alike: no link text is appended and no click listener is
                // attached.
                final String link = cursor.getString(2) == null ? "" : cursor.getString(2).trim();
                getActivity().setTitle(titulo);
                ((TextView) rootView.findViewById(R.id.tv_det_titulo)).setText(titulo);
                TextView contenido = rootView.findViewById(R.id.tv_det_contenido);
                // The link is shown after a blank line so the user sees where a tap leads. For
                // example, text "Horario" with link "a.pdf" displays "Horario", an empty line,
                // then "a.pdf".
                contenido.setText(link.isEmpty() ? cursor.getString(1) : cursor.getString(1) + "\n\n" + link);
                if (!link.isEmpty()) {
                    contenido.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ending check ignores case, so "GUIA.PDF" also opens in
                            // ActividadComun with frag "verPdf". Any other link is handed to
                            // whatever app handles ACTION_VIEW for that URI.
                            if (link.toLowerCase().endsWith("pdf")) {
                                Intent i = new Intent(getActivity(), ActividadComun.class);
                                i.putExtra("frag", "verPdf");
                                i.putExtra("LinkTo", link);
                                i.putExtra("Des", titulo);
                                startActivity(i);
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            }
                        }
                    });
                }
            }
            // Closing here is possible because the listener uses only the final locals titulo and
            // link, never the cursor.
            cursor.close();
        }
        return rootView;
    }
}
