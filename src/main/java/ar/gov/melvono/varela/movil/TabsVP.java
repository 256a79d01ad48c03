package ar.gov.melvono.varela.movil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Adapter for ViewPager which manages the pair of title and content for every
 * tab when the tab is moved from one to another by the user
 */
public class TabsVP extends FragmentStatePagerAdapter {

    /**
     * Ambito: Privado
     * Nombre: Titles
     * Char
     * Sequence [] Arreglo con la colección de String, cada uno contendrá
     * el título correspondiente a cada pestaña.
     */
    private CharSequence Titles[];

    /**
     * Ambito: Privado
     * Nombre: NumbOfTabs
     * int
     * Variable con el largo del arreglo Titles.
     */
    private int NumbOfTabs;

    private String item, id, filtro, titulo;

    /**
     * Method is a constructor with a new array of strings to be used by
     * the main fragment to know the corresponding number of options
     * (to show as tabs) once with the list of titles for each tab, and
     * start getting the pair.
     */
    public TabsVP(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs,
                  String mItem, String mId, String mFiltro, String mTitulo) {

        super(fm);
        this.Titles = mTitles;
        // TabsFra passes the length of Titles here. If it passes any other count, getPageTitle can
        // index past the array.
        this.NumbOfTabs = mNumbOfTabs;
        this.item = mItem;
        this.id = mId; //Value of Id in activities Localidades, Telefonos, Farmacias, etc.
        this.filtro = mFiltro;
        this.titulo = mTitulo;
    }


    /**
     * Method to create a pair of title-fragment to associate to an specific
     * tab in ViewPager, getting some parameter to make a decision.
     *
     * @param position Position of tab (0-N).
     */
    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();
        Fragment selectedFragment = null;

        int iCase = -1;

        // Only these five items map to pages. For any other item, iCase stays -1 and no fragment
        // is built.
        switch (item) {
            case "CLIMA":
                iCase = 0;
                break;
            case "TELEFONOS":
                iCase = 1;
                break;
            case "TRANSPORTE":
                iCase = 2;
                break;
            case "RECLAMOS":
                iCase = 3;
                break;
            case "FARMACIAS":
                iCase = 4;
                break;
        }

        switch (iCase) {
            case 0:
                switch (position) {
                    case 0:
                        selectedFragment = new ClimaActualFra();
                        break;
                    case 1:
                        selectedFragment = new ClimaPronosticoFra();
                        break;
                }
                break;

            case 1:
                // Telephone pages receive the title under the key "entidad", while transport pages
                // receive it under "titulo".
                bundle.putString("id", id);
                bundle.putString("filtro", filtro);
                bundle.putString("entidad", titulo);
                switch (position) {
                    case 0:
                        selectedFragment = new DetalleTelefonos();
                        break;
                    case 1:
                        selectedFragment = new MapaTelefonos();
                        break;
                }
                break;

            case 2:
                bundle.putString("id", id);
                bundle.putString("titulo", titulo);
                switch (position) {
                    case 0:
                        selectedFragment = new MapaTransporte();
                        break;
                    case 1:
                        selectedFragment = new DetalleTransporteFra2();
                        break;
                }
                break;

            case 3:
                switch (position) {
                    case 0:
                        selectedFragment = new Reclamo();
                        break;
                    case 1:
                        selectedFragment = new MisReclamos();
                        break;
                }
                break;

            case 4:
                switch (position) {
                    case 0:
                        selectedFragment = new ListaTurnoFarmacias();
                        break;
                    case 1:
                        selectedFragment = new ListaFarmacias();
                        break;
                    case 2:
                        selectedFragment = new MapaFarmacias();
                        break;
                }
                break;
        }

        // For CLIMA, RECLAMOS and FARMACIAS, the bundle is set but stays empty.
        if (selectedFragment != null) {
            selectedFragment.setArguments(bundle);
        }

        return selectedFragment;
    }


    /**
     * Method return a separated title for each tab.
     *
     * @param position Position of tab (0-N).
     */
    @Override
    public CharSequence getPageTitle(int position) {

        // position must be below Titles.length.
        return Titles[position];
    }


    /**
     * This method returns the number of tabs for the tabs Strip.
     */
    @Override
    public int getCount() { return NumbOfTabs; }
}
