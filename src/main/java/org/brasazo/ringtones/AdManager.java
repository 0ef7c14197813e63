/*
 * Fills the activity's ads_view container with one banner chosen by device locale. Non-Chinese
 * locales get the AdMob view; otherwise a Youmi or WiYun view is picked at random with equal odds.
 * The static block configures the Youmi and AdMob SDKs once, when the class is first loaded,
 * before any view is built. Each setter builds its view and adds it using the shared wrap-content
 * params.
 */
package org.brasazo.ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;

import com.admob.android.ads.AdView;

import java.util.Locale;
import java.util.Random;

public class AdManager {

	static {
		net.youmi.android.AdManager.init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET",
				30, false);
		com.admob.android.ads.AdManager.setAllowUseOfLocation(false);
		com.admob.android.ads.AdManager.setPublisherId("YOUR_ADMOB_PUBLISHER_ID");
	}

	/**
	 * Maps the current locale to "cn" for simplified or plain Chinese and "tw" for traditional
	 * Chinese. Every other locale, including Chinese variants that equal none of these three
	 * constants, gives "en".
	 */
	private static String getLanguage(Context context) {
		String lang = "en";
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		Locale locale = conf.locale;
		if (locale.equals(Locale.SIMPLIFIED_CHINESE)
				|| locale.equals(Locale.CHINESE)) {
			lang = "cn";
		} else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			lang = "tw";
		}
		return lang;
	}

	public static final void setAdViews(Activity context) {
		ViewGroup view = (ViewGroup) context.findViewById(R.id.ads_view);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (getLanguage(context).equals("en")) {
			setAdmobAdView(context, view, params);
		} else {
			setChineseAdView(context, view, params);
		}
	}

	private static void setChineseAdView(Context context, ViewGroup view,
			ViewGroup.LayoutParams params) {
		// nextInt(2) yields 0 or 1, so Youmi and WiYun each get about half of the calls.
		switch (new Random().nextInt(2)) {
		case 0:
			setYoumiAdView(context, view, params);
			break;
		default:
			setWiYunAdView(context, view, params);
			break;
		}
	}

	private static void setAdmobAdView(Context context, ViewGroup view,
			ViewGroup.LayoutParams params) {
		AdView admob = new AdView(
				context, null);
		admob.setBackgroundColor(Color.BLACK);
		admob.setPrimaryTextColor(Color.WHITE);
		admob.setSecondaryTextColor(Color.YELLOW);
		admob.setKeywords("android song music movie game application love");
		admob.setRequestInterval(15);
		admob.setGravity(Gravity.TOP | Gravity.LEFT);
		view.addView(admob, params);
	}

	private static void setYoumiAdView(Context context, ViewGroup view,
			ViewGroup.LayoutParams params) {
		net.youmi.android.AdView youmi = new net.youmi.android.AdView(context,
				Color.BLACK, Color.WHITE, 0);
		youmi.setGravity(Gravity.TOP | Gravity.LEFT);
		view.addView(youmi, params);
	}

	private static void setWiYunAdView(Context context, ViewGroup view,
			ViewGroup.LayoutParams params) {
		com.wiyun.ad.AdView wiyun = new com.wiyun.ad.AdView(context);
		wiyun.setResId("YOUR_WIYUN_RES_ID");
		wiyun.setRefreshInterval(30);
		view.addView(wiyun, params);
		// The ad request is issued only after the view has been attached to the container.
		wiyun.requestAd();
	}
}
