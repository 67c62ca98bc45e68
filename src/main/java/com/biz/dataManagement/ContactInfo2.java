package com.biz.dataManagement;

/**
 * An item connected to a subscription or punch pass (connected_items / tbl_pz_connected_items):
 * its name is the title and its external id the item id of IncludedItem; the label holds the
 * price, the note the duration and the detail the description.
 */
public class ContactInfo2 extends IncludedItem {

    private String detail = "";
    private String note = "";
    private String label = "";

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExtId(String extId) {
        setItemId(extId);
    }

    public void setItemId(long itemId) {
        setItemId(String.valueOf(itemId));
    }

    public void setName(String name) {
        setTitle(name);
    }

    public void setConnectedModId(String connectedModId) {
        setModId(connectedModId);
    }
}
