package com.lormeDex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.BizInfo;
import com.paptap.pt429723.R;
import com.squareup.picasso.Picasso;

import java.io.InputStream;

/**
 * The base of the admin editing screens (the Composer): the edit popup (the admin_popup layout
 * included in the screen), picking an image or a document for the popup's form, and a full-screen
 * image view.
 * <p>
 * A picked image (request 60, or 203 for a cropped one) is shown in pickedImageView; a picked
 * document (request 61) is kept in pickedFile, its name shown in the popup's pdfFileName, and
 * pickedFileInfo holds {name, extension, stored file name}. The subclass uploads them in its own
 * onActivityResult after this one has run.
 */
public class BaseAdminActivity extends MyApp implements View.OnClickListener {

    public static final int PICK_IMAGE_REQUEST = 60;
    public static final int PICK_FILE_REQUEST = 61;
    public static final int CROP_IMAGE_REQUEST = 203;

    /** The business the screen edits; the session's unless the screen's intent hands one in. */
    public BizInfo appData = bizInfo;

    /** The request code a reply carries when the request could not reach the server. */
    public int connectionErrorCode = -1;

    public boolean isPopupShowing = false;
    /** The popup's root view, once a popup has been opened. */
    public View popupView;

    public ImageView pickedImageView;
    public Uri pickedFile;
    public String[] pickedFileInfo;

    /** Set once the screen's content is built and shown. */
    public boolean composerReady = false;

    public void onComposerReady() {
        composerReady = true;
    }

    /**
     * Opens the edit popup with the title and an empty body (R.id.popupData); its OK button starts
     * hidden and its close button closes it.
     */
    public void openPopup(String title) {
        View blur = findViewById(R.id.blurImage);
        if (blur == null) {
            return;
        }
        popupView = (View) blur.getParent();
        blur.setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        ((TextView) popupView.findViewById(R.id.popupLabel)).setText(title);
        ((LinearLayout) popupView.findViewById(R.id.popupData)).removeAllViews();
        popupView.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);
        popupView.findViewById(R.id.btnClosePopUp).setOnClickListener(this);
        popupView.setVisibility(View.VISIBLE);
        popupView.bringToFront();
        isPopupShowing = true;
    }

    public void closePopup() {
        if (popupView == null) {
            isPopupShowing = false;
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(popupView.getWindowToken(), 0);
        }
        popupView.setVisibility(View.GONE);
        ((ViewGroup) popupView.findViewById(R.id.popupData)).removeAllViews();
        isPopupShowing = false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnClosePopUp) {
            closePopup();
        }
    }

    /**
     * Shows the image over the whole screen; a tap closes it.
     */
    public void showFullScreenImage(String url) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        Picasso.with(this).load(url).into(imageView);
        dialog.show();
    }

    /**
     * Lets the user pick an image for the form's image view.
     */
    public void pickImage(ImageView target) {
        pickedImageView = target;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Lets the user pick a document (any type; the screen refuses what is not a PDF).
     */
    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
            case CROP_IMAGE_REQUEST:
                if (pickedImageView != null) {
                    pickedImageView.setImageBitmap(readBitmap(uri));
                }
                break;
            case PICK_FILE_REQUEST:
                String name = fileName(uri);
                int dot = name.lastIndexOf('.');
                String extension = dot >= 0 ? name.substring(dot + 1) : "";
                pickedFile = uri;
                pickedFileInfo = new String[]{name, extension,
                        String.format("%s%s%s", System.currentTimeMillis(), extension.isEmpty() ? "" : ".", extension)};
                if (popupView != null && popupView.findViewById(R.id.pdfFileName) != null) {
                    ((TextView) popupView.findViewById(R.id.pdfFileName)).setText(name);
                }
                break;
            default:
                break;
        }
    }

    private Bitmap readBitmap(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) in.close();
            }
        } catch (Exception e) {
            Log.e("error", String.format("cannot read image %s", uri));
            return null;
        }
    }

    /**
     * The picked document's display name, or the last segment of its address.
     */
    private String fileName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e("error", String.format("cannot query %s", uri));
            }
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? segment : "";
    }
}
