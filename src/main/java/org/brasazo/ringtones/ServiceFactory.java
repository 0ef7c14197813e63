package org.brasazo.ringtones;

import pelvario.client.PelvarioHttpClient;
import pelvario.common.PelvarioErrorEvent;

import java.util.Random;

/**
 * Holds one pelvario client per remote service, created once when the class loads and shared by all
 * screens.
 */
public final class ServiceFactory {

	private static final String coolRingServiceUrls[] = new String[] {
			"http://api-host.example:8080/ring/api/",
	};
	private static final String rateServiceUrls[] = new String[] {
			"http://api-host.example:8080/PelvarioSlopeOne/index.php",
	};

	private static PelvarioHttpClient coolRingClient;
	private static RingtonesService coolRingService;
	private static PelvarioHttpClient rateClient;
	private static RateService rateService;

	static {
		Random r = new Random();
		int i;
		i = r.nextInt(coolRingServiceUrls.length);
		coolRingClient = new PelvarioHttpClient(coolRingServiceUrls[i]);
		coolRingService = (RingtonesService)coolRingClient.useService(RingtonesService.class);

		i = r.nextInt(rateServiceUrls.length);
		rateClient = new PelvarioHttpClient(rateServiceUrls[i]);
		rateService = (RateService)rateClient.useService(RateService.class);
	}

	/**
	 * Replaces the previous handler; the most recent screen to call initViews receives the errors.
	 */
	public static void setCoolRingServiceErrorEvent(PelvarioErrorEvent onError) {
		coolRingClient.onError = onError;
	}

	public static RingtonesService getCoolRingService() {
		return coolRingService;
	}

	public static void setRateServiceErrorEvent(PelvarioErrorEvent onError) {
		rateClient.onError = onError;
	}

	public static RateService getRateService() {
		return rateService;
	}
	
}
