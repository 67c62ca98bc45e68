/*
 * Holds the membership values exactly as set, and most fields have two getters: for example,
 * getPoints and getPointsBalance both return points. Nothing is computed, so points, totalPoints
 * and pointsToNextLevel are stored independently of one another.
 */
package com.biz.dataManagement;

/**
 * The customer's membership level and points.
 */
public class MembershipInfo {

    private String name = "";
    private String nextLevelName = "";
    private int points;
    private int totalPoints;
    private int pointsToNextLevel;

    public String getName() {
        return name;
    }

    public String getMembershipName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextLevelName() {
        return nextLevelName;
    }

    public String getNextMembershipName() {
        return nextLevelName;
    }

    public void setNextLevelName(String nextLevelName) {
        this.nextLevelName = nextLevelName;
    }

    public int getPoints() {
        return points;
    }

    public int getPointsBalance() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getPointsToNextLevel() {
        return pointsToNextLevel;
    }

    public int getPointsToNext() {
        return pointsToNextLevel;
    }

    /**
     * Changing points does not update this value. A caller that sets points to 120 must also set
     * the matching pointsToNextLevel itself.
     */
    public void setPointsToNextLevel(int pointsToNextLevel) {
        this.pointsToNextLevel = pointsToNextLevel;
    }
}
