/*
 * Describes the PTDocumentObject entity to ObjectBox through the EntityInfo interface. It provides
 * one static Property per stored field, id as the primary key, an id getter, a cursor factory from
 * PTDocumentObjectCursor, and the entity's name and numeric id. The overridden methods only return
 * these static values. Static fields initialise in declaration order, so INSTANCE is built before
 * the properties that take it.
 */
package com.biz.dataManagement;

/**
 * Base entity properties for daatabase options
 */
public final class PTDocumentObjectInfo implements io.objectbox.EntityInfo<PTDocumentObject> {

    public final static Class<PTDocumentObject> ENTITY_CLASS = PTDocumentObject.class;

    public final static io.objectbox.internal.CursorFactory<PTDocumentObject> CURSOR_FACTORY = new PTDocumentObjectCursor.Factory();

    final static PTDocumentObjectIdGetter ID_GETTER = new PTDocumentObjectIdGetter();

    public final static PTDocumentObjectInfo INSTANCE = new PTDocumentObjectInfo();

    /**
     * In each Property, the second argument is the position, matching the index in allProperties,
     * and the third is the model id. Here the id is always the position plus one, from id (0, 1)
     * to type (13, 14). Only id passes true for the id flag and is a primitive long (Long.TYPE);
     * every other property is a String.
     */
    public final static io.objectbox.Property<PTDocumentObject> id = new io.objectbox.Property<>(INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public final static io.objectbox.Property<PTDocumentObject> serverId = new io.objectbox.Property<>(INSTANCE, 1, 2, String.class, "serverId");

    public final static io.objectbox.Property<PTDocumentObject> documentBizID = new io.objectbox.Property<>(INSTANCE, 2, 3, String.class, "documentBizID");

    public final static io.objectbox.Property<PTDocumentObject> title = new io.objectbox.Property<>(INSTANCE, 3, 4, String.class, "title");

    public final static io.objectbox.Property<PTDocumentObject> url = new io.objectbox.Property<>(INSTANCE, 4, 5, String.class, "url");

    public final static io.objectbox.Property<PTDocumentObject> local_path = new io.objectbox.Property<>(INSTANCE, 5, 6, String.class, "local_path");

    public final static io.objectbox.Property<PTDocumentObject> create_date = new io.objectbox.Property<>(INSTANCE, 6, 7, String.class, "create_date" );

    public final static io.objectbox.Property<PTDocumentObject> send_date = new io.objectbox.Property<>(INSTANCE, 7, 8, String.class, "send_date");

    public final static io.objectbox.Property<PTDocumentObject> receive_date = new io.objectbox.Property<>(INSTANCE, 8, 9, String.class, "receive_date");

    public final static io.objectbox.Property<PTDocumentObject> uploaded_by = new io.objectbox.Property<>(INSTANCE, 9, 10, String.class,
            "uploaded_by");
    public final static io.objectbox.Property<PTDocumentObject> external_id = new io.objectbox.Property<>(INSTANCE, 10, 11, String.class,
            "external_id");

    public final static io.objectbox.Property<PTDocumentObject> form_id = new io.objectbox.Property<>(INSTANCE, 11, 12, String.class,
            "form_id");

    public final static io.objectbox.Property<PTDocumentObject> view = new io.objectbox.Property<>(INSTANCE, 12, 13, String.class,
            "view");
    public final static io.objectbox.Property<PTDocumentObject> type = new io.objectbox.Property<>(INSTANCE, 13, 14, String.class,
            "type");


    /**
     * Returns the shared static array, not a copy.
     */
    @Override
    public io.objectbox.Property<PTDocumentObject>[] getAllProperties() {
        return allProperties;
    }

    /**
     * Declared after every property so that none of the entries is null. The order follows the
     * second constructor argument, 0 to 13, and getAllProperties() returns this array.
     */
    public final static io.objectbox.Property<PTDocumentObject>[] allProperties = new io.objectbox.Property[]{
            id,
            serverId,
            documentBizID,
            title,
            url,
            local_path,
            create_date,
            send_date,
            receive_date,
            uploaded_by,
            external_id,
            form_id,
            view,
            type
    };

    /**
     * id is the primary key handed out by getIdProperty.
     */
    public final static io.objectbox.Property<PTDocumentObject> primaryKeyProperty = id;

    @Override
    public io.objectbox.Property<PTDocumentObject> getIdProperty() {
        return primaryKeyProperty;
    }

    @Override
    public io.objectbox.internal.IdGetter<PTDocumentObject> getIdGetter() {
        return ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<PTDocumentObject> getCursorFactory() {
        return CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        // getDbName() and getEntityName() return the same name string, so change both together.
        return "PTDocumentObject";
    }

    @Override
    public Class<PTDocumentObject> getEntityClass() {
        return ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return "PTDocumentObject";
    }

    /**
     * The fixed entity id 6 appears only here; PTLoyaltyObjectInfo returns 9.
     */
    @Override
    public int getEntityId() {
        return 6;
    }

    /**
     * ObjectBox calls this getter to read an object's primary key, and it returns
     * PTDocumentObject.getId().
     */
    final static class PTDocumentObjectIdGetter implements io.objectbox.internal.IdGetter<PTDocumentObject> {

        PTDocumentObjectIdGetter() {
        }


        @Override
        public long getId(PTDocumentObject object) {
            return object.getId();
        }

    }

}
