/*
 * Five load states, Init through Cached, for the full insert ad.
 */
package cn.vellelor.edu.paint.data

enum class FullInsertAdStatus {
    Init, Loading, LoadSuccess, LoadFailed, Cached
}
