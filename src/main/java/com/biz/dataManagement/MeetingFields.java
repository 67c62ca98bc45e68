package com.biz.dataManagement;

import io.objectbox.Property;

/**
 * The PTMeetingObject properties that queries use, under their callers' names.
 */
public final class MeetingFields {

    public final static Property<PTMeetingObject> empId = PTMeetingObject_.empId;
    public final static Property<PTMeetingObject> status = PTMeetingObject_.status;
    public final static Property<PTMeetingObject> bizId = PTMeetingObject_.bizId;
}
