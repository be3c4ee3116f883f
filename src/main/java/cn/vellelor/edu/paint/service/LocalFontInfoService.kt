/*
 * Reads all stored LocalFontInfo rows through the application's xUtils dbManager, returning null
 * instead of throwing if the query or the cast to ArrayList fails.
 */
package cn.vellelor.edu.paint.service

import cn.vellelor.edu.paint.bean.LocalFontInfo
import cn.vellelor.edu.paint.system.PaintApplication

class LocalFontInfoService {

    fun getLocalFontInfos(): ArrayList<LocalFontInfo>? {
        return try {
            PaintApplication.getInstance().dbManager.findAll(LocalFontInfo::class.java) as ArrayList<LocalFontInfo>
        }catch (e: Exception) {
            null
        }
    }
}
