package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/** A widget of the catalogue's older list format. */
public class WidgetsBean {
    /**
     * "package" is a Java keyword, so SerializedName maps it to packageName.
     */
    @SerializedName("package")
    private String packageName;
    private String title;
    private String image;
    private String url;
}
