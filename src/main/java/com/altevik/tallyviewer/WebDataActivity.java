/*
 * Shows a bundled HTML asset page in a WebView, with a script-driven banner in a second WebView.
 * The page depends on the app-wide source flag. The dates source shows one fixed page, while the
 * shortcuts source shows one of four numbered pages and adds previous and next actions to step
 * through them. Every load goes through setPathAndLoad, which clamps the page index first.
 */
package com.altevik.tallyviewer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.altevik.tallyviewer.utility.Util;

public class WebDataActivity extends AppCompatActivity {

    private WebView webView;

    private WebView adView;

    private String source;

    /**
     * Shortcut page index; it starts at 0, but the first setPathAndLoad lifts it to 1.
     */
    private int pos = 0;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_data_activity);

        webView = (WebView) findViewById(R.id.webDataView);

        adView = (WebView) findViewById(R.id.webAdView);

        WebSettings webSettings = adView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView.loadData("<script type=\"text/javascript\" src=\"http://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>", "text/html", "utf-8");

        setPathAndLoad();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Previous and next exist only for the shortcuts source, so the dates page has no paging
        // menu.
        if (Util.isSource(Util.SOURCE_SHORTCUTS)) {
            getMenuInflater().inflate(R.menu.web_data_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag = true;

        int id = item.getItemId();

        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            switch (id) {
                case R.id.action_prev:
                    // Stepping happens before clamping, so an out-of-range step is absorbed in
                    // setPathAndLoad.
                    --pos;
                    setPathAndLoad();
                    break;
                case R.id.action_next:
                    ++pos;
                    setPathAndLoad();
                    break;
                default:

                    flag = super.onOptionsItemSelected(item);
            }
        }

        return flag;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void setPathAndLoad() {
        String path = null;

        // Keeps pos within 1 to 4, matching shortcut1 to shortcut4; next on page 4 gives 5, which
        // is cut back to 4 and reloads that page.
        if (pos < 1) {
            pos = 1;
        } else if (pos > 4) {
            pos = 4;
        }

        // With neither source set, nothing is loaded and the view keeps its previous content.
        if (Util.isSource(Util.SOURCE_DATES)) {
            path = "File:///android_asset/imp_dates.html";
            webView.loadUrl(path);
        } else if (Util.isSource(Util.SOURCE_SHORTCUTS)) {
            path = "File:///android_asset/shortcut" + pos + ".html";
            webView.loadUrl(path);
        }

    }
}
