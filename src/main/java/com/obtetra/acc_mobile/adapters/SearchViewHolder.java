/*
 * Wraps the search bar card: an edit text, a cancel button and their container. Callers attach
 * text, editor-action, focus and clear listeners through it, and read or set the query.
 * requestFocus and clearFocus also toggle whether the container can take focus in touch mode, so
 * focus goes to the text field while searching.
 */
package com.obtetra.acc_mobile.adapters;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.utils.Util;

public class SearchViewHolder extends CameraParentViewHolder {
    private FrameLayout mSearchContainer;
    private EditText mSearchText;
    private ImageButton mCancelButton;

    public SearchViewHolder(View itemView) {
        super(itemView);

        mSearchContainer = itemView.findViewById(R.id.search_container);
        mSearchText = itemView.findViewById(R.id.card_search_edit_text);
        mCancelButton = itemView.findViewById(R.id.card_search_cancel_button);
    }

    /**
     * addTextChangedListener adds rather than replaces, so each call stacks another watcher on the
     * field.
     */
    public void setTextChangedListener(TextWatcher textWatcher) {
        this.mSearchText.addTextChangedListener(textWatcher);
    }

    /**
     * Unlike text watchers, only one editor action listener is kept, and a new one replaces the
     * old one.
     */
    public void setOnEditActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.mSearchText.setOnEditorActionListener(onEditorActionListener);
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.mSearchText.setOnFocusChangeListener(listener);
    }

    public void setClearSearchListener(View.OnClickListener listener) {
        this.mCancelButton.setOnClickListener(listener);
    }

    public void setCancelButtonVisibility(int visibility) {
        this.mCancelButton.setVisibility(visibility);
    }

    public EditText getSearchEditText() {
        return this.mSearchText;
    }

    public void requestFocus() {
        //Keep the search container from taking focus in touch mode so the search text gets it
        mSearchContainer.setFocusableInTouchMode(false);

        //Asked to focus on search Text view
        this.mSearchText.requestFocus();
    }

    public void clearFocus() {
        // Lets the container hold focus again, so it can take focus when the text field gives it
        // up.
        mSearchContainer.setFocusableInTouchMode(true);
        this.mSearchText.clearFocus();
    }

    public void setCursorVisible(boolean visible) {
        this.mSearchText.setCursorVisible(visible);
    }

    public String getSearchText() {
        return this.mSearchText.getText().toString();
    }

    public void setSearchText(String text) {
        this.mSearchText.setText(text);
    }

    public void dismissKeyboard() {
        Util.dismissKeyboard(this.mSearchText);
        this.mSearchText.setCursorVisible(false);//Hide the cursor as well
    }

}
