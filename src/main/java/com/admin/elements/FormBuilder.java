package com.admin.elements;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.ContactInfo;
import com.biz.dataManagement.LayoutItem;
import com.biz.dataManagement.ModuleItem;
import com.lormeDex.BaseAdminActivity;
import com.paptap.pt429723.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The edit form of one composer element, kept in static state the element editor shares: the
 * form's fields, the view that holds their rows, the form's width and the keys of the fields the
 * last validation found changed.
 * <p>
 * A field is a LayoutItem: title is the element key it edits (md_desc, md_info, md_pic, ...),
 * description its kind ("text", "bigtext", "image", "pdf"), color the name of its row layout,
 * label the name of its label string, subtitle its value, enabled whether it is required, url the
 * format its value must have ("email", "phone", "url", or empty) and index the number shown after
 * the label (slider pictures), 0 for none.
 */
public class FormBuilder {

    public static LinearLayout wrapper;
    public static int formWidth;
    public static ArrayList<LayoutItem> fields = new ArrayList<>();
    public static ArrayList<String> changedFields = new ArrayList<>();

    /**
     * Builds the fields of the element's form from its type, filled with its current values.
     */
    public static void prepareFields(ModuleItem element) {
        fields = new ArrayList<>();
        JSONObject images = element.getLevelImg() != null ? element.getLevelImg() : new JSONObject();
        switch (element.getType()) {
            case "Paragraph":
                addField("md_desc", "text", "composer_field_title", element.getDesc(), false, "");
                addField("md_info", "bigtext", "composer_field_text", element.getInfo(), true, "");
                break;
            case "Image":
            case "Image_Free":
                addField("md_pic", "image", "composer_field_image", images.optString("1"), true, "");
                break;
            case "Video":
                addField("md_desc", "text", "composer_field_title", element.getDesc(), false, "");
                addField("md_info", "text", "composer_field_video_link", element.getInfo(), true, "url");
                break;
            case "large_text":
                addField("md_info", "bigtext", "composer_field_large_text", element.getInfo(), true, "");
                addField("md_desc", "text", "composer_field_subtitle", element.getDesc(), false, "");
                break;
            case "quote":
                addField("md_info", "bigtext", "composer_field_quote", element.getInfo(), true, "");
                addField("md_desc", "text", "composer_field_name", element.getDesc(), false, "");
                addField("md_head", "text", "composer_field_title", element.getHead(), false, "");
                break;
            case "Phone":
                addField("md_desc", "text", "composer_field_title", element.getDesc(), false, "");
                addField("md_info", "text", "composer_field_phone", element.getInfo(), true, "phone");
                break;
            case "Web_Link":
                addField("md_desc", "text", "composer_field_title", element.getDesc(), false, "");
                addField("md_info", "text", "composer_field_link", element.getInfo(), true, "url");
                break;
            case "PDF":
                addField("md_head", "text", "composer_field_title", element.getHead(), false, "");
                LayoutItem pdf = addField("md_pdf", "pdf", "composer_field_pdf", images.optString("1"), true, "");
                // No file picked yet: the editor reads the picked file's name from the options.
                pdf.setOptions(null);
                break;
            case "Map":
                addField("md_desc", "text", "composer_field_title", element.getDesc(), false, "");
                addField("md_info1", "text", "composer_field_street", element.getInfo1(), true, "");
                addField("md_info2", "text", "composer_field_city", element.getInfo2(), false, "");
                addField("md_info3", "text", "composer_field_state", element.getInfo3(), false, "");
                addField("md_info4", "text", "composer_field_zip", element.getInfo4(), false, "");
                addField("md_info5", "text", "composer_field_country", element.getInfo5(), false, "");
                break;
            case "Audio":
                addField("md_desc", "text", "composer_field_song", element.getDesc(), true, "");
                addField("md_info", "text", "composer_field_audio_link", element.getInfo(), true, "url");
                break;
            case "Slider":
                // Picture N is at position N-1 and edits level image slot N+1 (slot 1 is the
                // single-image slot).
                for (int i = 1; i <= 10; i++) {
                    LayoutItem picture = addField(String.format("md_pic%s", i), "image", "composer_field_image",
                            images.optString(String.valueOf(i + 1)), i == 1, "");
                    picture.setIndex(i);
                }
                break;
            default:
                break;
        }
    }

    private static LayoutItem addField(String key, String kind, String label, String value, boolean required, String format) {
        LayoutItem field = new LayoutItem();
        field.setTitle(key);
        field.setDescription(kind);
        field.setColor(String.format("admin_field_%s", kind));
        field.setLabel(label);
        field.setSubtitle(value != null ? value : "");
        field.setEnabled(required);
        field.setUrl(format);
        fields.add(field);
        return field;
    }

