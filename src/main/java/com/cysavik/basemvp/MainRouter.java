package com.cysavik.basemvp;

/**
 * The navigation the main screen's presenters ask for; the hosting activity implements it.
 */
public interface MainRouter extends Navigator {
}
