/*
 * Builds HTTP requests for scheduling admin work (meetings, employees, services, classes and class
 * dates), hands them to JsonTask with a numeric action code, and parses the JSON replies into
 * PTMeetingObject, BusinessDetails, MeetingType, LabelValue, Book, Section and Article models.
 * Static request helpers take a caller that receives the reply directly. Instance methods use the
 * activity and listener given to the constructor and route replies through getJSON, which forwards
 * them by code. Meetings are kept in an ObjectBox box that saveMeetings replaces and the load
 * methods query, event rows go to a SQLite table, and addToCalendar writes to the device calendar.
 * Book and Section fields are reused under unrelated names, so parseClassDates, toMeetingObject,
 * saveEventRow and the class-date requests must agree on which field holds which value.
 */
package com.admin.elements;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.ViewGroup;

import com.lormeDex.MyApp;
import com.biz.dataManagement.Article;
import com.biz.dataManagement.Book;
import com.biz.dataManagement.BusinessDetails;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.LabelValue;
import com.biz.dataManagement.MeetingFields;
import com.biz.dataManagement.MeetingType;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Section;
import com.jaltaTix.BizBaseActivity;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import common.Constants;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods work without an instance; the two fields below serve only the instance request
 * methods and getJSON.
 */
public class ScheduleApi implements JsonTask.JsonCallback {
    /**
     * May be null, in which case the two save methods skip their offline report and getJSON drops
     * the replies it would otherwise forward.
     */
    private Callback listener;
    /**
     * Cast to MyApp for the biz id and progress indicator, used as the source of the offline toast
     * view, and cast to BizBaseActivity in getJSON to hide progress.
     */
    private Activity activity;

    /**
     * Leaves both fields null, so methods that read activity, such as loadEmployees, need the
     * two-argument constructor.
     */
    public ScheduleApi() {
    }

    public ScheduleApi(Activity activity, Callback listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * The section carries the class id in its summary and the date id in its title, the same
     * fields parseClassDates fills, and its enabled flag is sent as visible=1 or visible=0.
     */
    public static void toggleDateVisible(JsonTask.JsonCallback caller, Section section, String bizId) {
        String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&class_id=%s&visible=%d&id=%s", AppUtils.getConfigValue("paptapUrl"),
                "toggleDateVisible", bizId, section.getSummary(), section.getEnabled() ? 1 : 0, section.getTitle());

        // Being static, the reply goes to the given caller rather than to this class's getJSON.
        new JsonTask(73, caller, PaptapApplication.getAppContext()).execute(map, bizId);
    }

