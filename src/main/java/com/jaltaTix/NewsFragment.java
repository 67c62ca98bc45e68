/*
 * Shows a paged list of news items for one business and opens an item's own screen when it is
 * tapped. loadNews fetches the first page on a worker thread, and NewsHandler receives code 2 to
 * show it, code 3 to append a later page, or code 0 to show an error toast and the error screen.
 * Paging is driven by the adapter's LoadMoreListener: it adds a null placeholder row, fetches the
 * page after lastRecordId on another thread, and appendMoreNews then swaps the placeholder for the
 * new items. A page whose first item has recordID "error" is treated as having no data.
 */
package com.jaltaTix;

import devTools.PaptapApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.NewsAdapter;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NewsFragment extends BaseFragment {

    // Handler's reference
    private final NewsHandler handler = new NewsHandler(this);

    RecyclerView recyclerView;

    // Records list
    ArrayList<HashMap<String, Object>> allRecords = new ArrayList<>();

    /**
     * Holds the first fetched page. After a good load, newsItems is this same list object, so
     * later appends also change it.
     */
    LinkedList<HashMap<String, String>> firstPage = new LinkedList<>();
    /**
     * The list handed to the adapter and changed in place by paging. While a page is loading, it
     * ends with a null placeholder.
     */
    LinkedList<HashMap<String, String>> newsItems = new LinkedList<>();
    /**
     * Written by the load-more thread; null means that no page arrived.
     */
    LinkedList<HashMap<String, String>> nextPage = new LinkedList<>();
    NewsAdapter newsAdapter = null;
    /**
     * The recordID of the last item shown, passed to getNews as the cursor for the next page.
     */
    String lastRecordId = "";
    String firstRecordId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_news, container, false);
        activity = (Activity) rootView.getContext(); //The context of the fragment is the context from the activity
        layoutInflater = inflater;

        //initialize dbHelper
        dbHelper = new DatabaseHelper(activity);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listNews);

        // The empty-state text is set up now but made visible only when the first page comes back
        // as "error".
        TextView nothingHere = (TextView) rootView.findViewById(R.id.nothingHere);
        nothingHere.setText(getResources().getString(R.string.menu_label_267 ));
        nothingHere.setTextColor(Color.parseColor(SessionHolder.appSettings.getFontColor()));


        //Set background color and load the news
        if(getLayoutState()!=0) {
            applyBackgroundColor();
            initNews();
        } else //Do nothing
            ((BizBaseActivity)getActivity()).showErrorScreen(true);



        return rootView;
    }

    private void initNews(){

        // Created before loadNews, because the worker thread uses it to download the clock icon.
        imageLoader = new ImageLoader(activity);

        //Set action bar text and properties
        setTitle(title);

        loadNews();


    }


    private void loadNews(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    //Check connectivity
                    if(!AppUtils.isNetworkAvailable((Context) activity)){
                        errorMessage = activity.getResources().getString(R.string.menu_label_230);
                        handler.sendEmptyMessage(0);
                    }else {
                        //Loading the image
                        String clock_svg = SessionHolder.appSettings.getTemplate();
                        String clockSvg = String.format("%s/templates/%s/clock.svg", AppUtils.getConfigValue("themeUrl", activity), clock_svg);
                        String imgRtclock = String.format("theme/%s", clock_svg);
                        // The clock icon is downloaded before the news. If anything in this block
                        // throws, the catch below sends code 0 and no news is shown.
                        imageLoader.downloadSvg(clockSvg, imgRtclock);

                        // Empty second and third arguments ask for the first page, with no cursor.
                        firstPage = PaptapApi.getNews(bizId, "", "", activity);
                        //Send message on success
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    //Send message on error
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();

    }

    private static class NewsHandler extends Handler {

        private final WeakReference<NewsFragment> fragmentRef;

        public NewsHandler(NewsFragment fragment){

            this.fragmentRef = new WeakReference<>(fragment);

        }
        @Override
        public void handleMessage(Message msg) {
            NewsFragment fragment = fragmentRef.get();
            if(fragment != null && fragment.getActivity() != null) {
                // Code 0 shows the toast and then replaces the screen with the error screen.
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizBaseActivity) fragment.getActivity()).updateActionBarMenu();
                    ((BizBaseActivity) fragment.getActivity()).showErrorScreen(true);
                }
                if (msg.what == 1) {
                    fragment.showNews();
                }
                // Code 2 either shows the empty state or shows the first page.
                if (msg.what == 2) {
                    //Populate list
                    if (fragment.firstPage.get(0).get("recordID").equals("error")) {
                        ((BizBaseActivity) fragment.getActivity()).updateActionBarMenu();
                        fragment.rootView.findViewById(R.id.nothingHere).setVisibility(View.VISIBLE);
                        // On the first load no adapter exists yet, so there is no paging to stop.
                        if (fragment.newsAdapter != null)
                            fragment.newsAdapter.allLoaded = true;
                    } else { //No errors
                        // Shares the list rather than copying it, so firstPage and newsItems
                        // change together from now on.
                        fragment.newsItems = fragment.firstPage;
                        fragment.showNews();
                    }
                }

                // Code 3 always comes from the load-more thread, after it has set nextPage.
                if (msg.what == 3) {
                    //Append next page records
                    fragment.appendMoreNews();
                }
                super.handleMessage(msg);
            }//not null
        }
    }

    private void showNews(){
        // The first and last ids are taken only from a real page. An "error" page leaves the
        // cursor as it was.
        if(newsItems != null && !newsItems.get(0).get("recordID").equals("error")){
            firstRecordId = newsItems.get(0).get("recordID");
            lastRecordId = newsItems.get(newsItems.size()-1).get("recordID");
        }
        // A new adapter is built on each call, so its allLoaded and isLoading flags start fresh.
        newsAdapter = new NewsAdapter(activity, newsItems, recyclerView, new NewsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(HashMap<String, String> item){
                // Builds the parent ModuleItem and the bundle for the tapped item's own screen.
                try{
                    ModuleItem parentData = new ModuleItem();
                    parentData.setIndex(0);
                    parentData.setPrice(item.get("md_price")); // Parent price
                    parentData.setExternalType(item.get("md_external_type")); // Parent external type
                    // A missing or non-numeric md_external_id, recordID or md_int1 throws here;
                    // the catch prints the stack trace and no screen opens.
                    parentData.setExternalId(Integer.parseInt(item.get("md_external_id"))); // Parent external id
                    parentData.setRecordId(Integer.parseInt(item.get("recordID")));
                    parentData.setReviewScore(item.get("md_review_score"));
                    parentData.setInt1(Integer.valueOf(item.get("md_int1")).intValue());
                    //Open the item's screen with the data in the bundle

                    Bundle bundle = new Bundle();
                    bundle.putString("biz_id", bizId);
                    bundle.putString("biz_num_mod", bizNumMod);
                    bundle.putString("modID", "3");
                    // Trims the headline and turns the escaped quotes \' and \" back into ' and ",
                    // so "Tom\'s" becomes "Tom's".
                    bundle.putString("biz_mod_mod_name", item.get("headLine").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

                    bundle.putString("ms_level_no", "2");
                    bundle.putString("md_parent", item.get("recordID"));
                    bundle.putString("ms_view_type", item.get("ms_view_type"));
                    bundle.putString("fromMenu", "0");
                    bundle.putSerializable("parentData", parentData);
                    ((BizBaseActivity) getActivity()).openScreen(bundle);
                }catch(Exception e){e.printStackTrace();}
            }
        },new NewsAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(HashMap<String, String> item) {
            }
        },new NewsAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The null entry is the loading row at the end of the list. appendMoreNews removes
                // it when code 3 arrives.
                newsItems.add(null);
                // With 10 items, the placeholder sits at index 10, which is the index reported
                // here.
                newsAdapter.notifyItemInserted(newsItems.size()-1);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            //Check connectivity
                            if (!AppUtils.isNetworkAvailable((Context) activity)) {
                                errorMessage = activity.getResources().getString(R.string.menu_label_230);
                                // Setting nextPage to null before code 3 makes appendMoreNews drop
                                // the placeholder without adding items. Code 0 then shows the
                                // error.
                                nextPage = null;
                                handler.sendEmptyMessage(3);
                                handler.sendEmptyMessage(0);
                            } else {
                                // Asks for the items after lastRecordId.
                                nextPage = PaptapApi.getNews(bizId, "", lastRecordId, activity);
                                //Send message on success
                                handler.sendEmptyMessage(3);
                            }
                        } catch (Exception e) {
                            errorMessage = activity.getResources().getString(R.string.comunication_error);
                            nextPage = null;
                            handler.sendEmptyMessage(3);
                            //Send message on error
                            handler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(newsAdapter);

        //Update Action Bar menu
        ((BizBaseActivity)getActivity()).updateActionBarMenu();

    }


    private void appendMoreNews(){
        // Removes the placeholder added by onLoadMore. With 10 items plus the placeholder, the
        // size drops to 10 and index 10 is reported as removed.
        newsItems.remove(newsItems.size() - 1);
        newsAdapter.notifyItemRemoved(newsItems.size());


        if(nextPage != null){
            // A real page is appended item by item. An "error" page marks the list as fully
            // loaded, so the adapter asks for no more pages.
            if(!nextPage.get(0).get("recordID").equals("error")) {
                for (int x = 0; x < nextPage.size(); x++) {
                    newsItems.add(nextPage.get(x));
                }
            }else{
                newsAdapter.allLoaded = true;
            }
        }

        // Moves the cursor to the new last item. When nothing was appended, it stays on the same
        // record.
        if(newsItems !=null && newsItems.size()>0)
            lastRecordId = newsItems.get(newsItems.size()-1).get("recordID");

        newsAdapter.notifyDataSetChanged();
        // Clearing isLoading lets the adapter ask for the next page again.
        newsAdapter.isLoading = false;

    }

    @Override
    public void onResume() {
        super.onResume();
        //Disable floating button
        setFloatingButton(false);
    }

}
