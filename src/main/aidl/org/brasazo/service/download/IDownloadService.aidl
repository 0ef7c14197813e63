package org.brasazo.service.download;

import android.content.Intent;

// The interface of the separate Download Service app, as RingtonesBaseList calls it.
interface IDownloadService {
	void downloadFile(String url, String title, String filename, in Intent intent);
	void downloadFileAndStartActivity(String url, String title, String filename, in Intent intent);
}
