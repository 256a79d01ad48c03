package ar.gov.melvono.varela.movil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with tabs to manage the different screens associated with weather,
 * pharmacies information and other services displayed in tabs.
 */
public class  TabsFra extends Fragment {

    /**
     * Ambito: Global
     * Nombre: rootView
     * View
     * Objeto de la vista View que se empleará para inyectar el layout del
     * fragmento dinámicamente.
     */
    private View rootView;



    /**
     * Method to create the view to be displayed on the screen when the
     * Fragment needs to draw its UI on first creation.
     *
     * @param inflater LayoutInflater to inflate the view.
     * @param container ViewGroup container to contain this fragment's UI.
     * @param savedInstanceState Bundle representing the last saved instance
     *                           that this Fragment was in it.
     * @return View UI of this Fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflate the layout of the main view.
        rootView = inflater.inflate(R.layout.detalle_tabs, container, false);

        //Recover main data from arguments.
        String item = null, ItemId = null, TituloSubLV = null, Filtro = null;
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey("item"))
                item = arguments.getString("item");
            if (arguments.containsKey("id"))
                ItemId = arguments.getString("id");
            if (arguments.containsKey("filtro"))
                Filtro = arguments.getString("filtro");
            if (arguments.containsKey("titulo"))
                TituloSubLV = arguments.getString("titulo");

        }

        // Without an "item" argument, the tab set is chosen from Global.FragActual.
        if (item == null) {
            item = Global.FragActual;
        }

        String[] Titles = null;
        List<String> Titles_list = new ArrayList<>();

        // The list of titles is prepared to send to the adapter, where each
        // tab will correspond to a title and fragment.
        switch (item) {
            case "CLIMA":
                Titles_list.add("Actual");
                Titles_list.add("Pronóstico");
                break;
            case "TELEFONOS":
                Titles_list.add("LISTADO");
                Titles_list.add("MAPA");
                break;
            case "FARMACIAS":
                Titles_list.add("DE TURNO");
                Titles_list.add("FARMACIAS");
                Titles_list.add("MAPA");
                break;
            case "TRANSPORTE":
                Titles_list.add("MAPA");
                Titles_list.add("RECORRIDO");
                break;
            case "RECLAMOS":
                Titles_list.add("NUEVO");
                Titles_list.add("MIS RECLAMOS");
                break;
            case "ESTACION CULTURAL":
                Titles_list.add("ESCRITORIOS");
                Titles_list.add("ARTISTAS PLASTICOS");
                break;
        }
        // For an item with no titles, no adapter or tab strip is set up, and the inflated layout
        // is returned as is.
        if(Titles_list.size() > 0 ) {

            Titles = new String[Titles_list.size()];
            Titles = Titles_list.toArray(Titles);

            int Numboftabs = Titles.length;

            // Pages are managed by this fragment's child FragmentManager. The tab count is passed
            // as the length of the title array, so getCount and getPageTitle agree.
            TabsVP adapter = new TabsVP(getChildFragmentManager(),
                    Titles, Numboftabs, item, ItemId, Filtro, TituloSubLV);
            ViewPager pager = rootView.findViewById(R.id.vp_tabs);
            pager.setAdapter(adapter);

            // Assiging the Sliding Tab Layout the View Pager.
            SlidingTabLayout tabs = rootView.findViewById(R.id.sliding_tabs);
            tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width.

            // Setting Custom Color For The Scroll bar Indicator of the Tab View.
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    // Every tab uses the same indicator color, whatever its position.
                    return ContextCompat.getColor(getActivity(), R.color.verde2);
                }
            });
            //Listener for page changes, with no handling.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int position) {
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            tabs.setViewPager(pager); // NOW Assigning the Sliding Tab Layout View Pager to View Pager

            Global.verFrame();
        }

        return rootView;
    }


    /**
     * Method to destroy the view.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        //Detach the view from its parent so it can be inflated again.
        if (rootView != null) {
            // removeAllViews clears every child of the parent container, not only this fragment's
            // view.
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

}
