// The host's part for old apps: Android refuses a service intent that names no component or package
// only to apps that target SDK 21 or later, and lets older ones (this app targets 8) bind by action,
// as RingtonesBaseList does; Robolectric's ContextImpl refuses it always. This shadow does as
// Android does; src/test/resources/robolectric.properties names it.
package org.brasazo.ringtones.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class OldTargetContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}
}
