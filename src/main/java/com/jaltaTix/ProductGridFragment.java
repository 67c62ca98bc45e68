/*
 * Shows a two-column, paged grid of module items for the current category and reloads it when an
 * item is tapped. Pages of 20 are fetched by PaptapApi.getLevel on a single background thread.
 * Results return to the UI through ProductHandler messages, which bind the grid, append a page or
 * report an error. Scrolling past half the loaded count requests the next page at offset
 * products.size(). loadingMore keeps one page request in flight, and hasMoreProducts stops paging
 * once a page comes back short. The tap handler rewrites the category, type, filter and sort
 * fields that the fetches read, then reloads.
 */
package com.jaltaTix;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.ProductGridAdapter;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.PaptapApi;

import org.json.JSONException;

public class ProductGridFragment extends BaseFragment implements AbsListView.OnScrollListener {


    private static LayoutInflater inflater = null;

    /**
     * Created with the fragment, so it binds to the looper of the constructing thread; background
     * work posts results through it instead of touching views directly.
     */
    private final ProductHandler handler = new ProductHandler(this);
    ArrayList<ModuleItem> products = new ArrayList<>();
    String moduleName = "";
    ProductGridAdapter adapter;
    /**
     * Position of the last visible item that triggers the next page; kept at half the loaded
     * count.
     */
    private int loadThreshold;
    private GridLayoutManager gridLayoutManager;
    /**
     * True from the moment a page request is queued until refreshGrid or handler code 3 clears it.
     */
    private boolean loadingMore = false;
    /**
     * Cleared when a page returns fewer than 20 items; set again only by refreshCategory.
     */
    private boolean hasMoreProducts = true;
    /**
     * One worker thread runs tasks in submission order, so a first-page load and a page request
     * never run at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dbHelper = new DatabaseHelper(activity);
        imageLoader = new ImageLoader(activity);
        initServices();
        moduleName = getArguments().getString("biz_mod_mod_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_shop_products, container, false);
        layoutInflater = inflater;
        setupStickyMenu(moduleName);
        // Offline, no fetch starts and the fragment leaves through navigateBack.
        if (AppUtils.isOnline((Context) activity)) {
            initStickyBar();
            // Items kept from an earlier view are rebound without a new request.
            if (products.size() == 0) {
                loadProductsAsync();
            } else {
                showProductGrid();
            }

        } else {
            ((BizBaseActivity) getActivity()).hideProgress();
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }
        return rootView;
    }

    private void loadProductsAsync() {
        // Runs on the executor thread; results reach the views only through handler messages.
        executor.submit(() -> {
            fetchProducts();
        });
    }

    private void fetchProducts() {
        try {
            // The sub-category id is sent only while a filter is active.
            String subCategory = (filtered) ? subCategoryId : "";
            // The last two arguments ask for 20 items starting at offset 0, the first page.
            products = PaptapApi.getLevel(bizId, sortOrder, categoryId, typeId, "1", "1", subCategory, activity, 20, 0);
            // An error reply arrives as a list whose first item has status "error"; in that case
            // the threshold and paging flag are left unchanged.
            if (products != null && products.size() > 0 && !products.get(0).getStatus().equals("error")) {
                // With 20 items the threshold is 10, so the next page is requested once
                // gridLayoutManager.findLastVisibleItemPosition() reaches 10.
                this.loadThreshold = products.size() / 2;
                // A short first page means the list is complete: 12 items give a threshold of 6
                // and set hasMoreProducts false, so onScrolled never pages.
                if (products.size() < 20) {
                    hasMoreProducts = false;
                }
            }
            // Message 1 is sent whatever came back; showProductGrid then chooses between the grid
            // and the empty text.
            handler.sendEmptyMessage(1);

        } catch (Exception e) {
            // Any exception during the first fetch sends code 0, which toasts this message and
            // navigates back.
            errorMessage = getResources().getString(R.string.comunication_error);
            handler.sendEmptyMessage(0);
        }


    }


    private void updateStickyCategories() {
        LinearLayout subMenu = (LinearLayout) stickyBar.findViewById(R.id.subMenu);
        subMenu.setBackgroundColor(AppUtils.withAlpha(DataManager.SessionHolder.theme.getBackgroundColor(),"CC"));
        TextView label = (TextView) stickyBar.findViewById(R.id.categoriesLabel);
        label.setText(getResources().getString(R.string.menu_label_141));
        label.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
    }

    private void showProductGrid() {
        TextView EmptyView = (TextView) rootView.findViewById(R.id.nothing_here);
        RecyclerView gridView = (RecyclerView) rootView.findViewById(R.id.gridview);
        EmptyView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        if (products != null && products.size() > 0) {
            // An error reply shows the empty text in place of the grid.
            if (products.get(0).getStatus().equals("error")) {
                EmptyView.setText(getResources().getString(R.string.menu_label_267));
                EmptyView.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
                EmptyView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);

            } else {
                adapter = new ProductGridAdapter(getActivity(), products, R.layout.layout_mobile_shop_products,
                        new ProductGridAdapter.ProductItemClickListener() {
                            @Override
                            public void onProductClick(ModuleItem product) {
                                // The tapped item's filter, type and category become the query for
                                // the next load, and its title becomes the screen title in
                                // refreshCategory.
                                subCategoryId = product.getFilterId();
                                typeId = String.format("%s", product.getTypeId());
                                categoryId = String.valueOf(product.getCategoryId());
                                productTitle = product.getTitle();
                                DataManager.SessionHolder.setModule(product);
                                refreshCategory("9");
                            }

                        }, new ProductGridAdapter.ProductItemLongClickListener() {
                            @Override
                            public void onProductLongClick(ModuleItem product) {

                            }
                        });

                // Two columns; findLastVisibleItemPosition on this manager decides when to page.
                gridLayoutManager = new GridLayoutManager(getContext(), 2);
                gridView.setLayoutManager(gridLayoutManager);
                gridView.setAdapter(adapter);

                gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Fetch the next page once the user scrolls past the threshold
                        if (hasMoreProducts &&
                                gridLayoutManager.findLastVisibleItemPosition() >= loadThreshold
                                && !loadingMore) {
                            // Set on the UI thread before queuing, so later scroll events skip
                            // this block until the page lands or fails.
                            loadingMore = true;
                            executor.submit(() -> {
                                loadMoreProducts();
                            });
                        }

                    }

                    // Runs on the executor thread; the fields it reads belong to the enclosing
                    // fragment.
                    private void loadMoreProducts() {
                        try {
                            String subCategory = (filtered) ? subCategoryId : "";
                            // The offset is the count already loaded: after a first page of 20,
                            // this asks for the 20 items starting at offset 20.
                            ArrayList<ModuleItem> moreProducts = PaptapApi.getLevel(bizId, sortOrder, categoryId, typeId, "1", "1", subCategory, activity, 20, products.size());
                            // A null or error reply becomes an empty list, which counts as a short
                            // page and ends paging.
                            if (moreProducts == null || (moreProducts.size() > 0 && moreProducts.get(0).getStatus().equals("error"))) {
                                moreProducts = new ArrayList<>();
                            }
                            if (moreProducts.size() < 20) {
                                hasMoreProducts = false;
                            }
                            // The page travels in message.obj so the handler can append it on its
                            // own thread.
                            handler.obtainMessage(2, moreProducts).sendToTarget();


                        } catch (IOException e) {
                            // I/O and JSON failures leave hasMoreProducts as it was and send code
                            // 3, which clears loadingMore so a later scroll retries.
                            e.printStackTrace();
                            errorMessage = getResources().getString(R.string.comunication_error);
                            handler.sendEmptyMessage(3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorMessage = getResources().getString(R.string.comunication_error);
                            handler.sendEmptyMessage(3);
                        }

                    }
                });

            }
        }
        ((BizBaseActivity) getActivity()).hideProgress();
    }

    @Override
    public void onPause() {
        hideStickyBar();
        if (searchOpen) {
            closeSearch();
        }
        releaseResources();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running fetch, and any submit after this throws
        // RejectedExecutionException.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The AbsListView callbacks stay empty; paging is driven by the RecyclerView listener added in
     * showProductGrid.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new sticky bar is inflated on each resume, paired with the hideStickyBar call in
        // onPause.
        stickyBar = layoutInflater.inflate(R.layout.layout_stiky_category, null);
        stickyContainer.addView(stickyBar);
        updateStickyCategories();
        restoreScroll();
    }


    /**
     * Reloads the grid for the category tapped last (the module, category and type the tap set),
     * under the category's title.
     */
    public void refreshCategory(String modId) {
        sortOrder = modId;
        setTitle(productTitle);
        // Paging is re-enabled because the new category starts again from its first page.
        hasMoreProducts = true;
        loadProductsAsync();
    }

