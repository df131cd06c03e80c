/*
 * Hosts a banner ad and decides when to show it. The constructor injects dependencies and inflates
 * the ad layout without attaching it, setupAd sizes and configures the banner, and loadAdIfDue
 * requests an ad only when the last dismissal is older than the configured interval. The inner
 * callback attaches the layout on success, wires the close button to record a dismissal time, and
 * forwards outcomes to the PromoCardCallback. setupAd should run before loading, since it installs
 * that inner callback.
 */
package com.bridato.syncdrive.android.ui.gui.widget.promocard;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.bridato.syncdrive.android.model.analytics.AnalyticsPromoCard;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.Utils;
import com.bridato.syncdrive.android.ui.util.urihelper.UriHelper;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import java.util.Map;

import javax.inject.Inject;

public class PromoCardContainer extends RelativeLayout {

	/**
	 * Key for the dismissal time, used both as a plain preference and as the name of the encrypted
	 * map keyed by mdn.
	 */
	private static final String PROMO_CARD_DISMISSED_TIME = "promo_card_dismissed_time";
	
	private static final String KEY_DISMISS_INTERVAL = "dismissInterval";

	String tag = PromoCardContainer.class.getName();
	
	protected LayoutInflater inflater;
	
	protected RelativeLayout adContainer;
	
	PromoCardCallback callback;
	
	@Inject
	NabUtil nabUtil;
	
	@Inject
	AnalyticsPromoCard analyticsPromoCard;
	
	BaseGarvevoContainer adView;
	
	@Inject
	ApiConfigManager apiConfigManager;
	
	@Inject
	PreferenceManager preferenceManager;
	
	@Inject
    Utils utils;
	
	Context context;
	
	ImageView closeButton;
	
	boolean closeButtonEnabled;
	
	@Inject
	UriHelper uriHelper;
	
	@Inject
    public Log log;
	
		public PromoCardContainer(Context context, AttributeSet attrs) {
			
			super(context, attrs);
			
			((Injector) context.getApplicationContext()).inject(this);
			
			this.context = context;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated with no parent, so the ad layout stays off-screen until onAdSuccess adds
			// it.
			adContainer = (RelativeLayout)inflater.inflate(R.layout.bb, null);
			
			adView = (BaseGarvevoContainer)adContainer.findViewById(R.id.e);
			
			closeButton = (ImageView)adContainer.findViewById(R.id.cC);
		}
		
		public final void setupAd(boolean fullWidth, String configId, boolean closeButton){
			
			int widthofScreen = (context.getResources().getDisplayMetrics()).widthPixels;
			int heightofScreen = (context.getResources().getDisplayMetrics()).heightPixels;
			
			RelativeLayout.LayoutParams rlParams;
			
			log.verboseFormat(tag, " Width of the screen :: " + widthofScreen + " isFullWidth: " + fullWidth);
			log.verboseFormat(tag, " Height of the screen :: " + heightofScreen);
			
		    // Landscape sizes the banner from heightPixels. Example: at 1920 by 1080 landscape the
		    // width is 1080 and the height 270, or 1080 when fullWidth; portrait at 1080 wide
		    // gives the same.
		    if (Configuration.ORIENTATION_LANDSCAPE == getContext().getResources().getConfiguration().orientation) {
		    	
		    	int adHeight = (!fullWidth) ? heightofScreen/4 : heightofScreen;
		    	rlParams = new RelativeLayout.LayoutParams(heightofScreen, adHeight);
		    	
		    } else {
		    	
		    	int adHeight = (!fullWidth) ? widthofScreen/4 : widthofScreen;
		    	rlParams = new RelativeLayout.LayoutParams(widthofScreen, adHeight);
		    	
		    }
			
			rlParams.addRule(RelativeLayout.RIGHT_OF);
			
			adView.setLayoutParams(rlParams);
			
			GarvevoAdConfiguration config = adView.getAdConfiguration();
		    config.setAlias(configId);
			adView.setAdConfiguration(config);
			((GarvevoBannerView)adView).setViewCallback(new GarveVoCallBack());
			
			// Only remembered here; onAdSuccess reads it to decide whether to set up the close
			// button.
			closeButtonEnabled = closeButton;
			
		}
		
		public final void setCallback(PromoCardCallback callback){
			this.callback = callback;
		}
		
