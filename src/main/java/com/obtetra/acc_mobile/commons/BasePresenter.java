/*
 * Keeps at most one view for a presenter: attaching again replaces the previous view, and
 * detaching drops it without any call back to the view.
 */
package com.obtetra.acc_mobile.commons;

/**
 * Holds the attached view between attachView and detachView. getMvpView returns null while no
 * view is attached, so callers check isViewAttached first.
 */
public class BasePresenter<V extends MvpView> implements Presenter<V> {

    private V mMvpView;

    @Override
    public void attachView(V mvpView) {
        mMvpView = mvpView;
    }

    @Override
    public void detachView() {
        mMvpView = null;
    }

    public boolean isViewAttached() {
        return mMvpView != null;
    }

    public V getMvpView() {
        return mMvpView;
    }
}
