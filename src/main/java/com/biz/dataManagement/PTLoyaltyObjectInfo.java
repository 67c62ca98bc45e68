/*
 * Describes the PTLoyaltyObject entity to ObjectBox through 32 static Property entries keyed on
 * card_id. It also declares four to-many relations to ValueObject, an id getter reading
 * getCardId(), a cursor factory from PTLoyaltyObjectCursor, and the entity name and numeric id.
 * The EntityInfo overrides only return these static values. Static fields initialise in
 * declaration order, so INSTANCE exists before every Property and RelationInfo that takes it.
 * Positions run 0 to 31 in array order, while model ids 1 to 32 are each used once but not in that
 * order.
 */
package com.biz.dataManagement;

/**
 * Base entity properties for daatabase options
 */
public final class PTLoyaltyObjectInfo implements io.objectbox.EntityInfo<PTLoyaltyObject> {

    public final static Class<PTLoyaltyObject> ENTITY_CLASS = PTLoyaltyObject.class;

    public final static io.objectbox.internal.CursorFactory<PTLoyaltyObject> CURSOR_FACTORY = new PTLoyaltyObjectCursor.Factory();

    final static PTLoyaltyObjectIdGetter ID_GETTER = new PTLoyaltyObjectIdGetter();

    public final static PTLoyaltyObjectInfo INSTANCE = new PTLoyaltyObjectInfo();

    /**
     * card_id is the primary key: a primitive long (Long.TYPE) with the id flag true, unlike every
     * other property.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> card_id = new io.objectbox.Property<>(INSTANCE, 0, 1, Long.TYPE, "card_id", true, "card_id");

    /**
     * From bizid through customer_card_code the model id is the position plus one; for example,
     * bizid is position 1 with id 2, and customer_card_code is position 19 with id 20.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> bizid = new io.objectbox.Property<>(INSTANCE, 1, 2, String.class, "bizid");

    public final static io.objectbox.Property<PTLoyaltyObject> image = new io.objectbox.Property<>(INSTANCE, 2, 3, String.class, "image");

    public final static io.objectbox.Property<PTLoyaltyObject> header = new io.objectbox.Property<>(INSTANCE, 3, 4, String.class, "header");

    public final static io.objectbox.Property<PTLoyaltyObject> description = new io.objectbox.Property<>(INSTANCE, 4, 5, String.class, "description");

    public final static io.objectbox.Property<PTLoyaltyObject> program_type = new io.objectbox.Property<>(INSTANCE, 5, 6, String.class, "program_type");

    public final static io.objectbox.Property<PTLoyaltyObject> stamp_type = new io.objectbox.Property<>(INSTANCE, 6, 7, String.class, "stamp_type");

    public final static io.objectbox.Property<PTLoyaltyObject> stamp_number = new io.objectbox.Property<>(INSTANCE, 7, 8, String.class, "stamp_number");

    public final static io.objectbox.Property<PTLoyaltyObject> stamp_entry = new io.objectbox.Property<>(INSTANCE, 8, 9, String.class, "stamp_entry");

    public final static io.objectbox.Property<PTLoyaltyObject> reward_entry = new io.objectbox.Property<>(INSTANCE, 9, 10, String.class,
            "reward_entry");
    public final static io.objectbox.Property<PTLoyaltyObject> reward_type = new io.objectbox.Property<>(INSTANCE, 10, 11, String.class,
            "reward_type");

    public final static io.objectbox.Property<PTLoyaltyObject> reward_number = new io.objectbox.Property<>(INSTANCE, 11, 12, String.class,
            "reward_number");

    public final static io.objectbox.Property<PTLoyaltyObject> valid_from = new io.objectbox.Property<>(INSTANCE, 12, 13, String.class,
            "valid_from");
    public final static io.objectbox.Property<PTLoyaltyObject> valid_to = new io.objectbox.Property<>(INSTANCE, 13, 14, String.class,
            "valid_to");

    public final static io.objectbox.Property<PTLoyaltyObject> disclaimer = new io.objectbox.Property<>(INSTANCE, 14, 15, String.class,
            "disclaimer");

    public final static io.objectbox.Property<PTLoyaltyObject> customer_card_id = new io.objectbox.Property<>(INSTANCE, 15, 16, String.class,
            "customer_card_id");

    public final static io.objectbox.Property<PTLoyaltyObject> stamps = new io.objectbox.Property<>(INSTANCE, 16, 17, String.class,
            "stamps");

    public final static io.objectbox.Property<PTLoyaltyObject> benefit_id = new io.objectbox.Property<>(INSTANCE, 17, 18, String.class,
                "benefit_id");

    public final static io.objectbox.Property<PTLoyaltyObject> customer_card_redeemed = new io.objectbox.Property<>(INSTANCE, 18, 19, String.class,
            "customer_card_redeemed");

    public final static io.objectbox.Property<PTLoyaltyObject> customer_card_code = new io.objectbox.Property<>(INSTANCE, 19, 20, String.class,
            "customer_card_code");


    /**
     * customerCardRedeemDate breaks that run, with position 20 but model id 30, so the two numbers
     * are independent here and changing one does not imply the other.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> customerCardRedeemDate = new io.objectbox.Property<>(INSTANCE, 20, 30, String.class,
            "customerCardRedeemDate");


    /**
     * From benefit_date through externalId the position and the model id are equal, 21 to 27.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> benefit_date = new io.objectbox.Property<>(INSTANCE, 21, 21, String.class,
            "benefit_date");


    public final static io.objectbox.Property<PTLoyaltyObject> benefit_type = new io.objectbox.Property<>(INSTANCE, 22, 22, String.class,
            "benefit_type");


    /**
     * active_customers is an int and isSelected, visible and expired are booleans; every other
     * property except card_id is a String.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> active_customers = new io.objectbox.Property<>(INSTANCE, 23, 23, int.class,
            "active_customers");

    public final static io.objectbox.Property<PTLoyaltyObject> redeemedCode = new io.objectbox.Property<>(INSTANCE, 24, 24, String.class,
            "redeemedCode");

    public final static io.objectbox.Property<PTLoyaltyObject> typeItem = new io.objectbox.Property<>(INSTANCE, 25, 25, String.class,
            "typeItem");

    public final static io.objectbox.Property<PTLoyaltyObject> isSelected = new io.objectbox.Property<>(INSTANCE, 26, 26, boolean.class,
            "isSelected");

    public final static io.objectbox.Property<PTLoyaltyObject> externalId = new io.objectbox.Property<>(INSTANCE, 27, 27, String.class,
            "externalId");


    /**
     * stampItems and rewardItems take positions 28 and 29 but model ids 31 and 32.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<PTLoyaltyObject> stampItems = new io.objectbox.Property<>(INSTANCE, 28, 31, String.class,
            "stampItems");

    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<PTLoyaltyObject> rewardItems = new io.objectbox.Property<>(INSTANCE, 29, 32, String.class,
            "rewardItems");

    /**
     * visible and expired take positions 30 and 31 with model ids 28 and 29. Ids 28 to 32
     * therefore go to visible, expired, customerCardRedeemDate, stampItems and rewardItems, in
     * that order.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> visible = new io.objectbox.Property<>(INSTANCE, 30, 28, boolean.class,
            "visible");


    public final static io.objectbox.Property<PTLoyaltyObject> expired = new io.objectbox.Property<>(INSTANCE, 31, 29, boolean.class,
            "expired");




    @Override
    public io.objectbox.Property<PTLoyaltyObject>[] getAllProperties() {
        return allProperties;
    }

    /**
     * Entries appear in position order, so each property's index here equals its second
     * constructor argument. This array is built after all the properties, so no entry is null. The
     * relations are declared separately and are not listed.
     */
    public final static io.objectbox.Property<PTLoyaltyObject>[] allProperties = new io.objectbox.Property[]{
            card_id,
            bizid,
            image,
            header,
            description,
            program_type,
            stamp_type,
            stamp_number,
            stamp_entry,
            reward_entry,
            reward_type,
            reward_number,
            valid_from,
            valid_to,
            disclaimer,
            customer_card_id,
            stamps,
            benefit_id,
            customer_card_redeemed,
            customer_card_code,
            customerCardRedeemDate,
            benefit_date,
            benefit_type,
            active_customers,
            redeemedCode,
            typeItem,
            isSelected,
            externalId,
            stampItems,
            rewardItems,
            visible,
            expired
    };

