/*
 * Shows certificate text passed in the KEY_CERT_CONTENT extra in a scrollable TextView, under a
 * toolbar with a back arrow and a fixed title string.
 */
package com.obtetra.acc_mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtetra.acc_mobile.R;

public class CertificateDetailActivity extends AppCompatActivity {

    public static final String KEY_CERT_CONTENT = "keyCertContent";
    private TextView mContent;
    private String mContentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_detail);


        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mContent = (TextView)findViewById(R.id.activity_certificate_detail_content);
        // ScrollingMovementMethod lets the TextView scroll long certificate text by itself,
        // without an enclosing scroll view.
        mContent.setMovementMethod(new ScrollingMovementMethod());



        Intent intent = getIntent();
        if(intent != null) {
            // mContentText stays null when the intent is null or carries no such extra.
            mContentText = intent.getStringExtra(KEY_CERT_CONTENT);
        }

        if(toolbar != null)
            toolbar.setNavigationOnClickListener((view) -> super.onBackPressed());

        mContent.setText(mContentText);

        setActivityTitle(getString(R.string.title_fragment_cert_detail));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Writes into the toolbar's own title view, because onCreate turns off the action bar's
     * built-in title.
     */
    private void setActivityTitle(String title) {
        TextView activityTitle = findViewById(R.id.activity_main_toolbar_title);
        activityTitle.setText(title);
    }
}
