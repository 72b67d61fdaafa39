/*
 * Immutable record of one catalogue section, filled once through the package-private constructor
 * and read through getters. The ident identifies the section, items_count gives how many lessons
 * it holds, and the icon URL points to its picture.
 */
package com.brimevik.teachvil;

/**
 * One section of the content server's lesson catalogue (sections_<lang>.json).
 */
public class Section {
    private int ident;
    private String title;
    private int items_count;
    private int animation_interval;
    private String icon_url;

    Section(int ident, String title, int items_count, int animation_interval, String icon_url) {
        this.ident = ident;
        this.title = title;
        this.items_count = items_count;
        this.animation_interval = animation_interval;
        this.icon_url = icon_url;
    }

    public int getIdent() {
        return ident;
    }

    public String getTitle() {
        return title;
    }

    public int getItems_count() {
        return items_count;
    }

    public String getIcon_url() {
        return icon_url;
    }
}
