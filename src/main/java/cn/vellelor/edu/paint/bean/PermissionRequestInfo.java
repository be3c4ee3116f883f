package cn.vellelor.edu.paint.bean;

/**
 * One row of the first-run permission explanation: the permission's name and what the app uses
 * it for, both as string resources.
 */
public class PermissionRequestInfo {
    private final int titleRes;
    private final int descRes;

    public PermissionRequestInfo(int titleRes, int descRes) {
        this.titleRes = titleRes;
        this.descRes = descRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescRes() {
        return descRes;
    }
}
