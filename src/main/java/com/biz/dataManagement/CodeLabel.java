package com.biz.dataManagement;

/**
 * A code, label and description triple, for example one entry of a customer's chat history.
 */
public class CodeLabel {

    private String code = "";
    private String label = "";
    private String description = "";

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
