/*
 * Lists ringtones for one category pair read from the launching intent, fetching each page through
 * coolRingService.getRingCata.
 */
package org.brasazo.ringtones;

import android.content.Intent;

public class Cata extends RingtonesBaseList {

	private int bigIndex;
	private int smallIndex;

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		// Both indexes default to 1 when the intent lacks them.
		bigIndex = intent.getIntExtra("big_index", 1);
		smallIndex = intent.getIntExtra("small_index", 1);
		String title = intent.getStringExtra("title");
		viewTitle.setText(title);
		// The title and indexes are set before super.initViews, which may already request the
		// first page.
		super.initViews();
	}

	@Override
	protected void updateList() {
		coolRingService.getRingCata(bigIndex, smallIndex, page, App.lang, getListCallback);
	}
}