    public void refreshGrid() {
        // Called by the handler right after a page is appended to products.
        adapter.notifyDataSetChanged();
        // The threshold grows with the list: at 40 items, the next request fires when position 20
        // becomes visible.
        this.loadThreshold = products.size() / 2;
        loadingMore = false;

    }

    // Message codes: 0 = load error, 1 = first page loaded, 2 = next page loaded, 3 = next page failed
    private static class ProductHandler extends Handler {

        /**
         * Weak, so pending messages do not keep a finished fragment reachable; once it is
         * collected, messages are dropped.
         */
        private final WeakReference<ProductGridFragment> activityRef;

        public ProductHandler(ProductGridFragment activity) {
            activityRef = new WeakReference<ProductGridFragment>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ProductGridFragment activity = activityRef.get();
            if (activity != null) {
                if (message.what == 0) {
                    // Only the first-page fetch sends code 0, so the fragment closes after the
                    // toast.
                    AppUtils.showToast(activity.activity, (ViewGroup) activity.activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage, "error");
                    ((BizBaseActivity) activity.getActivity()).hideProgress();
                    ((BizBaseActivity) activity.getActivity()).navigateBack(true);
                }
                if (message.what == 1) {
                    activity.showProductGrid();
                }
                if (message.what == 2) {
                    // The cast is unchecked; only loadMoreProducts sends code 2, and it always
                    // attaches an ArrayList of ModuleItem.
                    activity.products.addAll((ArrayList<ModuleItem>) message.obj);
                    activity.refreshGrid();
                }
                if (message.what == 3) {
                    activity.loadingMore = false;
                    AppUtils.showToast(activity.activity, (ViewGroup) activity.activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage, "error");
                }
                super.handleMessage(message);
            }
        }


    }

}
