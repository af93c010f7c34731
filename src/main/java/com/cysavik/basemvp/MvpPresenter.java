package com.cysavik.basemvp;

/**
 * A presenter of view V that navigates through router R.
 */
public interface MvpPresenter<V extends MvpView, R> extends Presenter2<V, R> {
}
