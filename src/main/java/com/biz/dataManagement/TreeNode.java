package com.biz.dataManagement;

/**
 * A shop category of the admin product screens.
 */
public class TreeNode {

    private int id;
    private String label = "";
    private int connectedProducts;
    /** Whether the category is switched on: the server's "active", then the admin's choice. */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setName(String label) {
        this.label = label;
    }

    public void setConnectedProducts(int connectedProducts) {
        this.connectedProducts = connectedProducts;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setActive(boolean active) {
        this.selected = active;
    }
}
