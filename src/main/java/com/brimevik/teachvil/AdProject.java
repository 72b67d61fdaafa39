/*
 * Mutable holder for three int values (an app name resource id, an image resource id and an int
 * kept as the URL), each with a getter and setter.
 */
package com.brimevik.teachvil;

public class AdProject {

    private int appNameResourceId;
    private int appImageResourceId;
    private int appUrl;

    /**
     * Arguments come in name, URL, image order, unlike the field order above; all three are int,
     * so swapping two still compiles.
     */
    AdProject (int appNameResourceId, int appUrl, int appImageResourceId){
        this.appNameResourceId=appNameResourceId;
        this.appUrl=appUrl;
        this.appImageResourceId=appImageResourceId;
    }

    public int getAppNameResourceId() {
        return appNameResourceId;
    }

    public void setAppNameResourceId(int appNameResourceId) {
        this.appNameResourceId = appNameResourceId;
    }

    public int getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(int appUrl) {
        this.appUrl = appUrl;
    }

    public int getAppImageResourceId() {
        return appImageResourceId;
    }

    public void setAppImageResourceId(int appImageResourceId) {
        this.appImageResourceId = appImageResourceId;
    }
}
