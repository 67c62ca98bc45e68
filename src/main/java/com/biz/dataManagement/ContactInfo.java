package com.biz.dataManagement;

import java.io.Serializable;

/**
 * One option of a LayoutItem form field.
 */
public class ContactInfo implements Serializable {

    private String mobile = "";

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
