package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * The items of one menu level in the row layout the caller passes. A non-empty headerText is shown
 * as a first row above the items. Without images in the list, the image views are hidden.
 */
public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public String headerText = "";
    public boolean hasImages = false;
    public String categoryId = "";
    public ImageLoader imageLoader;
    private Activity activity;
    private ArrayList<ModuleItem> items;
    private int layoutResId;
    private final ItemClickListener clickListener;
    private final ItemActionListener actionListener;

    public ItemListAdapter(Activity activity, ArrayList<ModuleItem> items, int layoutResId,
                           ItemClickListener clickListener, ItemActionListener actionListener) {
        this.activity = activity;
        this.items = items;
        this.layoutResId = layoutResId;
        this.clickListener = clickListener;
        this.actionListener = actionListener;
        imageLoader = new ImageLoader(activity);
    }

    private boolean hasHeader() {
        return !AppUtils.isEmpty(headerText);
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader() && position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            TextView header = new TextView(activity);
            int padding = AppUtils.dpToPx(12);
            header.setPadding(padding, padding, padding, padding);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            return new RecyclerView.ViewHolder(header) {};
        }
        return new ItemViewHolder(LayoutInflater.from(activity).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(hasHeader() ? position - 1 : position));
        } else {
            TextView header = (TextView) holder.itemView;
            header.setText(headerText);
            header.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasHeader() ? 1 : 0);
    }

    public interface ItemClickListener {
        void onItemClick(ModuleItem item);
    }

    public interface ItemActionListener {
        void onItemAction(ModuleItem item);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;

        ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.itemTitle);
            description = itemView.findViewById(R.id.description);
        }

        void bind(final ModuleItem item) {
            int textColor = Color.parseColor(DataManager.SessionHolder.session.getTextColor());
            title.setText(item.getLabel().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
            title.setTextColor(textColor);
            if (description != null) {
                description.setText(item.getDescription());
                description.setTextColor(textColor);
                description.setVisibility(AppUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
            }
            if (image != null) {
                if (hasImages && !AppUtils.isEmpty(item.getImageUrl())) {
                    image.setVisibility(View.VISIBLE);
                    String url = item.getImageUrl().startsWith("http") ? item.getImageUrl()
                            : String.format("%s/%s", AppUtils.getConfig("paptapUrl"), item.getImageUrl());
                    image.setTag(url);
                    imageLoader.displayImage(url, activity, image);
                } else {
                    image.setVisibility(hasImages ? View.INVISIBLE : View.GONE);
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    actionListener.onItemAction(item);
                    return true;
                }
            });
        }
    }
}
