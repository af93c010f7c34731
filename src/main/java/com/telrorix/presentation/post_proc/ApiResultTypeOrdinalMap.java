/*
 * Declares an empty final class with no fields or methods.
 */
package com.telrorix.presentation.post_proc;

public final class ApiResultTypeOrdinalMap {
}
