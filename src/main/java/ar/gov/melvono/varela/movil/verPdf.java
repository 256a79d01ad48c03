/*
 * Shows a document in a WebView by loading an external viewer page for it, keeping the activity's
 * circular progress bar visible until the page finishes loading. The caller passes the document
 * address under LinkTo and the screen title under Des in the fragment arguments.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class verPdf extends Fragment {
    private RelativeLayout ProgressContainer = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.webview, container, false);

        // The progress container belongs to the activity layout, not to this fragment's view.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        ProgressContainer.setVisibility(View.VISIBLE);

        Bundle bundle = getArguments();
        String link = bundle.getString("LinkTo");
        String des = bundle.getString("Des");
        getActivity().setTitle(des);

        WebView webView = rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on because the viewer page needs it to render the document.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ProgressContainer.setVisibility(View.INVISIBLE);
            }
        });
        // The document link is appended without encoding as the viewer's url parameter.
        String urlViewer = "https://docs.google.com/viewer?embedded=true&url=" + link;

        webView.loadUrl(urlViewer);

        return rootView;
    }
}
