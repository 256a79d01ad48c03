/*
 * Builds the survey dialog by hand from two nested queries: one RadioGroup per question, filled
 * with that question's options, kept in preguntas so the Votar button can read the choices. The
 * chosen ids are joined into a comma list and passed to VotarTask. VotarTask posts them off the
 * main thread, marks the survey locally only when the server answers with ok "s", and reports the
 * outcome in a toast.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Survey dialog: each ENCUESTASCONSULTAS question of the survey with its ENCUESTASITEMS options
 * as single choices. "Votar" sends the chosen item ids to the server and, when it accepts them,
 * marks the survey as voted so it is not offered again.
 */
public class EncuestaDialogFra extends DialogFragment {

    /**
     * Holds one group per question, in the order the questions were added. It is read only when
     * Votar is pressed.
     */
    private final List<RadioGroup> preguntas = new ArrayList<>();

    public EncuestaDialogFra() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must carry the survey id as an int under "idEnc" and the title under
        // "encnombre".
        final int idEnc = getArguments().getInt("idEnc");
        Context ctx = getActivity();

        LinearLayout lista = new LinearLayout(ctx);
        lista.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels. At density 2.0 this gives 32px side padding and 16px top
        // padding.
        int relleno = (int) (16 * getResources().getDisplayMetrics().density);
        lista.setPadding(relleno, relleno / 2, relleno, 0);

        Cursor consultas = Global.db.rawQuery("SELECT id_encconsulta, encconsulta FROM ENCUESTASCONSULTAS"
                + " WHERE id_encuesta = ? ORDER BY id_encconsulta", new String[]{String.valueOf(idEnc)});
        while (consultas.moveToNext()) {
            TextView pregunta = new TextView(ctx);
            pregunta.setText(consultas.getString(1));
            pregunta.setPadding(0, relleno / 2, 0, 0);
            lista.addView(pregunta);

            RadioGroup opciones = new RadioGroup(ctx);
            Cursor items = Global.db.rawQuery("SELECT id_encitem, eitdescripcion FROM ENCUESTASITEMS"
                    + " WHERE id_encconsulta = ? ORDER BY eitorden", new String[]{consultas.getString(0)});
            while (items.moveToNext()) {
                RadioButton opcion = new RadioButton(ctx);
                // Each option's view id is its id_encitem. getCheckedRadioButtonId therefore
                // returns the database item id directly, and findViewById can locate an option by
                // that id.
                opcion.setId(items.getInt(0));
                opcion.setText(items.getString(1));
                opciones.addView(opcion);
            }
            // The inner cursor is closed for each question before the outer cursor moves on.
            items.close();
            lista.addView(opciones);
            preguntas.add(opciones);
        }
        consultas.close();

        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(lista);

        return new AlertDialog.Builder(ctx)
                .setTitle(getArguments().getString("encnombre"))
                .setView(scroll)
                .setPositiveButton("Votar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder votos = new StringBuilder();
                        // Unanswered groups report -1 and are skipped. Two answers give, for
                        // example, "2,6", and no answers give an empty string.
                        for (RadioGroup opciones : preguntas) {
                            if (opciones.getCheckedRadioButtonId() != -1) {
                                if (votos.length() > 0) votos.append(",");
                                votos.append(opciones.getCheckedRadioButtonId());
                            }
                        }
                        // The task keeps the application context rather than the activity, because
                        // it can finish after the dialog has closed.
                        new VotarTask(getActivity().getApplicationContext(), idEnc, votos.toString()).execute();
                    }
                })
                .setNegativeButton("Más tarde", null)
                .create();
    }

    @SuppressLint("StaticFieldLeak")
    private static class VotarTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final int idEnc;
        private final String votos;

        VotarTask(Context context, int idEnc, String votos) {
            this.context = context;
            this.idEnc = idEnc;
            this.votos = votos;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The body is form-encoded in this order: tipo, key, survey id, registered user id and
            // the comma list of votes.
            String datos = "tipo=encuesta&k=" + Global.SEGURIDAD + "&idenc=" + idEnc
                    + "&idreg=" + Global.IDREG + "&votos=" + votos;
            JSONObject json = new JSONParser().makeHttpRequest(Global.URLSINCRO, "POST", datos);
            try {
                // Success needs a reply shaped like {"res":[{"ok":"s"}]}. A null reply or any
                // other value returns false, and a missing key throws JSONException, which is
                // caught below.
                if (json != null && json.getJSONArray("res").getJSONObject(0).getString("ok").equals("s")) {
                    // The local update runs on the background thread, and only after the server
                    // has accepted the vote.
                    Global.db.execSQL("UPDATE ENCUESTAS SET encyavoto = 's' WHERE id_encuesta = ?", new Object[]{idEnc});
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean votado) {
            // onPostExecute runs on the main thread, so the toast can be shown from here.
            Toast.makeText(context, votado ? "Gracias por participar!" : "No se pudo enviar el voto.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
