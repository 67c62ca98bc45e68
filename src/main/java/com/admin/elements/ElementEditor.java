/*
 * Builds the on-screen views for a business page's content elements (images, text, video, links,
 * maps, audio and sliders) from ModuleItem data, and runs the admin editing around them: a popup
 * form built by FormBuilder, validation, writing the edits back into the ModuleItem and its view,
 * and server calls that load, save, hide and delete elements. Each create method tags its inner
 * views with field keys such as md_desc or md_pic and tags the whole view with its ModuleItem;
 * validateAndSave later uses those tags to find the views and the item that the popup's fields
 * belong to. showElementPopup must run before validateAndSave, because it sets elementsWrapper and
 * fills FormBuilder's static field list, which validation, setElementField and the gallery update
 * all read. Every server call goes through JsonTask with a numeric request code and comes back in
 * getJSON, which handles the video-thumbnail code itself and then passes every code and response
 * on to the ResultListener.
 */
package com.admin.elements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.ImagePagerAdapter;
import com.lormeDex.MyApp;
import com.biz.dataManagement.BizInfo;
import com.biz.dataManagement.ContactInfo;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.LayoutItem;
import com.biz.dataManagement.ModuleItem;
import com.jaltaTix.Slider;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import common.Constants;
import devTools.AppUtils;
import devTools.ImageLoader;
import devTools.JsonTask;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the JsonTask listener for its own requests, so each request started here reports back to
 * getJSON with the code it was started with: 301 load levels, 302 hide, 303 delete, 304 save
 * levels, 305 multi-delete, 306 edit, 30 video thumbnail.
 */
public class ElementEditor implements JsonTask.JsonListener {

    public BizInfo bizModel;


    /**
     * Used for resources, toasts, inflating and starting the Slider activity; the hide and delete
     * calls also cast it to MyApp, so those three methods need an activity of that type.
     */
    private Activity activity;
    /**
     * Receives every JsonTask response from getJSON, whatever its request code.
     */
    private ResultListener listener;
    /**
     * Supplies the business id for the level and edit requests and the text, accent, background
     * and button colors and template name used to style every element view.
     */
    private BizInfo bizInfo;
    /**
     * Set only by validateAndSave to the element view being edited; updateLocationAddress,
     * updatePictureGallery and the thumbnail branch of getJSON read it, so they depend on
     * validateAndSave having run for that view first.
     */
    private View rootView;
    /**
     * Set only by showElementPopup to the container holding the popup's field rows; validation,
     * setElementField and updatePictureGallery search it by tag.
     */
    private LinearLayout elementsWrapper;

    /**
     * Leaves activity, bizInfo and listener null; building views, every network call and getJSON
     * dereference at least one of them, so an instance made this way can't use those members.
     */
    public ElementEditor() {

    }

    public ElementEditor(Activity activity, BizInfo bizInfo, ResultListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.bizInfo = bizInfo;
    }

