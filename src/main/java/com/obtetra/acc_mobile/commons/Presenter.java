/*
 * Contract for presenters that attach to and detach from an MvpView.
 */
package com.obtetra.acc_mobile.commons;

public interface Presenter<V extends MvpView> {
    void attachView(V mvpView);
    void detachView();
}
