/*
 * Five load states for a video ad, including a cached one.
 */
package cn.vellelor.edu.paint.data

enum class VideoAdStatus {
    Init, Loading, LoadSuccess, VideoAdCached, LoadFailed
}
