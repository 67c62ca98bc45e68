package com.biz.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * One action of a one-button screen: what the button does and the texts shown around it.
 * paramList holds the action's extra parameters, one JSON object each.
 */
public class ActionParams implements Serializable {

    private String actionType = "";
    private String action = "";
    private String actionName = "";
    private String module = "";
    private String imageName = "";
    private String centerText = "";
    private String bottomText = "";
    private String altCenterText = "";
    private String altBottomText = "";

    /** JSONObject is not Serializable, so the list is dropped when the object is serialized. */
    private transient ArrayList<JSONObject> paramList = new ArrayList<>();

    public String getActionType() {
        return actionType;
    }

    public String getAction() {
        return action;
    }

    public String getActionName() {
        return actionName;
    }

    public String getModule() {
        return module;
    }

    public String getImageName() {
        return imageName;
    }

    public String getCenterText() {
        return centerText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getAltCenterText() {
        return altCenterText;
    }

    public String getAltBottomText() {
        return altBottomText;
    }

    public ArrayList<JSONObject> getParamList() {
        return paramList;
    }

    /**
     * Reads an action from its JSON: action_type, action, action_name, module, image_name,
     * center_text, bottom_text, alt_center_text, alt_bottom_text and the params array. Missing
     * keys leave the field empty.
     */
    public static ActionParams fromJson(JSONObject json) {
        ActionParams params = new ActionParams();
        params.actionType = json.optString("action_type");
        params.action = json.optString("action");
        params.actionName = json.optString("action_name");
        params.module = json.optString("module");
        params.imageName = json.optString("image_name");
        params.centerText = json.optString("center_text");
        params.bottomText = json.optString("bottom_text");
        params.altCenterText = json.optString("alt_center_text");
        params.altBottomText = json.optString("alt_bottom_text");
        org.json.JSONArray list = json.optJSONArray("params");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject param = list.optJSONObject(i);
            if (param != null) params.paramList.add(param);
        }
        return params;
    }
}
