/*
 * Shows search results for the intent's query extra, which also becomes the screen title and is
 * sent with each page request.
 */
package org.brasazo.ringtones;

public class SearchList extends RingtonesBaseList {
	
	private String query = "";

	@Override
	protected void initViews() {
		query = getIntent().getStringExtra("query");
		viewTitle.setText(query);
		super.initViews();
	}

	@Override
	protected void updateList() {
		coolRingService.search(query, page, App.lang, getListCallback);
	}

}