    /**
     * card_id is the primary key returned by getIdProperty.
     */
    public final static io.objectbox.Property<PTLoyaltyObject> primaryKeyProperty = card_id;
    /**
     * Declares a to-many relation from a loyalty object to ValueObject entities, with
     * ValueObjectInfo.INSTANCE describing the target. The getter hands ObjectBox the list from
     * getStampValues(), and the final argument is the relation id, 1 here.
     */
    public final static io.objectbox.relation.RelationInfo<PTLoyaltyObject, ValueObject> stampRelation = new io.objectbox.relation.RelationInfo<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.internal.ToManyGetter<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> getToMany(PTLoyaltyObject target) {
            return target.getStampValues();
        }
    }, 1);

    /**
     * Same shape as stampRelation, reading getRewardValues() with relation id 2.
     */
    public final static io.objectbox.relation.RelationInfo<PTLoyaltyObject, ValueObject> rewardRelation = new io.objectbox.relation.RelationInfo<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.internal.ToManyGetter<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> getToMany(PTLoyaltyObject target) {
            return target.getRewardValues();
        }
    }, 2);

    /**
     * Relation id 3, read through getExtraValues().
     */
    public final static io.objectbox.relation.RelationInfo<PTLoyaltyObject, ValueObject> extraRelation = new io.objectbox.relation.RelationInfo<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.internal.ToManyGetter<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> getToMany(PTLoyaltyObject target) {
            return target.getExtraValues();
        }
    }, 3);


    /**
     * Relation id 4, read through getAltValues(); the four relations use ids 1 to 4, one each.
     */
    public final static io.objectbox.relation.RelationInfo<PTLoyaltyObject, ValueObject> altRelation = new io.objectbox.relation.RelationInfo<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.internal.ToManyGetter<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> getToMany(PTLoyaltyObject target) {
            return target.getAltValues();
        }
    }, 4);

    @Override
    public io.objectbox.Property<PTLoyaltyObject> getIdProperty() {
        return primaryKeyProperty;
    }

    @Override
    public io.objectbox.internal.IdGetter<PTLoyaltyObject> getIdGetter() {
        return ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<PTLoyaltyObject> getCursorFactory() {
        return CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return "PTLoyaltyObject";
    }

    @Override
    public Class<PTLoyaltyObject> getEntityClass() {
        return ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return "PTLoyaltyObject";
    }

    /**
     * The fixed entity id 9 appears only here; PTDocumentObjectInfo returns 6.
     */
    @Override
    public int getEntityId() {
        return 9;
    }

    /**
     * Returns getCardId() as the object's id, in step with card_id being the primary key property.
     */
    final static class PTLoyaltyObjectIdGetter implements io.objectbox.internal.IdGetter<PTLoyaltyObject> {

        PTLoyaltyObjectIdGetter() {
        }


        @Override
        public long getId(PTLoyaltyObject object) {
            return object.getCardId();
        }

    }

}
