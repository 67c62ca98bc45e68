/*
 * Builds its view in code: a fixed-height WebView on top and a list below. onCreateView starts
 * fetchLevel with showVideos as the callback. showVideos keeps the items whose URL mentions
 * YouTube, lists their titles and plays the first. A tap plays the tapped item, and onDestroyView
 * destroys the WebView.
 */
package com.lormeDex;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.biz.dataManagement.ModuleItem;
import com.jaltaTix.BaseFragment;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;

/**
 * The in-app YouTube player that devTools.YouTubeLauncher opens for a YouTube item: the videos of
 * the level it names (biz_id, modID, ms_level_no, md_parent) in a list, the chosen one (at first
 * the first) playing in a WebView above it.
 */
public class YouTubeFragment extends BaseFragment {

    private WebView player;
    private ListView videoList;
    /**
     * List positions index into this list, so it must hold the shown items in the same order as
     * the adapter's titles.
     */
    private ArrayList<ModuleItem> videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        player = new WebView(getActivity());
        player.getSettings().setJavaScriptEnabled(true);
        player.setWebViewClient(new WebViewClient());
        player.setWebChromeClient(new WebChromeClient());
        // 220 dp is converted to pixels for the screen density, so the player keeps the same
        // physical height; at density 2.0 it is 440 px.
        int playerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220,
                getResources().getDisplayMetrics());
        layout.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, playerHeight));

        videoList = new ListView(getActivity());
        videoList.setOnItemClickListener((parent, view, position, id) -> play(videos.get(position)));
        // Height 0 with weight 1 gives the list all the height left below the player.
        layout.addView(videoList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        fetchLevel(this::showVideos);
        return layout;
    }

    private void showVideos(ArrayList<ModuleItem> items) {
        // The fetch can answer after the fragment has left its activity; there is then nothing to
        // fill, so the result is dropped.
        if (!isAdded() || getActivity() == null)
            return;
        // A null result shows the communication error toast. An empty one just leaves the list
        // empty.
        if (items == null) {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
            return;
        }
        // A fresh list is built beside the titles, so index i names the same item in both. The
        // "youtube" match ignores case.
        videos = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (ModuleItem item : items) {
            if (item.getUrl() != null && item.getUrl().toLowerCase().contains("youtube")) {
                videos.add(item);
                titles.add(item.getTitle());
            }
        }
        videoList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        if (!videos.isEmpty())
            play(videos.get(0));
    }

    private void play(ModuleItem video) {
        player.loadUrl(video.getUrl());
    }

    @Override
    public void onDestroyView() {
        if (player != null)
            player.destroy();
        super.onDestroyView();
    }
}
