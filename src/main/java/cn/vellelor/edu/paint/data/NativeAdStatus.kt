/*
 * Four load states for a native ad, Init through LoadFailed.
 */
package cn.vellelor.edu.paint.data

enum class NativeAdStatus {
    Init, Loading, LoadSuccess, LoadFailed
}
