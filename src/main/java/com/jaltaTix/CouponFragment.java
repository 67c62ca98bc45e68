/*
 * Shows one coupon in full and lets the user claim it, give it back, or send a paid coupon to the
 * booking cart. The coupon comes from one of three places: a push (fetched by id on a background
 * thread), a coupon object in the arguments, or a loyalty record (fetched through JsonTask and
 * delivered to getJSON). showCouponDetails fills the views. It then counts local loyalty records
 * that carry the coupon's redeem code to choose between the claimed and the unclaimed layout.
 * Background work reports only through CouponHandler message codes, and the handler does all view
 * and tbl_coupons changes. The fields coupon, redeemCode, redeemDate, errorMessage and isCustom
 * are shared between these threads and the handler.
 */
package com.jaltaTix;

import devTools.PaptapApi;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admin.elements.CartOrderApi;
import com.admin.elements.CouponParser;
import com.admin.elements.CustomerManager;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTCouponObject;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.PTLoyaltyObjectInfo;
import com.global.PaptapApplication;
import com.global.QrCodeGenerator;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.paptap.pt429723.R;
import config.Constants;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends BaseFragment 
{		
	/**
	 * Request id passed to JsonTask in onCreateView; getJSON handles only responses that carry
	 * this id.
	 */
	private static final int COUPONS_ID = 78;
		
	/**
	 * Starts true so that the first layout pass of the full description runs the collapse check
	 * exactly once. After that it records whether the description shows all of its lines.
	 */
	boolean isDescriptionExpanded = true; 
	/**
	 * Set from the arguments, by message 4 after a push fetch, or by loadCouponFromJson. It stays
	 * null until one of these runs, and getJSON relies on that to detect a failed load.
	 */
	PTCouponObject coupon;
	
	/**
	 * Code that is shown, encoded in the QR image and sent with claim calls. showCouponDetails
	 * resets it to empty and refills it only for a claimed coupon; onClaimClick builds a new one
	 * when the coupon has none.
	 */
	String redeemCode;
	/**
	 * Redeem date as numeric text, read from tbl_coupons or from the server. Message 2 and
	 * showCouponDetails pass it to Long.valueOf, so any value other than empty must be digits.
	 */
	String redeemDate;
	/**
	 * Filled only by the push fetch; message 4 uses just the first element.
	 */
	ArrayList<PTCouponObject> coupons = new ArrayList();	
		
	RelativeLayout floatingButton;
	TextView couponCodeNumber;
	TextView couponCodeLabel;
	RelativeLayout couponCodeLayout;
	RelativeLayout mainTransparent;
	ImageView qrCode;
	/**
	 * True only when the screen was opened from a loyalty record whose type is exactly "custom". A
	 * claimed custom coupon shows its code and QR image even when offline or when the server
	 * reports no redeem date.
	 */
	private boolean isCustom;
	
    /**
     * Built once per fragment; every background thread here reports by sending a message code to
     * it.
     */
    private final CouponHandler handler = new CouponHandler(this);
        
	/**
	 * This handler is static and holds a weak reference, so pending messages do not keep the
	 * fragment alive. A message that arrives after the fragment is collected or detached is ignored. Message
	 * codes: 0 error, 1 claim toggled, 2 redeem date known, 3 not yet redeemed, 4 push coupon
	 * loaded.
	 */
	private static class CouponHandler extends Handler
	{		
	    private final WeakReference<CouponFragment> fragmentRef; 
	  
	    public CouponHandler(CouponFragment fragment) 
	    {
	        fragmentRef = new WeakReference<CouponFragment>(fragment);
	    }
		
		@Override
		public void handleMessage(Message msg) 
		{			
			// The referent is cleared once the fragment is garbage collected, so this may be null.
			CouponFragment fragment = fragmentRef.get();
			
			if (fragment != null && fragment.getActivity() != null)
			{		
				if (msg.what == 0)
				{
					// Message 0 shows errorMessage, which the sending thread set just before
					// sending, and then leaves the screen.
					AppUtils.showToast(fragment.activity,(ViewGroup)fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage,"error");
					((BizBaseActivity)fragment.getActivity()).hideProgress();	
					((BizBaseActivity)fragment.getActivity()).navigateBack(true);	
				}
				
				if (msg.what == 1)
				{		
					// Replaces the fragment's helper with a new one before running the count and
					// write below.
					fragment.dbHelper = new DatabaseHelper(fragment.activity);
					
					String cmd;
					// "-1" stands in when the coupon has no code, so the count query still gets a
					// value. A count of 0 means no row exists yet, so this is a claim and a row is
					// inserted; otherwise the row is deleted as an unclaim.
					String redeemCode = fragment.coupon.getRedeemCode() != null ? fragment.coupon.getRedeemCode() : "-1";
			
					// Single quotes are doubled so the code fits inside the SQL string literal.
					if (fragment.dbHelper.queryValue(String.format("select count(redeem_code) from  tbl_coupons where redeem_code = '%s'",redeemCode.replace("'", "''"))).equals("0"))
					{						
						// A claimed count that is not an integer string throws
						// NumberFormatException here, on the handler's thread. Example: "12" is
						// stored as 13 in cou_laimed.
						int claimed = Integer.parseInt(fragment.coupon.getClaimedCount());
						claimed++;
					
						// Each text column is trimmed, backslash-escaped quotes are turned back
						// into plain quotes, and then single quotes are doubled. For example,
						// Tom\'s becomes Tom's and then Tom''s. Price, vat and item_id go through
						// sqlNumber, so numeric values stay unquoted. The stored code is the
						// fragment's redeemCode, and String.valueOf turns null into the text null.
						cmd = String.format("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,item_id,redeem_code ) VALUES ( '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,%s,'%s')",
						fragment.coupon.getCouponId().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getBizId().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getCouponType().replace("'", "''"),
						claimed,
						fragment.coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getImage().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getShortDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getTimeLeft().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getHours().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getDisclaimer().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getFullDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getTerms().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getEndDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getBizIcon().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getCategoryName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getLongitude().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getLatitude().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getCallNumber().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getSmsNumber().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						fragment.coupon.getEmail().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						DataManager.SessionHolder.bizInfo.getBizName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
						sqlNumber(fragment.coupon.getPrice()),
						sqlNumber(fragment.coupon.getVat()),
						sqlNumber(fragment.coupon.getItemId()),
						String.valueOf(fragment.redeemCode).replace("'", "''"));	
					
						// savedTab is written back to the activity's selectedTab in onPause, so
						// this choice outlives the screen.
						AppUtils.showToast(fragment.activity,(ViewGroup)fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.getResources().getString(R.string.menu_label_228),"error",false);
						fragment.savedTab = 1;
						
					} else
					{
						// Unclaim path: deletes the row, shows a toast and leaves the screen after
						// a delay.
						cmd = String.format("delete from tbl_coupons where redeem_code = '%s'",fragment.coupon.getRedeemCode().trim().replace("'", "''"));
						AppUtils.showToast(fragment.activity,(ViewGroup)fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.getResources().getString(R.string.menu_label_198),"error");
						// The 2000 ms delay lets the toast be seen. The activity is checked again
						// because the fragment may detach during the wait.
						fragment.handler.postDelayed(new Runnable() {
							
							  @Override
							  public void run() { 		
								  fragment.activity.setResult(1,null);
								  if (fragment.getActivity() != null)
									  ((BizBaseActivity)fragment.getActivity()).navigateBack(true);	
							  }
						  }, 2000);																		
					}	
					
					// Both the insert and the delete end the same way: the QR image, its frame and
					// the unclaim button are hidden, and the progress indicator is cleared.
					fragment.dbHelper.execute(cmd);	
					fragment.qrCode.setVisibility(View.GONE);
					fragment.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);
					((BizBaseActivity)fragment.getActivity()).hideProgress();	
					fragment.getActivity().findViewById(R.id.unclaimBtn).setVisibility(View.GONE);	
				}
				
				// Message 2: the server thread stored a redeem date in redeemDate, so the code
				// area switches to the redeemed label and date, and every claim control is hidden.
				if (msg.what == 2)
				{
					TextView couponCodeNumber = (TextView)fragment.getActivity().findViewById(R.id.cuponCodeNumber);
					TextView couponCodeLabel = (TextView)fragment.getActivity().findViewById(R.id.cuponCodeLabel);

					couponCodeNumber.setText(AppUtils.formatRedeemDate(Long.valueOf(fragment.redeemDate)));
					couponCodeLabel.setText(fragment.getResources().getString(R.string.menu_label_269));					
			
					fragment.qrCode.setVisibility(View.GONE);		
					fragment.getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);		
					fragment.getActivity().findViewById(R.id.unclaimBtn).setVisibility(View.GONE);						
				}
				
				// Message 3: the server reported no redeem date, or the call failed.
				if (msg.what == 3)
				{									
					// Custom coupons show the code with its QR image; the others hide the wrapper
					// but keep the code layout visible.
					if (fragment.isCustom)
					{												
						TextView couponCodeNumber = (TextView)fragment.getActivity().findViewById(R.id.cuponCodeNumber);
						TextView couponCodeLabel = (TextView)fragment.getActivity().findViewById(R.id.cuponCodeLabel);

						fragment.getActivity().findViewById(R.id.couponWrapper).setVisibility(View.VISIBLE);						
						couponCodeNumber.setText(fragment.redeemCode);
						couponCodeLabel.setText(fragment.getResources().getString(R.string.menu_label_123));					

						fragment.showQrCode();						
					} else
					{
						fragment.getActivity().findViewById(R.id.couponWrapper).setVisibility(View.GONE);						
						fragment.couponCodeLayout.setVisibility(View.VISIBLE);						
					}
				}
				
				// Message 4: the push fetch succeeded. The first fetched coupon becomes current
				// and the screen is built from it.
				if (msg.what == 4)
				{				
					fragment.coupon = fragment.coupons.get(0); 
										
					fragment.showCouponDetails();
				}
							
				// Reached only while the fragment is alive and attached; messages for a gone
				// fragment are dropped without this call.
				super.handleMessage(msg);
			}
		}
	}
	
    @Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The fragment keeps its own references to the inflated view, the activity and the
		// inflater, and the other methods read these.
		rootView = inflater.inflate(R.layout.frame_cupon_full, container, false); 
		activity = (Activity)rootView.getContext();		
		layoutInflater = inflater;
		dbHelper = new DatabaseHelper(activity); 
		// Copied from the activity here and copied back in onPause; message 1 and
		// showCouponDetails read or change it in between.
		savedTab = ((BizBaseActivity)getActivity()).selectedTab;
		setHasOptionsMenu(false);
		// Views are set up before the arguments are read, because every branch below may fill
		// them.
		initViews();	

		Bundle bundle = getArguments();		
		setupToolbar();
		menuId = "26";
		
		// A push opens the coupon by id and fetches it on a background thread. The result arrives
		// as message 4, or message 0 on any exception or an empty result.
		if (bundle.getString("frompush") != null && bundle.getString("frompush").equals("1"))
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{					
					try 				
					{											
						// parentId is passed as whatever value it holds at this point; the other
						// branches set it from the coupon or loyalty id.
						coupons = PaptapApi.getCoupons(bizId,"-1","",parentId,activity);
						if (coupons.isEmpty())
							throw new IOException();
						handler.sendEmptyMessage(4);						
					} catch (Exception e) 
					{														
						// errorMessage is written on this thread and read by message 0 on the
						// handler's thread.
						errorMessage = activity.getResources().getString(R.string.comunication_error);
						handler.sendEmptyMessage(0);										
					}								
				}
			}).start();	
		} else
		{
			// Any value that is not a PTCouponObject is cast to PTLoyaltyObject below, so a third
			// type throws ClassCastException.
			Serializable coupon = bundle.getSerializable("coupon_data");
		
			// A full coupon object needs no fetch, so the details are shown at once.
			if (coupon instanceof PTCouponObject)
			{
				this.coupon = (PTCouponObject)coupon;
				parentId = this.coupon.getCouponId();
				showCouponDetails();
			} else
			{
				// A loyalty record holds only ids and the code, so the coupon itself is fetched
				// from the server.
				PTLoyaltyObject loyalty = (PTLoyaltyObject)coupon;						
				String bizId = loyalty.getBizId();
							
				redeemCode = loyalty.getRedeemCode();
				// Only the exact type string "custom" sets the flag.
				isCustom = loyalty.getType().equals("custom") ? true : false;
				parentId = loyalty.getCouponId();
		
				((BizBaseActivity)getActivity()).showProgress("");		
				// The request asks for the single coupon by coupid and redeem_code, with lastid -1
				// and an empty oldestid. The response reaches getJSON under COUPONS_ID, which also
				// hides the progress shown above.
				new JsonTask(COUPONS_ID,this, getActivity()).execute(String.format("%s/api/get_coupons.php?bizid=%s&lastid=%s&oldestid=%s&coupid=%s&redeem_code=%s",AppUtils.getConfig("paptapUrl"),bizId,-1,"",loyalty.getCouponId(), redeemCode),bizId);	
			}
		}	
		
		return rootView;
	}
	
	/**
	 * Fills every view from coupon, which must already be set, and chooses between the claimed and
	 * unclaimed layout. For a claimed coupon with no local redeem date, it may start a server
	 * check whose answer arrives as message 2 or 3. It also tags floatingButton with the coupon
	 * id, which onClaimClick and onUnclaimClick read, so it has to run before either of them.
	 */
	public void showCouponDetails()
	{
		clearHeader();
		
		// Only the exact text "0" counts as free. A price such as "0.00" is treated as paid and
		// shows the right-hand buttons.
		if (!coupon.getPrice().equals("0"))
		{
		    LinearLayout rightButtons = (LinearLayout)activity.findViewById(R.id.rightButtons);		
		    if (rightButtons != null)
		    	rightButtons.setVisibility(View.VISIBLE);	
		}
		
		final ImageLoader imageLoader = new ImageLoader(activity);		
				
		TextView cuponClaimed = (TextView) rootView.findViewById(R.id.cuponClaimed);
		TextView cuponHeader = (TextView) rootView.findViewById(R.id.cuponHeader);
		TextView cuponShortDescription = (TextView) rootView.findViewById(R.id.cuponShortDescription);		
		TextView timeLeft = (TextView) rootView.findViewById(R.id.timeLeft);
		TextView timeLabel = (TextView) rootView.findViewById(R.id.timeLabel);
		TextView hours = (TextView) rootView.findViewById(R.id.hours);
		TextView hoursLabel = (TextView) rootView.findViewById(R.id.hoursLabel);
		TextView disclaimer = (TextView) rootView.findViewById(R.id.disclaimer);
		TextView disclaimerLabel = (TextView) rootView.findViewById(R.id.disclaimerLabel);
		TextView full_description = (TextView) rootView.findViewById(R.id.full_description);
		TextView full_descriptionLabel = (TextView) rootView.findViewById(R.id.full_descriptionLabel);
		TextView terms = (TextView) rootView.findViewById(R.id.terms);
		TextView termsLabel = (TextView) rootView.findViewById(R.id.termsLabel);
		
		// These views are found through the activity, not rootView, so they belong to the
		// activity's layout and outlive this fragment. onDetach resets them.
		couponCodeNumber = (TextView) getActivity().findViewById(R.id.cuponCodeNumber);
		qrCode = (ImageView) getActivity().findViewById(R.id.qrCode);		
		couponCodeLabel = (TextView) getActivity().findViewById(R.id.cuponCodeLabel);
		
		ImageView cuponCut = (ImageView) rootView.findViewById(R.id.cuponCut);
		View seperetLine = (View) rootView.findViewById(R.id.seperetLine);
		TextView btn_ok = (TextView) rootView.findViewById(R.id.btn_ok);
	    TextView unclaimBtn = (TextView)getActivity().findViewById(R.id.unclaimBtn);	    		
		ImageView floatingButtonIcon = (ImageView) getActivity().findViewById(R.id.floatingButtonIcon);		
		floatingButton  = (RelativeLayout)getActivity().findViewById(R.id.floatingButton);	
		mainTransparent  = (RelativeLayout)rootView.findViewById(R.id.main_transparent);		
		final TextView btnSeeMore = (TextView)rootView.findViewById(R.id.btnSeeMore);		
		TextView minCartLabel = (TextView)rootView.findViewById(R.id.minCartLabel);	
		TextView minCartValue = (TextView)rootView.findViewById(R.id.minCartValue);		
		
		// Hidden while this screen is shown; onDetach makes it visible again.
		LinearLayout lp = (LinearLayout)getActivity().findViewById(R.id.floatingspace);			
		if (lp != null)
			lp.setVisibility(View.GONE);						
		
        final View headerView = layoutInflater.inflate(R.layout.header_coupon, null,false);  		

        ImageView imgProductBox  = (ImageView)headerView.findViewById(R.id.imgProductBox);		
        TextView cuponType = (TextView)headerView.findViewById(R.id.cuponType);		        
        View gradientShade = (View)headerView.findViewById(R.id.gradientShade);		        
        
        if (gradientShade != null)
        {		    
		    // Shade from black at alpha 0x80 (about half opacity) at the top to fully transparent
		    // at the bottom, laid over the header image.
		    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x80000000,0x00000000});		    
		    gradient.setCornerRadius(0f);		 
		    AppUtils.setBackground(gradientShade,gradient);	
        }
			
        // The header goes at position 0, above the rest of the content.
        addHeaderView(headerView,0);
			
		// An empty type only hides the badge; the text is still set below.
		if (coupon.getCouponType().trim().equals(""))
		{
			cuponType.setVisibility(View.GONE);
		}
				
		// Types containing % or + are shown as trimmed text; all other types pass through
		// AppUtils.formatText.
		if (coupon.getCouponType().contains("%") || coupon.getCouponType().contains("+")) {
			cuponType.setText(String.format("%s", coupon.getCouponType().trim()));			
		} else {
			cuponType.setText(AppUtils.formatText(coupon.getCouponType()));	
		}
		
		cuponType.setTextColor(Color.parseColor(AppUtils.toHexColor(DataManager.SessionHolder.Session.getHighlightColor())));	
		
        // Backslash-escaped quotes in the count are unescaped before it is joined to the label
        // with two spaces.
        String cuponClaimedText = String.format("%s  %s ",coupon.getClaimedCount().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""),getResources().getString(R.string.menu_label_116));		
        
        cuponType.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()));	
		cuponClaimed.setText(cuponClaimedText);
		cuponClaimed.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));		
		cuponHeader.setText(String.format("%s",coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
		cuponHeader.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));		
		cuponShortDescription.setText(String.format("%s",coupon.getShortDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
		cuponShortDescription.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));				
		
		// Tapping the claim icon starts onClaimClick, the same path for free and paid coupons.
		floatingButtonIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClaimClick(v);
			}
		});
		
		setTitle(String.format("%s",coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));

		timeLabel.setText(getResources().getString(R.string.menu_label_117));
		hoursLabel.setText(getResources().getString(R.string.menu_label_118));
		disclaimerLabel.setText(getResources().getString(R.string.menu_label_119));
		full_descriptionLabel.setText(getResources().getString(R.string.menu_label_120));
		termsLabel.setText(getResources().getString(R.string.menu_label_121));
		
		
		//Validate claimed
		String toDate = coupon.getEndDate().trim();	
		
		// Counts local loyalty records whose customer_card_code equals the coupon's redeem code. A
		// count of 1 or more marks the coupon as claimed, and this count, not tbl_coupons, decides
		// the layout.
		long codes = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).query()
	    .equal(PTLoyaltyObjectInfo.customer_card_code, coupon.getRedeemCode())
	    .build()
		.count();
		
		long claimedMinutes;		
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		// endDate starts as now. If the end date fails to parse, it stays now, the minute count is
		// 0, and the default time-left label is kept.
		Date endDate = from.getTime();
        // The date-only pattern places the end at the start of that day.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        
 		try {
 			endDate = myFormat.parse(toDate);
 		} catch (ParseException e) {
 			e.printStackTrace();
 		}
 		
 		// Claim icon from the theme, tinted with the highlight color at 50 by 50.
 		imageLoader.load(String.format("%s/templates/%s/claim.svg",AppUtils.getConfig("themeUrl",activity),DataManager.SessionHolder.Session.getTheme()), "claim.svg",floatingButtonIcon, String.format("theme/%s",DataManager.SessionHolder.Session.getTheme()),AppUtils.toHexColor(DataManager.SessionHolder.Session.getHighlightColor()), 50,50);
 		
		to.setTime(endDate);				
		
		String timeLeftText = getResources().getString(R.string.menu_label_122);
		timeLeft.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
				
		// Minutes from now until the end date, using integer division; Math.round on a long
		// changes nothing. A value of 0 or less keeps the default label. Example: 3000 minutes is
		// 50 hours, which becomes 2 days.
		claimedMinutes = Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 1000 / 60);
		if (claimedMinutes > 0)
		{			
			timeLeft.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
			
			String timeMeasure;
			
			// The plural s is added only above 1, so 1 gives "1 minute".
			if (claimedMinutes > 1)
				timeMeasure = "s";
			else
				timeMeasure = "";
			
			timeLeftText = String.format("%s minute%s",claimedMinutes,timeMeasure);	
			if (claimedMinutes >= 60) 
			{
				// Integer division drops the remainder; 119 minutes shows as "1 hour".
				claimedMinutes = Math.round(claimedMinutes / 60);
				
				if (claimedMinutes > 1)
					timeMeasure = "s";
				else
					timeMeasure = "";								
				
				timeLeftText = String.format("%s hour%s",claimedMinutes,timeMeasure);

				// From 24 hours on, the count is shown in whole days instead, and the remainder is
				// dropped again.
				if (claimedMinutes >= 24) 
				{
					claimedMinutes = Math.round(claimedMinutes / 24);
					
					if (claimedMinutes > 1)
						timeMeasure = "s";
					else
						timeMeasure = "";		
					
					timeLeftText = String.format("%s day%s",claimedMinutes,timeMeasure);
				}
			}
			DateFormat dateFormat;

			// A dateFormatCode of "1" puts the month first; any other value puts the day first.
			if (Constants.dateFormatCode.equals("1"))
				dateFormat  = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			else
				dateFormat  = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

			String formmatedDate = dateFormat.format(endDate);

			// The unit text is followed by the end date in parentheses.
			timeLeftText = String.format("%s (%s)",timeLeftText,formmatedDate);				
		}									
		
		// Cleared so an unclaimed coupon has no code; only the claimed branch refills it.
		redeemCode = "";
		couponCodeLayout  = (RelativeLayout)getActivity().findViewById(R.id.cuponCodeLayout);
		
		// Hidden coupons get no claim button, though the unclaimed branch below sets it to visible
		// again.
		if (coupon.isHidden())
		{
			floatingButton.setVisibility(View.GONE);							
		}
		
		// Claimed layout: the claim button is hidden, the bottom margin is enlarged, and the code
		// area shows either the redeem date or the code.
		if (codes >= 1) //If already claimed
		{
			// With savedTab 1, the claimed count line is hidden.
			if (savedTab == 1)
			{
				cuponClaimed.setVisibility(View.GONE);
			}
			
			floatingButton.setVisibility(View.GONE);
			
			// The margin is 220dp, or 300dp when the activity's layoutType is "1"; the unclaimed
			// layout uses 100dp.
			int margin = 220;		
			if (((BizBaseActivity)getActivity()).layoutType.equals("1"))
				margin = 300;
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mainTransparent.getLayoutParams();					
			params.bottomMargin = AppUtils.dpToPx(margin);		
			
			redeemCode = coupon.getRedeemCode();
			// An empty result is treated below as not yet redeemed.
			redeemDate = dbHelper.queryValue(String.format("select redeem_date from  tbl_coupons where redeem_code = '%s'",String.valueOf(coupon.getRedeemCode()).replace("'", "''")));
			
			couponCodeLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));									
			couponCodeNumber.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));			
			floatingButton.setVisibility(View.GONE);
			
			// Free coupons show the code area and the unclaim button. Paid coupons never show
			// unclaim and show the code area only when custom.
			if (coupon.getPrice().equals("0"))
			{
				couponCodeLayout.setVisibility(View.VISIBLE);
				unclaimBtn.setVisibility(View.VISIBLE);		
			} else
			{
				if (isCustom)				
					couponCodeLayout.setVisibility(View.VISIBLE);				
				unclaimBtn.setVisibility(View.GONE);
			}				
			
			// A locally known redeem date wins: the date replaces the code, and the QR image and
			// claim controls are hidden.
			if (!redeemDate.equals(""))
			{
				couponCodeNumber.setText(AppUtils.formatRedeemDate(Long.valueOf(redeemDate)));
				couponCodeLabel.setText(getResources().getString(R.string.menu_label_269));					
				floatingButton.setVisibility(View.INVISIBLE);
				qrCode.setVisibility(View.GONE);		
				getActivity().findViewById(R.id.frameQr).setVisibility(View.GONE);		
				unclaimBtn.setVisibility(View.GONE);										
			} else
			{
				// With no local date, an online device asks the server on a background thread.
				// Offline, custom coupons show the code and QR image directly, and all others hide
				// the wrapper.
				if (AppUtils.isOnline(activity))
				{
					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							String date = "";
							
							try {
								
								 // A failed call leaves date empty, which is handled the same way
								 // as not redeemed (message 3).
								 date = PaptapApi.getRedeemStatus(redeemCode, activity);
								
							} catch (IOException e) {								
							}
							
							if (!date.equals(""))
							{
								// The local loyalty record matching both the coupon id and the
								// code gets the date and a claimed flag of "1", if such a record
								// exists.
								io.objectbox.Box loyaltyBox = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);
								PTLoyaltyObject update = (PTLoyaltyObject) loyaltyBox.query().equal(PTLoyaltyObjectInfo.externalId, coupon.getCouponId()).and().equal(PTLoyaltyObjectInfo.customer_card_code,coupon.getRedeemCode()).build().findFirst();																		
								
								if (update != null)
								{
									update.setRedeemDate(date);
									update.setClaimed("1");	
									update.setRedeemCode(coupon.getRedeemCode());								
									loyaltyBox.put(update);
								}
								
								// Set before message 2 is sent, because the handler reads this
								// field.
								redeemDate = date;
														
								handler.sendEmptyMessage(2);
							} else
							{
								// Message 3 decides between showing the code with its QR image and
								// hiding the wrapper, depending on isCustom.
								handler.sendEmptyMessage(3);	
							}								
						}
					}).start();	
				} else if (isCustom){
					// Offline custom path: the same views that message 3 fills, without the server
					// check.
					couponCodeNumber.setText(redeemCode);
					couponCodeLabel.setText(getResources().getString(R.string.menu_label_123));	
					showQrCode();
				} else
				{
					getActivity().findViewById(R.id.couponWrapper).setVisibility(View.GONE);				
				}
			}
			
		} else
		{
			// Unclaimed layout: no code area, the claim button is visible, and the bottom margin
			// is 100dp.
			couponCodeLayout.setVisibility(View.GONE);
			floatingButton.setVisibility(View.VISIBLE);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mainTransparent.getLayoutParams();					
			params.bottomMargin = AppUtils.dpToPx(100);		
			
		}					
		
		timeLeft.setText(String.format("%s",timeLeftText));
		timeLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));
		seperetLine.setBackgroundColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));

		
		// With no minimum cart value, both views keep their layout defaults.
		if (coupon.getMinCartValue() != null)
		{
			minCartLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));
	        String amount = String.format("%s %s",coupon.getMinCartValue(),DataManager.SessionHolder.getCurrency()); 	        
			minCartValue.setText(AppUtils.formatText(amount));
			minCartValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));			
			minCartLabel.setVisibility(View.VISIBLE);
			minCartValue.setVisibility(View.VISIBLE);				
		}

		
		// The empty check is on the untrimmed text, so a value of only spaces is still shown.
		if (coupon.getHours().equals(""))
		{
			hours.setVisibility(View.GONE);
			hoursLabel.setVisibility(View.GONE);
		} else
		{
			hours.setText(String.format("%s",coupon.getHours().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
			hours.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));			
			hoursLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));			
		}	
		
		if (coupon.getDisclaimer().equals(""))
		{
			disclaimer.setVisibility(View.GONE);
			disclaimerLabel.setVisibility(View.GONE);
		} else
		{
			disclaimer.setText(String.format("%s",coupon.getDisclaimer().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
			disclaimer.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));			
			disclaimerLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));			
		}
		
		if (coupon.getFullDescription().equals(""))
		{
			full_description.setVisibility(View.GONE);
			full_descriptionLabel.setVisibility(View.GONE);
		} else
		{		
			final TextView descriptionView = full_description;	
			descriptionView.setText(String.format("%s",coupon.getFullDescription().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
			descriptionView.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));					
			full_descriptionLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));						
									
			String moreLabel = getResources().getString(R.string.menu_label_325);			

			btnSeeMore.setText(moreLabel);
			btnSeeMore.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()));

			// Runs after layout, when getLineCount is known. On the first pass, a description
			// longer than 4 lines is cut to 4 with a zero-length animation and gets the see-more
			// button.
			descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {  
					
					// The flag is cleared on the first pass even for short text, so it then reads
					// as collapsed.
					if (isDescriptionExpanded)
					{
						isDescriptionExpanded = false;

						if (descriptionView.getLineCount() > 4) 
						{
							btnSeeMore.setVisibility(View.VISIBLE);			
							ObjectAnimator animation = ObjectAnimator.ofInt(descriptionView, "maxLines", 4);
							animation.setDuration(0).start();			
						}
					}													
					// The listener removes itself, so the check runs on just one layout pass.
					descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);	
				}
			});	

			
			// Toggles between 999 lines and 4 lines over 100 ms and swaps the button label to
			// match.
			btnSeeMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{				
					if (!isDescriptionExpanded)
					{
						isDescriptionExpanded = true;					
						ObjectAnimator animation = ObjectAnimator.ofInt(descriptionView, "maxLines", 999);
						animation.setDuration(100).start();	
						btnSeeMore.setText(getResources().getString(R.string.menu_label_380));
					} else
					{
						isDescriptionExpanded = false;										
						ObjectAnimator animation = ObjectAnimator.ofInt(descriptionView, "maxLines", 4);
						animation.setDuration(100).start();	
						btnSeeMore.setText(getResources().getString(R.string.menu_label_325));
					}
				}
			});
		}
 		
		if (coupon.getTerms().equals(""))
		{
			terms.setVisibility(View.GONE);
			termsLabel.setVisibility(View.GONE);
		} else
		{
			// Terms are shown as underlined text, and a tap opens them as a URL.
			terms.setClickable(true); 
			terms.setMovementMethod(LinkMovementMethod.getInstance()); 
			final String termsUrl = coupon.getTerms().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");	
			terms.setText(termsUrl);
			terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			terms.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()));			
			termsLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getTextColor()));						
					
			 terms.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					
					if(termsUrl != null) {
	                    String url = termsUrl;
	                    if(!url.startsWith("http://") && !url.startsWith("https://"))
	                       url = String.format("http://%s",url);
	                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                    startActivity(intent);
                     }								
				}
			});								 
		}
	
		// Image path under bizImages on the configured server; the same URL is reused for the
		// gallery tap.
		final String imageUrl = AppUtils.getImageUrl(String.format("%s/bizImages/%s",AppUtils.getConfig("paptapUrl",activity), coupon.getImage().trim()), coupon.getImage().trim());		 	
		imageLoader.load(imageUrl, activity, imgProductBox, String.format("bizImages/%s",DataManager.SessionHolder.bizInfo.getBizId()),300,188,false);
				
		// The tap passes the already built URL to openGallery.
		imgProductBox.setOnClickListener((view) -> openGallery(imageUrl,view));
				
		btn_ok.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()));
		// The button shows the free label when the price is exactly "0"; otherwise it shows the
		// price followed by the currency.
		if (coupon.getPrice().equals("0"))
		{
			btn_ok.setText(getResources().getString(R.string.menu_label_270));
		} else
		{
	        String amount = String.format("%s %s",coupon.getPrice(),DataManager.SessionHolder.getCurrency());
			btn_ok.setText(AppUtils.formatText(amount));
		}			
		
		// The coupon id stored here is read back as tagId by onClaimClick and onUnclaimClick.
		floatingButton.setTag(coupon.getCouponId());
		
		((BizBaseActivity)getActivity()).hideProgress();	
	}
	
	/**
	 * Format a value as a numeric SQL literal, or as a quoted string literal when it is not a number
	 */
	private static String sqlNumber(Object value) {
		if (value == null)
			return "NULL";
		// Surrounding spaces are dropped, so " 12.50 " is returned as 12.50.
		String text = value.toString().trim();
		try {
			// BigDecimal accepts forms such as 12.50, -3 and 1E3. Text it rejects, such as N/A, is
			// returned quoted with single quotes doubled, as 'N/A'.
			new BigDecimal(text);
			return text;
		} catch (NumberFormatException e) {
			return String.format("'%s'", text.replace("'", "''"));
		}
	}
	
	/**
	 * Open image in gallery
	 */
	private void openGallery(String imageUri,View view) {
	    Intent gallery = new Intent(activity, Slider.class);
	    // The gallery gets a one-image array with every "-thumbs" removed from the URL, opened at
	    // position 0.
	    gallery.putExtra("galleryImages", new String[]{ imageUri.replace("-thumbs", "") });
	    gallery.putExtra("galleryPosition", 0);
	    activity.startActivity(gallery);
	}	
	
	/**
	 * Checks are made in order: connectivity, then a customer with a phone for this business, and
	 * only then is the progress dialog shown. Free coupons go through the server claim and message
	 * 1; paid coupons go to the booking cart.
	 */
	public void onClaimClick(View view) 
	{	
		// Offline, nothing is stored or sent; only a toast is shown.
		if (!AppUtils.isOnline(activity))
		{
			AppUtils.showToast(activity,(ViewGroup)rootView.findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.menu_label_230),"error"); 
			return;
		}
		
		// Without a matching customer, a signup dialog is shown and the claim stops.
		if (!CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.bizInfo.getBizId()))
	    {
	    	((BizBaseActivity)getActivity()).showSignupRequiredDialog();		    		    	
	    	return;
	    }
		
		// Set by showCouponDetails, which must have run first.
		final String tagId = floatingButton.getTag().toString();
		
		((BizBaseActivity)getActivity()).progressDialog = ProgressDialog.show(activity, "", getResources().getString(R.string.menu_label_26), true,false);
		
		if (coupon.getPrice().equals("0"))
		{
			// Seconds since the epoch, whose digits form part of a new code.
			Long tsLong = System.currentTimeMillis()/1000;
		     
			if (coupon.getRedeemCode() != null && !coupon.getRedeemCode().equals(""))
		    {
		         redeemCode = coupon.getRedeemCode();
		    } else
		    {
		         // The new code is the coupon id followed by the last 8 digits of the seconds
		         // value. Example: coupon id 42 and seconds ending in 12345678 give 4212345678.
		         redeemCode = String.format("%s%s", coupon.getCouponId(),tsLong.toString().substring(tsLong.toString().length() - 8));
		    } 
			
		    // The loyalty record is stored before the server call is made and removed if the call fails.
		    final long loyaltyId = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).put(CouponParser.toLoyalty(coupon));
			String itmName = coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            // Claim parameters describe a single free item: quantity 1 and price 0.
            final HashMap<String, String> params = new HashMap();	        
           
            params.put("itmName", itmName);       
      		params.put("quantity", "1");
      		params.put("price","0");
	        params.put("item_id", String.valueOf(coupon.getItemId()));
	        params.put("redeemCode", redeemCode);
	                
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// Only the reply "ok" counts as success. Any other reply becomes the
						// message shown by message 0.
						errorMessage = PaptapApi.claimCoupon(DataManager.SessionHolder.bizInfo.getBizId(),tagId,params,"0",DataManager.SessionHolder.getCurrency(),redeemCode, activity);  
					} catch (IOException e) {							
						
						errorMessage = getResources().getString(R.string.comunication_error);
					}
					
					if (errorMessage.equals("ok"))
					{					
						handler.sendEmptyMessage(1);
					} else
					{
						// On failure, the loyalty record stored before the call is removed, so the
						// claimed count goes back to 0.
						PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).remove(loyaltyId);
						handler.sendEmptyMessage(0);
					}	
						
				}
			}).start();	
			
		} else
		{
			// Paid coupons need a merchant. Without one, a dialog tagged askForMerchant is shown
			// and nothing is added.
			if (!DataManager.SessionHolder.hasMerchant()) {
				((BizBaseActivity)getActivity()).hideProgress();
				AppUtils.showDialog(activity, false, getResources().getString(R.string.menu_label_330),getResources().getString(R.string.menu_label_9),"","askForMerchant");
				return;
			}		
		
			// The coupon goes into the booking cart instead of being claimed on the server.
			CartOrderApi.addCouponToBooking(coupon, DataManager.SessionHolder.bizInfo.getBizId());	
			((BizBaseActivity)getActivity()).hideProgress();	
			animateToCart(view, "tbl_cart_booking",2);
		}
	}
	
	/**
	 * Gives a claimed coupon back. The server gets the same call as for claiming; the local
	 * record still exists, so the call unclaims. The local record is then dropped, and message 1
	 * removes the tbl_coupons row and leaves the screen.
	 */
	public void onUnclaimClick(View view)
	{
		if (!AppUtils.isOnline(activity))
		{
			AppUtils.showToast(activity,(ViewGroup)rootView.findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.menu_label_230),"error");
			return;
		}

		// The tag and redeemCode come from showCouponDetails; in the claimed layout, redeemCode
		// holds the coupon's code.
		final String tagId = floatingButton.getTag().toString();
		((BizBaseActivity)getActivity()).showProgress("");

		final HashMap<String, String> params = new HashMap();
		params.put("itmName", coupon.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		params.put("quantity", "1");
		params.put("price","0");
		params.put("item_id", String.valueOf(coupon.getItemId()));
		// The same parameter set as a free claim, carrying the code being given back.
		params.put("redeemCode", redeemCode);

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					errorMessage = PaptapApi.claimCoupon(DataManager.SessionHolder.bizInfo.getBizId(),tagId,params,"0",DataManager.SessionHolder.getCurrency(),redeemCode, activity);
				} catch (IOException e) {
					errorMessage = getResources().getString(R.string.comunication_error);
				}

				if (errorMessage.equals("ok"))
				{
					// Removes every loyalty record with this coupon id and code. This happens
					// before message 1, which finds the tbl_coupons row by the coupon's code and
					// deletes it.
					PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).query()
						.equal(PTLoyaltyObjectInfo.externalId, coupon.getCouponId()).and()
						.equal(PTLoyaltyObjectInfo.customer_card_code, redeemCode)
						.build().remove();
					handler.sendEmptyMessage(1);
				} else
				{
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@Override 
	public void getJSON(int id, final String jSonString) 
 	{
		// Only the coupon request started in onCreateView is handled; other ids are ignored.
		if (id == COUPONS_ID) 					
        {					    	
	    	JSONObject jSonMainNode;
	    	try {	    
    			jSonMainNode = new JSONObject(jSonString);
    							
    			// A JSON parse error is logged and leaves coupon unchanged, which for a loyalty
    			// launch means still null.
    			loadCouponFromJson(jSonMainNode);	   		
    		
    		} catch (final JSONException e) 
    		{   			
    			e.printStackTrace();
    		}    	
           // When parsing leaves no coupon, the error message closes the screen instead.
           if (coupon == null)
           {
               errorMessage = getResources().getString(R.string.comunication_error);
               handler.sendEmptyMessage(0);
               return;
           }
           // Progress is hidden both here and at the end of showCouponDetails.
           showCouponDetails();		       	 
		   ((BizBaseActivity)getActivity()).hideProgress();	
        } 
	}
	
	/**
	 * Takes the first element of "rows" as the coupon. An empty array makes getJSONObject(0)
	 * throw, which is logged, and coupon is left as it was.
	 */
	public void loadCouponFromJson(JSONObject jSonMainNode)
	{
		try 
		{
			JSONArray     jSonArray = jSonMainNode.getJSONArray("rows");			
			JSONObject    jSonChildNode = jSonArray.getJSONObject(0);				 					      
			coupon = CouponParser.parseCoupon(jSonChildNode);
			// The parsed coupon gets the loyalty record's code. showCouponDetails clears the field
			// and later reads the code back from the coupon for the claimed check.
			coupon.setRedeemCode(redeemCode);
			
		} catch (JSONException e) 
		{			
			e.printStackTrace();
		}	
	}
	
	/**
	 * Renders redeemCode as a QR image into the activity's qrCode view and shows its frame. It
	 * needs qrCode, which showCouponDetails sets, and an up-to-date redeemCode.
	 */
	private void showQrCode()
	{
		qrCode.setVisibility(View.VISIBLE);				
		getActivity().findViewById(R.id.frameQr).setVisibility(View.VISIBLE);

		QrCodeGenerator generator = new QrCodeGenerator();
		// Medium error correction with no quiet-zone margin.
		generator.setErrorLevel(ErrorCorrectionLevel.M);
		generator.setMargin(0);
		generator.setContent(redeemCode);
					
		Bitmap qrImage = generator.generate();
		qrCode.setImageBitmap(qrImage);			
	}

	@Override
	public void onResume() {
		super.onResume();		
	}
	
	/**
	 * Hands savedTab back to the activity, which may have been changed to 1 by message 1.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((BizBaseActivity)getActivity()).selectedTab = savedTab;
	}
	
	@Override
	public void onDetach() {
			
		// The views below belong to the activity, so they are reset here or they would keep this
		// coupon's state.
		super.onDetach();					
		// couponCodeLayout is set only once showCouponDetails has run; before that there is
		// nothing to clear.
		if (couponCodeLayout != null)
		{
			couponCodeLayout.setVisibility(View.GONE);				
			couponCodeNumber.setText("");	
			couponCodeLabel.setText("");					
		}
			
		// Restores the space that showCouponDetails hid.
		LinearLayout lp = (LinearLayout)getActivity().findViewById(R.id.floatingspace);			
		if (lp != null)
			lp.setVisibility(View.VISIBLE);				
		
		releaseResources();
		
		// The claim button lives in the activity and is hidden whether or not this coupon showed
		// it.
		getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);		
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {       	
    	// Only result codes 626 and 627 refresh the cart badge and leave this screen; all other
    	// results are ignored.
    	if (resultCode == 627 || resultCode == 626)
    	{
    		((BizBaseActivity)getActivity()).updateCartBadge("tbl_cart");    		   		
    		((BizBaseActivity)getActivity()).navigateBack(true);
    	}
    }
}
