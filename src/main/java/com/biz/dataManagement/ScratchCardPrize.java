/*
 * Holds one scratch card prize as plain fields with getters and setters: id, prize type, title,
 * text, back type, back data and prize value, plus a bitmap that can only be set.
 */
package com.biz.dataManagement;

import android.graphics.Bitmap;

/**
 * A scratch card prize (getCustomerScratchCard). getType is the back type; for an image back the
 * back data is the image URL.
 */
public class ScratchCardPrize {

    private int id;
    private String prizeType = "";
    private String title = "";
    private String text = "";
    private String backType = "";
    private String backData = "";
    /**
     * Starts as "0" rather than empty, so a prize with no value set still reads as a number-like
     * string.
     */
    private String prizeValue = "0";
    /**
     * Held by reference; the class has no getter for it and does not load it from the back data.
     */
    private Bitmap image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrizeType() {
        return prizeType;
    }

    public void setPrizeType(String prizeType) {
        this.prizeType = prizeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBackType() {
        return backType;
    }

    public String getType() {
        return backType;
    }

    public void setBackType(String backType) {
        this.backType = backType;
    }

    public String getBackData() {
        return backData;
    }

    /**
     * Same field as getBackData and getImageUrl; setBackData changes all three.
     */
    public String getBackImageUrl() {
        return backData;
    }

    public String getImageUrl() {
        return backData;
    }

    public void setBackData(String backData) {
        this.backData = backData;
    }

    public String getPrizeValue() {
        return prizeValue;
    }

    public void setPrizeValue(String prizeValue) {
        this.prizeValue = prizeValue;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
