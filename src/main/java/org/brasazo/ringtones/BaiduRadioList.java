/*
 * Shows radio entries as rows with a web-view cover image, album, title and artist, and a preview
 * button that reuses the inherited download-and-play path. initList sets up the adapter and footer
 * spinner and then calls updateList, while the row listener fills each recycled view. The download
 * button is always hidden here.
 */
package org.brasazo.ringtones;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BaiduRadioList extends BaiduMp3List {

	/**
	 * Placeholder image shown until a cover loads, or on its own when there is no cover.
	 */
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
	 * The loading footer is added before setAdapter, and the search button is hidden for this
	 * list.
	 */
	@Override
	protected void initList() {
		progressBar.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		list.addFooterView(loadingView, null, false);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new MutableAdapter(this, listItems,
				R.layout.radio_list_item, onGetViewListener);
		list.setAdapter(listItemAdapter);
		updateList();
	}

	/**
	 * Called for each row; it sets every field of the view, so a recycled row keeps nothing from
	 * its previous item.
	 */
	private final MutableAdapter.OnGetViewListener onGetViewListener = new MutableAdapter.OnGetViewListener() {

		public void onGetView(int position, HashMap<String, Object> item,
				View view, ViewGroup parent) {
			String title = (String) item.get("sname");
			String artist = (String) item.get("singer");
			String pic = (String) item.get("pic");
			String album = (String) item.get("album");
			LinearLayout layout = (LinearLayout) view;
			WebView icon = (WebView) layout.findViewById(R.id.icon);
			TextView titleLabel = (TextView) layout.findViewById(R.id.title);
			TextView albumLabel = (TextView) layout.findViewById(R.id.album);
			TextView artistLabel = (TextView) layout.findViewById(R.id.artist);
			Button previewButton = (Button) layout
					.findViewById(R.id.button_preview);
			Button downloadButton = (Button) layout
					.findViewById(R.id.button_download);
			titleLabel.setText(title);
			albumLabel.setText(album);
			artistLabel.setText(artist);
			String html;
			// The cover is loaded into an off-screen Image, and the placeholder is swapped only
			// after onload, so a failed load keeps the placeholder.
			if (pic != null) {
				html = "<html><body style='margin:0; border:0; padding:0'><img id='p' src='"
						+ unknown
						+ "' width='72' height='72' /><script type='text/javascript'>var pic = new Image();pic.src = '"
						+ escapeJs(pic)
						+ "';pic.onload = function() {document.getElementById('p').src=pic.src;}</script></body></html>";
			} else {
				html = "<html><body style='margin:0; border:0; padding:0'><img id='p' src='"
						+ unknown + "' width='72' height='72' /></body></html>";
			}
			// JavaScript must be on for the cover swap script to run.
			icon.getSettings().setJavaScriptEnabled(true);
			icon.getSettings().setLoadsImagesAutomatically(true);
			icon.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			icon.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8",
					null);
			previewButton.setOnClickListener(getPreviewClickListener(position));
			// Radio rows can be previewed but never downloaded from this list.
			downloadButton.setVisibility(View.GONE);
		}
	};
}
