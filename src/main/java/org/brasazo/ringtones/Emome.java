/*
 * Lists ringtones for one index taken from the launching intent, loading pages through
 * coolRingService.getRingEmome into rows with a 48-pixel cover, title, artist, and preview and
 * download buttons. initViews reads the intent before the base setup, initList builds the adapter
 * and asks for the first page, and the row listener builds each row's cover HTML from the item's
 * pic and id.
 */
package org.brasazo.ringtones;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Emome extends RingtonesBaseList {

	private static final String unknown = "file:///android_asset/unknown.jpg";

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<'
					|| c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Index sent with every page request; it defaults to 1 when the intent lacks it.
	 */
	private int index;

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		index = intent.getIntExtra("index", 1);
		String title = intent.getStringExtra("title");
		viewTitle.setText(title);
		super.initViews();
	}

	@Override
	protected void initList() {
		progressBar.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		list.addFooterView(loadingView, null, false);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new MutableAdapter(this, listItems,
				R.layout.emome_list_item, onGetViewListener);
		list.setAdapter(listItemAdapter);
		updateList();
	}

	/**
	 * page and getListCallback are inherited; the callback is expected to append results to the
	 * adapter.
	 */
	@Override
	protected void updateList() {
		coolRingService.getRingEmome(index, page, App.lang, getListCallback);
	}

	private final MutableAdapter.OnGetViewListener onGetViewListener = new MutableAdapter.OnGetViewListener() {

		public void onGetView(int position, HashMap<String, Object> item,
				View view, ViewGroup parent) {
			String title = (String) item.get("sname");
			String artist = (String) item.get("singer");
			String pic = (String) item.get("pic");
			String id = (String) item.get("id");
			LinearLayout layout = (LinearLayout) view;
			WebView icon = (WebView) layout.findViewById(R.id.icon);
			TextView titleLabel = (TextView) layout.findViewById(R.id.title);
			TextView artistLabel = (TextView) layout.findViewById(R.id.artist);
			Button previewButton = (Button) layout
					.findViewById(R.id.button_preview);
			Button downloadButton = (Button) layout
					.findViewById(R.id.button_download);
			titleLabel.setText(title);
			artistLabel.setText(artist);
			String html;
			if (pic != null) {
				pic = "http://images.example/photo_cache/" + pic + "/" + id
						+ ".jpg";
				// The placeholder stays until the cover's onload fires, so a missing image leaves
				// it in place.
				html = "<html><body style='margin:0; border:0; padding:0'><img id='p' src='"
						+ unknown
						+ "' width='48' height='48' /><script type='text/javascript'>var pic = new Image();pic.src = '"
						+ escapeJs(pic)
						+ "';pic.onload = function() {document.getElementById('p').src=pic.src;}</script></body></html>";
			} else {
				html = "<html><body style='margin:0; border:0; padding:0; scroll:0'><img id='p' src='"
						+ unknown + "' width='48' height='48' /></body></html>";
			}
			icon.getSettings().setJavaScriptEnabled(true);
			icon.getSettings().setLoadsImagesAutomatically(true);
			icon.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			icon.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8",
					null);
			// A transparent background lets the row show through around the 48-pixel image.
			icon.setBackgroundColor(Color.TRANSPARENT);
			// Tapping the artist passes that artist's name to the inherited handler.
			artistLabel.setOnClickListener(getArtistClickListener(artist));
			previewButton.setOnClickListener(getPreviewClickListener(position));
			// Unlike the radio list, rows here keep a working download button.
			downloadButton.setOnClickListener(getDownloadClickListener(position));
		}
	};
}
