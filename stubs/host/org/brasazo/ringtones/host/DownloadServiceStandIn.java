// Stand-in for the separate Download Service app (package org.brasazo.service.download), which the
// app binds by the action org.brasazo.service.download.IDownloadService. It downloads each file
// into the given path on a thread of its own; downloadFile then posts a notification that opens
// the given intent, and downloadFileAndStartActivity starts the intent. StandIns installs it.
package org.brasazo.ringtones.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.brasazo.service.download.IDownloadService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadServiceStandIn extends IDownloadService.Stub {
	public static final String PACKAGE = "org.brasazo.service.download";

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private int notifications = 0;

	public DownloadServiceStandIn(Context context) {
		this.context = context;
	}

	private void download(final String url, final String filename, final Runnable then) {
		new Thread() {
			@Override
			public void run() {
				File file = new File(filename);
				file.getParentFile().mkdirs();
				try (InputStream in = new URL(url).openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					file.delete();
					return;
				}
				main.post(then);
			}
		}.start();
	}

	@Override
	public void downloadFile(String url, final String title, String filename, final Intent intent) {
		download(url, filename, new Runnable() {
			public void run() {
				Notification notification = new Notification.Builder(context)
						.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title)
						.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
						.setAutoCancel(true).build();
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
						.notify(++notifications, notification);
			}
		});
	}

	@Override
	public void downloadFileAndStartActivity(String url, String title, String filename, final Intent intent) {
		download(url, filename, new Runnable() {
			public void run() {
				context.startActivity(intent);
			}
		});
	}
}
