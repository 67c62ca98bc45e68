package com.biz.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The business of the session: its ids, contact details and theme. DataManager.SessionHolder
 * holds one instance and hands it out under many names (session, theme, bizInfo, biz, ...).
 *
 * The theme has five colors (biz_theme_color1..5). The screens ask for them by role: color1 is
 * the background, color2 the text (also font, icon, empty text, texture), color3 the primary
 * color and accents (also highlight, main), color4 the buttons (also secondary background, card)
 * and color5 the text on buttons and accents (also the secondary color and secondary font). The
 * primary color is text on the background, a tile under the text color and text on a button, so
 * it is none of those three. The secondary color is text on the background and on the primary
 * tile, and a card carries the text color and its contrast color, so the two are not one color;
 * the main color is text on the secondary color, so it is not the text color. A color without a
 * leading '#' gets one. Colors are empty until the theme is loaded.
 */
public class BizInfo implements Serializable {

    private String bizId = "";
    private String bizName = "";
    private String appName = "";
    private String appId = "";
    private String phone = "";
    private String mobile = "";
    private String email = "";
    private String loginName = "";
    private String lastUpdate = "";
    private String storagePath = "";
    private String themeName = "";
    private String backgroundTheme = "";
    private String themeData;
    private boolean liveMenuBackground;
    private String color1 = "", color2 = "", color3 = "", color4 = "", color5 = "";
    private String membershipDiscount = "";
    private final Catalog shop = new Catalog();
    private final Catalog cart = new Catalog();

    /** The product variants of the shop or the cart, as the last level request returned them. */
    public static class Catalog implements Serializable {

        private final ArrayList<ProductVariant> variants = new ArrayList<>();

        public ArrayList<ProductVariant> getVariants() {
            return variants;
        }
    }

    /**
     * Reads the business and its theme from a getBiz answer. Keys: biz_id, biz_short_name,
     * biz_app_name, app_id, call, sms, email, biz_last_update, biz_storage_path, biz_theme,
     * biz_background_theme, biz_theme_live_background ("1") and biz_theme_color1..5. A missing key
     * keeps the current value.
     */
    public void load(JSONObject json) {
        bizId = json.optString("biz_id", bizId);
        bizName = json.optString("biz_short_name", bizName);
        appName = json.optString("biz_app_name", bizName);
        appId = json.optString("app_id", appId);
        phone = json.optString("call", phone);
        mobile = json.optString("sms", mobile);
        email = json.optString("email", email);
        lastUpdate = json.optString("biz_last_update", lastUpdate);
        storagePath = json.optString("biz_storage_path", storagePath);
        themeName = json.optString("biz_theme", themeName);
        backgroundTheme = json.optString("biz_background_theme", themeName);
        liveMenuBackground = json.optString("biz_theme_live_background", liveMenuBackground ? "1" : "0").equals("1");
        setColor1(json.optString("biz_theme_color1", color1));
        setColor2(json.optString("biz_theme_color2", color2));
        setColor3(json.optString("biz_theme_color3", color3));
        setColor4(json.optString("biz_theme_color4", color4));
        setColor5(json.optString("biz_theme_color5", color5));
        try {
            themeData = new JSONObject().put("theme", themeName).put("color1", color1).put("color2", color2)
                    .put("color3", color3).put("color4", color4).put("color5", color5).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String toColor(String value) {
        if (value == null) return "";
        value = value.trim();
        return value.isEmpty() || value.startsWith("#") ? value : "#" + value;
    }

    public String getBizId() {
        return bizId;
    }

    public String getId() {
        return bizId;
    }

    public void setId(String bizId) {
        this.bizId = bizId;
    }

    public String getSessionId() {
        return bizId;
    }

    public String getImagePath() {
        return bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public String getName() {
        return bizName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEMail() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getTemplate() {
        return themeName;
    }

    public String getTemplateName() {
        return themeName;
    }

    public String getTheme() {
        return themeName;
    }

    public String getBackgroundTheme() {
        return backgroundTheme;
    }

    public String getThemeData() {
        return themeData;
    }

    public boolean hasLiveMenuBackground() {
        return liveMenuBackground;
    }

    public void setColor1(String color) {
        this.color1 = toColor(color);
    }

    public void setColor2(String color) {
        this.color2 = toColor(color);
    }

    public void setColor3(String color) {
        this.color3 = toColor(color);
    }

    public void setColor4(String color) {
        this.color4 = toColor(color);
    }

    public void setColor5(String color) {
        this.color5 = toColor(color);
    }

    public String getBackgroundColor() {
        return color1;
    }

    public String backgroundColor() {
        return color1;
    }

    public String getPrimaryColor() {
        return color3;
    }

    public String getTextColor() {
        return color2;
    }

    public String textColor() {
        return color2;
    }

    public String getFontColor() {
        return color2;
    }

    public String getMainColor() {
        return color3;
    }

    public String getIconColor() {
        return color2;
    }

    public String getEmptyTextColor() {
        return color2;
    }

    public String getTextureColor() {
        return color2;
    }

    public String getSiteKey() {
        return color2;
    }

    public String getButtonColor() {
        return color4;
    }

    public String getAccentColor() {
        return color3;
    }

    public String getHighlightColor() {
        return color3;
    }

    public String getSecondaryColor() {
        return color5;
    }

    public String getSecondaryBackgroundColor() {
        return color4;
    }

    public String getCardColor() {
        return color4;
    }

    public String getButtonTextColor() {
        return color5;
    }

    public String getAccentTextColor() {
        return color5;
    }

    public String getSecondaryFontColor() {
        return color5;
    }

    public String getMembershipDiscount() {
        return membershipDiscount;
    }

    public void setMembershipDiscount(String membershipDiscount) {
        this.membershipDiscount = membershipDiscount;
    }

    public Catalog getShop() {
        return shop;
    }

    public Catalog getCart() {
        return cart;
    }
}
