/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.pribevel.common.utils;

public class CommonUtil {
}
