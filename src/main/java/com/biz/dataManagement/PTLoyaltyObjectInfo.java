package com.biz.dataManagement;

/**
 * Base entity properties for daatabase options
 */
public final class PTLoyaltyObjectInfo implements io.objectbox.c_2<PTLoyaltyObject> {

    /**
     * INSTANCE must be created before the property and relation fields below, since Java runs
     * static initialisers in the order they are written.
     */
    public final static Class<PTLoyaltyObject> ENTITY_CLASS = PTLoyaltyObject.class;

    public final static io.objectbox.a.b_2<PTLoyaltyObject> CURSOR_FACTORY = new PTLoyaltyObjectCursor.a_2();

    final static PTLoyaltyObjectIdGetter ID_GETTER = new PTLoyaltyObjectIdGetter();

    public final static PTLoyaltyObjectInfo INSTANCE = new PTLoyaltyObjectInfo();

    /**
     * card_id is the only property with the true flag and is the primaryKeyProperty. ID_GETTER
     * reads it through getCardId().
     */
    public final static io.objectbox.h<PTLoyaltyObject> card_id = new io.objectbox.h<>(INSTANCE, 0, 1, Long.TYPE, "card_id", true, "card_id");

    public final static io.objectbox.h<PTLoyaltyObject> bizid = new io.objectbox.h<>(INSTANCE, 1, 2, String.class, "bizid");

    public final static io.objectbox.h<PTLoyaltyObject> image = new io.objectbox.h<>(INSTANCE, 2, 3, String.class, "image");

    public final static io.objectbox.h<PTLoyaltyObject> header = new io.objectbox.h<>(INSTANCE, 3, 4, String.class, "header");

    public final static io.objectbox.h<PTLoyaltyObject> description = new io.objectbox.h<>(INSTANCE, 4, 5, String.class, "description");

    public final static io.objectbox.h<PTLoyaltyObject> program_type = new io.objectbox.h<>(INSTANCE, 5, 6, String.class, "program_type");

    public final static io.objectbox.h<PTLoyaltyObject> stamp_type = new io.objectbox.h<>(INSTANCE, 6, 7, String.class, "stamp_type");

    public final static io.objectbox.h<PTLoyaltyObject> stamp_number = new io.objectbox.h<>(INSTANCE, 7, 8, String.class, "stamp_number");

    public final static io.objectbox.h<PTLoyaltyObject> stamp_entry = new io.objectbox.h<>(INSTANCE, 8, 9, String.class, "stamp_entry");

    public final static io.objectbox.h<PTLoyaltyObject> reward_entry = new io.objectbox.h<>(INSTANCE, 9, 10, String.class,
            "reward_entry");
    public final static io.objectbox.h<PTLoyaltyObject> reward_type = new io.objectbox.h<>(INSTANCE, 10, 11, String.class,
            "reward_type");

    public final static io.objectbox.h<PTLoyaltyObject> reward_number = new io.objectbox.h<>(INSTANCE, 11, 12, String.class,
            "reward_number");

    public final static io.objectbox.h<PTLoyaltyObject> valid_from = new io.objectbox.h<>(INSTANCE, 12, 13, String.class,
            "valid_from");
    public final static io.objectbox.h<PTLoyaltyObject> valid_to = new io.objectbox.h<>(INSTANCE, 13, 14, String.class,
            "valid_to");

    public final static io.objectbox.h<PTLoyaltyObject> disclaimer = new io.objectbox.h<>(INSTANCE, 14, 15, String.class,
            "disclaimer");

    public final static io.objectbox.h<PTLoyaltyObject> customer_card_id = new io.objectbox.h<>(INSTANCE, 15, 16, String.class,
            "customer_card_id");

    public final static io.objectbox.h<PTLoyaltyObject> stamps = new io.objectbox.h<>(INSTANCE, 16, 17, String.class,
            "stamps");

    public final static io.objectbox.h<PTLoyaltyObject> benefit_id = new io.objectbox.h<>(INSTANCE, 17, 18, String.class,
                "benefit_id");

    public final static io.objectbox.h<PTLoyaltyObject> customer_card_redeemed = new io.objectbox.h<>(INSTANCE, 18, 19, String.class,
            "customer_card_redeemed");

    public final static io.objectbox.h<PTLoyaltyObject> customer_card_code = new io.objectbox.h<>(INSTANCE, 19, 20, String.class,
            "customer_card_code");


    /**
     * From here on, the third argument no longer runs one higher than the position. Positions 20,
     * 28, 29, 30 and 31 take 30, 31, 32, 28 and 29. Across all 32 properties each value from 1 to
     * 32 still appears exactly once.
     */
    public final static io.objectbox.h<PTLoyaltyObject> customerCardRedeemDate = new io.objectbox.h<>(INSTANCE, 20, 30, String.class,
            "customerCardRedeemDate");


