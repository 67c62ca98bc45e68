/*
 * Builds the list screen of the app's menu modules and opens a module when a row is tapped.
 * onCreateView reads the session's menu items by the string keys "0", "1" and so on into items,
 * skipping those whose module id is "0". It shows them through an ArrayAdapter wrapped in a
 * fade-in animation adapter. Each row takes its text from the item's label and its icon from the
 * theme's mod<id>.svg. A separate privacy policy row passes its click to the activity.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.MenuItem2;
import com.biz.dataManagement.PTNotificationObject;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.util.ArrayList;

public class PackMenuFragment extends BaseFragment {

    /**
     * Only the menu items that are shown, in display order, so a list position indexes straight
     * into it.
     */
    private ArrayList<MenuItem2> items;
    ArrayList<PTNotificationObject> notifications = new ArrayList<>();

    // Set once the menu list has been created
    public boolean menuLoaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.pack_menu, container, false);
        activity = (Activity) rootView.getContext(); //The context of the fragment is the context from the activity
        layoutInflater = inflater;

        //initialize dbHelper
        dbHelper = new DatabaseHelper(activity);

        //Set background color
        applyBackgroundColor();

        //Set action bar text and properties
        setTitle(title);

        //Update Action Bar menu
        if(getActivity() != null) {
            ((BizBaseActivity)getActivity()).updateActionBarMenu();
        }

        //Get the ListView
        ListView listView = (ListView) rootView.findViewById(R.id.pack_menu_list);

        // Set before the list is built, so the flag is already true while the rest of this method
        // runs.
        menuLoaded = true;

        // Keys run from "0" up to one less than the size of the session's map, so each item is
        // read by its string index.
        items = new ArrayList<MenuItem2>() {{
            for (int i = 0; i < SessionHolder.getMenuItems().size(); i++) {
                MenuItem2 mitem2 = (MenuItem2) SessionHolder.getMenuItems().get(String.valueOf(i));
                mitem2.getLabel();
                if(!mitem2.getModId().equals("0")) //Add if not menu
                    add(mitem2);
            }

        }};

        //Initialize image Loader
        imageLoader = new ImageLoader(activity);

        //Adapter
        ArrayAdapter<MenuItem2> arrayAdapter = new ArrayAdapter<MenuItem2>(activity, R.layout.pack_menu_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MenuItem2 menuItem = items.get(position);
                // The base getView reuses or inflates the row and fills text1. The lines below
                // then replace that text with the label and set its color.
                convertView = super.getView(position, convertView, parent);

                // initialize text
                TextView itemText = (TextView) convertView.findViewById(android.R.id.text1);
                itemText.setTextColor(Color.parseColor(SessionHolder.appSettings.getFontColor()));
                itemText.setText(menuItem.getLabel());

                // initialize image view
                ImageView image = (ImageView) convertView.findViewById(R.id.actionImage);

                // For module id "7", the icon is "mod7.svg", loaded from themeUrl +
                // "/templates/<template>/mod7.svg".
                String imgResize = String.format("mod%s.svg", menuItem.getModId());
                String imgUrl = String.format("%s/templates/%s/%s", AppUtils.getConfigValue("themeUrl", activity), SessionHolder.appSettings.getTemplate(), imgResize);
                imageLoader.loadSvg(imgUrl, imgResize, image, String.format("theme/%s", SessionHolder.appSettings.getTemplate()), SessionHolder.appSettings.getFontColor(), 27, 27);

                return convertView;

            }
        };

        // Animation adapter around the list adapter
        com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter a2 = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(arrayAdapter);
        // The list must be attached before getViewAnimator is read, which is why the delay is set
        // only when an animator exists.
        a2.setAbsListView(listView); // attach ListView
        if (a2.getViewAnimator() != null) {
            a2.getViewAnimator().setAnimationDelayMillis(80);
        }
        listView.setAdapter(a2);
        // onItemClickListener in listView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View convertView, int pos, long id) {
                // pos indexes the filtered items list, the same list the adapter shows, so hidden
                // id-"0" entries never shift the row.
                MenuItem2 menuItem = items.get(pos);
                openModule(menuItem.getModId(), false, menuItem);
            }
        });

        rootView.findViewById(R.id.privacyPolicyLayout).setOnClickListener(v -> onPrivacyPolicyClick(v));

        return rootView;
    }

    private void onPrivacyPolicyClick(View v) {

        ((BizBaseActivity)activity).openPrivacyPolicy(v);

    }





    @Override
    public void onResume() {

        // The floating button is switched off before the base class resumes.
        setFloatingButton(false);

        super.onResume();

    }



}
