package com.jaltaTix;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.meldeto.ImagePagerAdapter;
import com.paptap.pt429723.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;

/**
 * Full-screen image gallery. Opened with the extras "galleryImages" (String[] of picture URLs) and
 * "galleryPosition" (the picture shown first); swiping pages through the pictures, the dots show
 * which one is shown, and back closes the gallery.
 */
public class Slider extends AppCompatActivity {

    ViewPager pager;
    ImagePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider_gallery);

        String[] images = getIntent().getStringArrayExtra("galleryImages");
        int position = getIntent().getIntExtra("galleryPosition", 0);

        JSONArray pictures = new JSONArray();
        if (images != null) {
            for (String image : images)
                pictures.put(image);
        }

        adapter = new ImagePagerAdapter(this, pictures, R.layout.slider_image, "");
        adapter.openGallery = false;
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
    }
}
