// Puts the stand-ins for what a phone and the net would give the app into the Robolectric host:
// the stand-in server, a media info for each file the MediaPlayer opens (Robolectric plays no
// sound), an accelerometer, Android's way of parsing XML, the Download Service app and the media
// store. The start class and the tests call install() first.
package org.brasazo.ringtones.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.brasazo.ringtones.RingtonesBaseList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;

public final class StandIns {
	/** How long every file plays, in milliseconds. */
	public static final int DURATION = 30000;

	private StandIns() {
	}

	public static void install() throws IOException {
		StandInServer.start();
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		PackageInfo download = new PackageInfo();
		download.packageName = DownloadServiceStandIn.PACKAGE;
		download.versionCode = 1;
		download.versionName = "1.0";
		download.applicationInfo = new ApplicationInfo();
		download.applicationInfo.packageName = DownloadServiceStandIn.PACKAGE;
		download.applicationInfo.nonLocalizedLabel = "Download Service";
		shadowOf(app.getPackageManager()).installPackage(download);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(RingtonesBaseList.DOWNLOAD_SERVICE),
				new ComponentName(DownloadServiceStandIn.PACKAGE, DownloadServiceStandIn.PACKAGE + ".DownloadService"),
				new DownloadServiceStandIn(app));

		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}
}
