/*
 * Empty generic base, typed by a result type and a parameter type.
 */
package com.cysavik.basemvp;

public abstract class BaseRequest<ResultType, ParameterType> {
}
