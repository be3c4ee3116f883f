/*
 * Maps a local font to the xUtils table LocalFontInfo. The table is keyed by fontPath, so two
 * fonts with the same path share one row.
 */
package cn.vellelor.edu.paint.bean

import org.xutils.db.annotation.Column
import org.xutils.db.annotation.Table

/**
 * Description:本地字体
 */
@Table(name = "LocalFontInfo")
class LocalFontInfo {
    @Column(name = "fontName")
    var fontName: String? = null

    @Column(name = "fontPath", isId = true)
    var fontPath: String? = null

    @Column(name = "extraInfo")
    var extraInfo: String? = null

    var isSelect = false

    constructor()

    constructor(fontName: String, fontPath: String, isSelect: Boolean = false) {
        this.fontName = fontName
        this.fontPath = fontPath
        this.isSelect = isSelect
    }
}
