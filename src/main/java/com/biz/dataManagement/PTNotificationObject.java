/*
 * Holds one received push or reminder as an ObjectBox row keyed by the server's push id, with its
 * texts, sent and open times, target item, module, level and view. Plain getters and setters store
 * the fields. The extra getters return the same fields under the names other code reads, such as
 * getTitle for header and getPushType for type.
 */
package com.biz.dataManagement;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;

/**
 * A push message or reminder received by the app, kept in ObjectBox; the id is the server's push id.
 */
@Entity
public class PTNotificationObject implements Serializable {

    /**
     * Assignable, so the value passed to setId is used as the key; putting a second notification
     * with the same push id replaces the stored one.
     */
    @Id(assignable = true)
    long id;
    long bizId;
    String html;
    String message;
    String openTime;
    /**
     * False until setInServer(true) is called.
     */
    String sentTime;
    boolean inServer;
    String header;
    String type;
    String externalId;
    String level;
    String modId;
    String viewAndroid;
    /** "push" or "reminder". */
    String source;

    public String getHtml() {
        return html;
    }

    public void setHtml(String value) {
        this.html = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String value) {
        this.openTime = value;
    }

    public String getSentTime() {
        return sentTime;
    }

    public void setSentTime(String value) {
        this.sentTime = value;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String value) {
        this.header = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String value) {
        this.externalId = value;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public String getModId() {
        return modId;
    }

    public void setModId(String value) {
        this.modId = value;
    }

    public String getViewAndroid() {
        return viewAndroid;
    }

    public void setViewAndroid(String value) {
        this.viewAndroid = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public boolean isInServer() {
        return inServer;
    }

    public void setInServer(boolean value) {
        this.inServer = value;
    }

    /**
     * The int argument is widened to the long key that getPushId returns.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * The int argument is widened to the long bizId field; the class has no getter for it.
     */
    public void setBizId(int bizId) {
        this.bizId = bizId;
    }

    public long getPushId() {
        return id;
    }

    public String getTitle() {
        return header;
    }

    public String getPushType() {
        return type;
    }

    /** The item the push opens; empty for the push itself. */
    public String getParentId() {
        return externalId;
    }

    /**
     * Returns viewAndroid, the stored view name.
     */
    public String getViewType() {
        return viewAndroid;
    }

    public String getModuleId() {
        return modId;
    }

    public String getLevelNo() {
        return level;
    }
}
