package com.biz.dataManagement;

/**
 * Base entity properties for daatabase options
 */
public final class PTDocumentObjectInfo implements io.objectbox.c_2<PTDocumentObject> {

    /**
     * Static fields initialise in the order they are written. INSTANCE must stay above the
     * property fields, or they are built with a null INSTANCE.
     */
    public final static Class<PTDocumentObject> ENTITY_CLASS = PTDocumentObject.class;

    public final static io.objectbox.a.b_2<PTDocumentObject> CURSOR_FACTORY = new PTDocumentObjectCursor.a_2();

    final static PTDocumentObjectIdGetter ID_GETTER = new PTDocumentObjectIdGetter();

    public final static PTDocumentObjectInfo INSTANCE = new PTDocumentObjectInfo();

    /**
     * The second argument equals the property's position in allProperties and the third is one
     * higher. Only id passes the extra true flag, and it is the primaryKeyProperty.
     */
    public final static io.objectbox.h<PTDocumentObject> id = new io.objectbox.h<>(INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public final static io.objectbox.h<PTDocumentObject> serverId = new io.objectbox.h<>(INSTANCE, 1, 2, String.class, "serverId");

    public final static io.objectbox.h<PTDocumentObject> documentBizID = new io.objectbox.h<>(INSTANCE, 2, 3, String.class, "documentBizID");

    public final static io.objectbox.h<PTDocumentObject> title = new io.objectbox.h<>(INSTANCE, 3, 4, String.class, "title");

    public final static io.objectbox.h<PTDocumentObject> url = new io.objectbox.h<>(INSTANCE, 4, 5, String.class, "url");

    public final static io.objectbox.h<PTDocumentObject> local_path = new io.objectbox.h<>(INSTANCE, 5, 6, String.class, "local_path");

    public final static io.objectbox.h<PTDocumentObject> create_date = new io.objectbox.h<>(INSTANCE, 6, 7, String.class, "create_date" );

    public final static io.objectbox.h<PTDocumentObject> send_date = new io.objectbox.h<>(INSTANCE, 7, 8, String.class, "send_date");

    public final static io.objectbox.h<PTDocumentObject> receive_date = new io.objectbox.h<>(INSTANCE, 8, 9, String.class, "receive_date");

    public final static io.objectbox.h<PTDocumentObject> uploaded_by = new io.objectbox.h<>(INSTANCE, 9, 10, String.class,
            "uploaded_by");
    public final static io.objectbox.h<PTDocumentObject> external_id = new io.objectbox.h<>(INSTANCE, 10, 11, String.class,
            "external_id");

    public final static io.objectbox.h<PTDocumentObject> form_id = new io.objectbox.h<>(INSTANCE, 11, 12, String.class,
            "form_id");

    public final static io.objectbox.h<PTDocumentObject> view = new io.objectbox.h<>(INSTANCE, 12, 13, String.class,
            "view");
    public final static io.objectbox.h<PTDocumentObject> type = new io.objectbox.h<>(INSTANCE, 13, 14, String.class,
            "type");


    @Override
    public io.objectbox.h<PTDocumentObject>[] e() {
        return allProperties;
    }

    /**
     * Declared after every property so that none of the entries is null. The order follows the
     * second constructor argument, 0 to 13, and e() returns this array.
     */
    public final static io.objectbox.h<PTDocumentObject>[] allProperties = {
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

    public final static io.objectbox.h<PTDocumentObject> primaryKeyProperty = id;

    @Override
    public io.objectbox.a.c_2<PTDocumentObject> f() {
        return ID_GETTER;
    }

    @Override
    public io.objectbox.a.b_2<PTDocumentObject> g() {
        return CURSOR_FACTORY;
    }

    @Override
    public String d() {
        // d() and a() return the same name string, so change both together.
        return "PTDocumentObject";
    }

    @Override
    public Class<PTDocumentObject> c() {
        return ENTITY_CLASS;
    }

    @Override
    public String a() {
        return "PTDocumentObject";
    }

    @Override
    public int b() {
        return 6;
    }

    /**
     * Supplies the key value by returning getId() from the entity.
     */
    final static class PTDocumentObjectIdGetter implements io.objectbox.a.c_2<PTDocumentObject> {

        PTDocumentObjectIdGetter() {
        }


        @Override
        public long a(PTDocumentObject object) {
            return object.getId();
        }

    }

}
