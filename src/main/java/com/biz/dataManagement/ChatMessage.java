/*
 * Holds one chat message as text fields plus a numeric id and a new-message flag, all filled
 * through setters.
 */
package com.biz.dataManagement;

/**
 * A chat message (get_chat.php / tbl_Chat). sent is the direction.
 */
public class ChatMessage {

    /**
     * Starts at 0, so a message whose setId was never called reports id 0.
     */
    private int id;
    private String text = "";
    /**
     * A string, not a boolean: getSent returns whatever setSent stored, empty by default.
     */
    private String sent = "";
    private String time = "";
    private String customerId = "";
    private String customerPic = "";
    /**
     * Starts false and changes only through setNew.
     */
    private boolean isNew;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerPic(String customerPic) {
        this.customerPic = customerPic;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
