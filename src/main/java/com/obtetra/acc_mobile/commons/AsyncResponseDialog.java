/*
 * Callback interfaces for a dialog's outcomes: positive with a typed value, negative with an
 * error, and dismissal.
 */
package com.obtetra.acc_mobile.commons;

public class AsyncResponseDialog {
    public interface PositiveListener<T> {
        void onPositiveResponse(T response);
    }

    public interface NegativeListener {
        void onNegativeResponse(Error error);
    }

    public interface DismissListener {
        void onDismisseResponse();
    }
}
