/*
 * Builds the screen from its intent. The TITLE extra fills the Toolbar's title view, the CONTENT
 * extra is loaded into the WebView, and the Up arrow closes the screen.
 */
package com.talrenix.treadclimber.android.controller.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;

/**
 * Shows one of the app's pages (extra CONTENT, an asset address) under the title TITLE.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra("TITLE"));
        ((WebView) findViewById(R.id.web_view_about)).loadUrl(getIntent().getStringExtra("CONTENT"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity instead of going to a declared parent, which returns to
        // whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
