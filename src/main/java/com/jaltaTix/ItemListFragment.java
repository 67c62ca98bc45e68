/*
 * Shows one level of a module's items as a vertical RecyclerView list. onCreateView loads the
 * items, or navigates back when getLayoutState() is 0. loadItems works on a background thread:
 * layout state 2 skips the request, otherwise PaptapApi.getLevel fetches the level; then the
 * thread sends a message to ListHandler, which handles it on the looper of the thread that made
 * the fragment. Message 0 shows an error toast and navigates back, and messages 1 and 2 call
 * showList. showList reads the list from DataManager.SessionHolder.loadItems and wires taps to a
 * YouTube launcher, a URL intent or the next level's screen.
 */
package com.jaltaTix;

import devTools.PaptapApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.meldeto.ItemListAdapter;
import com.admin.elements.BookingService;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MenuItem2;
import com.biz.dataManagement.ModuleItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.YouTubeLauncher;

public class ItemListFragment extends BaseFragment {

    RecyclerView recyclerView;
    /**
     * Written by the worker thread in loadItems; showList reads its list from SessionHolder
     * instead.
     */
    ArrayList<ModuleItem> items = new ArrayList<>();
    ItemListAdapter adapter = null;

    /**
     * Holds the fragment only through a WeakReference, so a message that arrives after the
     * fragment is collected does nothing.
     */
    private final ListHandler handler = new ListHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_list, container, false);
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        dbHelper = new DatabaseHelper(activity);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);
        new ColorDrawable(AppUtils.toColor(DataManager.SessionHolder.session.getEmptyTextColor()));

        // A layout state of 0 means nothing can be shown, so the screen closes itself right away.
        if (getLayoutState() != 0) {
            hideProgress();
            loadItems();
        } else {
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }

        return rootView;
    }

    private void loadItems() {
        setTitle(title);

        // Network work runs off the main thread; results reach the UI only through handler
        // messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // State 2 goes straight to showList without a request.
                    if (getLayoutState() == 2)
                        handler.sendEmptyMessage(1);
                    else {
                        // The category and subcategory ids saved in settings narrow the request.
                        items = PaptapApi.getLevel(bizId, menuId, levelNo, parentId, AppUtils.getSetting("CAT_ID", activity), AppUtils.getSetting("SUB_CAT_ID",  activity), activity);
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    // errorMessage is set before message 0 is sent, so the handler's toast reads
                    // the new text.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    private void showList() {
        ArrayList<ModuleItem> list = DataManager.SessionHolder.loadItems(menuId, levelNo, parentId);

        // An empty list adds an empty-state view to container_main instead of setting an adapter.
        if (list.size() != 0) {
            boolean hasImages = false;
            // hasImages becomes true if any item has a non-empty image URL; for example, three
            // items where only the second has a URL give true.
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).getImageUrl().isEmpty())
                    hasImages = true;
            }

            int layout = R.layout.layout_list;
            // Menus 4 and 24 use the gallery row layout; all others use the plain list layout.
            if (menuId.equals("4") || menuId.equals("24"))
                layout = R.layout.layout_gallery_list;

            adapter = new ItemListAdapter(activity, list, layout,
                    new ItemListAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(ModuleItem item) {
                            DataManager.SessionHolder.loadItems(menuId, levelNo, parentId);
                            // The flag is formatted as a string and trimmed, so a flag of 0 gives
                            // "0" and the tap does nothing, while a null flag gives "null" and the
                            // tap goes ahead.
                            if (!String.format("%s", item.getFlag()).trim().equals("0")) {
                                try {
                                    if (item.getViewType().equals("YouTube")) {
                                        // Matching ignores case, so "YouTube.com" counts; other
                                        // URLs of this view type open in whatever app handles
                                        // ACTION_VIEW.
                                        if (item.getUrl().toLowerCase().contains("youtube")) {
                                            YouTubeLauncher youTubePlayer = new YouTubeLauncher();
                                            youTubePlayer.bizId = DataManager.SessionHolder.biz.getId();
                                            youTubePlayer.modId = String.format("%s", item.getModId());
                                            // The next level is the item's level plus one; for
                                            // example, level 1 gives "2".
                                            youTubePlayer.levelNo = String.valueOf(item.getLevel() + 1);
                                            youTubePlayer.parentId = String.format("%s", item.getId());
                                            youTubePlayer.launch(activity);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                                            startActivity(intent);
                                        }
                                    } else {
                                        Bundle arguments = new Bundle();
                                        arguments.putString("biz_id", bizId);
                                        arguments.putString("biz_num_mod", bizNumMod);
                                        arguments.putString("modID", String.format("%s", item.getModId()));
                                        // Unescapes quotes preceded by a backslash; for example,
                                        // It\'s becomes It's and \" becomes ".
                                        arguments.putString("biz_mod_mod_name", item.getLabel().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                                        arguments.putString("ms_level_no", String.valueOf(item.getLevel() + 1));
                                        arguments.putString("md_parent", String.format("%s", item.getId()));
                                        arguments.putString("ms_view_type", item.getViewType());
                                        arguments.putString("fromMenu", "0");
                                        // The whole item goes to the next screen as Gson JSON
                                        // under parentData.
                                        arguments.putString("parentData", new Gson().toJson(item, new TypeToken<ModuleItem>() {}.getType()));

                                        ((BizBaseActivity) getActivity()).openScreenIfNotVisible(arguments, true, true);
                                    }
                                } catch (Exception e) {
                                    // Any failure while opening the target is only logged, and the
                                    // list stays as it is.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new ItemListAdapter.ItemActionListener() {
                        @Override
                        public void onItemAction(ModuleItem item) {
                        }
                    });

            // The header text is set only when a menu item with this id exists.
            MenuItem2 menuItem = DataManager.SessionHolder.findMenuItem(menuId);
            if (menuItem != null)
                adapter.headerText = menuItem.getHeaderText();

            adapter.hasImages = hasImages;
            adapter.categoryId = menuId;

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        } else {
            ((RelativeLayout)rootView.findViewById(R.id.container_main)).addView(BookingService.createEmptyView(activity, getString(R.string.menu_label_267)));
        }

        ((BizBaseActivity) getActivity()).hideProgress();
    }

    /**
     * Message codes: 0 means failure, 1 means a cached layout with no request, and 2 means fresh
     * data from the server.
     */
    private static class ListHandler extends Handler {
        private final WeakReference<ItemListFragment> activityRef;

        public ListHandler(ItemListFragment activityRef) {
            this.activityRef = new WeakReference<ItemListFragment>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            ItemListFragment fragment = activityRef.get();
            if (fragment != null) {
                if (msg.what == 0) {
                    // Reads the fragment's activity field even when getActivity() returns null;
                    // navigating back only happens while the fragment is attached.
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    if (fragment.getActivity() != null)
                        ((BizBaseActivity) fragment.getActivity()).navigateBack(true);
                }

                if (msg.what == 1)
                    fragment.showList();

                // Only the fresh-data path guards showList against exceptions.
                if (msg.what == 2) {
                    try {
                        fragment.showList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // super.handleMessage runs only when the fragment still exists.
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the loading state each time the fragment comes back to the foreground.
        setLoading(false);
    }

    @Override
    public void onDetach() {
        // Drops the view reference when the fragment leaves its activity.
        recyclerView = null;
        super.onDetach();
    }
}
