/*
 * Declares an empty annotation whose source-only retention keeps it out of class files.
 */
package com.dalromex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AudioManagerState {
}
