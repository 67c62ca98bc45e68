/*
 * The meeting-booking screen builds its views in code and fills them through a chain of server
 * replies, each handled in getJSON by its request code. Creating the view asks for meeting types;
 * the types reply fills the type spinner and asks for that type's employees; the employees reply
 * fills the employee spinner and asks for the chosen day's free times, which fill the list.
 * Tapping a time asks for confirmation and books it, and a reply code "1" returns to the previous
 * screen with lastTab set to 1. The lists meetTypes, employees and freeTimes are indexed by the
 * same positions as their spinner or list rows.
 */
package com.jaltaTix;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.admin.elements.CustomerManager;
import com.admin.elements.ScheduleApi;
import com.biz.dataManagement.BusinessDetails;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.LabelValue;
import com.biz.dataManagement.PTMeetingObject;
import com.paptap.pt429723.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import devTools.AppUtils;
import devTools.JsonTask;

/**
 * The "Calendar" screen: booking a meeting. The customer picks a meeting type, an employee and a
 * day, and books one of the free times the server lists. ActionHandler.addAppointment preselects
 * the employee and the meeting type ("preSelectedEmployeeId", "preSelectedMeetingTypeId");
 * EventsFragment opens it to add an event and reloads its list when lastTab is back at 1.
 */
public class CalendarFragment extends BaseFragment implements JsonTask.JsonCallback {

    /**
     * Request codes that getJSON switches on to tell the replies apart.
     */
    static final int MEET_TYPES = 619;
    static final int EMPLOYEES = 618;
    static final int FREE_TIMES = 622;
    static final int BOOK = 621;

    private Spinner typeSpinner;
    private Spinner employeeSpinner;
    private ListView timesList;
    private TextView emptyText;

    /**
     * Each list is replaced on its reply and matches its widget's rows: row i of the type spinner
     * is meetTypes.get(i), and row i of the times list is freeTimes.get(i).
     */
    private ArrayList<LabelValue> meetTypes = new ArrayList<>();
    private ArrayList<BusinessDetails> employees = new ArrayList<>();
    private ArrayList<PTMeetingObject> freeTimes = new ArrayList<>();
    /** The meeting type whose employees were last asked for. */
    private String employeesTypeId;
    /** The start of the chosen day, in seconds. */
    private long dayStart;

    /** The employee to select first, or "" for none. */
    protected String preselectedEmployeeId() {
        return argument("preSelectedEmployeeId");
    }

    /** The meeting type to select first, or "" for none. */
    protected String preselectedMeetingTypeId() {
        return argument("preSelectedMeetingTypeId");
    }

