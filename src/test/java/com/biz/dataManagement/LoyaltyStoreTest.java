/*
 * Stores PTLoyaltyObject and ValueObject entities in a throwaway ObjectBox store named
 * "loyalty-test" and queries them through the PTLoyaltyObjectInfo properties. Before opens a fresh
 * store for every test, and After closes it and then deletes its files, so no rows carry over from
 * one test to the next. The coupon helper builds an entity from a card id, business id, source id
 * and benefit type, with a card code derived from the card id. The tests cover a three-condition
 * query, properties whose model ids are out of position, and a to-many stamp relation.
 */
package com.biz.dataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyStoreTest {

    private BoxStore store;

    @Before
    public void open() {
        store = MyObjectBox.builder().androidContext(RuntimeEnvironment.getApplication()).name("loyalty-test").build();
    }

    @After
    public void close() {
        // The store is closed first, because ObjectBox deletes the files of a closed store only.
        store.close();
        store.deleteAllFiles();
    }

    private static PTLoyaltyObject coupon(long cardId, String bizId, String sourceId, String benefitType) {
        PTLoyaltyObject loyalty = new PTLoyaltyObject().withBizId(bizId);
        loyalty.setCardId(cardId);
        loyalty.setSourceId(sourceId);
        loyalty.setBenefitType(benefitType);
        // The code is derived from the card id, so card 13 gets "code13", which the count query
        // below looks up.
        loyalty.setCustomerCardCode("code" + cardId);
        return loyalty;
    }

    /** The query of ActionHandler.hasCoupon, through the hand-written PTLoyaltyObjectInfo properties. */
    @Test
    public void findsLoyaltyObjectsByInfoProperties() {
        Box<PTLoyaltyObject> box = store.boxFor(PTLoyaltyObject.class);
        // Card ids act as the box keys, so put stores each row under 11, 12, 13 and 14.
        box.put(coupon(11, "7", "501", "coupon"));
        box.put(coupon(12, "7", "502", "coupon"));
        box.put(coupon(13, "8", "501", "coupon"));
        box.put(coupon(14, "7", "501", "loyalty"));

        // Only card 11 matches all three conditions: 12 differs in source id, 13 in business id
        // and 14 in benefit type. The value set with setSourceId is queried through the externalId
        // property.
        List<PTLoyaltyObject> found = box.query()
                .equal(PTLoyaltyObjectInfo.bizid, "7").and()
                .equal(PTLoyaltyObjectInfo.externalId, "501")
                .and().equal(PTLoyaltyObjectInfo.benefit_type, "coupon").build()
                .find();
        assertEquals(1, found.size());
        assertEquals(11, found.get(0).getCardId());
        assertEquals(1, box.query().equal(PTLoyaltyObjectInfo.customer_card_code, "code13").build().count());
        // card_id is the box key, taken from the server
        assertEquals("8", box.get(13).getBizId());
    }

    /** The properties whose model ids do not follow their position still address their own values. */
    @Test
    public void outOfOrderPropertiesKeepTheirValues() {
        // One entity fills the out-of-position properties, and each one is then queried by its own
        // value.
        Box<PTLoyaltyObject> box = store.boxFor(PTLoyaltyObject.class);
        PTLoyaltyObject loyalty = coupon(21, "7", "601", "coupon");
        // The value set with setRedeemDate is queried through customerCardRedeemDate.
        loyalty.setRedeemDate("2026-12-01");
        loyalty.setStampItems("stamps");
        loyalty.setRewardItems("rewards");
        box.put(loyalty);
        assertEquals(1, box.query().equal(PTLoyaltyObjectInfo.customerCardRedeemDate, "2026-12-01").build().count());
        assertEquals(1, box.query().equal(PTLoyaltyObjectInfo.stampItems, "stamps").build().count());
        assertEquals(1, box.query().equal(PTLoyaltyObjectInfo.rewardItems, "rewards").build().count());
        // A zero count here shows that rewardItems and stampItems are not swapped.
        assertEquals(0, box.query().equal(PTLoyaltyObjectInfo.rewardItems, "stamps").build().count());
    }

    /** The stamp values of a card are a relation that PTLoyaltyObjectInfo's getter reads. */
    @Test
    public void stampRelationKeepsValues() {
        Box<PTLoyaltyObject> box = store.boxFor(PTLoyaltyObject.class);
        PTLoyaltyObject loyalty = coupon(31, "7", "701", "loyalty");
        ValueObject stamp = new ValueObject();
        stamp.setId(5);
        stamp.setName("coffee");
        // The ValueObject, with id 5 set by hand, is stored in its own box before it is linked.
        store.boxFor(ValueObject.class).put(stamp);
        // Attaching binds the entity, whose id is preset from the card id, to the box, so its
        // stamp relation can be filled before put stores the entity and the link.
        box.attach(loyalty);
        loyalty.getStampValues().add(stamp);
        box.put(loyalty);
        PTLoyaltyObject read = box.get(31);
        // The relation is read through the to-many getter held by PTLoyaltyObjectInfo, not through
        // the entity's own accessor.
        List<ValueObject> stamps = PTLoyaltyObjectInfo.stampRelation.toManyGetter.getToMany(read);
        assertEquals("coffee", stamps.get(0).getName());
        // Reward values are a separate relation and stay empty when only stamps are linked.
        assertTrue(read.getRewardValues().isEmpty());
    }
}
