/*
 * Shows a list of TreeNode items as rows with a name and an on/off switch, and lets the user
 * change each node's selected flag in place. bind copies the node's label and selection into the
 * row. It tints the switch from the appManagerColor setting when checked, or with fixed colours
 * when unchecked. Switch taps write the new state back into the TreeNode objects of the shared
 * items list, while row taps and long presses go to the two listener interfaces. Because nodes are
 * changed in place, callers read the result straight from the list they passed in.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.biz.dataManagement.TreeNode;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class ManagedItemAdapter extends RecyclerView.Adapter<ManagedItemAdapter.ManagedItemViewHolder> {

    // Public and shared with the caller: the same list object is used for the row count, for
    // binding and for the switch's click lookup.
    public  ArrayList<TreeNode> items   = new ArrayList<>();
    public  boolean             changed = false;
    public ImageLoader imageLoader;
    private Activity                         activity;
    private int                              layoutResId;
    private final ItemClickListener      clickListener;
    // Called from every row tap and long press without a null check, so the caller must supply it.
    private final ItemLongClickListener longClickListener;

    public ManagedItemAdapter(Activity activity, ArrayList<TreeNode> items, int layoutResId, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        this.activity = activity;
        this.items = items;
        this.layoutResId = layoutResId;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        imageLoader = new ImageLoader(this.activity);
    }

    @Override
    public ManagedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(layoutResId, parent, false);
        return new ManagedItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ManagedItemViewHolder holder, int position) {
        holder.bind(items.get(position), clickListener, longClickListener, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemClickListener {
        void onItemClick(TreeNode item);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(TreeNode item);
    }

    class ManagedItemViewHolder extends RecyclerView.ViewHolder {
        TextView          nameText;
        SwitchCompat activeSwitch;

        /**
         * The layout must contain txtName and isActive, because bind uses both without null
         * checks.
         */
        ManagedItemViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txtName);
            activeSwitch = itemView.findViewById(R.id.isActive);
        }

        void bind(final TreeNode item, final ItemClickListener itemClickListener, final ItemLongClickListener itemLongClickListener, final int position) {

            // strip backslash escapes from quotes
            String itemLabel = item.getLabel().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

            // A stored label of "  Bob\'s shop  " is shown as "Bob's shop", trimmed and with the
            // escape removed.
            nameText.setText(itemLabel);

            // Each bind sets both the checked state and the tint explicitly, because a recycled
            // row may still show the previous node's state.
            if (item.isSelected()) {
                activeSwitch.setChecked(true);
                // Checked tint: the track is multiplied by appManagerColor, and the thumb by that
                // colour passed through AppUtils.shadeColor with 0.1f. The unchecked branch
                // multiplies both by two fixed colours instead.
                activeSwitch.getThumbDrawable().setColorFilter(AppUtils.shadeColor(Color.parseColor(AppUtils.getSetting("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
                activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.MULTIPLY);
            }
            else {
                activeSwitch.setChecked(false);
                activeSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
            }

            // Re-tints on every checked change, whether from the user or from code. It never
            // touches a node, so the setChecked calls during bind leave the data unchanged.
            activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        activeSwitch.getThumbDrawable().setColorFilter(AppUtils.shadeColor(Color.parseColor(AppUtils.getSetting("appManagerColor")), 0.1f), PorterDuff.Mode.MULTIPLY);
                        activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.MULTIPLY);
                    }
                    else {
                        activeSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                        activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
                    }
                }
            });

            // onClick finds the node by the current adapter position.
            activeSwitch.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Read at click time rather than using the bind-time
                                                    // position parameter, since rows can move after they
                                                    // are bound.
                                                    int position = getAdapterPosition();
                                                    if (position != RecyclerView.NO_POSITION) {
                                                        TreeNode node = items.get(position);
                                                        // isChecked already reflects the new state here,
                                                        // because a CompoundButton toggles itself before its
                                                        // click listener runs.
                                                        node.setSelected(((SwitchCompat) view).isChecked());
                                                    }
                                                    // The captured item and the node at the current
                                                    // adapter position both receive the new state.
                                                    item.setSelected(((SwitchCompat) view).isChecked());
                                                }
                                            }
            );

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the node captured at bind time, not one looked up by adapter
                    // position.
                    itemClickListener.onItemClick(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemLongClickListener.onItemLongClick(item);
                    // Returning false leaves the long press unconsumed, so the row's click
                    // listener also fires on release.
                    return false;
                }
            });
        }
    }
}
