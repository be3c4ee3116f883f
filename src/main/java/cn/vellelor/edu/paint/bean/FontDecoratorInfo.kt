/*
 * Holds a decorator's display text des and its type code.
 */
package cn.vellelor.edu.paint.bean

data class FontDecoratorInfo(
    val des: String,
    val type: Int
)
