package com.biz.dataManagement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A variant of a shop product: each attribute entry maps an attribute id to a value id.
 */
public class ProductVariant {

    private String id = "";
    private String sku = "";
    private String surcharge = "";
    private ArrayList<HashMap<String, Object>> attributes = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setSurcharge(String surcharge) {
        this.surcharge = surcharge;
    }

    public ArrayList<HashMap<String, Object>> getAttributes() {
        return attributes;
    }
}
