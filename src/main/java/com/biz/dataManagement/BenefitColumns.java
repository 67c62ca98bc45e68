package com.biz.dataManagement;

import io.objectbox.Property;

/**
 * The PTBenefitObject properties that queries use, under their callers' names.
 */
public final class BenefitColumns {

    public final static Property<PTBenefitObject> bizIdProperty = PTBenefitObject_.bizId;
    public final static Property<PTBenefitObject> activeProperty = PTBenefitObject_.active;
}
