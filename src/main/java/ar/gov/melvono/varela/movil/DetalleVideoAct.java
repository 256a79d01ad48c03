package ar.gov.melvono.varela.movil;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Plays a news item's YouTube video (extra "lnk", the video id) in a WebView with YouTube's embed
 * address, under the news title (extra "id", the news id).
 */
public class DetalleVideoAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detalle_video);

        String idNoticia = getIntent().getStringExtra("id");
        if (Global.db != null && idNoticia != null) {
            Cursor cursor = Global.db.rawQuery("SELECT nottitulo FROM NOTICIAS WHERE id_noticia = ?", new String[]{idNoticia});
            if (cursor.moveToFirst()) {
                ((TextView) findViewById(R.id.tv_det_titulo)).setText(cursor.getString(0));
            }
            cursor.close();
        }

        WebView video = findViewById(R.id.webView);
        video.getSettings().setJavaScriptEnabled(true);
        video.setWebChromeClient(new WebChromeClient());
        video.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("lnk") + "?autoplay=1");
    }
}