    /**
     * Sends a booking for the meeting's employee and type between its start and end timestamps,
     * with startName as the custom text and the payment source fields copied from the meeting.
     */
    public static void setMeeting(PTMeetingObject meetingObject, String startName, JsonTask.JsonCallback caller) {
        // Joining start and end with a comma and splitting again yields the two values, e.g.
        // 1700000000 and 1700003600 give ["1700000000", "1700003600"]; an empty end is dropped by
        // split, so reading timestamps[1] throws and the catch below ends the call before any
        // request is made.
        String dateTimestamp =
                String.format("%s,%s", meetingObject.getStartTimestamp(), meetingObject.getEndTimestamp());
        String[] timestamps = dateTimestamp.split(",");

        try {
            JSONObject data = new JSONObject();
            // The biz id comes from the shared session, not from the meeting object, and the
            // customer id from Constants.
            data.put("bizid", SessionHolder.INSTANCE.getBizId());
            data.put("custid", Constants.getCustomerId());
            data.put("emp_id", meetingObject.getEmpId());
            data.put("meet_type", meetingObject.getTypeId());
            data.put("meet_name", meetingObject.getMeetName());
            data.put("start_time", timestamps[0]);
            data.put("end_time", timestamps[1]);
            data.put("custom_text", startName);
            data.put("payment_source_id", meetingObject.getPaymentSourceId());
            data.put("payment_source", meetingObject.getPaymentSource());

            // buildPayload turns the JSON object into the body that is passed as the third execute
            // argument, after the URL and the session biz id.
            String payloadData = Constants.buildPayload(data, true);
            new JsonTask(621, caller, PaptapApplication.getAppContext()).execute(String.format(
                    "%s/api/set_meeting.php",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext())),
                    SessionHolder.INSTANCE.getBizId(), payloadData);
        } catch (Exception e) {
            // Any failure here, including a JSONException from put, is only printed, and caller is
            // then not called back by this method.
            e.printStackTrace();
        }
    }

    /**
     * Turns each row into a PTMeetingObject and, when an executor is given, replaces the stored
     * meetings with the parsed list in the background.
     */
    public static ArrayList<PTMeetingObject> parseMeetings(JSONArray rows, ExecutorService executor) {
        ArrayList<PTMeetingObject> meetingObjectArrayList = new ArrayList<>();
        int count = rows.length();

        // Each row has its own try, so a row missing a required key is skipped and the rows after
        // it are still parsed.
        for (int i = 0; i < count; i++) {
            try {
                PTMeetingObject meetingObject = new PTMeetingObject();
                JSONObject object = rows.getJSONObject(i);

                meetingObject.setMeetId(object.getString("meet_id"));
                meetingObject.setSecondaryId(object.getString("meet_secondary_id"));
                // Biz id is taken from the session rather than from the row.
                meetingObject.setBizId(SessionHolder.INSTANCE.getBizId());
                meetingObject.setEmpId(object.getString("meet_emp_id"));
                // Single quotes are doubled, so it's becomes it''s; only the employee name, type
                // name, customer name and picture get this, while ids and timestamps are stored as
                // received.
                meetingObject.setEmpName(object.getString("meet_emp_name").replace("'", "''"));
                meetingObject.setTypeId(object.getString("meet_type_id"));
                meetingObject.setTypeName(object.getString("meet_type_name").replace("'", "''"));
                meetingObject.setStartTimestamp(object.getString("meet_start_timestamp"));
                meetingObject.setEndTimestamp(object.getString("meet_end_timestamp"));
                meetingObject.setCustName(object.getString("meet_cust_name").replace("'", "''"));
                meetingObject.setEmpPic(object.getString("meet_emp_pic").replace("'", "''"));
                // These three keys are optional and become an empty string when absent.
                meetingObject.setDeviceMeetingId((object.has("meet_device_meeting_id")) ? object.getString("meet_device_meeting_id") : "");
                meetingObject.setPaymentSource((object.has("meet_payment_source")) ? object.getString("meet_payment_source") : "");
                meetingObject.setPaymentSourceId((object.has("meet_payment_source_id")) ? object.getString("meet_payment_source_id") : "");
                meetingObjectArrayList.add(meetingObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With a null executor the list is returned without being saved; otherwise saving runs on
        // the executor and may finish after this method has returned.
        if (executor != null) {
            executor.submit(() -> {
                saveMeetings(meetingObjectArrayList);});
        }

        return meetingObjectArrayList;
    }

    /**
     * Replaces the whole PTMeetingObject box: because removeAll runs first, an empty list leaves
     * the store empty and any meeting missing from the new list is gone.
     */
    private static void saveMeetings(ArrayList<PTMeetingObject> meetingObjectArrayList) {
        Box<PTMeetingObject> resultsBox = PaptapApplication.getBoxStore().boxFor(PTMeetingObject.class);
        resultsBox.removeAll();// clear old meetings before saving new
        resultsBox.put(meetingObjectArrayList);
    }

    /**
     * Inserts one event for the meeting into the device calendar, choosing the target calendar
     * from the calendars provider, then attaches a reminder; nothing is inserted when the
     * calendars query returns null or no rows.
     */
    public static void addToCalendar(ContentResolver contentResolver, PTMeetingObject meetingObject, String locationName) {
        String dateTimestamp =
                String.format("%s,%s", meetingObject.getStartTimestamp(), meetingObject.getEndTimestamp());
        String[] timestamps = dateTimestamp.split(",");
        // Stored timestamps are seconds; multiplying by 1000 turns them into milliseconds before
        // normalizeTime, e.g. 1700000000 becomes 1700000000000.
        Long startPos = AppUtils.normalizeTime(Long.parseLong(timestamps[0]) * 1000);
        Long endPos = AppUtils.normalizeTime(Long.parseLong(timestamps[1]) * 1000);

        // Used only for its column names; the query passes a null projection and so returns every
        // column.
        String[] projection =
                new String[]{
                        "_id",
                        "calendar_displayName",
                        "ownerAccount",
                        "account_name"};

        // Query all calendars and pick one
        Cursor calendarsQuery = contentResolver.query(
                Uri.parse("content://com.android.calendar/calendars"),
                null,
                null,
                null,
                null);

        // At least one calendar row is needed; with none, no event is added.
        if (null != calendarsQuery && calendarsQuery.getCount() > 0) {
            // 0 means no calendar has been chosen yet.
            int id = 0;

            if (calendarsQuery.moveToFirst()) {
                int idCol = calendarsQuery.getColumnIndex(projection[0]);
                int ownerCol = calendarsQuery.getColumnIndex(projection[2]);
                int ownerNameCol = calendarsQuery.getColumnIndex(projection[3]);

                try {
                do {
                    String idStr = calendarsQuery.getString(idCol);
                    String ownerStr = calendarsQuery.getString(ownerCol);
                    String ownerNameStr = calendarsQuery.getString(ownerNameCol);

                    // pick the first calendar that is owned by its own account
                    if ((id == 0 && ownerStr != null && ownerNameStr != null) &&
                            (ownerStr.equals(ownerNameStr))) {
                        // Once id is non-zero the id == 0 test fails, so later matching rows
                        // cannot replace the first match; e.g. row 3 with owner a and account b is
                        // passed over, and row 5 with owner c and account c is picked.
                        id = Integer.parseInt(idStr);
                    }
                } while (calendarsQuery.moveToNext());
                } finally {
                    calendarsQuery.close();
                }
            }


            // Only its time zone is used, as the event's EVENT_TIMEZONE.
            Calendar cal = Calendar.getInstance();

            // fall back to calendar 1 if no owned calendar was found
            id = id == 0 ? 1 : id;
            // Without this, String.format would write the word null into the description.
            locationName = (locationName == null) ? "" : locationName;

            // Create a metadata object describing the event.
            ContentValues eventDetails = new ContentValues();
            eventDetails.put(CalendarContract.Events.DTSTART, startPos);
            eventDetails.put(CalendarContract.Events.DTEND, endPos);
            eventDetails.put(CalendarContract.Events.TITLE, meetingObject.getMeetName());
            // The description is the employee name and the location on two lines.
            eventDetails.put(CalendarContract.Events.DESCRIPTION, String.format("%s\n%s", meetingObject.getEmpName(), locationName));
            eventDetails.put(CalendarContract.Events.CALENDAR_ID, id);
            eventDetails.put(CalendarContract.Events.HAS_ALARM, 1);
            eventDetails.put(CalendarContract.Events.EVENT_TIMEZONE, cal.getTimeZone().getID());

            try {
                Uri eventResponse = contentResolver.insert(CalendarContract.Events.CONTENT_URI, eventDetails);
                if (eventResponse != null) {
                    // The URI returned by the provider ends with the new event's row id, which the
                    // reminder is attached to.
                    long eventId = Long.parseLong(eventResponse.getLastPathSegment());
                    // 15 is passed straight to addEventReminder; HAS_ALARM set above marks the
                    // event as having alarms.
                    AppUtils.addEventReminder(contentResolver, eventId, 15);
                }
            } catch (SecurityException e) {
                // no permission for calendar
            }
        }
        if (calendarsQuery != null) {
            calendarsQuery.close();
        }
    }

    // used to save schedule-event details
    public static void saveEventRow(Section section) {
        // The section holds a meeting here: language and checksum are the start and end
        // timestamps, the same fields parseClassDates fills and toMeetingObject reads back, joined
        // and split as in setMeeting.
        String dateTimestamp =
                String.format("%s,%s", section.getLanguage(), section.getChecksum());

        String[] timestamps = dateTimestamp.split(",");
        // A new DatabaseHelper is created on each call.
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());

        // insert or replace makes a row that clashes on a unique key of tbl_events overwrite the
        // old row instead of failing; the secondary id is written as the literal 0 and the
        // customer name as an empty quoted string.
        String query = String.format("insert or replace into tbl_events " +
                        "(meet_id,meet_secondary_id, meet_biz_id, meet_emp_id , meet_emp_name , " +
                        "meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, " +
                        "meet_cust_name,meet_device_meeting_id,meet_payment_source," +
                        "meet_payment_source_id) values (%s,0,%s,%s,%s,%s,%s," +
                        "%s,%s,%s,%s,%s,%s)",
                sqlNumber(section.getSummary()), // id
                sqlNumber(SessionHolder.INSTANCE.getBizId()), //biz
                sqlNumber(section.getIcon()), // Emp Id
                sqlText(section.getAudioPath()), // Emp Name
                sqlNumber(section.getCaption()), // Type Id
                sqlText(section.getImagePath()), // Type name
                sqlText(timestamps[0]), // start
                sqlText(timestamps[1]), // end
                sqlText(""), // cust name
                sqlText(section.getCreator()), // device meeting id
                sqlText(section.getVersion()), // payment source
                sqlText(section.getCategory())); // payment source id

        // Every value was quoted by sqlText or sqlNumber before being placed in the statement.
        databaseHelper.executeSql(query);
    }

    /**
     * DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles any inside, so
     * it's becomes 'it''s'; a null value turns into the quoted text 'null' through String.valueOf.
     */
    private static String sqlText(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Only null is handled differently: it becomes the bare NULL keyword, while 42 becomes the
     * quoted '42'; nothing checks that the value is numeric.
     */
    private static String sqlNumber(Object value) {
        return value == null ? "NULL" : sqlText(value);
    }

    /**
     * Requests meetings for an employee and meeting type starting from dateTimestamp, adding the
     * device's current UTC offset in seconds.
     */
    public static void getMeetingsList(String empId, String meetType, String dateTimestamp, JsonTask.JsonCallback
            caller) {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // getOffset at the current instant includes daylight saving, e.g. UTC+2 gives 7200000
            // ms and dividing by 1000 sends 7200; zones west of UTC send negative values.
            int offset = tz.getOffset(cal.getTimeInMillis());
            offset = offset / 1000;

            new JsonTask(622, caller, PaptapApplication.getAppContext()).execute(String.format(
                    "%s/api/get_meetings_list.php?bizid=%s&emp_id=%s&meet_type=%s&date_from=%s&offset=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()),
                    SessionHolder.INSTANCE.getBizId(),
                    empId, meetType, dateTimestamp, offset),
                    SessionHolder.INSTANCE.getBizId());
        } catch (Exception e) {
            // Failures are printed and caller is not called back.
            e.printStackTrace();
        }
    }

    /**
     * Requests the employees for one meeting type; the reply reaches caller, not getJSON.
     */
    public static void getEmployees(String meetTypeId, JsonTask.JsonCallback
            caller) {
        new JsonTask(618, caller, PaptapApplication.getAppContext()).execute(String.format(
                "%s/api/get_employees.php?bizid=%s&meet_type=%s",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()),
                SessionHolder.INSTANCE.getBizId(),
                meetTypeId),
                SessionHolder.INSTANCE.getBizId());
    }

    /**
     * Requests the meeting types for one employee; the reply reaches caller, not getJSON.
     */
    public static void getMeetTypes(String empId, JsonTask.JsonCallback
            caller) {
        new JsonTask(619, caller, PaptapApplication.getAppContext()).execute(String.format(
                "%s/api/get_meet_types.php?bizid=%s&emp_id=%s",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()),
                SessionHolder.INSTANCE.getBizId(),
                empId),
                SessionHolder.INSTANCE.getBizId());
    }

    /**
     * Reads the rows array into BusinessDetails: sort order holds the employee id, title the name
     * and description the picture path. The try wraps the whole loop, so the first bad entry ends
     * parsing with only the earlier entries kept, and a missing rows key returns an empty list.
     */
    public static ArrayList<BusinessDetails> parseEmployees(JSONObject jsonObject) {
        ArrayList<BusinessDetails> empList = new ArrayList<>();

        try {
            JSONArray employees = jsonObject.getJSONArray("rows");
            int count = employees.length();
            for (int i = 0; i < count; i++) {
                JSONObject empDetails = (JSONObject) employees.get(i);
                BusinessDetails businessDetails = new BusinessDetails();
                businessDetails.setSortOrder(empDetails.getString("emp_id"));
                businessDetails.setTitle(empDetails.getString("emp_name"));
                // Every /vendor/ in the path is replaced, e.g. /vendor/a.jpg becomes
                // /vendor-thumbs/a.jpg.
                businessDetails.setDescription(empDetails.getString("emp_pic").replace("/vendor/",
                        "/vendor-thumbs/"));
                empList.add(businessDetails);
            }
        } catch (JSONException e1) {
        }
        return empList;
    }


    /**
     * Value holds type_id and label holds type_name; as in parseEmployees, one bad entry stops the
     * loop and keeps the entries before it.
     */
    public static ArrayList<LabelValue> parseMeetTypes(JSONObject jsonObject) {
        ArrayList<LabelValue> meetTypesList = new ArrayList<>();

        try {
            JSONArray types = jsonObject.getJSONArray("rows");
            int count = types.length();
            for (int i = 0; i < count; i++) {
                JSONObject singleType = (JSONObject) types.get(i);
                LabelValue meetObject = new LabelValue();
                meetObject.setValue(singleType.getString("type_id"));
                meetObject.setLabel(singleType.getString("type_name"));
                meetTypesList.add(meetObject);
            }
        } catch (JSONException e1) {
        }
        return meetTypesList;
    }


    /**
     * Requests all classes for the session's biz; the reply reaches caller.
     */
    public static void getClasses(JsonTask.JsonCallback caller) {
        new JsonTask(624, caller, PaptapApplication.getAppContext()).execute(String.format(
                "%s/api/user_class.php?action=%s&bizid=%s",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getClasses",
                SessionHolder.INSTANCE.getBizId()),
                SessionHolder.INSTANCE.getBizId());
    }

    /**
     * Requests the dates of one class, sent as classId; the reply reaches caller.
     */
    public static void getClassesDates(String classId, JsonTask.JsonCallback
            caller) {
        new JsonTask(625, caller, PaptapApplication.getAppContext()).execute(String.format(
                "%s/api/user_class.php?action=%s&bizid=%s&classId=%s",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getClassesDates",
                SessionHolder.INSTANCE.getBizId(),
                classId),
                SessionHolder.INSTANCE.getBizId());
    }

    /**
     * The caller chooses the action code, so different callers can tell replies apart; the section
     * supplies class id from its summary and date id from its title, and any exception is dropped
     * silently.
     */
    public static void checkClassDates(Section section, int actionId, JsonTask.JsonCallback
            caller) {
        JsonTask task = new JsonTask(actionId, caller, PaptapApplication.getAppContext());

        try {
            task.execute(String.format(
                    "%s/api/user_class.php?action=%s&bizid=%s&classId=%s&dateId=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "checkClassDates",
                    SessionHolder.INSTANCE.getBizId(), section.getSummary(), section.getTitle()), SessionHolder.INSTANCE.getBizId());

        } catch (Exception e) {
        }
    }

    /**
     * Only the comment is URL-encoded as UTF-8; a null comment makes encode throw, the empty catch
     * drops it and no request is sent. Payment source and its id come from the section's version
     * and category.
     */
    public static void setClassesDates(Section section, String comment, JsonTask.JsonCallback caller) {
        JsonTask task = new JsonTask(611, caller, PaptapApplication.getAppContext());

        try {
            task.execute(String.format(
                    "%s/api/user_class.php?action=%s&bizid=%s&classId=%s&dateId=%s&comments=%s" +
                            "&payment_source=%s&payment_source_id=%s",

                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()),
                    "setClassesDates",
                    SessionHolder.INSTANCE.getBizId(), // biz id
                    section.getSummary(), // class id
                    section.getTitle(), // date id
                    URLEncoder.encode(comment, "utf-8"), // comment
                    section.getVersion(), //payment source
                    section.getCategory()), SessionHolder.INSTANCE.getBizId());// pay id

        } catch (Exception e) {
        }
    }

    // parse section to meeting
    public static PTMeetingObject toMeetingObject(Section section) {
        // Reads back the fields parseClassDates fills: audio path is the employee name, image path
        // the class name, language and checksum the timestamps, icon the employee id, video path
        // the picture and progress the price. Caption, which holds the service id, goes into both
        // meet id and type id.
        PTMeetingObject pt = new PTMeetingObject();

        pt.setEmpName(section.getAudioPath());
        pt.setMeetId(section.getCaption() );
        pt.setTypeName(section.getImagePath());
        pt.setStartTimestamp(section.getLanguage() );
        pt.setEndTimestamp(section.getChecksum());
        pt.setEmpId(section.getIcon());
        pt.setTypeId(section.getCaption());
        pt.setEmpPic(section.getVideoPath());
        pt.setPrice(section.getProgress());
        pt.setPaymentSource(section.getVersion());
        pt.setPaymentSourceId(section.getCategory());
        pt.setDeviceMeetingId(section.getCreator());

        return pt;
    }

    /**
     * Same as loadMeetingsLimited without the five-row cap.
     */
    public static ArrayList<PTMeetingObject> loadMeetings(String empId) {
        return loadMeetingsLimited(empId, false);
    }

    /**
     * Queries the box that saveMeetings fills, keeping meetings for this employee whose status is
     * 1.
     */
    public static ArrayList<PTMeetingObject> loadMeetingsLimited(String empId, boolean limit) {
        List<PTMeetingObject> results;
        Query<PTMeetingObject> query;

        query = PaptapApplication.getBoxStore().boxFor(PTMeetingObject.class).query().
                equal(MeetingFields.empId, empId).
                equal(MeetingFields.status, 1).
                build();

        if (limit) {
            // find(0, 5) skips no rows and returns at most five matches.
            results = query.find(0, 5);
        } else {
            results = query.find();
        }

        return (ArrayList<PTMeetingObject>) results;
    }

    /**
     * Each element has its own try, so a non-object element is skipped; parseMeetingObject catches
     * its own exceptions, so partly filled objects are still added.
     */
    public static ArrayList<PTMeetingObject> parseMeetingObjects(JSONArray jsonArr) {
        ArrayList<PTMeetingObject> arrayList = new ArrayList<>();

        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                arrayList.add(parseMeetingObject((JSONObject) jsonArr.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Unlike parseMeetings, no quotes are doubled and the biz id is not set. Meet id, secondary
     * id, customer name and price are optional; the employee and type ids, names, timestamps and
     * picture are required, and a missing one stops filling there, returning the object with only
     * the earlier fields set.
     */
    public static PTMeetingObject parseMeetingObject(JSONObject empDetails) {
        PTMeetingObject meetingObject = new PTMeetingObject();
        try {
            if (empDetails.has("meet_id"))
                meetingObject.setMeetId(empDetails.getString("meet_id"));
            if (empDetails.has("meet_secondary_id"))
                meetingObject.setSecondaryId(empDetails.getString("meet_secondary_id"));
            meetingObject.setEmpId(empDetails.getString("meet_emp_id"));
            meetingObject.setEmpName(empDetails.getString("meet_emp_name"));
            meetingObject.setTypeId(empDetails.getString("meet_type_id"));
            meetingObject.setTypeName(empDetails.getString("meet_type_name"));
            meetingObject.setStartTimestamp(empDetails.getString("meet_start_timestamp"));
            meetingObject.setEndTimestamp(empDetails.getString("meet_end_timestamp"));
            if (empDetails.has("meet_cust_name"))
                meetingObject.setCustName(empDetails.getString("meet_cust_name"));
            if (empDetails.has("meet_price"))
                meetingObject.setPrice(Float.valueOf(empDetails.getString("meet_price")));
            meetingObject.setEmpPic(empDetails.getString("meet_emp_pic"));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return meetingObject;
    }

    /**
     * Parses without teachers or booking fields, so those stay unset on every Book.
     */
    public static ArrayList<Book> parseClasses(JSONArray jsonArr) {
        return parseClassesWith(jsonArr, null, null);
    }

    /**
     * The teacher and booking-field lists passed in are given to every parsed class.
     */
    public static ArrayList<Book> parseClassesWith(JSONArray jsonArr, ArrayList<BusinessDetails> teachers,
                                                   ArrayList<MeetingType> bookingFields) {

        ArrayList<Book> arrayList = new ArrayList<>();

        try {
            // The loop sits inside the try, so a non-object element ends parsing and the classes
            // before it are returned.
            for (int i = 0; i < jsonArr.length(); i++) {
                arrayList.add(parseClass(jsonArr.getJSONObject(i), teachers, bookingFields));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Builds one Section per date, copying class-level values from bizClass, so bizClass must
     * already have its id, name, employee, service, price and total positions set. Section fields
     * stand for unrelated values here: title is the date id, summary the class id, language and
     * checksum the timestamps.
     */
    public static ArrayList<Section> parseClassDates(JSONArray jsonArr, Book bizClass) {
        ArrayList<Section> alltimes = new ArrayList<>();

        try {

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject singleDate = jsonArr.getJSONObject(i);

                Section newDate = new Section();
                newDate.setTitle(singleDate.getString("ccd_id"));
                newDate.setAudioPath(bizClass.getSubtitle());
                newDate.setVideoPath(bizClass.getCategory());
                newDate.setIcon(bizClass.getEdition());
                newDate.setCaption(bizClass.getDescription());

                newDate.setUrl(singleDate.getString("start_date"));
                newDate.setStreamUrl(singleDate.getString("start_time"));
                newDate.setFileUrl(singleDate.getString("end_time"));
                newDate.setSummary(bizClass.getLastPage()); // class id
                newDate.setImagePath(bizClass.getPublisher());
                newDate.setLanguage(singleDate.getString("start_timestamp"));
                newDate.setChecksum(singleDate.getString("end_timestamp"));
                // Taken slots are stored first because the free-place count below reads them back
                // through getPageCount.
                newDate.setPageCount(singleDate.getInt("taken_slots"));
                newDate.setProgress(bizClass.getRating());

                // visible is optional and leaves enabled at its default when absent, whereas
                // in_sub is required: a missing in_sub throws and ends the loop with only the
                // dates parsed so far.
                if (singleDate.has("visible"))
                    newDate.setEnabled(singleDate.getString("visible").equals("1"));
                newDate.setHidden(singleDate.getString("in_sub").equals("1"));

                // free places: total positions minus taken slots
                newDate.setPosition(bizClass.getFontSize() - newDate.getPageCount());

                // Customer pictures are optional; when absent the items stay unset.
                if (singleDate.has("customersPics")) {
                    newDate.setItems(parsePictures(singleDate.getJSONArray("customersPics")));
                }
                alltimes.add(newDate);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return alltimes;
    }

    /**
     * Required keys are read before the optional ones; a missing required key jumps to the catch,
     * so the Book keeps only the fields set so far and gets no visibility flag, teachers, dates or
     * booking fields.
     */
    public static Book parseClass(JSONObject singleclass, ArrayList<BusinessDetails> teachers,
                                  ArrayList<MeetingType> bookingFields) {
        Book markedClass = new Book();


        try {
            markedClass.setLastPage(singleclass.getString("recordID")); // class id
            markedClass.setPublisher(singleclass.getString("class_name"));
            markedClass.setCoverImage(singleclass.getString("class_description"));
            markedClass.setFontSize(singleclass.getInt("class_total_positions"));
            // based_on_service and class_visible count as true only for the exact string 1.
            markedClass.setSoundEnabled(singleclass.getString("based_on_service").equals("1"));
            markedClass.setDescription(singleclass.getString("service_id"));
            markedClass.setDuration(singleclass.getString("class_duration"));
            markedClass.setLanguage(singleclass.getString("duration_units"));
            markedClass.setEdition(singleclass.getString("employee_id"));
            markedClass.setSubtitle(singleclass.getString("employee_name"));
            markedClass.setSeries(singleclass.getString("employee_email")); //work email
            markedClass.setCategory(singleclass.getString("employee_pic"));

            // The price is read before the dates because each date copies it as its progress. A
            // non-numeric value leaves the rating unset.
            if (singleclass.has("service_price")) {
                try {
                    markedClass.setRating(Float.valueOf(singleclass.getString("service_price")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }


            if (singleclass.has("class_visible"))
                markedClass.setDownloaded(singleclass.getString("class_visible").equals("1"));

            if (teachers != null) {
                // set employee from employee array
                markedClass.setBookmarks(teachers);
            }

            // nested dates
            if (singleclass.has("dates")) {
                // Each date copies the class id, name, employee fields, service id and total
                // positions from markedClass, so this call must stay after all of those setters.
                ArrayList<Section> times = parseClassDates(singleclass.getJSONArray("dates"), markedClass);
                markedClass.setSections(times);
            }

            // related services
            if (bookingFields != null) {
                markedClass.setAnnotations(bookingFields);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return markedClass;
    }

    // parse images
    public static ArrayList<Article> parsePictures(JSONArray jsonArr) {
        // Each element's pic value becomes an Article code; because the try wraps the loop, the
        // first bad element ends it.
        ArrayList<Article> pictures = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArr.length(); i++) {

                JSONObject singlePicture = jsonArr.getJSONObject(i);
                Article pic = new Article();
                pic.setCode(singlePicture.getString("pic"));
                pictures.add(pic);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return pictures;
    }

    /**
     * action is the code of the finished request, or 0 for the offline message; data is the raw
     * response text, the parsed meeting list for 622, or the message text.
     */
    public interface Callback {
        void onResult(int action, Object data);
    }

    /**
     * The network check comes first; offline, a toast is shown in the activity and no callback is
     * made. The reply arrives in getJSON as code 300 and is forwarded raw.
     */
    public void loadEmployees() {

        int action = 300;
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getEmployeesList",
                    ((MyApp) activity).bizData.getBizId());

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Same flow as loadEmployees for the services list, under code 10.
     */
    public void loadServices() {

        int action = 10;
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getServicesList",
                    ((MyApp) activity).bizData.getBizId());

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Shows the activity's progress indicator before sending; getJSON hides it when any reply
     * arrives.
     */
    public void deleteEmployee(String be_id) {

        int action = 7;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgress("");

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteElement",
                    ((MyApp) activity).bizData.getBizId(), be_id);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);

        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * service_id is an int formatted with %s, so 12 appears in the URL as 12; progress handling
     * matches deleteEmployee.
     */
    public void deleteService(int service_id) {

        int action = 12;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgress("");

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&serviceid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteService",
                    ((MyApp) activity).bizData.getBizId(), service_id);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);

        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * isActive is sent as given in be_active; no progress indicator is shown, unlike the delete
     * methods.
     */
    public void setEmployeeStatus(String emp_id, String isActive) {

        int action = 9;
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s&be_active=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "employeeStatus",
                    ((MyApp) activity).bizData.getBizId(), emp_id, isActive);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Same as setEmployeeStatus for a service, under code 11 with bmt_active.
     */
    public void setServiceStatus(int service_id, String isActive) {

        int action = 11;
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&serviceid=%s&bmt_active=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "serviceStatus",
                    ((MyApp) activity).bizData.getBizId(), service_id, isActive);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Each element has its own try, so a bad element, or an exception from the opening-hours or
     * meeting-type parsing, skips only that employee. be_id becomes the sort order, which
     * saveServiceEmployees sends as bm_id.
     */
    public static ArrayList<BusinessDetails> parseEmployeeList(JSONArray jsonArr) {

        ArrayList<BusinessDetails> arrayList = new ArrayList<>();

        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                JSONObject empDetails = (JSONObject) jsonArr.get(i);

                BusinessDetails employeeDetails = new BusinessDetails();
                employeeDetails.setSortOrder(empDetails.getString("be_id"));
                employeeDetails.setTitle(empDetails.getString("be_name"));
                employeeDetails.setDescription(empDetails.getString("be_pic"));
                if (empDetails.has("be_mail"))
                    employeeDetails.setAddress(empDetails.getString("be_mail"));
                if (empDetails.has("be_job"))
                    employeeDetails.setPhone(empDetails.getString("be_job"));
                if (empDetails.has("be_phone"))
                    employeeDetails.setWebsite(empDetails.getString("be_phone"));
                // Closed is true only when be_active is the string 1; absent, it keeps its
                // default.
                if (empDetails.has("be_active"))
                    employeeDetails.setClosed(empDetails.getString("be_active").equals("1"));

                if (empDetails.has("work_hours"))
                    employeeDetails.parseOpeningHours(empDetails.getJSONArray("work_hours"));
                if (empDetails.has("services"))
                    employeeDetails.parseMeetingTypes(empDetails.getJSONArray("services"));

                arrayList.add(employeeDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * bmt_id and bmt_name are required and the rest optional; each element has its own try, so a
     * bad service is skipped, and the boolean flags are true only for the string 1.
     */
    public static ArrayList<MeetingType> parseMeetingTypes(JSONArray jsonArr) {

        ArrayList<MeetingType> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                JSONObject empDetails = (JSONObject) jsonArr.get(i);
                MeetingType service = new MeetingType();
                service.setId(empDetails.getInt("bmt_id"));
                service.setName(empDetails.getString("bmt_name"));
                if (empDetails.has("bmt_desc"))
                    service.setDescription(empDetails.getString("bmt_desc"));
                if (empDetails.has("bmt_size"))
                    service.setSize(empDetails.getInt("bmt_size"));
                if (empDetails.has("bmt_duration"))
                    service.setDuration(empDetails.getString("bmt_duration"));
                if (empDetails.has("bmt_mobile_active"))
                    service.setMobileActive(empDetails.getString("bmt_mobile_active").equals("1"));
                if (empDetails.has("bmt_capacity"))
                    service.setCapacity(empDetails.getInt("bmt_capacity"));
                if (empDetails.has("bmt_color"))
                    service.setColor(empDetails.getString("bmt_color"));
                if (empDetails.has("bmt_active"))
                    service.setActive(empDetails.getString("bmt_active").equals("1"));

                if (empDetails.has("employee"))
                    service.setEmployees(empDetails.getJSONArray("employee"));

                arrayList.add(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Sends every given service's id with its checked flag, so unchecked services are sent too;
     * the reply arrives in getJSON as code 8.
     */
    public void saveEmployeeServices(String bizId, String emp_id, ArrayList<MeetingType> services) {
        int action = 8;
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            JSONArray data = new JSONArray();

            if (services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    MeetingType item = services.get(i);
                    JSONObject service = new JSONObject();

                    try {
                        service.put("bmt_id", item.getId());
                        service.put("checked", item.isChecked());
                        data.put(service);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The body is form text of data followed by the JSON array, e.g.
            // data=[{"bmt_id":3,"checked":true}]; an empty list sends data=[].
            String map = String.format("data=%s", data.toString());

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()),
                    "saveEmployeeService", bizId, emp_id), bizId, map);
        } else {
            // Offline, the result is reported through the listener with action 0 and the
            // no-internet text instead of a toast, and nothing happens when no listener is set.
            if (listener != null) {
                listener.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * Mirror of saveEmployeeServices for one service: each employee's sort order is sent as bm_id
     * with isActive as checked, under code 13.
     */
    public void saveServiceEmployees(String bizId, int service_id, ArrayList<BusinessDetails> employees) {
        int action = 13;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            JSONArray data = new JSONArray();

            if (employees.size() > 0) {
                for (int i = 0; i < employees.size(); i++) {
                    BusinessDetails item = employees.get(i);
                    JSONObject details = new JSONObject();

                    try {
                        details.put("bm_id", item.getSortOrder());
                        details.put("checked", item.isActive());

                        data.put(details);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String map = String.format("data=%s", data.toString());

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s&serviceid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()),
                    "saveServiceEmployee", bizId, service_id), bizId, map);
        } else {
            if (listener != null) {
                listener.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
            }
        }
    }

    /*CLASSES OPERATIONS*/

    public void loadClasses() {

        // Uses 624, the same code as getClasses; here the reply reaches getJSON, which forwards
        // the raw text.
        int action = 624;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getClassesList",
                    ((MyApp) activity).bizData.getBizId());

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * The biz id is an argument rather than read from the activity, so the online path does not
     * touch activity.
     */
    public void loadSingleClass(String classId, String bizId) {

        int action = 616;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&classId=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getSingleClass",
                    bizId, classId);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Unlike its siblings it has no network check and shows no progress indicator; the request is
     * sent regardless and any exception is printed.
     */
    public void addClassDate(String start_date, String start_time, String class_id, String duration, String id, boolean
            visible) {

        try {
            JSONObject body = new JSONObject();
            body.put("date", start_date);
            body.put("time", start_time);
            body.put("class_id", class_id);
            body.put("durtion", duration);
            body.put("id", id);
            // The visible flag goes out as 1 or 0.
            body.put("visible", (visible) ? 1 : 0);
            String payLoad = Constants.buildPayload(body, true);

            int action = 17;
            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "addClassDate",
                    ((MyApp) activity).bizData.getBizId());

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            // The payload is the third execute argument, as in setMeeting; the reply arrives as
            // code 17.
            task.execute(map, ((MyApp) activity).bizData.getBizId(), payLoad);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows progress before sending; getJSON hides it and forwards the reply as code 15.
     */
    public void deleteClass(String class_id) {

        int action = 15;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgress("");

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&classid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteClass",
                    ((MyApp) activity).bizData.getBizId(), class_id);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);

        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    /**
     * ccd_id is the date id that parseClassDates stores as a section's title.
     */
    public void deleteDate(String ccd_id) {

        int action = 18;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgress("");

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&dateid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteDate",
                    ((MyApp) activity).bizData.getBizId(), ccd_id);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);

        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * toState is sent unchanged as tostate; progress is shown and later hidden by getJSON.
     */
    public void hideClass(String class_id, String toState) {

        int action = 16;

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgress("");

            String map = String.format("%s/api/app_admin.php?action=%s&bizid=%s&classid=%s&tostate=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "hideClass",
                    ((MyApp) activity).bizData.getBizId(), class_id, toState);

            JsonTask task = new JsonTask(action, this, PaptapApplication.getAppContext());
            task.execute(map, null);

        } else {

            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Receives replies for the codes this instance handed to JsonTask; static helpers pass their
     * own caller, so their replies never come here. Progress is hidden first for every reply, and
     * a failing cast or call there is ignored.
     */
    @Override
    public void getJSON(int action, String response) {

        try {
            ((BizBaseActivity) activity).hideProgress();
        } catch (Exception ignored) {
        }

        // 622 is parsed rather than forwarded: the text 0 or an empty JSON object becomes one
        // placeholder meeting whose employee id is error, an empty response or a parse failure
        // gives an empty list, and otherwise the rows array is parsed.
        if (action == 622) {
            ArrayList<PTMeetingObject> arrayList = new ArrayList<>();
            if (response.equalsIgnoreCase("0")) {
                PTMeetingObject meetingObject = new PTMeetingObject();
                meetingObject.setEmpId("error");
                arrayList.add(meetingObject);

            } else if (!response.equals("")) {
                try {

                    JSONObject object = new JSONObject(response);
                    if (object.length() == 0) {
                        PTMeetingObject meetingObject = new PTMeetingObject();
                        meetingObject.setEmpId("error");
                        arrayList.add(meetingObject);

                    } else {
                        arrayList = parseMeetingObjects(object.getJSONArray("rows"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            listener.onResult(622, arrayList);
        }

        // Each remaining code forwards the raw response unchanged, and only when a listener is
        // set.
        if (action == 300 && listener != null) {
            listener.onResult(300, response);
        }
        if (action == 10 && listener != null) {
            listener.onResult(10, response);
        }
        if (action == 7 && listener != null) {
            listener.onResult(7, response);
        }
        if (action == 12 && listener != null) {
            listener.onResult(12, response);
        }
        if (action == 9 && listener != null) {
            listener.onResult(9, response);
        }
        if (action == 11 && listener != null) {
            listener.onResult(11, response);
        }
        if (action == 8 && listener != null) {
            listener.onResult(8, response);
        }
        if (action == 13 && listener != null) {
            listener.onResult(13, response);
        }
        if (action == 624 && listener != null) {
            listener.onResult(624, response);
        }
        if (action == 616 && listener != null) {
            listener.onResult(616, response);
        }
        if (action == 15 && listener != null) {
            listener.onResult(15, response);
        }
        if (action == 18 && listener != null) {
            listener.onResult(18, response);
        }
        if (action == 16 && listener != null) {
            listener.onResult(16, response);
        }

        if (action == 17 && listener != null) {
            listener.onResult(17, response);
        }
    }

    /**
     * Like loadMeetings but filtered by biz id instead of employee, still keeping only status 1,
     * with no limit.
     */
    public static ArrayList<PTMeetingObject> loadBizMeetings(String bizId) {
        return (ArrayList<PTMeetingObject>) PaptapApplication.getBoxStore().boxFor(PTMeetingObject.class).query()
                .equal(MeetingFields.bizId, bizId)
                .equal(MeetingFields.status, 1)
                .build().find();
    }

    /**
     * Only records whose event_data value is a JSONObject are converted; a null or other value is
     * skipped, so the result may be shorter than records.
     */
    public static ArrayList<PTMeetingObject> toMeetingList(ArrayList<java.util.HashMap<String, Object>> records) {
        ArrayList<PTMeetingObject> meetings = new ArrayList<>();
        for (java.util.HashMap<String, Object> record : records) {
            if (record.get("event_data") instanceof JSONObject)
                meetings.add(parseMeetingObject((JSONObject) record.get("event_data")));
        }
        return meetings;
    }
}
