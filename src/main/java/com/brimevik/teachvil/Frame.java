package com.brimevik.teachvil;

/**
 * One frame of a step's animation; image is the file path on the server, whose extension names
 * the local file.
 */
public class Frame {
    private int id;
    private int sort_order;
    private String image;

    /**
     * Package-private, so only code in this package builds frames.
     */
    Frame(int id, int sort_order, String image) {
        this.id = id;
        this.sort_order = sort_order;
        this.image = image;
    }

    public int getSort_order() {
        return sort_order;
    }

    public String getImage_url() {
        return image;
    }
}
