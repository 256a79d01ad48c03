/*
 * Settings screen that lets the user pick a start section from a fixed list and toggle three
 * notification switches. Each change is written both to a static field on Global and to the
 * PARAMETROS table as a parnombre/parvalor row through INSERT OR REPLACE. When the view is built,
 * the saved start section is read from the database only if Global does not already hold one, and
 * it is then preselected in the spinner. The switches start from the Global.NOTIF1–NOTIF3 values,
 * which this class does not read from the database.
 */
package ar.gov.melvono.varela.movil;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Ajustes extends Fragment {

    /**
     * Spinner labels in display order; a label's index is its spinner position, which is how
     * getPosition and onItemSelected map between stored names and positions.
     */
    private List<String> itemsList;

    /**
     * Linear search for an exact, case-sensitive match; for example "Clima" gives 3. Returns -1
     * when the name is not in the list.
     */
    private int getPosition(String val) {
        for (int posicion = 0; posicion < itemsList.size(); posicion++) {
            if (itemsList.get(posicion).equals(val))
                return posicion;
        }
        return -1;
    }

    /**
     * Adds no items of its own; setHasOptionsMenu at the end of onCreateView makes the host call
     * this.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ajustes, container, false);
        Global.verFrame();
        // The list is rebuilt on every view creation, so positions stay stable only while this
        // insertion order is kept.
        itemsList = new ArrayList<>();
        itemsList.add("Inicio");
        itemsList.add("Noticias");
        itemsList.add("Reclamos");
        itemsList.add("Clima");
        itemsList.add("Tasas");
        itemsList.add("Telefonos");
        itemsList.add("Farmacias");
        itemsList.add("Transporte");
        itemsList.add("Tramites");


        // The in-memory value takes priority, and the database is queried only when it is still
        // null. If the table has no INICIAREN row, the value stays null and no preselection is
        // made below.
        if (Global.db != null && Global.INICIAREN == null) {
            String query = "SELECT parvalor FROM PARAMETROS where parnombre = 'INICIAREN'";
            Cursor fila = Global.db.rawQuery(query, null);
            if (fila.moveToFirst())
                Global.INICIAREN = fila.getString(0);
            fila.close();
        }
        Spinner UsuarioInicia = rootView.findViewById(R.id.UsuarioInicia);

        // Dropdown rows get a grey background and black text, and the closed spinner shows black
        // text at size 18.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item, itemsList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                view.setBackgroundColor(Color.parseColor("#CCCCCC"));
                ((TextView) view).setTextColor(Color.parseColor("#000000"));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(Color.parseColor("#000000"));
                textView.setTextSize(18);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        UsuarioInicia.setAdapter(adapter);
        // The preselection is applied before the listener is attached.
        if (Global.INICIAREN != null)
            UsuarioInicia.setSelection(getPosition(Global.INICIAREN));

        UsuarioInicia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                // The label text is stored, not the position. INSERT OR REPLACE replaces the
                // earlier row only if parnombre has a unique or primary-key constraint; otherwise
                // each selection adds a row.
                Global.INICIAREN = itemsList.get(position);
                String update = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('INICIAREN','" + Global.INICIAREN + "')";
                // A failed write is only printed, while Global has already been updated, so the
                // in-memory value and the stored value can differ until the next successful write.
                try {
                    Global.db.execSQL(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The same variable is reused for all three switches, and each listener writes its own key
        // (NOTIF1, NOTIF2, NOTIF3).
        Switch swNot = rootView.findViewById(R.id.swNot1);
        swNot.setChecked(Global.NOTIF1);
        swNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Global.NOTIF1 = isChecked;
                // Booleans are persisted as "s" for true and "n" for false.
                String update = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('NOTIF1','" + (isChecked ? "s" : "n") + "')";
                try {
                    Global.db.execSQL(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        swNot = rootView.findViewById(R.id.swNot2);
        swNot.setChecked(Global.NOTIF2);
        swNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Global.NOTIF2 = isChecked;
                String update = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('NOTIF2','" + (isChecked ? "s" : "n") + "')";
                try {
                    Global.db.execSQL(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        swNot = rootView.findViewById(R.id.swNot3);
        swNot.setChecked(Global.NOTIF3);
        swNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Global.NOTIF3 = isChecked;
                String update = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('NOTIF3','" + (isChecked ? "s" : "n") + "')";
                try {
                    Global.db.execSQL(update);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setHasOptionsMenu(true);
        return rootView;
    }
}
