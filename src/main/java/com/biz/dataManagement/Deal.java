/*
 * Mutable holder for one deal: each setter stores its argument as given and each getter returns
 * the field, with no checks and nothing derived. Text fields start empty and ints at 0, so a deal
 * built without setters reads as blank with zero points and zero price.
 */
package com.biz.dataManagement;

/**
 * An offer of the points shop, or a link to it built from a module item.
 */
public class Deal {

    private int id;
    private String title = "";
    private String name = "";
    private String description = "";
    private String image = "";
    /**
     * The date is kept as text and never parsed, so its format is whatever the caller supplied.
     */
    private String date = "";
    private int points;
    private int price;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
