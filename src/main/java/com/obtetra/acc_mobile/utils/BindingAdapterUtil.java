package com.obtetra.acc_mobile.utils;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.ACCApplication;

import java.lang.ref.WeakReference;

/**
 * This utility class provides helper methods for UI Binding specifically
 * for custom attributes.
 */

public class BindingAdapterUtil {

    /**
     * Set binding focus for the given EditText Widget.
     *
     * @param editText    EditText Widget
     * @param isFocusable Boolean indicating whether the Widget should request
     *                    focus or clear it and dismiss the keyboard.
     */
    public static void setBindFocus(EditText editText, boolean isFocusable) {
        // Clearing focus also dismisses the keyboard. Requesting focus does not show it.
        if (isFocusable)
            editText.requestFocus();
        else {
            editText.clearFocus();
            Util.dismissKeyboard(editText);
        }
    }

    /**
     * Method to highlight a string inside the given original string.
     * This works by setting a span inside the {@link SpannableString} instance
     * that generates a background color for the string. After which is set as
     * text for the given {@link TextView} inside the parameter.
     *
     * @param textView The {@link TextView} widget where the text will output
     *                 on.
     * @param textOrig The actual text that will be displayed.
     * @param keyword  The string that will be highlighted.
     */
    public static void setSpannableText(TextView textView, String textOrig, String keyword) {
        SpannableString spannable = new SpannableString("");

        // Null or empty text is passed through unchanged, so a null value clears the view.
        if (textOrig == null || textOrig.length() == 0) {
            textView.setText(textOrig);
            return;
        } else {
            spannable = new SpannableString(textOrig);
        }

        // Without a keyword the text is shown with no highlight.
        if (keyword == null || keyword.length() == 0) {
            textView.setText(spannable);
            return;
        }

        // The match ignores case and only the first occurrence is highlighted. For example, "Front
        // Door" with keyword "door" gets a span from 6 to 10.
        int keywordIndex = textOrig.toLowerCase().indexOf(keyword.toLowerCase());
        int lastIndex = keywordIndex + keyword.length();

        // lastIndex is meaningful only when a match was found.
        if (-1 != keywordIndex) {
            spannable.setSpan(new BackgroundColorSpan(0xFFFFE437),
                    keywordIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }

    /**
     * Method to apply the {@link Bitmap} instance to the target {@link ImageView}
     * and start a fade-in animation on it.
     *
     * @param imageView The {@link ImageView} instance that will be used to display
     *                  the bitmap contained by the accompanying parameter.
     * @param bitmap    A weak reference of a {@link Bitmap} instance that will be displayed in
     *                  the given target {@link ImageView}.
     */
    public static void setImageBitmap(ImageView imageView, WeakReference<Bitmap> bitmap) {
        // The weak reference may already be cleared. In that case the view keeps its current image
        // and no animation runs.
        if (bitmap != null && bitmap.get() != null) {
            imageView.setImageBitmap(bitmap.get());
            imageView.startAnimation(
                    AnimationUtils.loadAnimation(
                            ACCApplication.getInstance(),
                            R.anim.fadein_imageview));
        }
    }

    /**
     * Does nothing.
     */
    public static void setHighlightString(TextView textView, String highlightString) {
    }
}
