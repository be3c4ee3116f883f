/*
 * Declares an empty class with no fields or methods.
 */
package cn.welrara.baselib.utils;

public class ExceptionUtils {
}
