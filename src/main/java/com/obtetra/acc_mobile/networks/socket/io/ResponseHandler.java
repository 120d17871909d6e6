/*
 * Holds two callback contracts: Listener delivers a typed response and ErrorListener delivers an
 * ErrorBundle.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.exception.ErrorBundle;

public class ResponseHandler<T> {

        public interface Listener<T> {
            void onResponse(T response);
        }

        public interface ErrorListener {
            void onErrorResponse(ErrorBundle error);
        }
}
