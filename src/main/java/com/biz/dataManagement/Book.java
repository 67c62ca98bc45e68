/*
 * Carries one schedule class as plain fields with setters, and getters for some of them; nothing
 * is computed or checked. Text fields start empty, the rating starts at 0f and the three lists
 * start empty. The int and boolean fields start at 0 and false until the schedule code sets them.
 */
package com.biz.dataManagement;

import java.util.ArrayList;

/**
 * A class of the schedule (user_class getClasses). The schedule code stores its values under
 * reused names: lastPage is the class id, subtitle the employee name, category the employee
 * picture, edition the employee id, description the service id, publisher the class name, rating
 * the price and fontSize the total positions.
 */
public class Book {

    private String lastPage = "";
    private String publisher = "";
    private String coverImage = "";
    /**
     * Total positions of the class; stays 0 when the schedule code never sets it.
     */
    private int fontSize;
    private boolean soundEnabled;
    private String description = "";
    private String duration = "";
    private String language = "";
    private String edition = "";
    private String subtitle = "";
    private String series = "";
    private String category = "";
    /**
     * The price is a boxed Float that starts at 0f; setRating(null) makes getRating return null,
     * so a caller that unboxes the result needs a value to have been set.
     */
    private Float rating = 0f;
    private boolean downloaded;
    /**
     * bookmarks, sections and annotations start as empty lists, so a class whose lists were never
     * set holds empty lists rather than null; a setter given null replaces the list with null.
     */
    private ArrayList<BusinessDetails> bookmarks = new ArrayList<>();
    private ArrayList<Section> sections = new ArrayList<>();
    private ArrayList<MeetingType> annotations = new ArrayList<>();

    public String getLastPage() {
        return lastPage;
    }

    public void setLastPage(String lastPage) {
        this.lastPage = lastPage;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * Returns the total positions stored through setFontSize, or 0 when none was stored.
     */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Stores the caller's list itself, not a copy, as setSections and setAnnotations do. Later
     * changes the caller makes to that list therefore show up in this object.
     */
    public void setBookmarks(ArrayList<BusinessDetails> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setSections(ArrayList<Section> sections) {
        this.sections = sections;
    }

    public void setAnnotations(ArrayList<MeetingType> annotations) {
        this.annotations = annotations;
    }
}
