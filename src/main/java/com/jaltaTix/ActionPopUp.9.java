package com.jaltaTix;

import android.animation.Animator;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.biz.dataManagement.BBCartBenefitObject;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTLoyaltyObject;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.admin.elements.MembershipDataMapper;
import com.paptap.pt429723.R;
import api.Constants;
import devTools.AppUtils;
import devTools.JsonTask;
import devTools.TaskRunner;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionPopUp extends BizBaseActivity implements BookingService.PopUpListener, TaskRunner.TaskCallback, JsonTask.JsonCallback {
    String address = "";
    String customerName2;
    String customerEmail;
    String customerId;
    String billingNote = "";

    ArrayList<CartItem> cartItems;

    private ArrayList<PTLoyaltyObject> availableRewards = new ArrayList<>();
    private ArrayList<Long> associatedItemIds;

    Cursor cursor;
    Cursor cursorTwo;
    String cardType;
    JSONObject responseJson;
    String couponCode = "";
    String couponText = "";
    JSONArray itemsJson = new JSONArray();
    ScrollView scrollView;
    LinearLayout buttonBarLayout;

    LinearLayout cartItemsLayout;

	boolean hasCoupon = false;
    boolean hasGiftCard = false;
    boolean isAppointment = false;
    boolean hasRadioOptions = false;

    LinearLayout actionLayout;
    RelativeLayout headerLayout;
    RelativeLayout headerLayout2;
    TextView labelTwo;
    String unAffectedItemId;

    private RelativeLayout dialogHost;
    private RelativeLayout cartDiscountLayout;
    private RelativeLayout cartDiscountLayout2;
    private ConstraintLayout cartDiscountInfoLayout;
    private TextView couponNameView;
    private TextView buttonLabel;
    private SwitchCompat cartDiscountSwitch;
    String errorMessage2 = "";

    private List cartBenefits;
    private float cartSubTotal = 0;

    private Animation.AnimationListener animationListener;

    RadioButton cardRadio, payPalRadio;
    private LinearLayout creditCardLayout;
    private ConstraintLayout constraintContainer;

    private int mode;
    private ExecutorService executor;

    /**
     * The symbol is read once, when this object is created.
     */
    private String currencySymbol = DataManager.SessionHolder.getCurrencySymbol();

    public void recalculateTotals() {
        // The subtotal starts from zero on each recalculation, before the cart is repopulated.
        cartSubTotal = 0;
        populateCart();
        updateTotals();
    }

    @Override
    public void onDiscountStateChanged(boolean failed) {
        closePopup();
        // After a failed discount the switch is turned off again.
        if(failed){
            cartDiscountSwitch.setChecked(false);
        }
    }

    @Override
    public void applyReward(PTLoyaltyObject rewardObject, int itemPos) {
        // itemPos -1 marks a cart-level reward. cartItem then stays null, so only the
        // cart_discount branch can run without an item.
        CartItem cartItem = null;
        if(itemPos != -1) {
            cartItem = cartItems.get(itemPos);
        }

        if (rewardObject.getType().equals("coupon")) {
            if(!rewardObject.getCouponType().equals("cart_discount")) {
                int min = Integer.valueOf(rewardObject.getMinimum());
                // The reward needs the minimum plus the value in items. Example: minimum 2 and
                // value 1 give max 3. With 2 items the dialog asks for 1 more, and with 3 the
                // coupon is applied.
                int max = Integer.valueOf(rewardObject.getValue()) + min;
                int itemCount = countCartItems(cartItem.getItemId());

                if (itemCount < min) {
                    showTwoButtonDialog(getString(R.string.not_enough_items), getString(R.string.keep_shopping), getString(R.string.back_to_cart), 1);
                } else if (itemCount < max) {
                    showTwoButtonDialog(getString(R.string.add_more_items).replace("#number#", "" + (max - itemCount)), getString(R.string.keep_shopping), getString(R.string.back_to_cart), 1);
                } else {
                    CartOrderApi.applyCouponReward(rewardObject, cartItem, currentCartTable());
                    refreshCart();
                    closePopup();
                }
            }else{
                // The minimum is parsed as an integer and compared with the current subtotal.
                if(Integer.valueOf(rewardObject.getMinimum()) > cartSubTotal){
                    showTwoButtonDialog(getString(R.string.minimum_not_reached), null, getString(R.string.ok_got_it), 0);
                }else {
                    if (rewardObject.getValueType().equals("amount")) {
                        buttonLabel.setText(AppUtils.formatPrice(rewardObject.getValue() + " " + currencySymbol));
                    } else {
                        buttonLabel.setText(rewardObject.getValue() + "%");
                    }
                    String tableName = currentCartTable();
                    CartOrderApi.saveCartBenefit(CartOrderApi.createCartBenefit(rewardObject, tableName), tableName);
                    cartBenefits = CartOrderApi.getCartBenefits(tableName);
                    couponNameView.setText(rewardObject.getTitle());
                    cartDiscountLayout2.setVisibility(View.VISIBLE);
                    cartDiscountLayout.setVisibility(View.VISIBLE);
                    AppUtils.expand(cartDiscountInfoLayout);
                    updateTotals();
                    closePopup();
                }
            }
        } else {
            closePopup();
            rewardObject.setUsed(true);
            MembershipDataMapper.updateLoyaltyFlag(rewardObject.getId(), true);
            cartItem.setReward(rewardObject);
            cartItem.setRewardId(rewardObject.getId());
            // This must match currentCartTable(), since later row updates for this item go to the
            // table chosen there.
            final String TableName = (hasCoupon || isAppointment || hasGiftCard) ? "tbl_cart_booking" : "tbl_cart";
            CartOrderApi.setItemRewardId(TableName, cartItem.getRowId(), rewardObject.getId());

            int quantity = Integer.valueOf(cartItem.getQuantity());
            // For "item" rewards the value is a count of free units, priced at 0 either on the
            // current row or on a split-off row.
            if (rewardObject.getValueType().equals("item")) {
                int reviewQty = Integer.valueOf(rewardObject.getValue());
                if (quantity == reviewQty) {
                    updateItemQuantity(cartItem, "0");
                } else if (quantity > reviewQty) {
                    splitCartItem(cartItem, "0", "" + reviewQty);
                } else if (quantity < reviewQty) {
                    CartOrderApi.updateQuantity(currentCartTable(), cartItem.getRowId(), "" + reviewQty);
                    updateItemQuantity(cartItem, "0");
                }
            } else if (rewardObject.getValueType().equals("discount")) {
                // The value is a percentage of the unit price. Example: price 20 with 25 gives 15.
                // A single unit is repriced in place, and larger quantities split off one
                // discounted unit. A quantity of 0 or less changes nothing.
                float discount = Float.valueOf(rewardObject.getValue());
                float itemPrice = Float.valueOf(cartItem.getPrice());
                if (quantity == 1) {
                    updateItemQuantity(cartItem, "" + (itemPrice - ((discount * itemPrice) / 100)));
                } else if (quantity > 1) {
                    splitCartItem(cartItem, "" + (itemPrice - ((discount * itemPrice) / 100)), "1");
                }
            }
            refreshCart();
        }
    }

    private void refreshCart() {
        cartItems = CartOrderApi.getCartItems(DataManager.SessionHolder.currentApp.getAppId(), currentCartTable());
        CartOrderApi.prepareCartItems(cartItems);
        recalculateTotals();
    }

    public void updateItemQuantity(CartItem cartItem, final String quantity) {
        final String TableName = currentCartTable();
        // The second argument is stored as the row's price. The old price is saved first so that
        // removing the reward can restore it.
        CartOrderApi.setOriginalPrice(TableName, cartItem.getRowId(), cartItem.getPrice());
        CartOrderApi.setPrice(TableName, cartItem.getRowId(), quantity);
    }

    public void splitCartItem(CartItem cartItem, String quantity, String newQty) {
        final String TableName = currentCartTable();
        CartOrderApi.insertCartItem(cartItem);
        // The new row's id is read as the table's last row id, so nothing else may insert into
        // this table between insertCartItem and this read.
        int lastNumber = CartOrderApi.getLastRowId(TableName);
        // The split row points back to its source row. Removing its reward later folds its
        // quantity back into that parent and deletes it.
        CartOrderApi.setParentRow(TableName, "" + lastNumber, cartItem.getRowId());
        CartOrderApi.setOriginalPrice(TableName, "" + lastNumber, cartItem.getPrice());
        CartOrderApi.setPrice(TableName, "" + lastNumber, quantity);
        CartOrderApi.setItemRewardId(TableName, "" + lastNumber, cartItem.getRewardId());
        CartOrderApi.updateQuantity(TableName, "" + lastNumber, newQty);
        // The source row keeps the remainder and loses the reward, which moves to the split row.
        // Example: quantity 5 with a 2-item reward leaves 3 on the source row and 2 at price 0 on
        // the new row.
        CartOrderApi.updateQuantity(TableName, cartItem.getRowId(), "" + (Integer.valueOf(cartItem.getQuantity()) - Integer.valueOf(newQty)));
        CartOrderApi.setItemRewardId(TableName, cartItem.getRowId(), -1);
        CartOrderApi.setRewardUsed(cartItem.getRewardId(), cartItem.getItemId(), true);
    }

    /**
     * Every cart read and write in this screen must use this choice. Coupon, appointment and
     * gift-card carts use the booking table.
     */
    public String currentCartTable(){
        return (hasCoupon || isAppointment || hasGiftCard) ? "tbl_cart_booking" : "tbl_cart";
    }

    public void removeCartItem(final View view, final CartItem cartItem) {
        // The entry leaves the list at once, but its view is removed only when the animation ends.
        cartItems.remove(cartItem);
        hasRadioOptions = true;
        AppUtils.removeWithAnimation(view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cartItemsLayout.removeView(view);
                // An empty cart closes the screen with 623 for the booking table or 626 otherwise.
                // Any other count reloads the cart from the table.
                if (cartItems.size() == 0) {
                    if (hasCoupon || isAppointment || hasGiftCard) {
                        setResult(623, null);
                    } else {
                        setResult(626, null);
                    }
                    finish();
                } else {
                    refreshCart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Returns true when the item's list is empty. The key must be present in itemRewards, and the
     * caller checks containsKey first.
     */
    public boolean allRewardsUsed(String itemrowId){
        boolean allUsed = true;
        ArrayList<PTLoyaltyObject> rewards = DataManager.SessionHolder.itemRewards.get(itemrowId);
        for(int i = 0, length = rewards.size(); i < length; i++){
            if (!rewards.get(i).isUsed()) {
                allUsed = false;
                break;
            }
        }
        return allUsed;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final String CartTable = currentCartTable();
        if(v.getId() == R.id.btnDelete){
            // mode keeps the tapped index for the confirmation dialog, whose action button reads
            // cartItems.get(mode). The tag indexes both cartItems and the children of
            // cartItemsLayout, so the two must stay in the same order.
            mode = (int) v.getTag();
            final CartItem cartItem = cartItems.get(mode);
            associatedItemIds = CartOrderApi.getAssociatedRewardIds(CartTable, cartItem.getItemId());

            // Check for BOGO
            boolean hasBogoRewards = associatedItemIds.size() > 0;
            boolean ifRemoveItemBogo = false;
            // Only the first cart benefit's minimum is checked. Example: with a subtotal of 50,
            // removing 2 × 10 leaves 30, which is below a minimum of 40, so a warning is shown.
            if(cartBenefits.size() > 0){
                BBCartBenefitObject benefit = ((BBCartBenefitObject) cartBenefits.get(0));
                float itemTotal = (Float.valueOf(cartItem.getPrice()) * Float.valueOf(cartItem.getQuantity()));
                if(cartSubTotal - itemTotal < benefit.getMinimumAmount()) {
                    ifRemoveItemBogo = true;
                }
            }

            // Dialog action codes are 4 when both associated rewards and the cart discount are
            // affected, 2 for associated rewards only, and 5 for the cart discount only.
            if(hasBogoRewards && ifRemoveItemBogo){
                showTwoButtonDialog(getString(R.string.bogo_and_cart_discount_alert), getString(R.string.menu_label_351), getString(R.string.menu_label_60), 4);
            }else if(hasBogoRewards) {
                showTwoButtonDialog(getString(R.string.reset_all_items__associated), getString(R.string.menu_label_351), getString(R.string.menu_label_60), 2);
            }else if(ifRemoveItemBogo){
                // Add Alert Message for Caution if applies cart discount
                showTwoButtonDialog(getString(R.string.cart_discount_alert), getString(R.string.menu_label_351), getString(R.string.menu_label_60), 5);
            }else{
                // The row is deleted on the executor while the list entry and view are removed
                // here, so the UI does not wait for the database.
                executor.submit(() -> findCartRow(CartTable, cartItem));
                CartOrderApi.setRewardUsed(cartItem.getRewardId(), cartItem.getItemId(), false);
                removeCartItem(cartItemsLayout.getChildAt(mode), cartItem);
            }
        }

        if(v.getId() == R.id.btnReward){
            int index = (int) v.getTag();
            CartItem cartItem2 = cartItems.get(index);
            // -1 means the row has no reward. The list is offered only while at least one reward
            // for the item is unused.
            if(cartItem2.getRewardId() == -1){
                if(DataManager.SessionHolder.itemRewards.containsKey(cartItem2.getItemId()) && !allRewardsUsed(cartItem2.getItemId())){
                    showPopup("");
                    BookingService.showRewards(this, DataManager.SessionHolder.itemRewards.get(cartItem2.getItemId()), this, cartItems.indexOf(cartItem2));
                }else {
                    showTwoButtonDialog(getString(R.string.no_reward_availible), null, getString(R.string.ok_got_it), 0);
                }
            }else if(cartItem2.getRewardId() != -1){
                final View cartItemView = cartItemsLayout.getChildAt(index);
                CartOrderApi.setRewardUsed(cartItem2.getRewardId(), cartItem2.getItemId(), false);
                if(cartItem2.getReward().getType().equals("coupon")){
                    // Coupon rewards are undone by removeCouponReward. The return skips the price
                    // and quantity handling below.
                    CartOrderApi.removeCouponReward(cartItem2, CartTable);
                    AppUtils.removeWithAnimation(cartItemView, animationListener);
                    return;
                }else {
                    // A parent row id means this row was split off by applyReward, so its units go
                    // back to the parent instead of having a price restored.
                    if(cartItem2.getParentRowId() != null && !cartItem2.getParentRowId().equals("")) {
                        int quntity = CartOrderApi.getRowQuantity(currentCartTable(), cartItem2.getParentRowId());
                        int newQuantity = quntity + Integer.valueOf(cartItem2.getQuantity());
                        for(int i = 0; i < cartItems.size(); i++){
                            if(cartItem2.getParentRowId().equals(cartItems.get(i).getRowId())){
                                cartItems.get(i).setQuantity("" + newQuantity);
                                break;
                            }
                        }
                        // The parent's quantity is updated both in memory and in the table, so the
                        // two agree before the next reload.
                        CartOrderApi.updateQuantity(currentCartTable(), cartItem2.getParentRowId(), "" + newQuantity);
                        cartItem2.setRewardId(-1);
                        cartItem2.setReward((PTLoyaltyObject) null);
                        CartOrderApi.deleteCartRow(currentCartTable(), cartItem2.getRowId());
                        AppUtils.removeWithAnimation(cartItemView, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The list entry is removed only after the animation, so the
                                // indexes used as view tags stay aligned with the views until
                                // then.
                                cartItems.remove(cartItem2);
                                cartItemsLayout.removeView(cartItemView);
                                recalculateTotals();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }else{
                        // Unsplit rows only had their price changed, so restoring the saved
                        // original price undoes the reward.
                        CartOrderApi.setPrice(CartTable, cartItem2.getRowId(), cartItem2.getOriginalPrice());
                        cartItem2.setRewardId(-1);
                        cartItem2.setReward((PTLoyaltyObject) null);
                        cartItem2.setPrice(cartItem2.getOriginalPrice());
                        CartOrderApi.setItemRewardId(currentCartTable(), cartItem2.getRowId(), -1);
                        recalculateTotals();
                    }
                }
            }
        }

        if (v.getId() == R.id.actionButton) {
            int type = (int) v.getTag();
            // Action 1 leaves the cart with result 623 for the booking table and 626 otherwise.
            if (type == 1) {
                if (hasCoupon || isAppointment || hasGiftCard) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            } else {
                final CartItem cartItem = cartItems.get(mode);
                switch (type) {
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                        // Every reward tied to the item is marked unused in the background and
                        // removed from the cart before the item's own rewards are cleared.
                        int length = associatedItemIds.size();
                        for (int i = 0; i < length; i++) {
                            long rdemID = associatedItemIds.get(i);
                            updateRewardAsync(rdemID, cartItem.getItemId(), false);
                            CartOrderApi.clearRewardFromCart(rdemID, cartItem.getItemId(), CartTable);
                        }
                        CartOrderApi.clearItemRewards(CartTable, cartItem.getItemId());

                        // Types 3 and 7 keep the row with one unit fewer. Types 2 and 4 delete it,
                        // and 4 also drops the cart discount.
                        if (type == 3 || type == 7) { // Keep/ remove One
                            CartOrderApi.updateQuantity(CartTable, cartItem.getRowId(), "" + (Integer.valueOf(cartItem.getQuantity()) - 1));
                            break;

                        } else {
                            CartOrderApi.deleteCartRow(CartTable, cartItem.getRowId());
                            if (type == 4) { // if Cart Discopunt Applied
                                cartDiscountSwitch.setChecked(false);
                                clearCartBenefits(currentCartTable());
                            }
                            break;
                        }

                    case 5: // Cart Discount Applied
                        cartDiscountSwitch.setChecked(false);
                        clearCartBenefits(currentCartTable());
                        CartOrderApi.deleteCartRow(CartTable, cartItem.getRowId());
                        refreshCart();
                        break;

                    case 6: // keep One Item
                        cartDiscountSwitch.setChecked(false);
                        clearCartBenefits(currentCartTable());
                        CartOrderApi.updateQuantity(CartTable, cartItem.getRowId(), "" + (Integer.valueOf(cartItem.getQuantity()) - 1)); // Remove One
                        refreshCart();
                        break;
                }
            }
            // The alert must be the last child of the host's parent, which is where
            // showTwoButtonDialog adds it.
            ViewGroup layout = (ViewGroup) dialogHost.getParent();
            final View alert = layout.getChildAt(layout.getChildCount() - 1);
            View mainAlert = alert.findViewById(R.id.mainAlert);
            ((TransitionDrawable) alert.getBackground()).reverseTransition(500);
            mainAlert.animate().translationY(-1000).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    layout.removeView(alert);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            // This runs for every action type, after the cart rows were changed above.
            refreshCart();
        }

        if(v.getId() == R.id.cartDiscountSwitch){
            SwitchCompat cartDisocountSwitch = ((SwitchCompat) v);
            // Switching on opens the reward list with position -1, the value applyReward treats as
            // no item. With nothing to offer, the switch is turned back off.
            if(cartDisocountSwitch.isChecked()){
                if(availableRewards.isEmpty()){
                    showTwoButtonDialog(getString(R.string.no_reward_availible), null, getString(R.string.ok_got_it), 0);
                    cartDisocountSwitch.setChecked(false);
                }else {
                    showPopup("");
                    BookingService.showRewards(this, availableRewards, this, -1);
                }
            }else{
                clearCartBenefits(CartTable);
                updateTotals();
            }
        }

        if(v.getId() == R.id.useDiffrentCardBtn){
            // Toggles between the saved default card and entering a new one. Returning to the
            // default card reopens its container at 115 dp.
            if(DataManager.SessionHolder.cardSettings.isUsingDefaultCard()){
                AppUtils.expand(creditCardLayout);
                AppUtils.collapse(constraintContainer);
                DataManager.SessionHolder.cardSettings.setUsingDefaultCard(false);
                ((TextView) v).setText(getString(R.string.use_default_card));
            }else{
                AppUtils.collapse(creditCardLayout);
                AppUtils.animateHeight(constraintContainer, 0, AppUtils.dpToPx(115));
                DataManager.SessionHolder.cardSettings.setUsingDefaultCard(true);
                ((TextView) v).setText(getString(R.string.use_different_card_cart));
            }
        }
    }

    /**
     * This runs on the executor as a Callable, so an exception is held in the submitted Future
     * instead of reaching the caller.
     */
    private static String findCartRow(String CartTable, CartItem cartItem) throws Exception{
        return CartOrderApi.deleteCartRow(CartTable, cartItem.getRowId());
    }

    private void clearCartBenefits(String tableName){
        CartOrderApi.clearBenefits(tableName);
        cartBenefits = CartOrderApi.getCartBenefits(tableName);
        AppUtils.collapse(cartDiscountInfoLayout);
    }

    private static void updateRewardRow(long id, String itemId, boolean status){
        CartOrderApi.setRewardUsed(id, itemId, status);
    }

    public void updateRewardAsync(long id, String itemId, boolean status) {
        executor.submit(() ->
            updateRewardRow(id, itemId, status));
    }

    /**
     * Adds the dialog as the last child of the host's parent. The primary button is shown only
     * when labelOne is given, and it routes its action code to onClick. The secondary button only
     * dismisses the dialog, and for action 1 it also closes the popup.
     */
    public void showTwoButtonDialog(final String message, final String labelOne, final String labelTwo, final int action) {
        final ViewGroup layout = (ViewGroup) dialogHost.getParent();
        final View alert = getLayoutInflater().inflate(R.layout.two_button_dialog, layout, false);
        final View alertView =  alert.findViewById(R.id.mainAlert);
        final TransitionDrawable background = (TransitionDrawable) alert.getBackground();
        ((TextView)alert.findViewById(R.id.mainMessage)).setText(message);
        if(labelOne != null) {
            TextView actionButton = (TextView) alert.findViewById(R.id.actionButton);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(labelOne);
            actionButton.setOnClickListener(this);
            actionButton.setTag(action);
        }
        if(labelTwo != null) {
            TextView actionButton2 = (TextView) alert.findViewById(R.id.secenderyButton);
            actionButton2.setText(labelTwo);
            actionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    background.reverseTransition(500);
                    alertView.animate().translationY(-1000).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            layout.removeView(alert);
                            if(action == 1){
                                closePopup();
                            }
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }
            });
        }
        layout.addView(alert);
        // The background fades in over 500 ms while the alert slides into place.
        background.startTransition(500);
        alertView.animate().translationY(0).setDuration(500);
    }

    public void chargeCard(String cardNumber, int expMonth, int expYear, String cvc){
        com.stripe.android.model.Card card = new com.stripe.android.model.Card(cardNumber, expMonth, expYear, cvc);
        // Checks run in the order expiry, number, CVC. The first failure shows its message and
        // hides progress, and no token is requested.
        if(!card.validateExpiryDate()){
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.credit_card_expired), "error");
            hideProgress();
        }else if(!card.validateNumber()){
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.credit_card_number_incorrect), "error");
            hideProgress();
        }else if(!card.validateCVC()){
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.cvc_not_valid), "error");
            hideProgress();
        }else {
            com.stripe.android.Stripe stripe = new com.stripe.android.Stripe(this, AppUtils.getConfigValue("stripeKey"));
            stripe.createToken(card, new com.stripe.android.TokenCallback() {
                @Override
                public void onSuccess(com.stripe.android.model.Token token) {
                    try {
                        JSONObject json = buildOrderJson();
                        json.put("stripe_token", token.getId());
                        String country;
                        // getLocales() exists from API 24, and older versions read the single
                        // locale field.
                        if (Build.VERSION.SDK_INT >= 24) {
                            country = getResources().getConfiguration().getLocales().get(0).getCountry();
                        } else{
                            country = getResources().getConfiguration().locale.getCountry();
                        }
                        CartOrderApi.sendOrder(ActionPopUp.this::getJSON, Constants.buildOrderParams(json, country, "", ""));
                        // Benefits are cleared as soon as the order is sent, not when the response
                        // arrives.
                        CartOrderApi.clearBenefits(currentCartTable());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception localizedMessage) {
                    hideProgress();
                    AppUtils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), localizedMessage.getLocalizedMessage(), "error");
                }
            });
        }
    }

}
