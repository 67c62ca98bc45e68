package com.biz.dataManagement;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A document of the business kept in ObjectBox; PTDocumentObjectInfo describes its properties.
 */
@Entity
public class PTDocumentObject {

    @Id
    long id;
    String serverId;
    String documentBizID;
    String title;
    String url;
    String local_path;
    String create_date;
    String send_date;
    String receive_date;
    String uploaded_by;
    String external_id;
    String form_id;
    String view;
    String type;

    public long getId() {
        return id;
    }
}
