package org.brasazo.ringtones;

/**
 * The home screen that App.checkEnglish hands over to for lang "en"; it shows the same rows and
 * does not hand over again.
 */
public class English extends Main {
	@Override
	protected boolean handOver() {
		return false;
	}
}
