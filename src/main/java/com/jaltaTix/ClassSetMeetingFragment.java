package com.jaltaTix;

/**
 * The "Class_Set_Meeting" screen: booking a service. The screens that list services open it with
 * the service's employee ("emp_id") and meeting type ("meet_id"), which are selected first; the
 * booking itself is the Calendar screen's.
 */
public class ClassSetMeetingFragment extends CalendarFragment {

    @Override
    protected String preselectedEmployeeId() {
        return argument("emp_id");
    }

    @Override
    protected String preselectedMeetingTypeId() {
        return argument("meet_id");
    }
}
