package com.biz.dataManagement;

import java.util.ArrayList;

/**
 * A class date or a class booking. The schedule code stores its values under reused names: title
 * is the date (or parent) id, summary the class (or item) id, language and checksum the start and
 * end timestamps, url, streamUrl and fileUrl the start date and times, audioPath the employee name,
 * videoPath the employee picture, icon the employee id, caption the type id, imagePath the type
 * name, progress the price, pageCount the taken slots, position the free places, version the
 * payment source and category the payment source id. hidden (in_sub) means the date is covered by
 * a subscription.
 */
public class Section {

    private String title = "";
    private String summary = "";
    private String url = "";
    private String streamUrl = "";
    private String fileUrl = "";
    private String language = "";
    private String checksum = "";
    private String audioPath = "";
    private String videoPath = "";
    private String icon = "";
    private String caption = "";
    private String imagePath = "";
    private String version = "";
    private String category = "";
    private String creator = "";
    private float progress;
    private int pageCount;
    private int position;
    private boolean enabled;
    private boolean hidden;
    private ArrayList<Article> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCreator() {
        return creator;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPlacesLeft(int position) {
        this.position = position;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getHidden() {
        return hidden;
    }

    public boolean hasSubscription() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setItems(ArrayList<Article> items) {
        this.items = items;
    }
}
