// Puts the stand-ins for what a phone and the net would give the app into the Robolectric host:
// the stand-in server, a media info for each file the MediaPlayer opens (Robolectric plays no
// sound), an accelerometer and Android's way of parsing XML. The start class and the tests call install() first.
package org.brasazo.ringtones.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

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
	}
}
