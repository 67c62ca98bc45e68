/*
 * Holds one admin customer row as twenty-one text columns and a selection flag. Callers fill it
 * through setters and read back only the subtitle and the selection state. Because every field is
 * a plain String or boolean, Java serialization carries the whole row.
 */
package com.biz.dataManagement;

import java.io.Serializable;

/**
 * A customer row of the admin customer lists. The field names are historical; each setter's
 * caller says which customer column it holds.
 */
public class Article implements Serializable {

    /**
     * Every text column starts as the empty string, so a column whose setter is never called reads
     * as "" rather than null; a setter given null still stores null.
     */
    private String code = "";
    private String title = "";
    private String subtitle = "";
    private String description = "";
    private String imageUrl = "";
    private String thumbnailUrl = "";
    private String link = "";
    private String category = "";
    private String tags = "";
    private String author = "";
    private String publisher = "";
    private String isbn = "";
    private String language = "";
    private String year = "";
    private String edition = "";
    private String note = "";
    private String sortName = "";
    private String format = "";
    private String sortCode = "";
    private String extraInfo = "";
    private String summary = "";
    /**
     * Selection state of the row, false on a new object until setSelected(true) is called.
     */
    private boolean selected;

    public void setCode(String code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the last value given to setSubtitle, or "" when it was never called.
     */
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Reports the flag exactly as setSelected left it; a freshly built row returns false.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
