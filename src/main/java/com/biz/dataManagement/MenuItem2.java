/*
 * Mutable holder for one menu module. Every field is a plain value; the only logic is
 * hasLevelInfo, which needs both levelNo and viewType filled in.
 */
package com.biz.dataManagement;

/**
 * One module of the business menu. levelNo and viewType are empty when the module has no saved
 * level of its own.
 */
public class MenuItem2 {

    /**
     * modId starts as "0" rather than empty, unlike the other text fields.
     */
    private String modId = "0";
    private String name = "";
    private String label = "";
    private String levelNo = "";
    private String viewType = "";
    private String headerText = "";
    private int rowId;
    private int instanceId;

    public String getModId() {
        return modId;
    }

    public void setModId(String modId) {
        this.modId = modId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLevelNo() {
        return levelNo;
    }

    public void setLevelNo(String levelNo) {
        this.levelNo = levelNo;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Returns true only when both strings are non-empty: levelNo "2" with viewType "" gives false.
     * Both fields must be non-null, because isEmpty is called on each, and a null passed to
     * setLevelNo or setViewType would make this method throw a NullPointerException.
     */
    public boolean hasLevelInfo() {
        return !levelNo.isEmpty() && !viewType.isEmpty();
    }
}
