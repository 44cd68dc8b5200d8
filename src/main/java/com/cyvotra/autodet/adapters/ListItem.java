/*
 * Immutable value for one advert row: six strings and a float rating, all set in the constructor
 * and only read back through getters.
 */
package com.cyvotra.autodet.adapters;

/**
 * One advert row of the lists: what ListItemAdapter binds.
 */
public class ListItem {
    private String name;
    private String price;
    private String desc;
    private String id;
    private String image;
    private String date;
    /**
     * The rating is the only numeric field; every other value, price and id included, is kept as
     * the string it was given.
     */
    private float rating;

    /**
     * Argument order is name, price, desc, id, image, date, rating. All but the last are strings,
     * so swapped arguments still compile.
     */
    public ListItem(String name, String price, String desc, String id, String image, String date, float rating) {
        this.name = name;
        this.price = price;
        this.desc = desc;
        this.id = id;
        this.image = image;
        this.date = date;
        this.rating = rating;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getDate() {
        return date;
    }

    public float getRating() {
        return rating;
    }
}
