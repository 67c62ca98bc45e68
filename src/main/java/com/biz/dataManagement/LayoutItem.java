/*
 * Holds display state for one layout element: text fields, size, scale, selection and visibility
 * flags, an index and a position, a list of ContactInfo options and a list of BaseRecord children.
 * It also keeps references to an OpeningHours anchor, an ImageView and a pending BaseRecord. Every
 * field has a plain getter and setter, and no method reads another field or checks its input.
 */
package com.biz.dataManagement;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;

public class LayoutItem implements Serializable {

    /**
     * id defaults to "0" and subtitle to "", while title, color, url, label and description start
     * null, so callers reading those must allow null.
     */
    private String id = "0";
    private String title;
    private String subtitle = "";
    private String color;
    private String url;
    private String label;
    /**
     * options and children start as empty lists, so their getters return a list unless a setter
     * has passed null.
     */
    private ArrayList<ContactInfo> options = new ArrayList<>();
    private String description;
    private ArrayList<BaseRecord> children = new ArrayList<>();
    /**
     * The numeric fields and the visible and selected flags default to 0 or false. enabled is set
     * to false explicitly, which is the same value.
     */
    private int width, height;
    private int index;

    private boolean visible;
    private float scaleX, scaleY;
    private boolean selected;
    private boolean enabled = false;

    /**
     * anchor, image and pendingItem stay null until their setters run.
     */
    private OpeningHours anchor;

    private ImageView image;

    private BaseRecord pendingItem;

    public BaseRecord getPendingItem() {
        return pendingItem;
    }
    public void setPendingItem(BaseRecord pendingItem) {
        this.pendingItem = pendingItem;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * position is declared among the methods but is an ordinary field defaulting to 0, separate
     * from index.
     */
    private int position = 0;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this item's children
     * directly; setChildren likewise keeps the caller's list.
     */
    public ArrayList<BaseRecord> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<BaseRecord> children) {
        this.children = children;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<ContactInfo> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<ContactInfo> options) {
        this.options = options;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public OpeningHours getAnchor() {
        return anchor;
    }

    public void setAnchor(OpeningHours anchor) {
        this.anchor = anchor;
    }

    public ImageView getImage() {
        return image;
    }

    public void setImage(ImageView image) {
        this.image = image;
    }
}
