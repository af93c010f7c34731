package com.cysavik.basemvp

/**
 * Marker interface for views that a presenter can be attached to.
 */
interface MvpView
