/*
 * Three callbacks that tell an implementer an ad closed, showed or failed.
 */
package cn.vellelor.edu.paint.listener

interface OnFullInsertAdListener {
    fun onAdClosed()
    fun onAdShown()
    fun onAdFailed()
}
