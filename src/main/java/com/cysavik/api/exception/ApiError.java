/*
 * Marker interface with no members; RetrofitException carries an instance of it.
 */
package com.cysavik.api.exception;

public interface ApiError {
}
