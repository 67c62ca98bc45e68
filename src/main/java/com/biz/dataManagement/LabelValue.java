/*
 * Pairs a label string with a value string; both start null and change only through their setters.
 */
package com.biz.dataManagement;

public class LabelValue {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
