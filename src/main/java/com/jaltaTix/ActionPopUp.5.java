package com.jaltaTix;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.biz.dataManagement.BBCartBenefitObject;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.PTLoyaltyObject;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.admin.elements.CouponParser;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;
import com.zooz.common.client.ecomm.utils.UniqueTransactionId;
import config.Constants;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.RequestTask;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionPopUp extends BaseActivity implements
		RequestTask.TaskCallback,
		JsonTask.JsonCallback,
		BookingService.PopUpListener {

	ArrayList<CartItem> cartItems;
	OrderData cartTotals;
	LinearLayout cartItemsLayout;
	ScrollView scrollView;
	RelativeLayout headerLayout;
	private RelativeLayout bottomLayout;
	String themeName;
	String address = "";
	String billingNote = "";
	String couponCode = "";
	LinearLayout buttonsLayout;
	private float cartSubTotal = 0.0F;
	private String currencySymbol = DataManager.SessionHolder.getCurrency();
	Cursor cursor;
	private String cvvNumber;
	private String ipAddress;
	private JSONArray benefitsArray;
    private OrderData paymentInfo = new OrderData();

    private String paymentToken;
	private String paymentMethodToken;
	private String cachedText;
	String cardType;
	private boolean addToCalendar = false;
	private int mode;
	private ArrayList<Long> associatedItemIds;
	private List cartBenefits;
    private float discountAmount;
	JSONObject responseJson;
	private String lastError = null;
	String confirmedOrderId = "";
	String customerId;
	
	boolean isEnabled=false;
	TextView titleView;
		
	String errorMessage2= "";
		
	boolean hasCoupon = false;

	boolean hasGiftCard = false;

	boolean isAppointment = false;

	RadioButton radioButton;
	String customerEmail;
	String customerName2;
    private ExecutorService executor;

	private void adjustCartItemQuantity(View bottomView, final TextView selectedCategoryTextView, final TextView summeryTotalTextView,
										final CartItem cartItem, View view) {
		int newQuantity = -1;
		if (view instanceof RelativeLayout) {
			RelativeLayout relativeLayout = (RelativeLayout) view;
			TextView signTextView = (TextView) relativeLayout.getChildAt(0);
			int index = (int) relativeLayout.getTag();
			CartItem item = cartItems.get(index);
			String sign = signTextView.getText().toString();
			float itemTotal;
			switch (sign) {
				case "+":
					// increase item qty
					if (item.getQuantity().equals("1")) {
						bottomView.findViewById(R.id.minusView).setBackgroundColor(getResources().getColor(R.color.adminGreen));
					}
					newQuantity = Integer.parseInt(item.getQuantity()) + 1;
					addToCartSubTotal(Float.parseFloat(item.getPrice()));
					break;
				case "-":
					if (!item.getQuantity().equals("1") ) {
						// decrease item qty
						newQuantity = Integer.parseInt(item.getQuantity()) - 1;
						boolean shouldRemoveRewardsAfterQtyDecrease = false;

						if (newQuantity < item.getRequiredQuantity()) {
							associatedItemIds = CartOrderApi.loadRewardIds(currentCartTable(), item.getProductId());
							if (associatedItemIds.size() > 0) {
								shouldRemoveRewardsAfterQtyDecrease = true;
								mode = index;
							}
						}
						boolean affectedByCartRewards = false;
						if ( cartBenefits.size() > 0) {
							BBCartBenefitObject currentBenefit = (BBCartBenefitObject) cartBenefits.get(0);
							itemTotal = Float.valueOf(item.getPrice());
							if ( cartSubTotal - itemTotal < currentBenefit.getMinCartAmount()) {
								affectedByCartRewards = true;
							}
						}

						if (shouldRemoveRewardsAfterQtyDecrease && affectedByCartRewards) {
							showTwoButtonDialog(
									getString(R.string.bogo_and_cart_discount_alert),
									getString(R.string.menu_label_351),
									getString(R.string.menu_label_60),
									7
							);
							return;

						} else if (shouldRemoveRewardsAfterQtyDecrease) {
							showTwoButtonDialog(
									getString(R.string.reset_all_items__associated),
									getString(R.string.menu_label_351),
									getString(R.string.menu_label_60),
									3
							);
							return;

						} else if (affectedByCartRewards) {
							showTwoButtonDialog(
									getString(R.string.cart_discount_alert),
									getString(R.string.menu_label_351),
									getString(R.string.menu_label_60),
									6
							);
							return;
						}

						itemTotal = Float.parseFloat(item.getPrice());
						addToCartSubTotal(-itemTotal);

						if (newQuantity == 1) {
							signTextView.setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
						}
					}
					break;
			}
			if (newQuantity != -1) {
				item.setQuantity("" + newQuantity);
				selectedCategoryTextView.setText(item.getQuantity());
				String totalPrice = String.format(Locale.ENGLISH,"%.2f %s",
						Float.parseFloat(cartItem.getQuantity()) *
								Float.parseFloat(cartItem.getPrice()), cartItem.getCurrency());
				summeryTotalTextView.setText(AppUtils.formatPrice(totalPrice));
				refreshCartTotals();

				if (!hasCoupon && !isAppointment && !hasGiftCard) {
					CartOrderApi.updateQuantity("tbl_cart", item.getCartId(), item.getQuantity());
				} else {
					CartOrderApi.updateQuantity("tbl_cart_booking", item.getCartId(), item.getQuantity());
				}
			}
		}
	}

	private void setAddToCalendar(CompoundButton buttonView, boolean isChecked) {
		this.addToCalendar = isChecked;
	}

	public void showChatUnreadBadge() {
		showCongratulationLayout();
		submitPaymentRequest();
	}

	private void showCongratulationLayout(){
		LinearLayout okLayout = (LinearLayout) findViewById(R.id.okLayout);
		okLayout.setVisibility(View.VISIBLE);


		AppUtils.hideView(bottomLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.finishButtonLayout);
		linearLayout.setVisibility(View.VISIBLE);
		TextView itsWorsBlackTextView = (TextView) findViewById(R.id.itsworsblack);
		TextView itsWorsGreenTextView = (TextView) findViewById(R.id.itsworsgreen);
		TextView congratulation1Text = (TextView) findViewById(R.id.congratulation1);
		TextView congratulation2Text = (TextView) findViewById(R.id.congratulation2);
		itsWorsBlackTextView.setText(getResources().getString(R.string.menu_label_259));
		itsWorsGreenTextView.setText(getResources().getString(R.string.menu_label_260));
		congratulation1Text.setText(getResources().getString(R.string.menu_label_261));
		congratulation2Text.setText(getResources().getString(R.string.menu_label_262));
		AppUtils.savePreference("requestPayd", "1", this);

		findViewById(R.id.close_billing_ok).setVisibility(View.GONE);
		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.firstBlockLayout);
		linearLayout1.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.ccppLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.commentsLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.termsLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.shippingLayout);
		linearLayout.setVisibility(View.GONE);
		RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.billingHeaderLayout);
		relativeLayout2.setVisibility(View.GONE);
		ImageView btnClose = (ImageView) findViewById(R.id.close_congratulation);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (hasCoupon) {
					Intent data = new Intent();
					data.putExtra("addToCalender",addToCalendar);
					if (confirmedOrderId != null) {
						data.putExtra("order_id",confirmedOrderId);
					} else {
						data.putExtra("order_id","");
					}
					data.putExtra("comment",paymentInfo.getComments());
					if (lastError != null) {
						data.putExtra("payPalStatus", lastError);
					}
					setResult(620, data);
				} else {
					if (isAppointment || hasGiftCard) {
						setResult(623, null);
					} else {
						setResult(626, null);
					}
				}
				finish();
			}
		});
		View view = findViewById(R.id.subTotalLayout2);
		view.setVisibility(View.GONE);
		view = findViewById(R.id.arrow_summery);
		view.setVisibility(View.GONE);
		for (int i = 0; i < cartItemsLayout.getChildCount(); i++) {
			View view1 = cartItemsLayout.getChildAt(i);
			view1.findViewById(R.id.btnDelete).setVisibility(View.GONE);
		}

		if (cartTotals == null) {
			DatabaseHelper db = new DatabaseHelper(this);
			db.execSql("delete from tbl_cart");
		}


	}

	// Shows the PayPal page and commits the payment once the sale is verified
	public void showPayPalWebView() {
		WebView browser = (WebView) findViewById(R.id.browser);
		browser.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		browser.setHorizontalScrollBarEnabled(false);
		browser.setVerticalScrollBarEnabled(true);
		browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// keep scrollbar appearing
		browser.setScrollbarFadingEnabled(false);

		WebSettings settings = browser.getSettings();

		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		browser.loadUrl(cachedText);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap icon) {
				if (url.contains("verify_sale.php")) {
					Uri uri = Uri.parse(url);
					String status = uri.getQueryParameter("status");
					lastError = status;
					if (status.equals("-1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActionPopUp.this);
						builder.setTitle(getResources().getString(R.string.menu_label_272));
						builder.setCancelable(false);
						builder.setMessage(getResources().getString(R.string.menu_label_273));
						builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						browser.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
						builder.create().show();

					} else {
						executor.submit(() -> commitPayment());
					}

				}
			}
			
			private void commitPayment() {
				String transactionId = UniqueTransactionId.generateId();
				JSONObject request = new JSONObject();
				try {
					request.put("command","commitPayment");
					request.put("paymentToken",paymentToken);
					request.put("uniqueTransactionID",transactionId);
					String payload = request.toString();
					new RequestTask(ActionPopUp.this::getJSON, 638).execute(payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showMembershipMessage(JSONObject json) {
		try {
			isEnabled = json.get("responseStatus").toString().equals("0");
			responseJson = json;
			if (!json.get("responseStatus").toString().equals("0")) {
				errorMessage2 = ((JSONObject) json.get("responseObject")).get("errorDescription").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WebView browser = (WebView) findViewById(R.id.browser);
		browser.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		if (isEnabled) {
			AppUtils.savePreference("requestPaydType", "PayPal", this);
			showChatUnreadBadge();
		} else {
			AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), errorMessage2, "error", false);
		}
	}

	private void finishWithResult(boolean isProgress) {
		dbHelper = new DatabaseHelper(this);
		for (int i = 0; i < cartItems.size(); i++) {
			CartItem item = cartItems.get(i);
			if (item.getRewardFlag().equals("1")) {
				PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class)
						.put(CouponParser.toLoyaltyObject(item));
			}
		}
		if (cartTotals == null) {
			if (cartBenefits.size() > 0) {
				BBCartBenefitObject benefit = (BBCartBenefitObject) cartBenefits.get(0);
				paymentInfo.setCartBenefitId(benefit.getBenefitId());
				paymentInfo.setCartBenefitRedeem(benefit.getBenefitRedeem());
				paymentInfo.setCartBenefitValue(benefit.getBenefitValue());
			}
			CartOrderApi.saveOrder(paymentInfo, confirmedOrderId, benefitsArray.toString());
		}

		hideProgress();
		if (hasCoupon) {
			CartOrderApi.clearTable("tbl_cart_booking");
			Intent data = new Intent();
			data.putExtra("addToCalender",addToCalendar);
			if (confirmedOrderId != null) {
				data.putExtra("order_id",confirmedOrderId);
			} else {
				data.putExtra("order_id","");
			}
			data.putExtra("comment",paymentInfo.getComments());
			if (lastError != null) {
				data.putExtra("payPalStatus", lastError);
			}
			setResult(620, data);
		} else {
			if (isAppointment || hasGiftCard) {
				CartOrderApi.clearTable("tbl_cart_booking");
				setResult(623, null);
			} else {
				CartOrderApi.clearTable("tbl_cart");
				setResult(627, null);
			}
		}
		if (isProgress) {
			finish();
		}
	}

	public JSONObject buildOrderJson() {
		JSONObject orderJson = new JSONObject();
		try {
			paymentInfo.setCurrency(currencySymbol);
			orderJson
					.put("reconciliationId", "");
			orderJson
					.put("amount", paymentInfo.getAmount());
			orderJson
					.put("subTotal", DataManager.SessionHolder.hasMembershipDiscount() && cartTotals == null ? cartSubTotal - discountAmount : paymentInfo.getSubTotal());
			orderJson
					.put("tax", paymentInfo.getTax());
			if(cartTotals != null) {
				orderJson
						.put("orderId", cartTotals.getOrderId());
			}
			orderJson
					.put("shipCountry", paymentInfo.getShipCountry());
			orderJson
					.put("shipState", paymentInfo.getShipState());
			orderJson
					.put("shipCity", paymentInfo.getShipCity());
			orderJson
					.put("shipLine1", paymentInfo.getShipLine1());
			orderJson
					.put("shipLine2", paymentInfo.getShipLine2());
			orderJson
					.put("shipZip", paymentInfo.getShipZip());
			orderJson
					.put("shipName", paymentInfo.getShipName());
			orderJson
					.put("shipPhone", paymentInfo.getShipPhone());
			orderJson
					.put("comments", paymentInfo.getComments());
			orderJson
					.put("currency", currencySymbol);
			orderJson
					.put("paymentMethodType", paymentInfo.getPaymentMethodType());
			orderJson
					.put("paymentMethodLastDigits", paymentInfo.getPaymentMethodLastDigits());
			orderJson
					.put("cvvNumber", cvvNumber);
			orderJson
					.put("ipAddress", ipAddress);
			orderJson
					.put("phone", paymentInfo.getPhone());
			orderJson
					.put("email", paymentInfo.getEmail());
			orderJson
					.put("name", paymentInfo.getName());
			orderJson
					.put("items", benefitsArray.toString());
            orderJson
                    .put("shipMethodId", paymentInfo.getShipMethodId());
            orderJson
                    .put("shipMethodPrice", paymentInfo.getShipMethodPrice());
            orderJson.put("membershipDiscount", paymentInfo.getMembershipDiscount());

            // Always send these keys, even if empty
			orderJson.put("cartBenefitRedeem", paymentInfo.getCartBenefitRedeem());
			orderJson.put("cartBenefitValue", paymentInfo.getCartBenefitValue());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderJson;
	}

	private void submitPaymentRequest() {
		customerId = Constants.customerId;
		// Save the card's last digits and payment method type
		CartOrderApi.saveCardDetails(paymentInfo.getPaymentMethodLastDigits(), paymentInfo.getPaymentMethodType());
		// Construct JSON payload on a worker thread then submit via API wrapper
        new Thread(new Runnable() {
			@Override
			public void run() {
				//Construct payload
				try {
					try {
					JSONObject payload = buildOrderJson();
					if (!paymentInfo.getPaymentMethodType().equals("Cash")) {
						payload.put(
								"captureCode",
								((JSONObject) responseJson.get("responseObject")).has("captureCode")
										? ((JSONObject) responseJson.get("responseObject")).get("captureCode").toString()
										: "");
						payload.put(
								"processorReferenceId",
								((JSONObject) responseJson.get("responseObject")).has("authorizationCode")
										? ((JSONObject) responseJson.get("responseObject")).get("authorizationCode").toString()
										: "");
						if (paymentInfo.getPaymentMethodType().equals("PayPal")) {
							payload.put(
									"paymentMethodToken",
									((JSONObject) responseJson.get("responseObject")).has("reconciliationId")
											? ((JSONObject) responseJson.get("responseObject")).get("reconciliationId").toString()
											: "");
						} else {
							payload.put("paymentMethodToken", paymentMethodToken);
						}
					}
					// Pass the existing order id, if any
					if (cartTotals != null) {
						payload.put("orderId", cartTotals.getOrderId());
					} else {
						payload.put("orderId", "");
					}

					String userCountry;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						userCountry = getResources().getConfiguration().getLocales().get(0).getCountry();
					} else {
						userCountry = getResources().getConfiguration().locale.getCountry();
					}

					payload.put("customerID",customerId);
					payload.put("bizid", DataManager.SessionHolder.currentBiz.getBizId());

					showProgress("");
					CartOrderApi.saveBenefit(ActionPopUp.this::getJSON,
							Constants.buildRequest(payload, userCountry, "", ""));
					CartOrderApi.clearUsedReward(currentCartTable());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					AppUtils.showToast(
							ActionPopUp.this,
							(ViewGroup) findViewById(R.id.custom_toast_layout_id),
							getResources().getString(R.string.comunication_error),
							"error",
							false
					);
					hideProgress();
				}
			}
		}).start();
	}

	private void clearLayout(LinearLayout bottomLayout) {
		bottomLayout.removeAllViews();
	}

}
