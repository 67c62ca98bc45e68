package com.biz.dataManagement;

import io.objectbox.Property;

/**
 * The BBCartBenefitObject properties that queries use, under their callers' names.
 */
public final class BenefitFields {

    public final static Property<BBCartBenefitObject> ownerId = BBCartBenefitObject_.customerId;
}
