/*
 * Shows the customer's meetings for one business as a list and keeps the local tbl_events table in
 * step with the server. onCreateView builds the screen, and setupAddEventButton then starts
 * loadEvents. loadEvents fetches on a worker thread and reports to EventsHandler with code 0
 * (error), 1 (no network) or 2 (data arrived). On code 2 the handler upserts each record into
 * tbl_events, deletes this business's rows that the server no longer returned, and calls
 * showEventList to draw the fetched records. The activity's lastTab field is shared with this
 * screen: the floating icon clears it, and onResume redraws the list when it finds it set to 1.
 */
package com.jaltaTix;

import devTools.PaptapApi;
import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.PTMeetingObject;
import com.paptap.pt429723.R;

import config.Constants;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EventsFragment extends BaseFragment {

    // Handler's reference
    private final EventsHandler handler = new EventsHandler(this);

    RecyclerView recyclerView;

    // Image loader
    ImageLoader svgLoader;


    // Records list
    ArrayList<HashMap<String, Object>> eventRecords = new ArrayList<>();

    /**
     * Rebuilt on every showEventList call.
     */
    com.meldeto.MeetingAdapter eventAdapter = null;

    final int viewType = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class runs first, before rootView, activity and layoutInflater are set here for
        // the helpers called below.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_events, container, false);
        activity = (Activity) rootView.getContext(); //The context of the fragment is the context from the activity
        layoutInflater = inflater;

        //initialize dbHelper
        dbHelper = new DatabaseHelper(activity);

        //Initialize image Loader
        svgLoader = new ImageLoader(activity);

        //Set url prefs value
        urlPrefs = Constants.URL_PREFS;

        //Disable floating button
        setFloatingButton(false);

        // Looked up now so that showEventList can attach an adapter to it once the data arrives.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        // When getLayoutState() returns 0, all setup is skipped, including the network load, and
        // the activity's error screen is shown instead.
        if(getLayoutState()!=0) {

            //Set background color and load the events
            applyBackgroundColor();

            //Set action bar text and properties
            setupToolbar();

            setupAddEventButton();
        } else //Do nothing
            ((BizBaseActivity)getActivity()).showErrorScreen(true);


        return rootView;
    }


    private void setupAddEventButton() {

        //Set the title bar text
        setTitle(getResources().getString(R.string.menu_label_231));


        //Get the textAddEvent and set the add event text
        TextView addEventBut = (TextView) rootView.findViewById(R.id.textAddEvent);
        addEventBut.setText(getResources().getString(R.string.menu_label_208));
        // Color.parseColor throws IllegalArgumentException if the session's font color string is
        // not a valid color.
        addEventBut.setTextColor(Color.parseColor(SessionHolder.appSettings.getFontColor()));

        //Get add event button image view object
        ImageView addEventIcon = (ImageView) getActivity().findViewById(R.id.floatingButtonIcon);

        //Add an image
        String imgUrl = String.format("%s/templates/%s/calendar.svg", AppUtils.getConfigValue("themeUrl", activity), SessionHolder.appSettings.getTemplate());
        String imgResize = "calendar.svg";

        svgLoader.loadSvg(imgUrl, imgResize, addEventIcon, String.format("theme/%s", SessionHolder.appSettings.getTemplate()), AppUtils.toColorString(SessionHolder.appSettings.getIconColor()), 50, 50);

        //Disable floatingspace
        LinearLayout fspace = (LinearLayout) getActivity().findViewById(R.id.floatingspace);
        // The floatingspace view is optional in the activity layout, so it is hidden only if it is
        // found.
        if(fspace != null)
            fspace.setVisibility(View.GONE);


        //Hide the floatingButton if required by the session
        if(SessionHolder.isFloatingButtonDisabled()){
            getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        }

        // Tapping the floating icon opens the calendar screen when the network is up, or shows the
        // error toast when it is not.
        addEventIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check connectivity, open the calendar screen or show a warning toast
                if(!AppUtils.isNetworkAvailable((Context) activity)){
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                }else{
                    ((BizBaseActivity)getActivity()).lastTab = 0;
                    // Describes the calendar screen to open: layout "event" and view type
                    // "Calendar", with this module's menuId, bizId and bizNumMod.
                    Bundle bundle = new Bundle();
                    bundle.putString("Label", getResources().getString(R.string.menu_label_215));
                    bundle.putString("Layout", "event");
                    bundle.putString("ms_view_type", "Calendar");
                    bundle.putString("modID", menuId);
                    bundle.putString("biz_id", bizId);
                    bundle.putString("biz_num_mod", bizNumMod );
                    bundle.putString("biz_mod_mod_name", getResources().getString(R.string.menu_label_215));
                    ((BizBaseActivity)getActivity()).openScreenIfNotVisible(bundle, true, false);

                }
            }
        });

        //Run at the end
        //Load the events
        setHeaderVisible(false);
        // Runs last, so the toolbar, title and icon are all in place before the results can arrive
        // and be drawn.
        loadEvents();

    }

    private void loadEvents(){
        // The fetch runs off the main thread. Each result field is assigned before its message is
        // sent, so the handler reads the new value.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Without a network, nothing is fetched and code 1 is sent instead.
                    if(AppUtils.isNetworkAvailable((Context) activity)) {
                        //Get the customer's meetings from the server
                        eventRecords = PaptapApi.getCustMeetings(bizId, urlPrefs, activity);
                        //Send message on success
                        handler.sendEmptyMessage(2);
                    }else{
                        // Code 1 redraws the list from whatever eventRecords already holds, which
                        // is an empty list on the first load.
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    // Any exception from the fetch ends here. errorMessage is set before code 0 is
                    // sent, because the handler's toast shows it.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    //Send message on error
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();

    }

    /**
     * Holds the fragment only through a WeakReference, so pending messages do not keep the
     * fragment alive.
     */
    private static class EventsHandler extends Handler {

        private final WeakReference<EventsFragment> fragmentRef;

        public EventsHandler(EventsFragment fragment){

            this.fragmentRef = new WeakReference<>(fragment);

        }
        @Override
        public void handleMessage(Message msg) {
            EventsFragment fragment = fragmentRef.get();
            // Messages are dropped once the fragment has been collected or is no longer attached
            // to an activity.
            if(fragment != null && fragment.getActivity() != null) {

                // Code 0 refreshes the action bar, shows errorMessage as a toast and switches to
                // the error screen.
                if (msg.what == 0) {
                    ((BizBaseActivity) fragment.getActivity()).updateActionBarMenu();
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizBaseActivity) fragment.getActivity()).showErrorScreen(true);
                }
                if (msg.what == 1) {
                    fragment.showEventList();
                }
                if (msg.what == 2) {
                    //Populate list and store the records
                    try {

                        //Get the events' ids list
                        List<String> eventsIDs = new ArrayList<>();

                        // A null "event_data" in the first record means the reply carried no event
                        // data; only the action bar is refreshed, and the list is neither stored
                        // nor drawn. An empty eventRecords throws at get(0) here, which falls
                        // through to the catch below.
                        if (fragment.eventRecords.get(0).get("event_data") == null) {
                            //Query ended naturally, but with errors
                            ((BizBaseActivity) fragment.getActivity()).updateActionBarMenu();
                        } else {
                            // Each record's JSONObject is flattened into a plain map of key to
                            // value, so every column can be read by name.
                            for (int xy = 0; xy < fragment.eventRecords.size(); xy++) {
                                //Convert Object to JSONObject
                                JSONObject jsonObj = (JSONObject) fragment.eventRecords.get(xy).get("event_data");
                                //Read all the names and the values into the hashmap
                                Iterator<String> iter = jsonObj.keys();
                                HashMap<String, Object> hashLine = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    hashLine.put(key, jsonObj.get(key));
                                }
                                // Ids pass through sqlValue, so numeric ids are collected
                                // unquoted, in the same form written into meet_id below.
                                eventsIDs.add(sqlValue(hashLine.get("meet_id")));
                                fragment.errorMessage = hashLine.get("meet_id").toString();


                                // "insert or replace" overwrites a row that clashes with a unique
                                // constraint of tbl_events. Text columns are wrapped in quotes by
                                // the format and escaped by doubling single quotes, so "O'Neil" is
                                // stored as 'O''Neil'. A missing name, type name, customer name or
                                // picture makes toString() throw a NullPointerException and lands
                                // in the catch. The two timestamps go through String.valueOf
                                // instead, so they are written as the text "null".
                                String add_sql = String.format("insert or replace into tbl_events (meet_id,meet_secondary_id, meet_biz_id, meet_emp_id , meet_emp_name , meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name,meet_emp_pic) values (%s,%s,%s,%s,'%s',%s,'%s','%s','%s','%s','%s')",
                                        sqlValue(hashLine.get("meet_id")),
                                        sqlValue(hashLine.get("meet_secondary_id")),
                                        sqlValue(fragment.bizId),
                                        sqlValue(hashLine.get("meet_emp_id")),
                                        hashLine.get("meet_emp_name").toString().replace("'", "''"),
                                        sqlValue(hashLine.get("meet_type_id")),
                                        hashLine.get("meet_type_name").toString().replace("'", "''"),
                                        String.valueOf(hashLine.get("meet_start_timestamp")).replace("'", "''"),
                                        String.valueOf(hashLine.get("meet_end_timestamp")).replace("'", "''"),
                                        hashLine.get("meet_cust_name").toString().replace("'", "''"),
                                        hashLine.get("meet_emp_pic").toString().replace("'", "''"),
                                        hashLine.get("meet_device_meeting_id") != null ? hashLine.get("meet_device_meeting_id").toString() : "",
                                        hashLine.get("meet_payment_source") != null ? hashLine.get("meet_payment_source").toString() : "",
                                        hashLine.get("meet_payment_source_id") != null ? hashLine.get("meet_payment_source_id").toString() : "");
                                // One statement runs per record, so rows written before a later
                                // failure stay in the table.
                                fragment.dbHelper.execSql(add_sql);
                            }//End for cycle
                            //Delete all records that are not in the response
                            if (eventsIDs.size() > 0) {
                                // For ids 12 and 15 the joined list is "12,15", which deletes only
                                // this business's rows whose meet_id is neither 12 nor 15; rows of
                                // other businesses are not touched.
                                String evIds = AppUtils.join(eventsIDs, ",");
                                fragment.dbHelper.execSql(String.format("delete from tbl_events where meet_id not in (%s) and meet_biz_id=%s", evIds, sqlValue(fragment.bizId)));
                            }
                            //Query ended naturally
                            fragment.showEventList();
                        }//End else that handles servers error
                    } catch (Exception e) {
                        ((BizBaseActivity) fragment.getActivity()).updateActionBarMenu();
                        // Any parsing, casting or SQL error while storing the records ends here
                        // and shows the error screen in place of the list.
                        e.printStackTrace();
                        ((BizBaseActivity) fragment.getActivity()).showErrorScreen(true);
                    }
                }
                super.handleMessage(msg);
            }//if null
        }
    }

    /**
     * Renders a value as an SQL literal. null and JSONObject.NULL become NULL. Text like "42" or
     * "-3.5" is returned unquoted as a number. Anything else is quoted and escaped by
     * DatabaseUtils.sqlEscapeString, so "A1" becomes 'A1'.
     */
    private static String sqlValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "NULL";
        }
        String text = value.toString();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return text;
        }
        return DatabaseUtils.sqlEscapeString(text);
    }

    private void showEventList(){


        // The list is built from the fetched eventRecords, not from the rows just written to
        // tbl_events.
        eventAdapter = new com.meldeto.MeetingAdapter(activity, com.admin.elements.ScheduleApi.toMeetingList(eventRecords), R.layout.event_selector, new com.meldeto.MeetingAdapter.MeetingClickListener() {
            @Override
            public void onItemClick(PTMeetingObject item){
                // No action on tap
            }
        }, new com.meldeto.MeetingAdapter.MeetingLongClickListener() {
            @Override
            public void onItemLongClick(PTMeetingObject item) {
                // No action on long tap
            }
        });


        // A new layout manager is set on each rebuild, together with the new adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(eventAdapter);

        //Update Action Bar menu
        ((BizBaseActivity)getActivity()).updateActionBarMenu();

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {

        super.onResume();
        //Enable floating button
        getActivity().findViewById(R.id.floatingButton).setVisibility(View.VISIBLE);

        //Reload the list when flagged by the activity
        if( ((BizBaseActivity)getActivity()).lastTab == 1){
            showEventList();
            ((BizBaseActivity)getActivity()).lastTab = 0;
        }
    }
    @Override
    public void onPause() {

        // The activity's floating button is hidden before the base pause runs, and is made visible
        // again in onResume.
        getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        super.onPause();

    }



    @Override
    public void onDetach() {
        super.onDetach();
        releaseResources(); //Drop what the screen added to the activity
    }
}
