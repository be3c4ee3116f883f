// Stand-in for com.huawei.agconnect.cloud.database.Text (AppGallery Connect Cloud DB, not served).
package com.huawei.agconnect.cloud.database;

public final class Text {
    private final String value;

    public Text(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Text && (value == null ? ((Text) o).value == null : value.equals(((Text) o).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
