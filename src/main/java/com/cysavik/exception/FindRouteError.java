package com.cysavik.exception;

/**
 * No route to the destination could be found. showText tells whether the user is told so (only
 * for the first failure of a request).
 */
public class FindRouteError extends RuntimeException {
    private final boolean showText;

    public FindRouteError(boolean showText) {
        super("Route not found");
        this.showText = showText;
    }

    public boolean isShowText() {
        return showText;
    }
}