		// Loads the ad unless it was dismissed less than the configured number of days ago
		public final void loadAdIfDue(){
			// 0 means no recorded dismissal, which is also the result when the flag path finds no
			// mdn or no entry for it.
			long closedTime = 0;
			if (apiConfigManager.isResourceFlagJ()) {
				String mdn = nabUtil.getProvisionedMdnFromPreferences();
				if (mdn != null) {
					Map<String, String> map = utils.getEncryptedValues(PROMO_CARD_DISMISSED_TIME);
					String time = map.get(mdn);
					if (time != null) {
						closedTime = Long.valueOf(time);
					}
				}
			} else {
				closedTime = preferenceManager.getLong(PROMO_CARD_DISMISSED_TIME, 0);
			}
			
			boolean should = false;
			
			if (0 == closedTime){
				should = true;
			}else{
				// Loads once the current time reaches the dismissal time plus the interval in
				// days; the day length is computed in int and widened to long by the
				// multiplication. Example: an interval of 3 means 259,200,000 ms after dismissal.
				final long diff = System.currentTimeMillis() - (closedTime + (getDismissInterval() * (24*60*60*1000)));
				if (diff >= 0){
					should = true;
				}
			}
			
			if (should){
				loadAd();
			}
		}
		
		public final void loadAd(){
			adView.load();
		}
		
		class GarveVoCallBack extends GarvevoBannerViewCallback{

			@Override
		    public boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback landingPageCallback) {
				
				log.verboseFormat(tag, "shouldInterceptLandingPageOpening url====== " + url);
				
				boolean needToHide = false;
				
				if(url.contains("internal://") && url.contains("link=")){
					String substr = url.split("link=", -1)[1];

					log.verboseFormat(tag, "internal url : " + substr);

					if(substr.startsWith("internal://")){
						uriHelper.startUri(context, substr);
						needToHide = true;
					}
				}
				return needToHide;
			}
			
			@Override
			public void onAdSuspend(){
				
				log.verboseFormat(tag, "onAdSuspend:-------- ");
			}
			
			@Override
			public void onAdSuccess(){
				
				log.verboseFormat(tag, "onAdSuccess:-------- ");
				
				// Adding a view that already has a parent throws IllegalStateException, so
				// clearing first lets repeated successes re-add adContainer.
				removeAllViews();
				
				adView.setVisibility(View.VISIBLE);
				
				addView(adContainer);
				
				if (closeButtonEnabled){
					
					// A dismiss interval of 0 keeps the close button hidden.
					boolean enabled = (0 != getDismissInterval()) ? true : false;
					
					if (enabled){
						
						closeButton.setVisibility(View.VISIBLE);
						
						closeButton.setClickable(true);
						
						closeButton.setEnabled(true);
						
						closeButton.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View view) {
								
								// With the flag on, the time goes into the encrypted map under the
								// current mdn, and nothing is stored when there is no mdn;
								// otherwise it goes into a plain preference.
								if (apiConfigManager.isResourceFlagJ()) {
									long now = System.currentTimeMillis();
									Map<String, String> map = utils.getEncryptedValues(PROMO_CARD_DISMISSED_TIME);
									String mdn = nabUtil.getProvisionedMdnFromPreferences();
									if (null != mdn) {
										map.put(mdn, String.valueOf(now));
										utils.putEncryptedValue(PROMO_CARD_DISMISSED_TIME, map.toString());
									}
								} else {
									preferenceManager.putLong(PROMO_CARD_DISMISSED_TIME, System.currentTimeMillis());
								}
				    			analyticsPromoCard.reportDismissClick();
								// The container does not hide itself here; hiding is left to the
								// callback's onHide.
								if (null != callback){
									callback.onHide();
								}
							}
						});
					}
					else{
						closeButton.setVisibility(View.GONE);
					}
				}
				
				if (null != callback){
					callback.onAdLoaded();
				}
				
			}
	
		    @Override
		    public void onAdLeave()
		    {
		    	log.verboseFormat(tag, "onAdLeave:-------- ");
		    }
			
			@Override
			public void onAdFailure(){
						
				log.verboseFormat(tag, "onAdFailure:-------- ");
				
				if (null != callback){
					callback.onAdFailed();
				}
				
			}
			
			@Override
			public void onAdResume(){
				
				log.verboseFormat(tag, "onAdResume:-------- ");
				
			}
			
		}
		
		private long getDismissInterval(){
			// Parses the configured string on every call; a missing or non-numeric value throws
			// NumberFormatException.
			return Long.valueOf(apiConfigManager.getPromoCardValue(KEY_DISMISS_INTERVAL));
		}
		
		public final void hideAd(){
			// Leaves the container's own visibility and its callback untouched.
			adView.stop();
			adView.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE); 
		}
}
