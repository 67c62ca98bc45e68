/*
 * Shows ModuleItem images in a RecyclerView, inflating the given layout for each row and loading
 * each item's image URL through one devTools.ImageLoader. Taps and long presses on a row are
 * passed, with the row's item, to two separate listeners given at construction.
 */
package com.meldeto;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    /**
     * Created once per adapter in the constructor and reused by the bind of every row.
     */
    public devTools.ImageLoader imageLoader;
    public String selectedId = "0";
    /**
     * Held by reference, so changes the caller makes to this list show up in the rows once the
     * adapter is notified.
     */
    private ArrayList<ModuleItem> images;
    private Activity activity;
    private final ImageClickListener clickListener;
    private final ImageLongClickListener longClickListener;
    private int layoutId;

    public ImageAdapter(Activity activity, ArrayList<ModuleItem> images, int layoutId,
                        final ImageClickListener clickListener, final ImageLongClickListener longClickListener) {
        this.images = images;
        this.activity = activity;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.layoutId = layoutId;
        imageLoader = new devTools.ImageLoader(this.activity);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public ImageViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(activity)
                .inflate(this.layoutId, parent, false);
        return new ImageViewHolder(view);
    }

    public void bindItem(final ImageViewHolder holder, final int position) {
        holder.bind(images.get(position), clickListener, longClickListener);
    }

    public int getItemCount() {
        return images.size();
    }

    public interface ImageClickListener {
        void onItemClick(ModuleItem item);
    }

    public interface ImageLongClickListener {
        void onItemLongClick(ModuleItem item);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        ImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
        }

        void bind(final ModuleItem item, final ImageClickListener clickListener, final ImageLongClickListener longClickListener) {
            // The view's tag is set to the item's URL before loading starts, so a recycled
            // ImageView always carries the URL of the item it was last bound to.
            image.setTag(item.getImageUrl());
            imageLoader.displayImage(item.getImageUrl(), activity, image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(item);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false leaves the long press unconsumed, so Android can still run
                    // the tap listener when the finger is lifted.
                    longClickListener.onItemLongClick(item);
                    return false;
                }
            });
        }
    }
}
