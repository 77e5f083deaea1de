package com.brirolia.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lapema.premsacat.R;

import app.browser.CustomTabsHelper;

/**
 * Base of the app's screens. Each one holds its own CustomTabsHelper, warmed up on creation, to
 * open publications and links.
 */
public class BaseActivity extends Activity {
    protected CustomTabsHelper publicationOpener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publicationOpener = new CustomTabsHelper(this);
        publicationOpener.warmUp(this);
    }

    public void launch(Intent intent) {
        startActivity(intent);
    }

    /**
     * Fills the header of layouts that include layout/header. The subtitle line is hidden when
     * there is none.
     */
    protected void setHeader(String title, String subtitle) {
        ((TextView) findViewById(R.id.header_title)).setText(title);
        TextView subtitleView = findViewById(R.id.header_subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
    }
}