    /**
     * Turns a missing bundle or key into "", so callers compare with equals and need no null
     * check.
     */
    protected String argument(String key) {
        Bundle args = getArguments();
        String value = args != null ? args.getString(key) : null;
        return value == null ? "" : value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 8 dp to pixels for the screen density, for example 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        TextView header = new TextView(getActivity());
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.setText(getResources().getString(R.string.menu_label_215));
        layout.addView(header);

        typeSpinner = new Spinner(getActivity());
        layout.addView(typeSpinner);
        employeeSpinner = new Spinner(getActivity());
        layout.addView(employeeSpinner);

        Calendar today = Calendar.getInstance();
        // dayStart begins at the start of today. setMinDate takes milliseconds, so the seconds are
        // multiplied by 1000, and days before today cannot be picked.
        dayStart = startOfDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        CalendarView calendarView = new CalendarView(getActivity());
        calendarView.setMinDate(dayStart * 1000L);
        // Picking a day moves dayStart and asks again for free times with the current type and
        // employee.
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            dayStart = startOfDay(year, month, dayOfMonth);
            loadFreeTimes();
        });
        layout.addView(calendarView);

        emptyText = new TextView(getActivity());
        emptyText.setText(getResources().getString(R.string.menu_label_454));
        emptyText.setVisibility(View.GONE);
        layout.addView(emptyText);

        timesList = new ListView(getActivity());
        // The position indexes freeTimes directly, because showFreeTimes builds the labels in the
        // same order.
        timesList.setOnItemClickListener((parent, view, position, id) -> confirmBooking(freeTimes.get(position)));
        // A height of 0 with weight 1 gives the list all the height the views above it leave.
        layout.addView(timesList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // A selection the spinner reports again for the same type asks for nothing, because
        // loadEmployees skips the type it already asked about.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadEmployees(meetTypes.get(position).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        employeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadFreeTimes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Cleared so that the first types reply always asks for employees, even when the view is
        // created again for a type asked about before.
        employeesTypeId = null;
        // The meeting types are asked for with the preselected employee id, which is "" when there
        // is none.
        ScheduleApi.getMeetTypes(preselectedEmployeeId(), this);
        return layout;
    }

    /**
     * clear() resets every field, so only the date is set and the result is midnight in the
     * default time zone. The month is zero-based, as both Calendar and CalendarView give it, and
     * the milliseconds are divided into the seconds the requests carry.
     */
    private static long startOfDay(int year, int month, int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(year, month, dayOfMonth);
        return day.getTimeInMillis() / 1000L;
    }

    private void loadEmployees(String typeId) {
        // employeesTypeId is set before the reply arrives, which blocks repeated requests; a
        // failed employees reply resets it so the type can be asked about again.
        if (typeId.equals(employeesTypeId))
            return;
        employeesTypeId = typeId;
        ScheduleApi.getEmployees(typeId, this);
    }

    private String selectedTypeId() {
        int position = typeSpinner.getSelectedItemPosition();
        // An invalid position, such as -1 while the spinner is empty or one beyond a replaced
        // list, gives "".
        return position >= 0 && position < meetTypes.size() ? meetTypes.get(position).getValue() : "";
    }

    private String selectedEmployeeId() {
        int position = employeeSpinner.getSelectedItemPosition();
        // Employees are identified by getSortOrder, the same value that is compared with the
        // preselected employee id.
        return position >= 0 && position < employees.size() ? employees.get(position).getSortOrder() : "";
    }

    private void loadFreeTimes() {
        // No request is sent until both spinners have a valid selection, for example while
        // employees are still loading.
        if (selectedTypeId().isEmpty() || selectedEmployeeId().isEmpty())
            return;
        ScheduleApi.getMeetingsList(selectedEmployeeId(), selectedTypeId(), String.valueOf(dayStart), this);
    }

    /**
     * Replies arrive on the main thread. An empty reply is a failed request.
     */
    @Override
    public void getJSON(int requestCode, String response) {
        // A reply may come after the fragment has left its activity; it is then dropped without
        // touching the views.
        if (!isAdded() || getActivity() == null)
            return;
        try {
            switch (requestCode) {
                case MEET_TYPES:
                    meetTypes = ScheduleApi.parseMeetTypes(new JSONObject(response));
                    ArrayList<String> typeNames = new ArrayList<>();
                    int typePosition = 0;
                    for (int i = 0; i < meetTypes.size(); i++) {
                        typeNames.add(meetTypes.get(i).getLabel());
                        // The last match wins. With no match, position 0, the first type, stays
                        // selected.
                        if (meetTypes.get(i).getValue().equals(preselectedMeetingTypeId()))
                            typePosition = i;
                    }
                    typeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, typeNames));
                    // With no types, the times list is emptied and the empty-day text is shown
                    // instead of leaving earlier rows.
                    if (!meetTypes.isEmpty()) {
                        typeSpinner.setSelection(typePosition);
                        loadEmployees(meetTypes.get(typePosition).getValue());
                    } else
                        showFreeTimes(new ArrayList<PTMeetingObject>());
                    break;
                case EMPLOYEES:
                    employees = ScheduleApi.parseEmployees(new JSONObject(response));
                    ArrayList<String> employeeNames = new ArrayList<>();
                    int employeePosition = 0;
                    for (int i = 0; i < employees.size(); i++) {
                        employeeNames.add(employees.get(i).getTitle());
                        if (employees.get(i).getSortOrder().equals(preselectedEmployeeId()))
                            employeePosition = i;
                    }
                    employeeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, employeeNames));
                    // The same pattern as for types: select the preselected employee or the first
                    // one, then ask for that day's free times.
                    if (!employees.isEmpty()) {
                        employeeSpinner.setSelection(employeePosition);
                        loadFreeTimes();
                    } else
                        showFreeTimes(new ArrayList<PTMeetingObject>());
                    break;
                case FREE_TIMES:
                    // "0" or an object without rows means no free time that day.
                    JSONObject json = response.trim().equals("0") ? new JSONObject() : new JSONObject(response);
                    JSONArray rows = json.optJSONArray("rows");
                    showFreeTimes(rows == null ? new ArrayList<PTMeetingObject>() : ScheduleApi.parseMeetingObjects(rows));
                    break;
                case BOOK:
                    ((BizBaseActivity) getActivity()).hideProgress();
                    // Any code other than "1" is shown as a communication error; the list stays on
                    // screen, so another time can be tried.
                    if (new JSONObject(response).optString("code").equals("1"))
                        onBooked();
                    else
                        showError();
                    break;
            }
        } catch (Exception e) {
            // An empty reply makes new JSONObject throw, which ends here. Progress is hidden for a
            // booking, and employeesTypeId is reset for an employees reply, so a failure leaves
            // neither a spinner nor a stuck guard.
            e.printStackTrace();
            if (requestCode == BOOK)
                ((BizBaseActivity) getActivity()).hideProgress();
            if (requestCode == EMPLOYEES)
                employeesTypeId = null;
            showError();
        }
    }

    private void showFreeTimes(ArrayList<PTMeetingObject> times) {
        freeTimes = times;
        ArrayList<String> labels = new ArrayList<>();
        for (PTMeetingObject time : times)
            labels.add(String.format("%s - %s  %s", formatTime(time.getStartTimestamp()),
                    formatTime(time.getEndTimestamp()), time.getEmpName()));
        timesList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        emptyText.setVisibility(times.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static String formatTime(String seconds) {
        try {
            // The timestamps are seconds, so they are multiplied by 1000 for Date and shown in the
            // default time zone. A value that is not a number is shown unchanged.
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(seconds) * 1000L));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    /**
     * Booking needs a signed-up customer; otherwise the sign-up dialog is shown.
     */
    private void confirmBooking(final PTMeetingObject time) {
        // The check uses the business of the session's bizInfo, not this screen's bizId.
        if (!CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.bizInfo.getBizId())) {
            ((BizBaseActivity) getActivity()).showSignupRequiredDialog();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_label_215)
                .setMessage(String.format("%s %s - %s\n%s", time.getMeetName(), formatTime(time.getStartTimestamp()),
                        formatTime(time.getEndTimestamp()), time.getEmpName()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ((BizBaseActivity) getActivity()).showProgress("");
                    // Passes this fragment as the callback, so the reply arrives in getJSON.
                    ScheduleApi.setMeeting(time, "", CalendarFragment.this);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The booking is confirmed: My calendar reloads its list when it shows again.
     */
    private void onBooked() {
        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                getResources().getString(R.string.menu_label_225), "ok");
        BizBaseActivity activity = (BizBaseActivity) getActivity();
        // lastTab is set before navigating back, so the screen that shows again can see the
        // booking and reload its list.
        activity.lastTab = 1;
        activity.navigateBack(true);
    }

    private void showError() {
        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                getResources().getString(R.string.comunication_error), "error");
    }
}