    /**
     * Requests the levels of a module under one parent element; the answer arrives in getJSON with
     * code 301.
     */
    public void loadBizLevels(int moduleItem, int parentId) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            // The action name, module id, parent id and business id all travel as query parameters
            // in the URL itself.
            String uri = String.format("%s/api/app_admin.php?action=%s&modId=%s&parentId=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "getBizLevels", moduleItem, parentId, bizInfo.getBizId());
            // Passes no post data, unlike the save and edit calls, which give JsonTask a third
            // argument carrying the encoded body.
            new JsonTask(301, ElementEditor.this, PaptapApplication.getContext()).execute(uri, null);
        } else {
            // When offline only an error toast is shown; no request is sent and the listener is
            // never called for this code.
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Sends an already encoded body of level data for one module; the answer arrives in getJSON
     * with code 304.
     */
    public void saveBizLevels(int moduleItem, String postData) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            String uri = String.format("%s/api/app_admin.php?action=%s&modId=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "saveBizLevels", moduleItem, bizInfo.getBizId());
            new JsonTask(304, ElementEditor.this, PaptapApplication.getContext()).execute(uri, null, postData);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Serializes a whole level of elements with elementToJson, wraps them with the module id,
     * level and parent, and sends the result through saveBizLevels.
     */
    public void saveLevelElements(ArrayList<ModuleItem> elementList, int modId, int level, int parentElement) {

        JSONArray jsonArray = new JSONArray();
        // Keeps the list order, so the server receives the elements in the order they appear in
        // elementList; an empty list sends an empty array.
        for (ModuleItem item : elementList) {
            JSONObject jsonObjectItem = elementToJson(item);
            jsonArray.put(jsonObjectItem);
        }

        JSONObject jsonObject = new JSONObject();
        String postData = "";
        try {
            jsonObject.put("mod_id", modId);
            jsonObject.put("level", level);
            jsonObject.put("parent", parentElement);
            // The elements go in as the array's JSON text, a string value, not as a nested array.
            jsonObject.put("elements", jsonArray.toString());
            // If building or encoding the wrapper throws, postData stays the empty string set
            // above and saveBizLevels is still called with it.
            postData = Constants.encodeParams(jsonObject, true);
        } catch (Exception e) {

        }
        saveBizLevels(modId, postData);
    }

    /**
     * Sends one element's current field values; the answer arrives in getJSON with code 306.
     */
    public void editElement(ModuleItem item) {

        // The element is serialized before the network check, so even the offline path pays for
        // the conversion.
        JSONObject jsonObject = elementToJson(item);
        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            String uri = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "editElement", bizInfo.getBizId());
            String postData = Constants.encodeParams(jsonObject, true);
            new JsonTask(306, ElementEditor.this, PaptapApplication.getContext()).execute(uri, null, postData);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Maps a ModuleItem onto the md_* keys the admin API uses; the free-text fields get their
     * double quotes backslash-escaped and are then URL-encoded as UTF-8, while ids, type, icon,
     * level image object and content go in as they are.
     */
    public JSONObject elementToJson(ModuleItem item) {

        JSONObject jsonObjectItem = new JSONObject();
        try {


            jsonObjectItem.put("md_type", item.getType());
            jsonObjectItem.put("md_row_id", item.getRowId());
            jsonObjectItem.put("md_biz_id", item.getBizId());
            jsonObjectItem.put("md_mod_id", item.getModId());
            jsonObjectItem.put("md_level_no", item.getLevelNo());
            jsonObjectItem.put("md_parent", item.getParentId());
            jsonObjectItem.put("md_icon", item.getIcon());
            // For example a head of Say "hi" becomes Say \"hi\" after the replace and
            // Say+%5C%22hi%5C%22 after URL encoding.
            jsonObjectItem.put("md_head", URLEncoder.encode(item.getHead().replace("\"", "\\\""), "utf-8"));
            // A null desc (or any null text field below) throws inside the try, which the catch
            // absorbs; the keys already put stay in the object.
            jsonObjectItem.put("md_desc", URLEncoder.encode(item.getDesc().replace("\"", "\\\""), "utf-8"));
            // element 30 keeps its info in a separate field
            if (item.getElementId() == 30) {
                // Here md_info comes from getAltInfo instead of getInfo.
                jsonObjectItem.put("md_info", URLEncoder.encode(item.getAltInfo().replace("\"", "\\\""), "utf-8"));
            } else {
                jsonObjectItem.put("md_info", URLEncoder.encode(item.getInfo().replace("\"", "\\\""), "utf-8"));
            }

            jsonObjectItem.put("md_info1", URLEncoder.encode(item.getInfo1().replace("\"", "\\\""), "utf-8"));
            jsonObjectItem.put("md_info2", URLEncoder.encode(item.getInfo2().replace("\"", "\\\""), "utf-8"));
            jsonObjectItem.put("md_info3", URLEncoder.encode(item.getInfo3().replace("\"", "\\\""), "utf-8"));
            jsonObjectItem.put("md_info4", URLEncoder.encode(item.getInfo4().replace("\"", "\\\""), "utf-8"));
            jsonObjectItem.put("md_info5", URLEncoder.encode(item.getInfo5().replace("\"", "\\\""), "utf-8"));
            // Put as the JSON object returned by getLevelImg, holding the numbered image keys that
            // setElementField writes.
            jsonObjectItem.put("biz_level_img", item.getLevelImg());
            jsonObjectItem.put("md_element", item.getElementId());
            jsonObjectItem.put("md_content", item.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObjectItem;
    }

    /**
     * Builds single view element with click callbacks enabled
     */
    public View createElementView(ModuleItem item) {
        // Same as buildElementView with clicks left enabled.
        return buildElementView(item, false);
    }

    /**
     * Builds single view element
     *
     * @param disableClick this param disallows to register onclick callback
     */
    public View buildElementView(ModuleItem item, boolean disableClick) {
        // The switch matches the exact, case-sensitive type string; a null type throws a
        // NullPointerException here.
        String elementType = item.getType();
        switch (elementType) {

            case "Image":
                // Only the two image kinds take disableClick; every other kind ignores it.
                return createImageView(item, disableClick);
            case "Image_Free":
                return createFreeImageView(item, disableClick);
            case "Paragraph":
                return createParagraphView(item);
            case "Video":
                return createVideoView(item);
            case "large_text":
                return createLargeTextView(item);
            case "quote":
                return createQuoteView(item);
            case "Phone":
                return createPhoneView(item);
            case "Web_Link":
                return createWebLinkView(item);
            case "PDF":
                return createPdfView(item);
            case "Map":
                return createMapView(item);
            case "Audio":
                return createAudioView(item);
            case "Slider":
                return createSliderView(item);

        }
        // Any type not listed above yields null, so callers must handle a missing view.
        return null;
    }

    /**
     * Fills the popup with one form row per field that FormBuilder prepares for the element; must
     * run before validateAndSave, which reads the rows and the static field list set up here.
     */
    public void showElementPopup(ModuleItem element) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.popupData);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // attachToRoot is true, so each call appends a further copy of the popup layout to
        // popupData rather than replacing what is there.
        layoutInflater.inflate(R.layout.admin_popup_elements, linearLayout, true);
        elementsWrapper = (LinearLayout) linearLayout.findViewById(R.id.elementsWrapper);
        // FormBuilder keeps its wrapper, width and fields in static state, so only one popup form
        // can be live at a time.
        FormBuilder.wrapper = elementsWrapper;

        ArrayList<Integer> mDisplaySize = AppUtils.getScreenSize(activity);
        int padding = ((FrameLayout.LayoutParams) elementsWrapper.getLayoutParams()).leftMargin;

        // The form width is the screen width minus the wrapper's left margin on both sides, e.g. a
        // 1080 px wide screen with a 24 px margin gives 1080 - 48 = 1032.
        FormBuilder.formWidth = (int) mDisplaySize.get(0) - (padding * 2);


        // prepareFields fills FormBuilder.fields from the element; the loop below and all later
        // validation read that list.
        FormBuilder.prepareFields(element);

        // Cleared so change tracking starts fresh for this element instead of carrying changes
        // from the previous popup.
        FormBuilder.changedFields.clear();
        for (int i = 0; i < FormBuilder.fields.size(); i++) {
            LayoutItem item = FormBuilder.fields.get(i);

            // The field's color value is looked up as a layout resource name; getIdentifier gives
            // 0 when no such layout exists, and that field gets no row.
            int layoutId = activity.getResources().getIdentifier(item.getColor(), "layout", activity.getPackageName());
            if (layoutId > 0) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View layout = inflater.inflate(layoutId, null);

                // bindFieldView may return a different view than it was given, so the returned one
                // is what gets added.
                layout = FormBuilder.bindFieldView(layout, item, activity);
                elementsWrapper.addView(layout);
            }
        }

    }

    /**
     * Validates the popup form and, on success, copies the edited values onto both the element
     * view and its ModuleItem; returns true only when the result code ends up as "1".
     */
    public boolean validateAndSave(View view) {
        this.rootView = view;
        // The view must carry its ModuleItem as tag, as every create method sets; the item is
        // updated in place through setElementField.
        ModuleItem tag = (ModuleItem) rootView.getTag();
        boolean validated = true;
        // validateFields reports failures as codes: -1 missing required field, -2 bad mail format,
        // -3 the check tied to menu_label_254, -4 bad URL; each gets its own toast and stops the
        // save.
        String res = FormBuilder.validateFields(elementsWrapper, "");

        switch (res) {
            case "-1":
                AppUtils.showToastMessage(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.fill_required_fields), "error", false);
                validated = false;
                break;
            case "-2":
                AppUtils.showToastMessage(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.wrong_mail_format), "error", false);
                validated = false;
                break;
            case "-3":
                AppUtils.showToastMessage(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.menu_label_254), "error", false);
                validated = false;
                break;
            case "-4":
                AppUtils.showToastMessage(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.wrong_url), "error", false);
                validated = false;
                break;

            default:
                // Map, Video and Slider elements get an extra type-specific step; the other types
                // pass straight to copying the values.
                switch (tag.getType()) {
                    case "Map":
                        validated = updateLocationAddress();
                        break;
                    case "Video":
                        validated = validateVideo();
                        break;
                    case "Slider":
                        validated = updatePictureGallery();
                        break;
                }

                if (validated) {
                    // Forcing "1" here is what makes the method return true; when a type step
                    // fails, res keeps the validateFields value.
                    res = "1";
                    for (int i = 0; i < FormBuilder.fields.size(); i++) {
                        LayoutItem item = FormBuilder.fields.get(i);
                        // Finds the element's inner view whose tag equals the field's key
                        // (md_desc, md_info and so on), the tags set by the create methods.
                        View child = rootView.findViewWithTag(item.getTitle());
                        if(child !=null) {
                            switch (item.getDescription()) {
                                case "text":
                                // Both text kinds update the visible text and hide the view when
                                // the new value is empty, the same rule the create methods use on
                                // first build.
                                case "bigtext":
                                    ((TextView) child).setText(item.getSubtitle());
                                    if(item.getSubtitle().isEmpty())
                                        child.setVisibility(View.GONE);
                                    else
                                        child.setVisibility(View.VISIBLE);

                                    break;
                                case "image":
                                    // Only replaces the picture when the field holds a chosen
                                    // image; otherwise the view keeps its old drawable.
                                    if (item.getImage() != null)
                                        ((ImageView) child).setImageDrawable(item.getImage().getDrawable());
                                    break;
                                case "pdf":
                                    // A pdf field stores its choice as a ContactInfo in options;
                                    // its mobile value becomes the element's description.
                                    if (item.getOptions() != null) {
                                        ContactInfo contactInfo = (ContactInfo) item.getOptions().get(0);
                                        setElementField(tag, "md_desc", contactInfo.getMobile());
                                    }
                                    break;
                            }
                        }

                        // Runs for every field with a key, whether or not a matching view was
                        // found, so the ModuleItem gets values even for fields not shown on the
                        // element.
                        if(!item.getTitle().isEmpty())
                            setElementField(tag, item.getTitle(), item.getSubtitle());
                    }
                }


        }

        // Any validateFields code other than the four negatives counts as success only if the type
        // step also passed.
        return res.equals("1");


    }


    /**
     * Check if video is from YOUTUBE OR VIMEO and request its thumbnail
     */
    private boolean validateVideo() {
        for (int j = 0; j < FormBuilder.fields.size(); j++) {
            LayoutItem obj = FormBuilder.fields.get(j);
            if (obj.getTitle().equals("md_info")) {
                // The URL is lower-cased first, so any mix of case in the host name still matches.
                if (obj.getSubtitle().toLowerCase().contains("vimeo") || obj.getSubtitle().toLowerCase()
                        .contains("youtube") || obj.getSubtitle().toLowerCase().contains("youtu.be")) {

                    // The thumbnail is fetched in the background with code 30 and the method
                    // returns true at once; getJSON later writes the thumbnail URL into the
                    // element and its view.
                    new JsonTask(30, ElementEditor.this, PaptapApplication.getContext())
                            .execute(String.format("%s/api/app_admin.php?action=%s&url=%s",
                                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "getVideoThumbnail",
                                    Uri.encode(obj.getSubtitle())), null);

                } else {
                    AppUtils.showToastMessage(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                            activity.getResources().getString(R.string.wrong_video_url), "error", false);
                    // Any other video URL shows a toast and fails validation, so nothing is copied
                    // onto the element.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When editing map, update the address label
     */
    private boolean updateLocationAddress() {
        String separator = "";
        String fullAddress = "";

        for (int i = 0; i < FormBuilder.fields.size(); i++) {
            LayoutItem obj = FormBuilder.fields.get(i);
            // Fields are joined in FormBuilder.fields order, not in the order of the key names
            // listed here.
            if (obj.getTitle().equals("md_country")
                    || obj.getTitle().equals("md_info1")
                    || obj.getTitle().equals("md_info2")
                    || obj.getTitle().equals("md_info3")
                    || obj.getTitle().equals("md_info4")
                    || obj.getTitle().equals("md_info5")) {
                // Empty fields are skipped, so they add neither text nor a separator.
                if (obj.getSubtitle().isEmpty()) {
                    continue;
                }
                // The separator used is the one chosen after the previous non-empty field, so
                // md_info3 is followed by a space while all others are followed by a comma and
                // space.
                fullAddress = String.format("%s%s%s", fullAddress, separator, obj.getSubtitle());
                // Example: country US, info1 empty, info2 Springfield, info3 12, info4 Main St
                // gives US, then US, Springfield, then US, Springfield, 12, and finally US,
                // Springfield, 12 Main St.
                separator = obj.getTitle().equals("md_info3") ? " " : ", ";

            }

        }

        ((TextView) rootView.findViewById(R.id.locationAddress)).setText(fullAddress);
        // createMapView hid the line when the element had no address yet; elementToJson saves
        // element 30's address line from its alt info.
        rootView.findViewById(R.id.locationAddress).setVisibility(View.VISIBLE);
        ((ModuleItem) rootView.getTag()).setLoc(fullAddress);
        // There is no failing case here; an all-empty form gives an empty address line.
        return true;
    }

    /**
     * Refreshes the slider images from the edited picture fields
     */
    private boolean updatePictureGallery() {
        // The element view must contain the pager with its ImagePagerAdapter, as createSliderView
        // sets up.
        ViewPager mPager = ((ViewPager) rootView.findViewById(R.id.pager));
        ImagePagerAdapter imageAdapter = ((ImagePagerAdapter) mPager.getAdapter());
        JSONArray jsonArray = new JSONArray();
        for (int k = 0; k < FormBuilder.fields.size(); k++) {
            LayoutItem obj = FormBuilder.fields.get(k);
            // Only picture fields count; empty ones are dropped, so the slider shrinks instead of
            // showing blanks.
            if (!obj.getTitle().contains("md_pic")) {
                continue;
            }

            if (!obj.getSubtitle().isEmpty()) {
                // The lookup key comes from the field's position in the list, k + 1, not from its
                // own key name.
                String key = String.format("md_pic%s", (k + 1));
                // A tag on the field row's parent layout wins over the field's text; otherwise the
                // text value itself is used as the image.
                if (((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() != null) {
                    jsonArray.put(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                } else {
                    jsonArray.put(obj.getSubtitle());
                }

            }
        }

        // Replacing the adapter's list and notifying it is what makes the pager show the edited
        // images without rebuilding the view.
        imageAdapter.images = jsonArray;
        imageAdapter.notifyDataSetChanged();
        return true;
    }


    /**
     * Sets edit data from popup
     */
    private void setElementField(ModuleItem element, String key, Object value) {
        // Picture and pdf values are put into the object returned by getLevelImg, under the
        // numbered keys the image and slider views read.
        JSONObject tmpObpect = element.getLevelImg();
        // Keys not listed here are ignored, and text values are cast to String, so a non-String
        // value for a text key throws a ClassCastException.
        switch (key) {
            case "md_desc":
                element.setDesc((String) value);
                break;
            case "md_info":
                element.setInfo((String) value);
                break;
            case "md_info1":
                element.setInfo1((String) value);
                break;
            case "md_info2":
                element.setInfo2((String) value);
                break;
            case "md_info3":
                element.setInfo3((String) value);
                break;
            case "md_info4":
                element.setInfo4((String) value);
                break;
            case "md_info5":
                element.setInfo5((String) value);
                break;
            case "md_country":
                element.setCountry((String) value);
                break;
            case "md_head":
                element.setHead((String) value);
                break;
            // md_pic is the single image element's picture and maps to key 1, the key
            // createImageView and createFreeImageView read.
            case "md_pic":
                try {
                    // As in updatePictureGallery, a tag on the field row's parent layout is
                    // preferred over the raw value.
                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("1", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("1", value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Each md_picN maps to key N + 1, e.g. md_pic3 goes to 4, leaving key 1 for the single
            // image and keys from 2 up for the slider.
            case "md_pic1":
                try {
                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("2", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("2", value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic2":
                try {
                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("3", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("3", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic3":
                try {
                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("4", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("4", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic4":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("5", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("5", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic5":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("6", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("6", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic6":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("7", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("7", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic7":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("8", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("8", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic8":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("9", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("9", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic9":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("10", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("10", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // md_pic10 is the last mapped picture key and lands on 11.
            case "md_pic10":
                try {

                    if(((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag() !=null) {
                        tmpObpect.put("11", ((LinearLayout) elementsWrapper.findViewWithTag(key).getParent()).getTag());
                    } else {
                        tmpObpect.put("11", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // A pdf reference also goes to key 1, written straight from the value with no row tag
            // lookup.
            case "md_pdf":
                try {
                    tmpObpect.put("1", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Builds the image element from level image key 1, loading it at 320 by 177 through
     * ImageLoader, and when clicks are allowed opens it full screen.
     */
    private View createImageView(ModuleItem item, boolean disable) {


        View convertView;
        convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_image, null);
        ImageLoader imgLoader = new ImageLoader(activity);

        final ImageView imageFile = (ImageView) convertView.findViewById(R.id.imageFile);
        // The md_pic tag lets validateAndSave find this view for an image field with that key and
        // swap in the new picture.
        imageFile.setTag("md_pic");
        try {
            final JSONObject bizImages = item.getLevelImg();
            // If key 1 is missing, getString throws and the catch below leaves the view without an
            // image and without a click listener.
            final String imageUrl = AppUtils.buildImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), bizImages.getString("1")), bizImages.getString("1"));
            imgLoader.loadImage(imageUrl, activity, imageFile, String.format("bizImages/%s", item.getBizId()), 320, 177, false);

            if (!disable) {
                // The URL is captured once here, so a later picture change made through the popup
                // doesn't change what a click opens.
                imageFile.setOnClickListener(view -> onImageClick(imageUrl, view));
            }
        } catch (Exception e) {
            // Only logged; the view is still returned, tagged with its item.
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        // Every create method tags its root view with the ModuleItem, which validateAndSave and
        // getJSON read back.
        convertView.setTag(item);

        return convertView;

    }

    /**
     * Opens the Slider activity with a one-image gallery starting at position 0.
     */
    private void onImageClick(String imageUrl, View view) {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", new String[]{imageUrl});
        intent.putExtra("galleryPosition", 0);
        activity.startActivity(intent);
    }

    /**
     * Like createImageView, but a key 1 value starting with http is loaded as a remote image and
     * left without a click handler.
     */
    private View createFreeImageView(ModuleItem item, boolean disable) {
        View convertView;
        convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_image, null);
        ImageLoader imgLoader = new ImageLoader(activity);

        final ImageView imageFile = (ImageView) convertView.findViewById(R.id.imageFile);
        try {
            final JSONObject bizImages = item.getLevelImg();

            if (bizImages.getString("1").startsWith("http")) {
                // In the remote branch the view's tag is the URL itself, not md_pic, so
                // validateAndSave's tag lookup won't match it by that key.
                imageFile.setTag(bizImages.getString("1"));
                imgLoader.loadRemoteImage(bizImages.getString("1"), activity, imageFile);

            } else {
                final String imageUrl = AppUtils.buildImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), bizImages.getString("1")), bizImages.getString("1"));
                // Same call as the plain image except for the final flag, which is true here.
                imgLoader.loadImage(imageUrl, activity, imageFile, String.format("bizImages/%s", item.getBizId()), 320, 177, true);

                if (!disable) {
                    imageFile.setOnClickListener(view -> onFreeImageClick(imageUrl, view));
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        convertView.setTag(item);

        return convertView;
    }

    /**
     * Opens the Slider activity with a one-image gallery starting at position 0.
     */
    private void onFreeImageClick(String imageUrl, View view) {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", new String[]{imageUrl});
        intent.putExtra("galleryPosition", 0);
        activity.startActivity(intent);
    }

    /**
     * Shows the description as header and the info as body, each hidden when blank.
     */
    private View createParagraphView(ModuleItem item) {
        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_paragraph, null);
        TextView headerText = ((TextView) convertView.findViewById(R.id.headerText));
        // Tags tie these views to the form keys, so validateAndSave can update header and body
        // after an edit.
        headerText.setTag("md_desc");

        TextView descriptionText = ((TextView) convertView.findViewById(R.id.descriptionText));
        descriptionText.setTag("md_info");

        // Color.parseColor throws IllegalArgumentException for a text color string it can't parse,
        // and then no view is built.
        headerText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            headerText.setText(item.getDesc());
        else
            headerText.setVisibility(View.GONE);


        descriptionText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getInfo()))
            descriptionText.setText(item.getInfo());
        else
            descriptionText.setVisibility(View.GONE);

        convertView.setTag(item);

        return convertView;
    }

    /**
     * Shows the header, a share icon and the thumbnail from level image key 1, with placeholder
     * drawable while loading.
     */
    private View createVideoView(ModuleItem item) {


        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_video, null);
        ImageLoader imgLoader = new ImageLoader(activity);


        TextView headerText = ((TextView) convertView.findViewById(R.id.headerText));
        headerText.setTag("md_desc");
        headerText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            headerText.setText(item.getDesc());
        else
            headerText.setVisibility(View.GONE);

        ((RelativeLayout) convertView.findViewById(R.id.videoContainer)).setBackgroundColor(AppUtils.toFadedColor(bizInfo.getTextColor()));
        ((LinearLayout) convertView.findViewById(R.id.videoElement)).setBackgroundColor(android.graphics.Color.parseColor(bizInfo.getBackgroundColor()));


        ImageView videoThumb = (ImageView) convertView.findViewById(R.id.thumbImg);
        ImageView shareVideo = (ImageView) convertView.findViewById(R.id.shareVideo);
        // The share icon is cached under the session's theme name, while the other icons in this
        // class use the business template name.
        imgLoader.loadSvg(String.format("%s/templates/%s/share.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "share.svg", shareVideo, String.format("theme/%s", DataManager.SessionHolder.Session.getThemeName()), bizInfo.getAccentColor(), 36, 36);


        try {
            String imgUrl = item.getLevelImg().get("1").toString();
            // The cached file name is the last path segment of the URL, e.g. a URL ending in
            // /media/thumb.jpg gives thumb.jpg.
            String imgName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1, imgUrl.length());
            imgLoader.loadCachedImage(item.getLevelImg().get("1").toString(), activity, videoThumb, String.format("bizImages/%s", item.getBizId()), 320, 177, imgName, true, R.drawable.gallery_placeholder);

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        convertView.setTag(item);
        return convertView;
    }

    /**
     * Shows the info as header and the description below it, the reverse of the paragraph element,
     * and shows a heart button only in one case.
     */
    private View createLargeTextView(ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_large_text, null);


        // The heart is shown only for module 3 items with an empty like id.
        if (item.getLikeId().isEmpty() && item.getModId() == 3) {
            View heartButtonInner = convertView.findViewById(R.id.heartButtonInner);
            heartButtonInner.setVisibility(View.VISIBLE);
        }

        TextView headerText = ((TextView) convertView.findViewById(R.id.headerText));
        headerText.setTag("md_info");
        TextView descriptionText = ((TextView) convertView.findViewById(R.id.descriptionText));
        descriptionText.setTag("md_desc");
        // The simple break strategy is only available from API 23 (Marshmallow), so older devices
        // keep the default line breaking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            headerText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            descriptionText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        headerText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getInfo()))
            headerText.setText(item.getInfo());
        else
            headerText.setVisibility(View.GONE);


        // The description uses the accent color, not the text color.
        descriptionText.setTextColor(android.graphics.Color.parseColor(bizInfo.getAccentColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            descriptionText.setText(item.getDesc());
        else
            descriptionText.setVisibility(View.GONE);

        convertView.setTag(item);
        return convertView;
    }

    /**
     * Shows quote text, name and title, each hidden when blank, between left and right quote
     * icons.
     */
    private View createQuoteView(final ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_quote, null);
        ImageLoader imgLoader = new ImageLoader(activity);

        TextView descriptionText = ((TextView) convertView.findViewById(R.id.descriptionText));
        descriptionText.setTag("md_info");
        TextView nameText = ((TextView) convertView.findViewById(R.id.nameText));
        nameText.setTag("md_desc");
        TextView titleText = ((TextView) convertView.findViewById(R.id.titleText));
        titleText.setTag("md_head");
        ImageView leftQuote = ((ImageView) convertView.findViewById(R.id.leftQuote));
        ImageView rightQuote = ((ImageView) convertView.findViewById(R.id.rightQuote));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            descriptionText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            descriptionText.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        descriptionText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getInfo()))
            descriptionText.setText(item.getInfo());
        else
            descriptionText.setVisibility(View.GONE);


        // Name and title use a faded version of the text color to set them apart from the quote
        // itself.
        nameText.setTextColor(AppUtils.toFadedColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            nameText.setText(item.getDesc());
        else
            nameText.setVisibility(View.GONE);

        titleText.setTextColor(AppUtils.toFadedColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getHead()))
            titleText.setText(item.getHead());
        else
            titleText.setVisibility(View.GONE);


        // Both quote icons are fetched from the template and tinted with the text color at 50 by
        // 50.
        imgLoader.loadSvg(String.format("%s/templates/%s/quote_left.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "quote_left.svg", leftQuote, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getTextColor(), 50, 50);
        imgLoader.loadSvg(String.format("%s/templates/%s/quote_right.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "quote_right.svg", rightQuote, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getTextColor(), 50, 50);

        convertView.setTag(item);

        return convertView;
    }

    /**
     * Shows a call icon in a stroked frame with the description above and the info as underlined
     * accent-colored text below.
     */
    private View createPhoneView(ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_link, null);

        ImageLoader imgLoader = new ImageLoader(activity);

        TextView innerTitleText = (TextView) convertView.findViewById(R.id.headerText);
        innerTitleText.setTag("md_desc");
        TextView titleText = (TextView) convertView.findViewById(R.id.descriptionText);
        titleText.setTag("md_info");
        LinearLayout titleTextContainer = (LinearLayout) convertView.findViewById(R.id.iconStroke);
        ImageView img = (ImageView) convertView.findViewById(R.id.elementIcon);


        imgLoader.loadSvg(String.format("%s/templates/%s/call.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "call.svg", img, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getTextColor(), 36, 36);
        // The frame's background must be a GradientDrawable in the layout, or this cast throws.
        GradientDrawable gradientDrawable = (GradientDrawable) titleTextContainer.getBackground();
        // The stroke is 6 px in the text color, and the fill below is set transparent so only the
        // ring shows.
        gradientDrawable.setStroke(6, android.graphics.Color.parseColor(bizInfo.getTextColor())); //stroke width and color

        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.transparent));


        innerTitleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            innerTitleText.setText(item.getDesc());
        else
            innerTitleText.setVisibility(View.GONE);

        titleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getAccentColor()));
        // Adds underline on top of the existing paint flags instead of replacing them.
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (!AppUtils.isBlank(item.getInfo())) {
            titleText.setText(item.getInfo());
        } else {
            titleText.setVisibility(View.GONE);
        }
        convertView.setTag(item);
        return convertView;
    }

    /**
     * Same layout and styling as the phone element; only the icon differs.
     */
    private View createWebLinkView(ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_link, null);
        ImageLoader imgLoader = new ImageLoader(activity);

        TextView innerTitleText = (TextView) convertView.findViewById(R.id.headerText);
        innerTitleText.setTag("md_desc");
        TextView titleText = (TextView) convertView.findViewById(R.id.descriptionText);
        titleText.setTag("md_info");
        LinearLayout titleTextContainer = (LinearLayout) convertView.findViewById(R.id.iconStroke);
        ImageView img = (ImageView) convertView.findViewById(R.id.elementIcon);


        imgLoader.loadSvg(String.format("%s/templates/%s/link.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "link.svg", img, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getTextColor(), 36, 36);
        GradientDrawable gradientDrawable = (GradientDrawable) titleTextContainer.getBackground();
        gradientDrawable.setStroke(6, android.graphics.Color.parseColor(bizInfo.getTextColor())); //stroke width and color

        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.transparent));


        innerTitleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            innerTitleText.setText(item.getDesc());
        else
            innerTitleText.setVisibility(View.GONE);

        titleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getAccentColor()));
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (!AppUtils.isBlank(item.getInfo())) {
            titleText.setText(item.getInfo());
        } else {
            titleText.setVisibility(View.GONE);
        }
        convertView.setTag(item);
        return convertView;
    }

    /**
     * Shows the head as title and a fixed label for opening the file; neither view is hidden when
     * empty.
     */
    private View createPdfView(final ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_pdf, null);

        TextView innerTitleText = (TextView) convertView.findViewById(R.id.headerText);
        innerTitleText.setTag("md_head");
        TextView titleText = (TextView) convertView.findViewById(R.id.descriptionText);
        // The md_pdf tag matches the pdf form key, whose value setElementField stores under level
        // image key 1.
        titleText.setTag("md_pdf");

        innerTitleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));

        // The head is set even when blank, unlike the header in the other elements.
        innerTitleText.setText(item.getHead());

        titleText.setText(activity.getResources().getString(R.string.menu_label_137));
        titleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getAccentColor()));

        convertView.setTag(item);

        return convertView;
    }

    /**
     * Shows the description, the stored address and a fixed underlined label next to a map icon in
     * a stroked frame.
     */
    private View createMapView(final ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_location, null);
        ImageLoader imgLoader = new ImageLoader(activity);
        // Removes backslashes before quotes in the stored info, e.g. O\'Neil St becomes O'Neil St;
        // the next line does the same for double quotes.
        String navigationInfo = item.getInfo().trim().replaceAll("\\\\" + "'", "'");
        navigationInfo = navigationInfo.replaceAll("\\\\" + "\"", "\"");

        TextView innerTitleText = (TextView) convertView.findViewById(R.id.headerText);
        innerTitleText.setTag("md_desc");
        // The address view has no tag, so validateAndSave's tag loop skips it;
        // updateLocationAddress sets it directly by id instead.
        TextView locationAddressText = (TextView) convertView.findViewById(R.id.locationAddress);

        TextView titleText = (TextView) convertView.findViewById(R.id.descriptionText);
        LinearLayout titleTextContainer = (LinearLayout) convertView.findViewById(R.id.iconStroke);
        ImageView img = (ImageView) convertView.findViewById(R.id.elementIcon);


        imgLoader.loadSvg(String.format("%s/templates/%s/map.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "map.svg", img, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getTextColor(), 36, 36);
        GradientDrawable gradientDrawable = (GradientDrawable) titleTextContainer.getBackground();
        gradientDrawable.setStroke(6, android.graphics.Color.parseColor(bizInfo.getTextColor())); //stroke width and color

        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.transparent));


        innerTitleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        if (!AppUtils.isBlank(item.getDesc()))
            innerTitleText.setText(item.getDesc());
        else
            innerTitleText.setVisibility(View.GONE);

        locationAddressText.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));
        // A blank address hides the line; updateLocationAddress makes it visible again after an
        // edit.
        if (!AppUtils.isBlank(navigationInfo))
            locationAddressText.setText(navigationInfo);
        else
            locationAddressText.setVisibility(View.GONE);


        titleText.setText(activity.getResources().getString(R.string.menu_label_388));
        titleText.setTextColor(android.graphics.Color.parseColor(bizInfo.getAccentColor()));
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        convertView.setTag(item);

        return convertView;
    }

    /**
     * Shows the file-based audio player in the business colors, with the song name and themed play
     * and pause icons; the html container stays hidden.
     */
    private View createAudioView(final ModuleItem item) {

        View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_audio, null);
        ImageLoader imgLoader = new ImageLoader(activity);

        LinearLayout fileContainer = (LinearLayout) convertView.findViewById(R.id.fileContainer);
        LinearLayout htmlContainer = (LinearLayout) convertView.findViewById(R.id.htmlContainer);
        RelativeLayout audioBorders = (RelativeLayout) convertView.findViewById(R.id.audioBorders);

        fileContainer.setBackgroundColor(android.graphics.Color.parseColor(bizInfo.getBackgroundColor()));
        audioBorders.setBackgroundColor(android.graphics.Color.parseColor(bizInfo.getBackgroundColor()));

        // The file container is always shown and the html one always hidden, whatever the item
        // holds.
        fileContainer.setVisibility(View.VISIBLE);
        htmlContainer.setVisibility(View.GONE);

        ImageView buttonPlay = (ImageView) convertView.findViewById(R.id.buttonPlay);
        ImageView buttonPlayStop = (ImageView) convertView.findViewById(R.id.buttonStopPlay);

        TextView textNameSong = (TextView) convertView.findViewById(R.id.textSongName);
        textNameSong.setTag("md_desc");

        textNameSong.setText(item.getDesc());
        textNameSong.setTextColor(android.graphics.Color.parseColor(bizInfo.getTextColor()));


        // The factory makes a vertical gradient over the drawable's full height each time it is
        // resized, from a shaded button color through the button color to the background color.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // With no positions given, the three colors are spread evenly, meeting at the top,
                // middle and bottom.
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                        new int[]{
                                AppUtils.shadeColor(android.graphics.Color.parseColor(bizInfo.getButtonColor()), 0.9f),
                                android.graphics.Color.parseColor(bizInfo.getButtonColor()),
                                android.graphics.Color.parseColor(bizInfo.getBackgroundColor())
                        },
                        null, Shader.TileMode.REPEAT);
                return linearGradient;
            }
        };
        // The oval shape clips the gradient to a circle behind the play button.
        PaintDrawable p = new PaintDrawable();
        p.setShape(new android.graphics.drawable.shapes.OvalShape());
        p.setShaderFactory(sf);

        AppUtils.setViewBackground((LinearLayout) convertView.findViewById(R.id.playBackGround), p);

        LinearLayout playConture = (LinearLayout) convertView.findViewById(R.id.playConture);
        PaintDrawable playContureDrawable = new PaintDrawable();
        playContureDrawable.setShape(new android.graphics.drawable.shapes.OvalShape());
        // The ring around the button uses the background color shaded by 0.9, and the center below
        // uses the plain background color.
        playContureDrawable.setColorFilter(AppUtils.shadeColor(android.graphics.Color.parseColor(bizInfo.getBackgroundColor()), 0.9f), android.graphics.PorterDuff.Mode.SRC_ATOP);
        AppUtils.setViewBackground(playConture, playContureDrawable);


        LinearLayout playCenter = (LinearLayout) convertView.findViewById(R.id.playCenter);
        PaintDrawable playCenterDrawable = new PaintDrawable();
        playCenterDrawable.setShape(new android.graphics.drawable.shapes.OvalShape());
        playCenterDrawable.setColorFilter(android.graphics.Color.parseColor(bizInfo.getBackgroundColor()), android.graphics.PorterDuff.Mode.SRC_ATOP);
        AppUtils.setViewBackground(playCenter, playCenterDrawable);


        imgLoader.loadSvg(String.format("%s/templates/%s/audio_play.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "audio_play.svg", buttonPlay, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getAccentColor(), 36, 36);
        imgLoader.loadSvg(String.format("%s/templates/%s/audio_pause.svg", AppUtils.getSetting("themeUrl", activity), bizInfo.getTemplate()), "audio_pause.svg", buttonPlayStop, String.format("theme/%s", bizInfo.getTemplate()), bizInfo.getAccentColor(), 36, 36);

        convertView.setTag(item);

        return convertView;
    }

    /**
     * Builds a pager of slider images from level image keys 2 and up, with a circle page
     * indicator, and a touch handler that turns taps and long presses on the pager into clicks on
     * the whole element.
     */
    private View createSliderView(final ModuleItem item) {

        final View convertView = View.inflate(PaptapApplication.getContext(), R.layout.element_slider, null);

        ViewPager mPager = (ViewPager) convertView.findViewById(R.id.pager);

        // The listener holds its own touch state, so each slider view tracks its gesture
        // separately.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0, upX = 0, downY = 0, upY = 0;
            Handler handler;
            // A release within 5 px of the press on both axes counts as a tap.
            float threshold = 5;
            boolean dragPending = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // Arms a 500 ms timer; if nothing cancels it, the whole element gets a
                        // long click, which lets the slider be dragged while still swiping its
                        // pages.
                        dragPending = true;
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dragPending) {
                                    // Clears the handler and pending flag so the long click fires
                                    // once per press.
                                    handler.removeCallbacksAndMessages(null);
                                    dragPending = false;
                                    Log.i("Drug", "Start Drag");
                                    convertView.performLongClick();
                                }
                            }
                        }, 500);

                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.i("Drug", "Pointer Up");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        dragPending = false;
                        if (handler != null)
                            handler.removeCallbacksAndMessages(null);
                        Log.i("Drug", "Stop Drag");

                        upX = event.getX();
                        upY = event.getY();
                        // For example a press at (100, 50) released at (103, 52) moves 3 and 2 px,
                        // below the 5 px limit, so the element gets a click and the event is
                        // consumed.
                        if (Math.abs(downX - upX) < threshold && Math.abs(downY - upY) < threshold) {
                            convertView.performClick();
                            return true;
                        } else {
                            // Larger moves reset the coordinates and fall through to return false,
                            // leaving the swipe to the pager.
                            downX = upX = downY = upY = 0;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        upX = event.getX();
                        upY = event.getY();
                        Log.i("Drug", String.format("%s %s %s %s %s %s", downX, downY, upX, upY, Math.abs(downX - upX), Math.abs(downY - upY)));


                        // Moving more than 30 px sideways or 10 px vertically cancels the pending
                        // long click, so swiping pages doesn't start a drag.
                        if (Math.abs(downX - upX) > 30 || Math.abs(downY - upY) > 10) {
                            dragPending = false;
                            if (handler != null)
                                handler.removeCallbacksAndMessages(null);
                        }
                        break;
                    }


                }

                // Returning false lets the ViewPager still see every event it wasn't consumed for,
                // so paging keeps working.
                return false;
            }
        });


        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pager height is 55 percent of the screen width, e.g. 1080 * 0.55 = 594 px.
        lp.height = Double.valueOf(Constants.screenWidth * (0.55)).intValue();
        mPager.setPageMargin(30);

        JSONObject bizSliderImages = item.getLevelImg();
        JSONArray sliderImages = new JSONArray();
        // Reads keys 2 through length(), e.g. {1: a, 2: b, 3: empty, 4: c} has length 4, so keys
        // 2, 3 and 4 are read and b and c are kept; key 1 is left to the single image elements.
        for (int i = 2; i <= bizSliderImages.length(); i++) {
            try {
                // A missing key throws, is printed and skipped; blank values are dropped so the
                // slider has no empty pages.
                if (!AppUtils.isBlank(bizSliderImages.getString(String.valueOf(i)))) {
                    sliderImages.put(bizSliderImages.getString(String.valueOf(i)));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // updatePictureGallery later replaces this adapter's images when the slider is edited.
        ImagePagerAdapter imageAdapter = new ImagePagerAdapter(activity, sliderImages, R.layout.featuread_category_item, "");

        mPager.setAdapter(imageAdapter);
        mPager.setLayoutParams(lp);
        mPager.setClipChildren(false);

        CirclePageIndicator mIndicator = (CirclePageIndicator) convertView.findViewById(R.id.indicator);

        // Set circle indicator colors

        mIndicator.setFillColor(android.graphics.Color.parseColor(bizInfo.getAccentColor()));
        // Unselected dots and their outlines use the text color with alpha 40.
        mIndicator.setPageColor(AppUtils.colorWithAlpha(bizInfo.getTextColor(), "40"));
        mIndicator.setStrokeColor(AppUtils.colorWithAlpha(bizInfo.getTextColor(), "40"));
        mIndicator.setViewPager(mPager);
        convertView.setTag(item);


        return convertView;
    }

    /**
     * Asks the server to switch an element to the given state; the answer arrives in getJSON with
     * code 302.
     */
    public void hideElement(int rowId, int modId, String status) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            ((MyApp) this.activity).showLoading("");
            String uri = String.format("%s/api/app_admin.php?action=%s&bizid=%s&rowid=%s&tostate=%s&modid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "hideElement",
                    (((MyApp) this.activity).currentBiz).getBizId(), rowId, status, modId);
            new JsonTask(302, ElementEditor.this, PaptapApplication.getContext()).execute(uri, null);
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Deletes one element by row id; the answer arrives in getJSON with code 303.
     */
    public void deleteElement(int rowId, int modId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            ((MyApp) this.activity).showLoading("");
            String uri = String.format("%s/api/app_admin.php?action=%s&bizid=%s&rowid=%s&modid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "deleteElement",
                    (((MyApp) this.activity).currentBiz).getBizId(), rowId, modId);
            new JsonTask(303, ElementEditor.this, PaptapApplication.getContext()).execute(uri, null);
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Deletes several elements, passing the row ids as one string in the rowids parameter; the
     * answer arrives in getJSON with code 305.
     */
    public void deleteMultipleElements(String rowid, int modId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            ((MyApp) this.activity).showLoading("");
            String uri = String.format("%s/api/app_admin.php?action=%s&bizid=%s&rowids=%s&modid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "deleteMultiElement",
                    (((MyApp) this.activity).currentBiz).getBizId(), rowid, modId);
            new JsonTask(305, ElementEditor.this, PaptapApplication.getContext()).execute(uri, null);
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void getJSON(int requestCode, String response) {
        switch (requestCode) {
            case 30:
                // An empty answer leaves the element and its view untouched but is still passed to
                // the listener.
                if (!response.isEmpty()) {
                    // rootView is the element view that validateAndSave stored when the thumbnail
                    // request was started.
                    ImageView thumbImgEl = (ImageView) rootView.findViewById(R.id.thumbImg);
                    ModuleItem item = (ModuleItem) rootView.getTag();

                    try {
                        // The returned thumbnail URL goes into level image key 1, the key
                        // createVideoView loads its thumbnail from.
                        item.getLevelImg().put("1", response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Picasso loads the new thumbnail straight into the visible view, so the edit
                    // shows without rebuilding the element.
                    Picasso.with(activity).load(response).into(thumbImgEl);
                }
                break;
        }
        // Reached for all codes, including 30 after the thumbnail update above.
        listener.onResult(requestCode, response);
    }

    /**
     * Gets each request code with the raw response string, passed as an Object.
     */
    public interface ResultListener {
        void onResult(int code, Object response);
    }
}