    /**
     * Fills the field's row: its label, its value, and for pictures and files the button that
     * picks a new one. The input view is tagged with the field's key.
     */
    public static View bindFieldView(View layout, final LayoutItem item, final Activity activity) {
        TextView label = (TextView) layout.findViewById(R.id.fieldLabel);
        if (label != null) {
            int labelId = activity.getResources().getIdentifier(item.getLabel(), "string", activity.getPackageName());
            String text = labelId > 0 ? activity.getResources().getString(labelId) : item.getLabel();
            if (item.getIndex() > 0) {
                text = String.format("%s %s", text, item.getIndex());
            }
            label.setText(item.isEnabled() ? String.format("%s *", text) : text);
        }

        switch (item.getDescription()) {
            case "text":
            case "bigtext":
                EditText input = (EditText) layout.findViewById(R.id.fieldValue);
                input.setTag(item.getTitle());
                if ("phone".equals(item.getUrl())) {
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if ("url".equals(item.getUrl())) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                } else if ("email".equals(item.getUrl())) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                input.setText(item.getSubtitle());
                break;
            case "image":
                final ImageView image = (ImageView) layout.findViewById(R.id.fieldImage);
                image.setTag(item.getTitle());
                if (formWidth > 0) {
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.height = (int) (formWidth * 0.55);
                    image.setLayoutParams(params);
                }
                if (!item.getSubtitle().isEmpty()) {
                    String url = AppUtils.buildImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), item.getSubtitle()), item.getSubtitle());
                    Picasso.with(activity).load(url).into(image);
                }
                layout.findViewById(R.id.fieldPick).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity instanceof BaseAdminActivity) {
                            ((BaseAdminActivity) activity).pickImage(image);
                        }
                    }
                });
                break;
            case "pdf":
                TextView fileName = (TextView) layout.findViewById(R.id.pdfFileName);
                String current = item.getSubtitle();
                fileName.setText(current.substring(current.lastIndexOf('/') + 1));
                layout.findViewById(R.id.fieldPick).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity instanceof BaseAdminActivity) {
                            ((BaseAdminActivity) activity).pickFile();
                        }
                    }
                });
                break;
        }
        return layout;
    }

    /**
     * Reads the rows back into the fields and checks them. Returns okResult when every field is
     * valid, else the first failure: "-1" a required field is empty, "-2" a bad email address,
     * "-3" a bad phone number, "-4" a bad link. changedFields gets the keys whose value changed.
     */
    public static String validateFields(LinearLayout formWrapper, String okResult) {
        changedFields.clear();
        String result = okResult;
        for (LayoutItem field : fields) {
            String before = field.getSubtitle();
            switch (field.getDescription()) {
                case "text":
                case "bigtext":
                    View input = formWrapper.findViewWithTag(field.getTitle());
                    if (input instanceof EditText) {
                        field.setSubtitle(((EditText) input).getText().toString().trim());
                    }
                    break;
                case "image":
                    View image = formWrapper.findViewWithTag(field.getTitle());
                    // An uploaded picture's address is kept as the tag of the picture's parent.
                    if (image instanceof ImageView && ((View) image.getParent()).getTag() != null) {
                        field.setSubtitle(((View) image.getParent()).getTag().toString());
                        field.setImage((ImageView) image);
                    }
                    break;
                case "pdf":
                    View fileName = formWrapper.findViewById(R.id.pdfFileName);
                    // An uploaded file's address is kept as the tag of the file name view.
                    if (fileName instanceof TextView && fileName.getTag() != null) {
                        field.setSubtitle(fileName.getTag().toString());
                        ContactInfo file = new ContactInfo();
                        file.setMobile(((TextView) fileName).getText().toString());
                        ArrayList<ContactInfo> options = new ArrayList<>();
                        options.add(file);
                        field.setOptions(options);
                    }
                    break;
            }
            if (!field.getSubtitle().equals(before)) {
                changedFields.add(field.getTitle());
            }
            if (!result.equals(okResult)) {
                continue;
            }
            String value = field.getSubtitle();
            if (field.isEnabled() && value.isEmpty()) {
                result = "-1";
            } else if (!value.isEmpty() && "email".equals(field.getUrl()) && !AppUtils.isValidEmail(value)) {
                result = "-2";
            } else if (!value.isEmpty() && "phone".equals(field.getUrl()) && !AppUtils.isValidPhone(value)) {
                result = "-3";
            } else if (!value.isEmpty() && "url".equals(field.getUrl()) && !Patterns.WEB_URL.matcher(value).matches()) {
                result = "-4";
            }
        }
        return result;
    }
}
