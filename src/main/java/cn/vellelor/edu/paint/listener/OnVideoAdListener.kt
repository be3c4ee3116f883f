/*
 * Callbacks that report a video's reward check result, its start, close and error.
 */
package cn.vellelor.edu.paint.listener

interface OnVideoAdListener {

    fun onRewardVerify(rewardVerify: Boolean)

    fun onVideoStart()

    fun onVideoClose()

    fun onVideoError()
}
