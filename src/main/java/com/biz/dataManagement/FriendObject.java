/*
 * ObjectBox entity for one invited friend, with plain getter and setter pairs and no checks.
 * ObjectBox persists its package-private fields, and because the class is Serializable those same
 * fields also travel through Java serialization.
 */
package com.biz.dataManagement;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;

/**
 * A friend the customer invited, kept in ObjectBox.
 */
@Entity
public class FriendObject implements Serializable {

    @Id(assignable = true)
    long id;
    String bizId;
    String name;
    String registrationDate;
    int earnedPoints;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String value) {
        this.bizId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String value) {
        this.registrationDate = value;
    }

    public int getEarnedPoints() {
        return earnedPoints;
    }

    public void setEarnedPoints(int value) {
        this.earnedPoints = value;
    }

    public long getId() {
        return id;
    }

    /**
     * Takes an int while the field is a long, so the value is widened; an id beyond the int range
     * can be read through getId but cannot be set here.
     */
    public void setId(int id) {
        this.id = id;
    }
}
