/*
 * Shows one order's details: onCreateView takes the serialized order and two payment flags from
 * the fragment arguments, then bindOrderViews fills the header, shipping, product rows, coupon and
 * price summary. Every view is colored from the static sessionHolder, which also supplies
 * currency, the tax mode and whether a merchant account exists. When a payment status other than
 * "1" is passed, a purchase button in the host activity's coupon layout is revealed and opens
 * ActionPopUp for a result. onDetach puts that shared layout back, and onActivityResult reloads
 * the personal zone and the screen after result code 626.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.OrderData;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.Locale;

import static com.biz.dataManagement.DataManager.sessionHolder;

/**
 * Fragment whose views are all built once in onCreateView; later lifecycle calls only refresh the
 * toolbar, undo the purchase button or react to the purchase popup.
 */
public class OrderDetailFragment extends BaseFragment
{
	/**
	 * Kept from onCreateView and used as the parent when inflating standard product rows;
	 * attachToRoot is false, so it only supplies layout parameters.
	 */
	public ViewGroup container;
	/**
	 * Read from the "order_data" argument; bindOrderViews dereferences it and most of its getters
	 * without null checks, so it must be set before binding.
	 */
	public OrderData orderData;
	/**
	 * Null when no "payment_status" argument was given; null or "1" means no purchase button is
	 * shown and onDetach leaves the coupon layout alone.
	 */
	private String paymentStatus;
	/**
	 * True whenever a "payment_request" argument exists, whatever its value, including an empty
	 * string.
	 */
	private boolean paymentRequested;
	/**
	 * Belongs to the activity's layout, not rootView; assigned only when the purchase button is
	 * shown, and onDetach checks the same condition before touching it.
	 */
	private RelativeLayout couponLayout;

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState)
	{
		// rootView, activity and layoutInflater are set below before initViews and bindOrderViews
		// run, because both rely on these base-class fields.
		super.onCreateView(inflater, container, savedInstanceState);

		View _rootView = inflater.inflate(
			R.layout.order_full, container, false);

		this.container = container;
		rootView = _rootView;
		// The cast assumes the inflater's context is an Activity; this field is used for image
		// loading, string lookup, dialogs and the purchase intent.
		activity = (Activity) rootView.getContext();
		layoutInflater = inflater;

		initViews();

		// getArguments() is used without a null check, so the fragment must be created with an
		// arguments Bundle.
		Bundle arguments = getArguments();
		orderData = (OrderData) arguments.getSerializable("order_data");
		paymentStatus = arguments.getString("payment_status");
		paymentRequested = arguments.getString("payment_request") != null;

		setTitle(title);
		setBackVisible(false);

		// Also called again in onResume so the toolbar is restored when the fragment comes back
		// into view.
		setupToolbar();

		// Binding runs last, after orderData and both payment flags have been read.
		bindOrderViews();

		return _rootView;
	}

	/**
	 * Fills every section of the order layout in a fixed order; the payment-request relabeling at
	 * the end runs after the date and ID labels are first set, so it overrides them, and
	 * hideProgress is called only after all rows are built.
	 */
	private void bindOrderViews()
	{

		// Request orders swap the shipping sections for the due date; the product loop below also
		// hides images and variation text for them.
		if (orderData.getOrderType().equals("request"))
		{ // hide shipping information and show due date for request

			rootView.findViewById(R.id.shippingWrapper).setVisibility(View.GONE);
			rootView.findViewById(R.id.shippingPriceWrapper).setVisibility(View.GONE);
			rootView.findViewById(R.id.dueDateWrapper).setVisibility(View.VISIBLE);
			
		}

		TextView txtMainLabel = (TextView) rootView.findViewById(R.id.txtMainLabel);
		txtMainLabel.setText(getResources().getString(R.string.menu_label_402));
		txtMainLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtDateLabel = (TextView) rootView.findViewById(R.id.txtDateLabel);
		TextView idLabel = (TextView) rootView.findViewById(R.id.txtIDLabel);

		txtDateLabel.setText(getResources().getString(R.string.menu_label_358));
		txtDateLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtDate = (TextView) rootView.findViewById(R.id.txtDate);
		txtDate.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// The trimmed order date goes through both formatDate and formatTime, and the two results
		// are joined with one space; with a null date the view keeps its layout text.
		if (orderData.getOrderDate() != null)
		{
			String temp = orderData.getOrderDate().trim();

			String orderDate = AppUtils.formatDate(temp);
			String orderTime = AppUtils.formatTime(temp);

			txtDate.setText(String.format("%s %s", orderDate,
				orderTime));
		}

		TextView txtDueDateLabel = (TextView) rootView.findViewById(R.id.txtDueDateLabel);
		txtDueDateLabel.setText(getResources().getString(R.string.due_date));
		txtDueDateLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtDueDate = (TextView) rootView.findViewById(R.id.txtDueDate);
		txtDueDate.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		if (orderData.getDueDate() != null)
		{
			String txt = orderData.getDueDate().trim();
			// The due date carries no time, so a midnight time is appended to give formatDate the
			// same date-plus-time shape the order date has.
			String dueDate = AppUtils.formatDate(String.format("%s 00:00:00", txt)); // add time for processing
			txtDueDate.setText(String.format("%s", dueDate));
		}

		idLabel.setText(getResources().getString(R.string.menu_label_359));
		idLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtID = (TextView) rootView.findViewById(R.id.txtID);
		txtID.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtID.setText(orderData.getOrderId());

		TextView txtMethodLabel = (TextView) rootView.findViewById(R.id.txtMethodLabel);
		txtMethodLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_264)));
		txtMethodLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtMethod = (TextView) rootView.findViewById(R.id.txtMethod);
		txtMethod.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtMethod.setText(orderData.getPaymentMethod());

		TextView txtStatusLabel = (TextView) rootView.findViewById(R.id.txtStatusLabel);
		txtStatusLabel.setText(String.format(
				"%s:",
				getResources().getString(R.string.menu_label_403)));
		txtStatusLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
		txtStatus.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// The comparison is an exact string match, so only "0" counts as nothing to pay; "0.00"
		// would still show the order status.
		if (orderData.getTotalAmount().equals("0"))
		{ // nothing to pay
			txtStatus.setText(R.string.NotAvailableShort);
		}
		else
		{
			txtStatus.setText(orderData.getStatus());
		}

		// Shipping
		LinearLayout saparator1 = (LinearLayout) rootView.findViewById(R.id.saparator1);
		saparator1.setBackgroundColor(AppUtils.colorWithAlpha(
				sessionHolder.session.getTextColor(),
				"99"));

		TextView txtShippingLabel = (TextView) rootView.findViewById(R.id.txtShippingLabel);
		txtShippingLabel.setText(getResources().getString(R.string.menu_label_405));
		txtShippingLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtNameLabel = (TextView) rootView.findViewById(R.id.txtNameLabel);
		txtNameLabel
				.setText(String.format("%s:", getResources().getString(R.string.menu_label_247)));
		txtNameLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
		txtName.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtName.setText(orderData.getCustomerName());

		// Comments
		TextView commentText = (TextView) rootView.findViewById(R.id.commentText);
		commentText.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		commentText.setText(orderData.getComments());

		TextView txtShipLabel = (TextView) rootView.findViewById(R.id.txtShipLabel);
		txtShipLabel
				.setText(String.format("%s:", getResources().getString(R.string.menu_label_308)));
		txtShipLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtShip = (TextView) rootView.findViewById(R.id.txtShip);
		txtShip.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtShip.setText(orderData.getShippingAddress());

		// Each address line is hidden when its value is the empty string; equals is called on the
		// getter, so these values must be non-null.
		if (orderData.getShippingAddress().equals(""))
		{
			txtShip.setVisibility(View.GONE);
		}

		TextView txtShip2 = (TextView) rootView.findViewById(R.id.txtShip2);
		txtShip2.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtShip2.setText(orderData.getShippingAddress2());

		if (orderData.getShippingAddress2().equals(""))
		{
			txtShip2.setVisibility(View.GONE);
		}

		TextView txtCity = (TextView) rootView.findViewById(R.id.txtCity);
		txtCity.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtCity.setText(orderData.getShippingCity());

		if (orderData.getShippingCity().equals(""))
		{
			txtCity.setVisibility(View.GONE);
		}

		TextView txtCountry = (TextView) rootView.findViewById(R.id.txtCountry);
		txtCountry.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// The stored country value is turned into a display name, but visibility below depends on
		// the raw value being empty.
		txtCountry.setText(AppUtils.getCountryName(orderData.getShippingCountry(), getContext()));

		if (orderData.getShippingCountry().equals(""))
		{
			txtCountry.setVisibility(View.GONE);
		}

		TextView txtzip = (TextView) rootView.findViewById(R.id.txtzip);
		txtzip.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// The ", " prefix is added only when a country is present, so the zip reads after the
		// country name: country "X" with zip "123" gives ", 123", no country gives "123". An empty
		// zip hides the view either way.
		txtzip.setText(String.format(
			"%s%s",
			!orderData.getShippingCountry().equals("") ? ", " : "",
			orderData.getShippingZip()));

		if (orderData.getShippingZip().equals(""))
		{
			txtzip.setVisibility(View.GONE);
		}

		TextView txtShipStatusLabel = (TextView) rootView.findViewById(R.id.txtShipStatusLabel);
		txtShipStatusLabel.setText(String.format(
				"%s:",
				getResources().getString(R.string.menu_label_360)));
		txtShipStatusLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

		TextView txtShipStatus = (TextView) rootView.findViewById(R.id.txtShipStatus);
		txtShipStatus.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtShipStatus.setText(orderData.getShippingStatus());

		// Summery
		LinearLayout saparator2 = (LinearLayout) rootView.findViewById(R.id.saparator2);
		saparator2.setBackgroundColor(AppUtils.colorWithAlpha(
				sessionHolder.session.getTextColor(),
				"99"));

		LinearLayout saparator3 = (LinearLayout) rootView.findViewById(R.id.saparator3);
		saparator3.setBackgroundColor(AppUtils.colorWithAlpha(
				sessionHolder.session.getTextColor(),
				"99"));

		TextView txtSummeryLabel = (TextView) rootView.findViewById(R.id.txtSummeryLabel);
		txtSummeryLabel.setText(getResources().getString(R.string.menu_label_406));
		txtSummeryLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtCommentLabel = (TextView) rootView.findViewById(R.id.txtCommentLabel);
		txtCommentLabel.setText(getResources().getString(R.string.comments));
		txtCommentLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// Product List
		LinearLayout productsWrapper = (LinearLayout) rootView.findViewById(R.id.productsWrapper);

		// A new ImageLoader is stored in the base-class field on each bind and shared by every
		// product row below.
		imageLoader = new ImageLoader(activity);
		// Builds one row per order item in list order and appends it to productsWrapper; each item
		// is cast to CartItem.
		for (int i = 0; i < orderData.getItems().size(); i++)
		{

			View layoutView;
			CartItem product = (CartItem) orderData.getItems().get(i);
			// Types "4" and "5" use the subscription layout inflated against productsWrapper;
			// every other type uses the standard product layout.
			if (product.getItemType().equals("4") || product.getItemType().equals("5"))
			{ // subscription or punch pass
				layoutView = layoutInflater.inflate(
                        R.layout.order_info_subscription_punch_pass,
                        productsWrapper, false);

				TextView mainHeader = layoutView.findViewById(R.id.itemHeader);
				TextView priceValue = layoutView.findViewById(R.id.priceValue);
				TextView priceLabel = layoutView.findViewById(R.id.priceLabel);
				TextView validThroughLabel = layoutView.findViewById(R.id.validThroughLabel);
				TextView validThroughValue = layoutView.findViewById(R.id.validThroughValue);
				TextView itemTypeLabel = layoutView.findViewById(R.id.typeLabel);
				TextView itemTypeValue = layoutView.findViewById(R.id.typeValue);
				TextView limitationLabel = layoutView.findViewById(R.id.limitationLabel);
				TextView limitationValue = layoutView.findViewById(R.id.limitationValue);


                priceLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));
				validThroughLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));
                itemTypeLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));
                limitationLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));
                priceValue.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
                validThroughValue.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
                itemTypeValue.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
                limitationValue.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

                mainHeader.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
                mainHeader.setText(product.getName());

                // This price is the raw item price joined with the session currency, while
                // standard rows below use the order's currency.
                priceValue.setText(AppUtils.formatPrice(product.getPrice() + " " + sessionHolder.getCurrency()));

				// Type "4" keeps the layout's limitation label; type "5" relabels it as the number
				// of entries, and the description fills the value in both cases.
				if (product.getItemType().equals("4"))
				{
					itemTypeValue.setText(this.activity.getString(R.string.subscription));
					limitationValue.setText(product.getDescription());
				}
				else
				{
					itemTypeValue.setText(this.activity.getString(R.string.punch_pass));
					limitationValue.setText(product.getDescription());
					limitationLabel.setText(this.activity.getString(R.string.number_of_entries));
				}


               // A null valid-through date hides its label.
               if (product.getValidThrough() != null)
			    {
				    validThroughValue.setText(product.getValidThrough());
                } else
                {
                    validThroughLabel.setVisibility(View.GONE);
                    validThroughLabel.setVisibility(View.GONE);
                }

				View saparator4 = layoutView
						.findViewById(R.id.separatorproduct);
				saparator4.setBackgroundColor(AppUtils.colorWithAlpha(sessionHolder.session.getTextColor(), "99"));
			}
			else
			{
				layoutView = layoutInflater.inflate(
						R.layout.layout_order_product,
						container,
						false);

				TextView txtProductName = (TextView) layoutView.findViewById(R.id.txtProductName);
				txtProductName.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
				txtProductName.setText(product.getName());

				TextView txtVariationName = (TextView) layoutView.findViewById(R.id.txtVariations);
				txtVariationName.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

				// Only type "2" shows the description as variation text; other types leave the
				// layout's default.
				if (product.getItemType().equals("2"))
				{// variation
					txtVariationName.setText(product.getDescription());
				}

				ImageView productsImage = (ImageView) layoutView.findViewById(R.id.productsImage);

				// Request orders show neither a product image nor variation text.
				if (orderData.getOrderType().equals("request"))
				{
					productsImage.setVisibility(View.GONE);
					if (orderData.getOrderType().equals("request"))
					{
						txtVariationName.setVisibility(View.GONE);
					}
				}
				else
				{
					// Values starting with "http" are tagged with the URL and loaded through
					// displayImage; anything else goes to displayCachedImage with a folder built
					// from the business ID.
					if (product.getImageUrl().startsWith("http"))
					{ // from internet
						productsImage.setTag(product.getImageUrl());

						imageLoader.displayImage(product.getImageUrl(), activity, productsImage);
					}
					else
					{
						imageLoader.displayCachedImage(
                            product.getImageUrl(), activity, productsImage,
							String.format("bizImages/%s", sessionHolder.bizInfo.getBizId()),
							43, 27, true);
					}
				}
				TextView txtQuantityLabel = (TextView) layoutView.findViewById(R.id.txtQuantity);

				txtQuantityLabel.setText(String.format(
                    "%s:",
						getResources().getString(R.string.menu_label_307)));
				txtQuantityLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

				TextView txtQuantity = (TextView) layoutView
					.findViewById(R.id.txtQuantityValue);

				txtQuantity.setText(product.getQuantity());
				txtQuantity.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

				TextView totalUnitLabel = (TextView) layoutView
						.findViewById(R.id.totalUnitLabel);

				totalUnitLabel.setText(String.format(
					"%s:",
						getResources().getString(R.string.menu_label_241)));
				totalUnitLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

				TextView totalUnitPrice = (TextView) layoutView
						.findViewById(R.id.totalUnitPrice);
				// Line total is quantity times original price, formatted with Locale.ENGLISH so
				// the decimal separator is always a dot: quantity "3" and original price "2.5"
				// give "7.50" plus the currency. parseFloat throws NumberFormatException if either
				// value is not numeric.
				totalUnitPrice.setText(AppUtils.formatPrice(String.format(
						Locale.ENGLISH,
                        "%.2f %s",
					Float.parseFloat(product.getQuantity()) * Float.parseFloat(product.getOriginalPrice()),
					orderData.getCurrency())));
				totalUnitPrice
						.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

				// Prices are compared as strings, so "10" and "10.00" count as different; when
				// they differ, the new total (quantity times price) is shown and the original
				// total is struck through.
				if (!product.getOriginalPrice().equals(product.getPrice()))
				{ // new price
					layoutView.findViewById(R.id.newPriceLayout).setVisibility(View.VISIBLE);
					TextView newPriceText = (TextView) layoutView
							.findViewById(R.id.newPriceLabel);

					newPriceText.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));

					TextView newTotalUnitprice = (TextView) layoutView
							.findViewById(R.id.newPriceValue);

					newTotalUnitprice.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
					newTotalUnitprice.setText(AppUtils.formatPrice(String.format(
                            Locale.ENGLISH,
                            "%.2f %s",
						Float.parseFloat(product.getQuantity())
								* Float.parseFloat(product.getPrice()),
						orderData.getCurrency())));
					totalUnitPrice.setPaintFlags(totalUnitLabel.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);

					totalUnitLabel.setTextColor(AppUtils.getLabelColor(sessionHolder.session.getTextColor()));
				}

				LinearLayout saparatorProduct = (LinearLayout) layoutView.findViewById(
                        R.id.saparatorProduct);

				saparatorProduct
						.setBackgroundColor(AppUtils.colorWithAlpha(sessionHolder.session.getTextColor(), "99"));
			}

			// The row is added only after all of its views are filled.
			productsWrapper.addView(layoutView);
		}

		TextView txtSubTotalLabel = (TextView) rootView.findViewById(R.id.txtSubTotalLabel);
		txtSubTotalLabel.setText(String.format(
			"%s:", getResources().getString(R.string.menu_label_315)));

		txtSubTotalLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtSubTotal = (TextView) rootView.findViewById(R.id.txtSubTotal);
		txtSubTotal.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		// Subtotal adds the tax back when tax is included in prices: subtotal "100" with tax "17"
		// shows "117.00" plus the currency, otherwise "100.00".
		txtSubTotal.setText(AppUtils.formatPrice(String.format(
				Locale.ENGLISH, "%.2f %s", Float.parseFloat(orderData.getSubTotal()) +
				(sessionHolder.isTaxIncludedInPrice() ? Float.valueOf(orderData.getTax()) : 0),
			orderData.getCurrency())));

		TextView txtVatLabel = (TextView) rootView.findViewById(R.id.txtVatLabel);
		// The VAT label gets a parenthesized tax-included note only in tax-included mode.
		txtVatLabel.setText(String.format(
				"%s%s:",
				getResources().getString(R.string.menu_label_242),
				sessionHolder.isTaxIncludedInPrice() ? " (" + getString(R.string.tax_included_in_price) + ")" : ""
			)
		);
		txtVatLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtVat = (TextView) rootView.findViewById(R.id.txtVat);
		txtVat.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// Tax is formatted with Locale.ENGLISH; when it is not included in prices a "+" is
		// prefixed, e.g. "+17.00" plus the currency, to show it is added on top.
		String tax = String.format(Locale.ENGLISH, "%.2f %s",
			Float.parseFloat(orderData.getTax()),
			orderData.getCurrency());

		if (!sessionHolder.isTaxIncludedInPrice())
		{
			tax = "+" + tax;
		}

		txtVat.setText(AppUtils.formatPrice(tax));

		TextView txtShippingPriceLabel = (TextView) rootView
				.findViewById(R.id.txtShippingPriceLabel);
		txtShippingPriceLabel.setText(String.format(
				"%s:",
				getResources().getString(R.string.menu_label_364)));
		txtShippingPriceLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtShippingPrice = (TextView) rootView.findViewById(R.id.txtShippingPrice);
		txtShippingPrice.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		// The shipping price must be a numeric string; it is formatted even for request orders,
		// whose wrapper is hidden.
		txtShippingPrice.setText(AppUtils.formatPrice(String.format(
				Locale.ENGLISH,
                "%.2f %s",
            Float.parseFloat(orderData.getShippingPrice()),
			orderData.getCurrency())));

		TextView discountText = (TextView) rootView.findViewById(R.id.discountText);
		discountText
		.setText(String.format("%s", getResources().getString(R.string.membership_discount)));
		discountText.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtDiscountAmount = (TextView) rootView.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		// A null or empty membership discount shows as "-0.00"; otherwise the value gets a leading
		// minus, so "5" becomes "-5.00" plus the currency.
		txtDiscountAmount.setText(AppUtils.formatPrice(String.format(
				Locale.ENGLISH,
                "-%.2f %s",
				orderData.getMembershipDiscount() != null && !orderData.getMembershipDiscount().equals("") ?
						Float.parseFloat(orderData.getMembershipDiscount()) : 0,
			orderData.getCurrency())));

		TextView txtAmountLabel = (TextView) rootView.findViewById(R.id.txtAmountLabel);
		txtAmountLabel.setText(
				String.format("%s:", getResources().getString(R.string.menu_label_243)));
		txtAmountLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		TextView txtAmount = (TextView) rootView.findViewById(R.id.txtAmount);
		// Only the total amount uses the session highlight color instead of the text color.
		txtAmount.setTextColor(Color.parseColor(sessionHolder.session.getHighlightColor()));
		txtAmount.setText(AppUtils.formatPrice(String.format(
				Locale.ENGLISH,
                "%.2f %s",
				Float.parseFloat(orderData.getTotalAmount()),
			orderData.getCurrency())));

		// Any non-null status other than "1" counts as unpaid; a null status skips this section.
		if (paymentStatus != null && !paymentStatus.equals("1"))
		{ // if orderData status not approved show purchase button

			// The coupon layout is found in the activity's view hierarchy; it is shown with the
			// purchase button visible and the coupon input hidden, and a spacer in this fragment
			// is revealed.
			couponLayout = (RelativeLayout) getActivity()
					.findViewById(R.id.cuponCodeLayout);
			couponLayout.setVisibility(View.VISIBLE);
			couponLayout.findViewById(R.id.purchaseBtn).setVisibility(View.VISIBLE);
			couponLayout.findViewById(R.id.couponWrapper).setVisibility(View.GONE);
			rootView.findViewById(R.id.spaceOrder).setVisibility(View.VISIBLE);

			couponLayout.findViewById(R.id.purchaseBtn).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Without a merchant account an alert dialog tagged "askForMerchant" is shown
					// instead of the purchase popup.
					if (!sessionHolder.hasMerchantAccount())
					{
						AppUtils.showAlertDialog(activity, false,
                            getResources().getString(R.string.menu_label_330),
								getResources().getString(R.string.menu_label_9),
								"", "askForMerchant"
						);
					}
					else
					{
						// The popup gets a label, the "purchase" layout, the express flag and the
						// whole order; request code 1 sends its result to onActivityResult.
						Intent intent = new Intent(activity, ActionPopUp.class);
						Bundle b = new Bundle();
						b.putString(
								"Label",
								getResources().getString(R.string.menu_label_240));
						b.putString("Layout", "purchase");

						b.putString("express", "1");

						b.putSerializable("orderData", orderData);

						intent.putExtras(b);
						startActivityForResult(intent, 1);
						// The popup slides up while this screen stays in place.
						activity.overridePendingTransition(
								R.anim.slide_in_up,
								R.anim.stay);
					}
				}
			});
		}

		// Coupon Code
		if (orderData.getCouponCode() != null && !orderData.getCouponCode().equals(""))
		{
			// The coupon block appears only for a non-empty coupon code; getCouponType must then
			// be non-null.
			View couponView = rootView.findViewById(R.id.cart_discount);
			couponView.setVisibility(View.VISIBLE);

			TextView coupanCodeText = (TextView) couponView
					.findViewById(R.id.cartDiscountCouponNameValue);

			TextView discountedPriceText = (TextView) couponView
					.findViewById(R.id.cartDiscountCouponValue);

			TextView coupanHeaderText = (TextView) couponView
					.findViewById(R.id.itemHeader);

			coupanCodeText.setText(orderData.getCouponCode());

			StringBuilder strCouponValue = new StringBuilder();

			// An "amount" coupon shows value plus currency through formatPrice; any other type is
			// shown as a percentage, e.g. "10" becomes "10%", without formatPrice.
			if (orderData.getCouponType().equals("amount"))
			{
				strCouponValue.append(orderData.getCouponValue());
				strCouponValue.append(" ");
				strCouponValue.append(orderData.getCurrency());

				discountedPriceText.setText(AppUtils.formatPrice(strCouponValue.toString()));
			}
			else
			{
				strCouponValue.append(orderData.getCouponValue());
				strCouponValue.append("%");

				discountedPriceText.setText(strCouponValue.toString());
			}
			coupanHeaderText.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
			discountedPriceText.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
			coupanCodeText.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		}

		// The cart discount block is always shown; a null or empty discount shows "-0.00" plus the
		// currency.
		View discountView = rootView.findViewById(R.id.cartDiscountLayout);
		discountView.setVisibility(View.VISIBLE);

		TextView discountTextValue = (TextView) discountView
				.findViewById(R.id.cartDiscountBillingValue);

		TextView txtLabel = (TextView) discountView
				.findViewById(R.id.cartDiscountBillingLabel);

		StringBuilder discount = new StringBuilder();
		discountTextValue.setText(
				AppUtils.formatPrice(String.format(Locale.ENGLISH, "-%.2f %s",
						orderData.getCartDiscount() != null &&
								!orderData.getCartDiscount().equals("") ?
										Float.valueOf(orderData.getCartDiscount()) : 0,
						orderData.getCurrency())));

		discountTextValue.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));
		txtLabel.setTextColor(Color.parseColor(sessionHolder.session.getTextColor()));

		// For payment requests the comments section is hidden and the date and ID labels are
		// renamed for a payment.
		if (paymentRequested)
		{
			rootView.findViewById(R.id.commentsWrapper).setVisibility(View.GONE);

			txtDateLabel.setText(getResources().getString(R.string.payment_date));
			idLabel.setText(getResources().getString(R.string.payment_id));
		}
		((BizBaseActivity) getActivity()).hideProgress();

	}

	/**
	 * clearHeader and releaseResources come from the base class; the coupon layout is then put
	 * back to its default state because it belongs to the activity and would otherwise keep the
	 * purchase button after this fragment leaves.
	 */
	@Override
	public void onDetach()
	{
		clearHeader();
		releaseResources();

		if (paymentStatus != null && !paymentStatus.equals("1"))
		{
			couponLayout.setVisibility(View.GONE);
			couponLayout.findViewById(R.id.purchaseBtn).setVisibility(View.GONE);
			couponLayout.findViewById(R.id.couponWrapper).setVisibility(View.VISIBLE);
		}
		super.onDetach();
	}

	/**
	 * Restores the toolbar each time the fragment resumes, including on return from the purchase
	 * popup.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		setupToolbar();
	}

	@Override
	public void onPause()
	{

		super.onPause();
	}

	/**
	 * Only result code 626 is handled and the request code is not checked; every other result is
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{

		if (resultCode == 626)
		{ // request sent

			// The preference is compared with equals, so getPreference must return a non-null
			// string; only "1" triggers the reload.
			if (AppUtils.getPreference("requestPayd", getActivity())
					.equals("1"))
			{

				// reload
				PersonalZoneFragment personalZoneFragment = (PersonalZoneFragment) getActivity()
						.getSupportFragmentManager().findFragmentByTag("PersonalZone");

				// The PersonalZone fragment is looked up by tag and reloaded only if it exists,
				// then the activity reloads the screen either way.
				if (personalZoneFragment != null)
				{
					personalZoneFragment.reloadOrders();
				}

                ((BizBaseActivity) getActivity()).reloadScreen(true);
            }
		}
	}
}
