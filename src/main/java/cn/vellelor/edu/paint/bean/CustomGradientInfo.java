package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

/**
 * A two-colour gradient: start and end colour choices and the direction number. Passed between
 * screens as an intent extra.
 */
public class CustomGradientInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private ColorSelectInfo startColorInfo;
    private ColorSelectInfo endColorInfo;
    private int angleType;

    public CustomGradientInfo() {
    }

    public ColorSelectInfo getStartColorInfo() {
        return startColorInfo;
    }

    public void setStartColorInfo(ColorSelectInfo startColorInfo) {
        this.startColorInfo = startColorInfo;
    }

    public ColorSelectInfo getEndColorInfo() {
        return endColorInfo;
    }

    public void setEndColorInfo(ColorSelectInfo endColorInfo) {
        this.endColorInfo = endColorInfo;
    }

    public int getAngleType() {
        return angleType;
    }

    public void setAngleType(int angleType) {
        this.angleType = angleType;
    }
}
