/*
 * Declares an empty public class with no fields or methods.
 */
package cn.vellelor.edu.paint.utils;

public class VipDialogUtils {
}
