/*
 * Empty generic base class with one type parameter and no members.
 */
package com.cysavik.basemvp.model;

public abstract class BaseModel<T> {
}
