/*
 * An ArrayList of boxed Long values under its own type name.
 */
package com.cysavik.util;

import java.util.ArrayList;

public class LongArrayList extends ArrayList<Long> { }