    /**
     * For positions 21 to 27 the third argument equals the position.
     */
    public final static io.objectbox.h<PTLoyaltyObject> benefit_date = new io.objectbox.h<>(INSTANCE, 21, 21, String.class,
            "benefit_date");


    public final static io.objectbox.h<PTLoyaltyObject> benefit_type = new io.objectbox.h<>(INSTANCE, 22, 22, String.class,
            "benefit_type");


    public final static io.objectbox.h<PTLoyaltyObject> active_customers = new io.objectbox.h<>(INSTANCE, 23, 23, int.class,
            "active_customers");

    public final static io.objectbox.h<PTLoyaltyObject> redeemedCode = new io.objectbox.h<>(INSTANCE, 24, 24, String.class,
            "redeemedCode");

    public final static io.objectbox.h<PTLoyaltyObject> typeItem = new io.objectbox.h<>(INSTANCE, 25, 25, String.class,
            "typeItem");

    public final static io.objectbox.h<PTLoyaltyObject> isSelected = new io.objectbox.h<>(INSTANCE, 26, 26, boolean.class,
            "isSelected");

    public final static io.objectbox.h<PTLoyaltyObject> externalId = new io.objectbox.h<>(INSTANCE, 27, 27, String.class,
            "externalId");


    /**
     * Only stampItems and rewardItems carry this annotation.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.h<PTLoyaltyObject> stampItems = new io.objectbox.h<>(INSTANCE, 28, 31, String.class,
            "stampItems");

    @SuppressWarnings("unchecked")
    public final static io.objectbox.h<PTLoyaltyObject> rewardItems = new io.objectbox.h<>(INSTANCE, 29, 32, String.class,
            "rewardItems");

    public final static io.objectbox.h<PTLoyaltyObject> visible = new io.objectbox.h<>(INSTANCE, 30, 28, boolean.class,
            "visible");


    public final static io.objectbox.h<PTLoyaltyObject> expired = new io.objectbox.h<>(INSTANCE, 31, 29, boolean.class,
            "expired");




    @Override
    public io.objectbox.h<PTLoyaltyObject>[] e() {
        return allProperties;
    }

    /**
     * Order follows the second constructor argument, 0 to 31, not the third. Keep new entries in
     * step with their position.
     */
    public final static io.objectbox.h<PTLoyaltyObject>[] allProperties = {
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

    public final static io.objectbox.h<PTLoyaltyObject> primaryKeyProperty = card_id;
    /**
     * Each relation pairs this entity with ValueObjectInfo.INSTANCE and reads its list from the
     * target object. The last argument is 1 to 4, with a distinct value for each relation.
     */
    public final static io.objectbox.relation.b_2<PTLoyaltyObject, ValueObject> stampRelation = new io.objectbox.relation.b_2<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.a.g<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> a(PTLoyaltyObject target) {
            return target.getStampValues();
        }
    }, 1);

    public final static io.objectbox.relation.b_2<PTLoyaltyObject, ValueObject> rewardRelation = new io.objectbox.relation.b_2<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.a.g<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> a(PTLoyaltyObject target) {
            return target.getRewardValues();
        }
    }, 2);

    /**
     * Same pattern as stampRelation and rewardRelation, reading getExtraValues() under the number
     * 3.
     */
    public final static io.objectbox.relation.b_2<PTLoyaltyObject, ValueObject> extraRelation = new io.objectbox.relation.b_2<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.a.g<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> a(PTLoyaltyObject target) {
            return target.getExtraValues();
        }
    }, 3);


    /**
     * Reads getAltValues() under the number 4.
     */
    public final static io.objectbox.relation.b_2<PTLoyaltyObject, ValueObject> altRelation = new io.objectbox.relation.b_2<>(INSTANCE, ValueObjectInfo.INSTANCE, new io.objectbox.a.g<PTLoyaltyObject>() {
        @Override
        public java.util.List<ValueObject> a(PTLoyaltyObject target) {
            return target.getAltValues();
        }
    }, 4);

    @Override
    public io.objectbox.a.c_2<PTLoyaltyObject> f() {
        return ID_GETTER;
    }

    @Override
    public io.objectbox.a.b_2<PTLoyaltyObject> g() {
        return CURSOR_FACTORY;
    }

    @Override
    public String d() {
        return "PTLoyaltyObject";
    }

    @Override
    public Class<PTLoyaltyObject> c() {
        return ENTITY_CLASS;
    }

    @Override
    public String a() {
        return "PTLoyaltyObject";
    }

    @Override
    public int b() {
        return 9;
    }

    final static class PTLoyaltyObjectIdGetter implements io.objectbox.a.c_2<PTLoyaltyObject> {

        PTLoyaltyObjectIdGetter() {
        }


        @Override
        public long a(PTLoyaltyObject object) {
            // The key is returned as a long. SyncPayload fills card_id with Integer.valueOf.
            return object.getCardId();
        }

    }

}
