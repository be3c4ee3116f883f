/*
 * Plain holder for a font entry: an int type, a display name, an optional file path and a loaded
 * Typeface. It is not a Cloud DB object.
 */
package cn.welrara.baselib.bean;

import android.graphics.Typeface;

public class FontTypeInfo {
    private int fontType;
    private String fontTypeName;
    private String fontPath;

    private Typeface typeface;

    /**
     * This constructor leaves fontPath null.
     */
    public FontTypeInfo(int fontType, String fontTypeName, Typeface typeface) {
        this.fontType = fontType;
        this.fontTypeName = fontTypeName;
        this.typeface = typeface;
    }

    public String getFontPath() {
        return fontPath;
    }

    public int getFontType() {
        return fontType;
    }

    public String getFontTypeName() {
        return fontTypeName;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }

    public void setFontTypeName(String fontTypeName) {
        this.fontTypeName = fontTypeName;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * This constructor also sets fontPath.
     */
    public FontTypeInfo(int fontType, String fontTypeName, String fontPath, Typeface typeface) {
        this.fontType = fontType;
        this.fontTypeName = fontTypeName;
        this.fontPath = fontPath;
        this.typeface = typeface;
    }
}
