/*
 * Lifecycle a presenter exposes: attach a view, set an optional router, then detach.
 */
package com.cysavik.basemvp

interface Presenter2<V : MvpView, R> {
  fun attachView(view: V)
  fun setRouter(router: R?)
  fun detachView()
}
