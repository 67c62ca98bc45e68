package com.biz.dataManagement;

import java.io.Serializable;

/**
 * A customer group of the admin screens. title holds the group id, status its name, message its
 * description, success whether the customer is in it and customers the group's customers.
 */
public class CustomerList implements Serializable {

    private String title = "";
    private String status = "";
    private String message = "";
    private boolean success;
    private String customers = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCustomers() {
        return customers;
    }

    public void setCustomers(String customers) {
        this.customers = customers;
    }
}
