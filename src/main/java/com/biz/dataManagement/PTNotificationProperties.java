package com.biz.dataManagement;

import io.objectbox.Property;

/**
 * The PTNotificationObject properties that queries use, under their callers' names.
 */
public final class PTNotificationProperties {

    public final static Property<PTNotificationObject> id = PTNotificationObject_.id;
    public final static Property<PTNotificationObject> bizId = PTNotificationObject_.bizId;
    public final static Property<PTNotificationObject> kind = PTNotificationObject_.source;
}
