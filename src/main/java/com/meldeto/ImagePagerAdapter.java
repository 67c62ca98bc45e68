package com.meldeto;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltaTix.Slider;
import com.paptap.pt429723.R;

import org.json.JSONArray;

import devTools.AppUtils;
import devTools.ImageLoader;

/**
 * One page per picture of a slider. A picture is a URL, or a path on the server taken relative to
 * baseUrl (the server's address when baseUrl is empty). The page layout must contain R.id.image.
 * With openGallery set, a tap opens all the pictures full screen in Slider at the tapped one.
 */
public class ImagePagerAdapter extends PagerAdapter {

    public JSONArray images;
    public boolean openGallery = true;
    public ImageLoader imageLoader;
    private Activity activity;
    private int layoutId;
    private String baseUrl;

    public ImagePagerAdapter(Activity activity, JSONArray images, int layoutId, String baseUrl) {
        this.activity = activity;
        this.images = images;
        this.layoutId = layoutId;
        this.baseUrl = baseUrl;
        imageLoader = new ImageLoader(activity);
    }

    public String getImageUrl(int position) {
        String picture = images.optString(position);
        if (picture.startsWith("http") || picture.isEmpty())
            return picture;
        String base = AppUtils.isEmpty(baseUrl) ? AppUtils.getConfig("paptapUrl") : baseUrl;
        return String.format("%s/%s", base, picture.startsWith("/") ? picture.substring(1) : picture);
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after notifyDataSetChanged, since the pictures may have changed.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(activity).inflate(layoutId, container, false);
        ImageView image = page.findViewById(R.id.image);
        String url = getImageUrl(position);
        image.setTag(url);
        imageLoader.displayImage(url, activity, image);
        if (openGallery) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] urls = new String[getCount()];
                    for (int i = 0; i < urls.length; i++)
                        urls[i] = getImageUrl(i);
                    Intent gallery = new Intent(activity, Slider.class);
                    gallery.putExtra("galleryImages", urls);
                    gallery.putExtra("galleryPosition", position);
                    activity.startActivity(gallery);
                }
            });
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
