package com.cysavik.ar.helper;

/** Per-scene AR state the game renderer keeps beside its objects. */
public class ArHelper {
}
