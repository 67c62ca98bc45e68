package com.biz.dataManagement;

import io.objectbox.EntityInfo;

/**
 * The entity info of ValueObject under the name PTLoyaltyObjectInfo's relations use; it is the
 * one ObjectBox generates.
 */
public final class ValueObjectInfo {

    public final static EntityInfo<ValueObject> INSTANCE = ValueObject_.__INSTANCE;
}
