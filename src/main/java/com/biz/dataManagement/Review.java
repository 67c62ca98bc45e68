/*
 * Holds one customer review as five strings, each starting empty and filled through its setter;
 * the class has no getters.
 */
package com.biz.dataManagement;

public class Review {

    private String customerName = "";
    private String date = "";
    private String rating = "";
    private String text = "";
    private String customerImage = "";

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The rating is kept as text; nothing here parses it or checks its range.
     */
    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCustomerImage(String customerImage) {
        this.customerImage = customerImage;
    }
}
