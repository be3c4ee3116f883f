/*
 * Immutable Serializable record of one colour choice: the picker type and the colour held by each
 * picker, plus the resulting colour.
 */
package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

/**
 * A colour choice: which picker it came from and the colour of each picker.
 */
public class ColorSelectInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int selectType;
    private int commonColor;
    private int pickerColor;
    private int rgbColor;
    private int recentColor;
    private int resultColor;

    public ColorSelectInfo(int selectType, int commonColor, int pickerColor, int resultColor) {
        // The short form stores resultColor as the RGB and the recent colour too.
        this(selectType, commonColor, pickerColor, resultColor, resultColor, resultColor);
    }

    public ColorSelectInfo(int selectType, int commonColor, int pickerColor, int rgbColor,
                           int recentColor, int resultColor) {
        this.selectType = selectType;
        this.commonColor = commonColor;
        this.pickerColor = pickerColor;
        this.rgbColor = rgbColor;
        this.recentColor = recentColor;
        this.resultColor = resultColor;
    }

    public int getSelectType() { return selectType; }
    public int getCommonColor() { return commonColor; }
    public int getPickerColor() { return pickerColor; }
    public int getRgbColor() { return rgbColor; }
    public int getRecentColor() { return recentColor; }
    public int getResultColor() { return resultColor; }
}
