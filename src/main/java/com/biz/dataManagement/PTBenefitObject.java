package com.biz.dataManagement;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;

/**
 * A benefit record (membership, loyalty, coupon) of the business, kept in ObjectBox; the id is the server's record id.
 */
@Entity
public class PTBenefitObject implements Serializable {

    @Id(assignable = true)
    long id;
    int bizId;
    String type;
    String date;
    /** 1 while the benefit is active. */
    int active = 1;

    public PTBenefitObject() {
    }

    public PTBenefitObject(Long id, int bizId, String type, String date) {
        this.id = id;
        this.bizId = bizId;
        this.type = type;
        this.date = date;
    }
}
