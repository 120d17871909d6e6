/*
 * Displays one crash report as plain scrollable text: onCreate inflates the error layout, makes
 * its TextView scroll by itself and fills it from the launching intent.
 */
package com.obtetra.acc_mobile.activities;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtetra.acc_mobile.R;

/**
 * Shows the crash report that the ExceptionHandler passes in the "errorLog" extra.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the text view lookup returns null.
        setContentView(R.layout.activity_error);

        TextView content = (TextView) findViewById(R.id.activity_error_content);
        // Lets the TextView scroll the long report by itself, without a ScrollView.
        content.setMovementMethod(new ScrollingMovementMethod());
        content.setText(getIntent().getStringExtra("errorLog"));
    }
}
