/*
 * Holds the sign-up details of a new app as strings, each read through its own getter. Every field
 * starts as an empty string, and only firstName and company have setters, so the other getters
 * return that empty string.
 */
package com.biz.dataManagement;

/**
 * The sign-up data of a new app (PaptapApi.createApp). The field names are historical; each
 * getter's caller says which request parameter it fills.
 */
public class Profile {

    private String website = "";
    private String zipCode = "";
    private String firstName = "";
    private String lastName = "";
    private String company = "";
    private String country = "";
    private String province = "";
    private String mobile = "";
    private String birthDate = "";
    private String gender = "";
    private String nickname = "";
    private String email = "";
    private String city = "";

    public String getWebsite() {
        return website;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Stores the value as given; passing null makes getFirstName return null instead of the empty
     * default.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Same rule as setFirstName: the value is stored with no trimming or checking.
     */
    public void setCompany(String company) {
        this.company = company;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getMobile() {
        return mobile;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getGender() {
        return gender;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }
}
