package cn.vellelor.edu.paint.bean;

/**
 * One font style choice: styleType 1 normal, 2 bold, 3 italic, 4 bold italic; styleDes is its name.
 */
public class FontStyleInfo {
    private final int styleType;
    private final int styleDes;

    public FontStyleInfo(int styleType, int styleDes) {
        this.styleType = styleType;
        this.styleDes = styleDes;
    }

    public int getStyleType() {
        return styleType;
    }

    public int getStyleDes() {
        return styleDes;
    }
}
