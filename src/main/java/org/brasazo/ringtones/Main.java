/*
 * Home screen activity. onCreate applies the saved language and asks handOver whether to stop
 * early; otherwise it builds the title bar, a list of the R.array.menu rows and the ads. A tap on
 * a row maps its position to a list screen plus extras and starts that screen for a result with
 * ExitManager.EXIT. onActivityResult uses that request code to pass an exit result down by
 * finishing this screen as well. The back button finishes the screen, the search button opens
 * search, and the options menu is handled by MenuManager.
 */
package org.brasazo.ringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Home screen: one row of R.array.menu for each list screen.
 */
public class Main extends Activity {
	private ListView list;

	/**
	 * Row labels, indexed by list position, kept so that a tap can copy its label into the started
	 * screen's "title" extra.
	 */
	private CharSequence[] rows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The language is applied before anything below reads strings or the menu array from
		// resources.
		App.updateLanguage(this);
		super.onCreate(savedInstanceState);
		// After a hand-over nothing below runs, so this instance builds no layout, list or ads;
		// English overrides handOver to return false, so it always builds them.
		if (handOver()) {
			return;
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		((TextView) findViewById(R.id.view_title)).setText(R.string.app_name);
		((Button) findViewById(R.id.button_back)).setOnClickListener(onBackButtonClickListener);
		((Button) findViewById(R.id.button_search)).setOnClickListener(onSearchButtonClickListener);
		rows = getResources().getTextArray(R.array.menu);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.cata_list_item, R.id.title, rows));
		list.setOnItemClickListener(onItemClickListener);
		AdManager.setAdViews(this);
	}

	/**
	 * True when this screen has handed over to the English one and must stop.
	 */
	protected boolean handOver() {
		return App.checkEnglish(this);
	}

	private final OnItemClickListener onItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent;
			// Only positions 0 to 5 open a screen; any other position returns from default without
			// starting anything. For example, position 3 opens Mp3 with type "baidu" and id 99,
			// while position 2 opens the same type without an id.
			switch (position) {
			case 0:
				intent = new Intent(Main.this, Cata.class);
				break;
			case 1:
				intent = new Intent(Main.this, Emome.class);
				break;
			case 2:
				intent = new Intent(Main.this, Mp3.class).putExtra("type", "baidu");
				break;
			case 3:
				intent = new Intent(Main.this, Mp3.class).putExtra("type", "baidu").putExtra("id", 99);
				break;
			case 4:
				intent = new Intent(Main.this, Mp3.class).putExtra("type", "google");
				break;
			case 5:
				intent = new Intent(Main.this, Mp3.class).putExtra("type", "soso");
				break;
			default:
				return;
			}
			intent.putExtra("title", rows[position].toString());
			// The EXIT request code lets onActivityResult recognise an exit coming back from this
			// child.
			startActivityForResult(intent, ExitManager.EXIT);
		}
	};

	private final OnClickListener onBackButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private final OnClickListener onSearchButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			onSearchRequested();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuManager.onCreateMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Has an effect only when both codes are 886; any other result leaves this screen open
		// before the usual handling runs.
		ExitManager.finish(this, requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
