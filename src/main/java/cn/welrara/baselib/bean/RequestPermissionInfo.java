/*
 * Holds one entry used when asking for a permission: two int values named icon and title plus the
 * permission string, with no cloud mapping.
 */
package cn.welrara.baselib.bean;

public class RequestPermissionInfo {
    private int icon;

    private int title;

    private String permission;

    public RequestPermissionInfo() {
    }

    public int getIcon() {
        return icon;
    }

    public String getPermission() {
        return permission;
    }

    public int getTitle() {
        return title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    /**
     * Leaves permission null; use the three-argument constructor or setPermission when the entry
     * must name one.
     */
    public RequestPermissionInfo(int icon, int title) {
        this.icon = icon;
        this.title = title;
    }

    public RequestPermissionInfo(int icon, int title, String permission) {
        this.icon = icon;
        this.title = title;
        this.permission = permission;
    }
}
