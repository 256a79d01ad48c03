/*
 * Shows four alert-level explanations, one per color, each in its own WebView. Each string
 * resource gets its line breaks turned into HTML breaks and is wrapped in a justified HTML body
 * before loading.
 */
package ar.gov.melvono.varela.movil;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ClimaVarelaInfoFra extends Fragment {
    public ClimaVarelaInfoFra() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.clima_varela_info, container, false);

        String verde = getString(R.string.clima_info_verde);
        // Alternation tries \r\n before \n, so a Windows line ending becomes one <br /> and not
        // two.
        verde = verde.replaceAll("(\r\n|\n)", "<br />");
        String amarillo = getString(R.string.clima_info_amarillo);
        amarillo = amarillo.replaceAll("(\r\n|\n)", "<br />");
        String naranja = getString(R.string.clima_info_naranja);
        naranja = naranja.replaceAll("(\r\n|\n)", "<br />");
        String rojo = getString(R.string.clima_info_rojo);
        rojo = rojo.replaceAll("(\r\n|\n)", "<br />");

        // Verde
        String text = "<html><body style=\"text-align:justify\">"+ verde +"</body></Html>";
        WebView mWebview  = rootView.findViewById(R.id.webView_verde);
        // With a null encoding argument, WebView.loadData treats the data as plain, not base64,
        // text.
        mWebview.loadData(String.format(" %s ", text), "text/html; charset=UTF-8", null);
        // Amarillo
        text = "<html><body style=\"text-align:justify\">"+ amarillo +"</body></Html>";
        mWebview  = rootView.findViewById(R.id.webView_amarillo);
        mWebview.loadData(String.format(" %s ", text), "text/html; charset=UTF-8", null);
        // Naranja
        text = "<html><body style=\"text-align:justify\">"+ naranja +"</body></Html>";
        mWebview  = rootView.findViewById(R.id.webView_naranja);
        mWebview.loadData(String.format(" %s ", text), "text/html; charset=UTF-8", null);
        // Rojo
        text = "<html><body style=\"text-align:justify\">"+ rojo +"</body></Html>";
        mWebview  = rootView.findViewById(R.id.webView_rojo);
        mWebview.loadData(String.format(" %s ", text), "text/html; charset=UTF-8", null);

        // This screen adds no options menu items.
        this.setHasOptionsMenu(false);
        return rootView;
    }
}
