/*
 * Callback pair for asynchronous work: one receives a typed result, the other an error.
 */
package com.obtetra.acc_mobile.commons;

public class AsyncResponse<T> {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(Error volleyError);
    }
}
