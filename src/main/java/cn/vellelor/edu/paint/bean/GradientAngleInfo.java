package cn.vellelor.edu.paint.bean;

/**
 * One gradient direction choice: its label, the direction number and whether it is selected.
 */
public class GradientAngleInfo {
    private final String title;
    private final int angleType;
    private boolean selected;

    public GradientAngleInfo(String title, int angleType, boolean selected) {
        this.title = title;
        this.angleType = angleType;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public int getAngleType() {
        return angleType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
