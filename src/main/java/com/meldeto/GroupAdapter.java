/*
 * Shows customer groups in a RecyclerView, one row per CustomerList, with the row's name taken
 * from getStatus and its description from getMessage. Tapping a row reports the group and its
 * bound position to the GroupActionListener. The options icon opens a popup menu that can open
 * EditGroupFragment or CustomersGroupFragment through the host MyApp, or ask the user to confirm a
 * delete. A confirmed delete stores the group and its position in the adapter and starts
 * RewardParser.deleteGroup with the adapter as the result listener. onResult later uses those
 * stored values to drop the row and reports the deletion to the listener with position -1.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeDex.MyApp;
import com.biz.dataManagement.CustomerList;
import com.controllers.FeatureChecker;
import com.admin.elements.RewardParser;
import com.paptap.pt429723.R;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> implements RewardParser.ResultListener {
    public boolean menuOpen = false;
    // Holds the caller's list by reference, because the constructor replaces this empty default
    // with the list passed in, so deletions in onResult remove from that same list.
    private ArrayList<CustomerList> groups = new ArrayList<>();
    private Activity activity;
    private int layoutId;
    private final GroupActionListener listener;
    // Set in the delete confirmation just before deleteGroup is called and read in onResult.
    // Together with selectedGroup it holds one pending deletion, and a second confirmed delete
    // before the first result arrives overwrites both fields.
    private int selectedPosition;
    private CustomerList selectedGroup;

    public GroupAdapter(Activity activity, ArrayList<CustomerList> groups, int layoutId,
                        final GroupActionListener listener) {
        this.activity = activity;
        this.groups = groups;
        this.layoutId = layoutId;
        this.listener = listener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public GroupViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(activity)
                .inflate(this.layoutId, parent, false);
        return new GroupViewHolder(view);
    }

    // Only code 2 is handled here; any other code is ignored. The host activity must be a MyApp,
    // or the cast throws. The row is removed by its stored position and the whole list is redrawn.
    // The listener then gets position -1, which sets a deletion apart from a row tap, since a tap
    // passes the real position.
    @Override
    public void onResult(int code, Object object) {
        // 2: the group was deleted
        if (code == 2) {
            ((MyApp) activity).hideProgress();
            groups.remove(selectedPosition);
            notifyDataSetChanged();

            listener.onAction(selectedGroup, -1);
        }
    }

    // The position is captured at bind time and closed over by the row's click handlers, so the
    // handlers report the position the row had when it was last bound.
    public void bindItem(final GroupViewHolder holder, final int position) {
        holder.bind(groups.get(position), listener, position);
    }

    public int getItemCount() {
        return groups.size();
    }

    // Called with the row's bound position when a row is tapped, and with -1 after a group is
    // deleted.
    public interface GroupActionListener {
        void onAction(CustomerList group, int position);
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, descriptionText;
        ImageView optionsIcon;
        LinearLayout contentWrapper;

        GroupViewHolder(final View view) {
            super(view);

            nameText = view.findViewById(R.id.groupName);
            descriptionText = view.findViewById(R.id.groupDescription);
            optionsIcon = view.findViewById(R.id.textViewOptions);
            contentWrapper = view.findViewById(R.id.contentWrapper);
        }

        void bind(final CustomerList group, final GroupActionListener listener, final int position) {
            String name = group.getStatus().trim();
            // The regex matches a backslash followed by an apostrophe, so a status of Bob\'s team
            // is shown as Bob's team. The second call does the same for escaped double quotes.
            name = name.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

            nameText.setText(name);

            String description = group.getMessage().trim();
            description = description.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

            descriptionText.setText(description);
            contentWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction(group, position);
                }
            });

            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the menu from R.menu.groups_actions, anchored at the icon. It is
                    // shown further down through MenuPopupHelper rather than popup.show, which
                    // lets the item icons be forced visible.
                    final PopupMenu popup = new PopupMenu(activity, optionsIcon, Gravity.END);
                    popup.inflate(R.menu.groups_actions);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.menuEdit:
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", activity.getResources().getString(R.string.edit_group));
                                    // putSerializable requires CustomerList to be Serializable.
                                    // The edit and connect actions both pass the group under the
                                    // same group_data key.
                                    bundle.putSerializable("group_data", group);
                                    ((MyApp) activity).openFragment("EditGroupFragment", true,
                                            bundle);
                                    break;
                                case R.id.menuDelete:
                                    // If RewardParser.countCustomers finds one or more customers,
                                    // an extra warning paragraph is appended to the confirmation
                                    // message after a blank line.
                                    int customerCount = new RewardParser().countCustomers(group.getCustomers());
                                    String message = activity.getResources().getString(R.string.confirm_delete_group);
                                    if (customerCount > 0) {
                                        message = String.format("%s\n\n%s", message, activity.getResources().getString(R.string.contains_customers));
                                    }
                                    new AlertDialog.Builder(activity)
                                            .setTitle(activity.getResources().getString(R.string.delete_group))
                                            .setMessage(message)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Stored before the request starts because onResult
                                                    // receives no group or position of its own and reads
                                                    // these fields to know which row to remove.
                                                    selectedGroup = group;
                                                    selectedPosition = position;

                                                    new RewardParser(activity, GroupAdapter.this).deleteGroup(group.getTitle());
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, null).show();
                                    break;
                                case R.id.menuConnect:

                                    bundle = new Bundle();
                                    bundle.putString("title", activity.getResources().getString(R.string.connect_customers));
                                    bundle.putSerializable("group_data", group);
                                    ((MyApp) activity).openFragment("CustomersGroupFragment", true,
                                            bundle);
                                    break;
                                default:
                                    break;
                            }
                            // Returning false reports the item as not handled; the chosen action
                            // has already run by this point.
                            return false;
                        }
                    });
                    MenuItem connectMenu = popup.getMenu().findItem(R.id.menuConnect);

                    // Only the connect action is hidden when the users feature is restricted; edit
                    // and delete always stay visible.
                    if (FeatureChecker.isRestricted("users")) {
                        connectMenu.setVisible(false);
                    }

                    // The cast relies on PopupMenu's menu being the support MenuBuilder
                    // implementation.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), optionsIcon);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.setGravity(Gravity.END);
                    menuHelper.show();
                }
            });
        }
    }
}
