/*
 * Read-only holder for one recommended widget, filled through its field names and two
 * SerializedName overrides; it has no setters.
 */
package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/** A recommended widget of the catalogue. */
public class NewWidgetBean {
    /**
     * "package" is a Java keyword, so the key maps to packageX.
     */
    @SerializedName("package")
    private String packageX;
    private String image;
    private String title;
    private String download_url;
    private boolean hot;
    /**
     * Likewise for "new", read back through isNew().
     */
    @SerializedName("new")
    private boolean isNew;

    public String getPackageX() {
        return packageX;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDownload_url() {
        return download_url;
    }

    public boolean isHot() {
        return hot;
    }

    public boolean isNew() {
        return isNew;
    }
}
