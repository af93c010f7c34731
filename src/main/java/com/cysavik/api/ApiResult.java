package com.cysavik.api;

import android.support.annotation.Nullable;

import com.cysavik.api.exception.ApiException;

/**
 * Results from operation.
 *
 * @param <T> should be the data returned by the method
 */
public class ApiResult<T> {
    public ApiResultType resultType = ApiResultType.OK;
    public T data;
    @Nullable
    public ApiException exception;

    /**
     * Gets the exception from the storage or just the throwable.
     */
    public
    @Nullable
    final Throwable getThrowable() {
        // Prefers the throwable inside the ApiException. Otherwise returns the ApiException
        // itself, or null if none was set.
        if (this.exception != null) {
            final Throwable otherException = this.exception.getOtherException();
            if (otherException != null) {
                return otherException;
            }
        }

        return this.exception;
    }

    /**
     * Set the exception.
     *
     * @param exception ApiException.
     */
    public final void setException(final ApiException exception) {
        // The result type comes from the exception, so a null exception throws
        // NullPointerException here.
        this.resultType = exception.getApiResultType();
        this.exception = exception;
    }

    /**
     * Set the wrapped technical exception.
     *
     * @param resultType result type.
     * @param exception Throwable exception.
     */
    public final void setError(final ApiResultType resultType, final Throwable exception) {
        this.resultType = resultType;
        // The raw throwable is wrapped, so the exception field always holds an ApiException.
        this.exception = new ApiException(exception);
    }

    /**
     * Get the status
     *
     * @return true, if the result type is OK.
     */
    public final boolean isOk() {
        return this.resultType == ApiResultType.OK;
    }

    /**
     * Sets data and marks the result as OK.
     *
     * @param data Any data.
     */
    public final void setData(final T data) {
        // isOk becomes true, but any earlier exception stays stored.
        this.resultType = ApiResultType.OK;
        this.data = data;
    }

    /**
     * A wrapper class for methods returning Integers.
     */
    public static final class IntegerResult extends ApiResult<Integer> {
    }

    /**
     * A wrapper class for methods returning Strings.
     */
    public static final class StringResult extends ApiResult<String> {
    }

    /**
     * A wrapper class for methods returning Boolean.
     */
    public static final class BooleanResult extends ApiResult<Boolean> {
    }
}
