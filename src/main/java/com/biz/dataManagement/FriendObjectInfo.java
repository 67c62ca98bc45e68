package com.biz.dataManagement;

import io.objectbox.Property;

/**
 * The FriendObject properties that queries use, under their callers' names.
 */
public final class FriendObjectInfo {

    public final static Property<FriendObject> FR_BIZ_ID = FriendObject_.bizId;
}
