/*
 * Builds the two remote proxies in a static initializer and hands out the same instances on every
 * call. Each setter assigns onError on a shared client, so it replaces the handler for every
 * caller.
 */
package org.brasazo.ringtones;

import hprose.client.HproseHttpClient;
import hprose.common.HproseErrorEvent;

import java.util.Random;

/**
 * Holds one Hprose client per remote service, created once when the class loads and shared by all
 * screens.
 */
public final class ServiceFactory {

	private static final String coolRingServiceUrls[] = new String[] {
			"http://api-host.example:8080/ring/api/",
	};
	private static final String rateServiceUrls[] = new String[] {
			"http://api-host.example:8080/HproseSlopeOne/index.php",
	};

	private static HproseHttpClient coolRingClient;
	private static RingtonesService coolRingService;
	private static HproseHttpClient rateClient;
	private static RateService rateService;

	static {
		// One generator picks an index per array; with one URL in each, both picks are always 0.
		Random r = new Random();
		int i;
		i = r.nextInt(coolRingServiceUrls.length);
		coolRingClient = new HproseHttpClient(coolRingServiceUrls[i]);
		coolRingService = coolRingClient.useService(RingtonesService.class);

		i = r.nextInt(rateServiceUrls.length);
		rateClient = new HproseHttpClient(rateServiceUrls[i]);
		rateService = rateClient.useService(RateService.class);
	}

	/**
	 * Called by each list screen before loading, so the newest screen's handler wins.
	 */
	public static void setCoolRingServiceErrorEvent(HproseErrorEvent onError) {
		coolRingClient.onError = onError;
	}

	public static RingtonesService getCoolRingService() {
		return coolRingService;
	}

	public static void setRateServiceErrorEvent(HproseErrorEvent onError) {
		rateClient.onError = onError;
	}

	public static RateService getRateService() {
		return rateService;
	}
	
}
