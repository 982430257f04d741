/*
 * Shows a web page and a title passed as intent extras in a WebView under a toolbar whose up
 * button returns to the parent activity.
 */
package net.galrolin;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

public class InfoWebActivity extends AppCompatActivity {

    private WebView mWebView;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoweb);

        Bundle parentExtras = getIntent().getExtras();
        String title = null;
        String page = null;

        if (parentExtras != null) {
            // When extras exist, a missing title becomes empty rather than null, so the toolbar
            // title is set whenever any extras were sent.
            title = parentExtras.getString("title", "");
            page = parentExtras.getString("page", null);
        }

        mWebView = findViewById(R.id.webView_info);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        if (title != null) {
            mToolbar.setTitle(title);
        }
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a page extra the WebView stays empty.
        if (page != null)
            mWebView.loadUrl(page);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Goes to the parent activity declared for this one in the manifest.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
