/*
 * Serializable holder for an included item, stored as five strings that start empty. itemType
 * backs both getType and getExternalType, so the two always agree. modId and bizId can be set, but
 * this class offers no getter for them.
 */
package com.biz.dataManagement;

import java.io.Serializable;

/**
 * An item included in a subscription or punch pass. getName and getLabel return the title.
 */
public class IncludedItem implements Serializable {

    private String itemId = "";
    private String title = "";
    private String itemType = "";
    private String modId = "";
    private String bizId = "";

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return itemType;
    }

    public String getExternalType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setModId(String modId) {
        this.modId = modId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }
}
