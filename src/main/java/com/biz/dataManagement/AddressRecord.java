package com.biz.dataManagement;

/**
 * The saved navigation state of a module. The names are historical: state holds the level
 * number, zip the view type and city the biz_num_mod value.
 */
public class AddressRecord {

    private String state = "";
    private String zip = "";
    private String city = "0";

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }
}
