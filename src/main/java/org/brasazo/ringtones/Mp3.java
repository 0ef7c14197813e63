/*
 * Shows a paged list of categories fetched asynchronously from the shared IMp3 service and opens a
 * song or radio list when a category is tapped. Each request is sent through getList and answered
 * by getListCallback, which appends the rows on the UI thread. Scrolling near the end of the list
 * sends the request for the next page. The listUpdating flag allows only one request in flight at
 * a time. The page number advances only after a full page, and a short page detaches the scroll
 * listener, which ends paging. The child screen is chosen from the type extra, and for "baidu"
 * also from id, and it is started for a result so an exit chosen there can be handled here.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import hprose.common.HproseCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class Mp3 extends Activity {
    /**
     * Category id from the "id" extra, default 0. It is sent with every getList call and compared
     * with 99 to pick the radio list.
     */
    private int id;

    /**
     * Index of the next page to request. It starts at 0 and grows by one only after a page of at
     * least 10 rows.
     */
    private int page;

    /**
     * Set to true just before every request and reset to false at the end of the callback, so fast
     * scroll events cannot send duplicate requests.
     */
    private boolean listUpdating;

    private Button backButton;

    private Button searchButton;

    private ProgressBar progressBar;

    private ListView list;

    /**
     * Footer row shown while a page is loading. It is inflated without a parent and attached in
     * initList.
     */
    private View loadingView;

    private TextView viewTitle;

    /**
     * Copied from App.lang once in initViews and reused for every page, so a language change made
     * later does not affect this screen's requests.
     */
    private String lang;

    private String type;

    /**
     * The same list object is the SimpleAdapter's data. Rows are appended to it and then
     * notifyDataSetChanged is called, rather than replacing the list.
     */
    private ArrayList<HashMap<String, Object>> categoriesList;

    private SimpleAdapter adapter;

    private IMp3 musicHunter = Mp3Factory.getMp3Client();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the inflated layout uses the chosen
        // language.
        App.updateLanguage(this);
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // The order matters: initViews and addListeners use the views found here, and initViews
        // sends the first request.
        findViews();
        initViews();
        addListeners();
        AdManager.setAdViews(this);
    }

    private void findViews() {
        backButton = (Button) findViewById(R.id.button_back);
        searchButton = (Button) findViewById(R.id.button_search);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        viewTitle = (TextView) findViewById(R.id.view_title);
        list = (ListView) findViewById(R.id.list);
        loadingView = getLayoutInflater().inflate(R.layout.loading_item, null);
        categoriesList = new ArrayList<HashMap<String, Object>>();
    }

    private void initViews() {
        Intent intent = getIntent();

        id = intent.getIntExtra("id", 0);
        type = intent.getStringExtra("type");
        page = 0;
        lang = App.lang;
        viewTitle.setText(intent.getStringExtra("title"));

        initList();
    }

    /**
     * The footer is added before setAdapter, which older Android versions require. Passing false
     * makes the footer unselectable, so it never reaches onItemClick.
     */
    private void initList() {
        adapter = new SimpleAdapter(this, categoriesList, R.layout.cata_list_item,
                new String[] { "name" }, new int[] { R.id.title });
        list.addFooterView(loadingView, null, false);
        list.setAdapter(adapter);
        listUpdating = true;
        progressBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        // Sends the request for page 0. The loading indicators stay visible and the search button
        // stays hidden until the callback runs.
        musicHunter.getList(id, page, lang, type, getListCallback);
    }

    private void addListeners() {
        backButton.setOnClickListener(onBackButtonClickListener);
        searchButton.setOnClickListener(onSearchButtonClickListener);
        list.setOnItemClickListener(onItemClickListener);
        list.setOnScrollListener(onScrollListener);
    }

    /**
     * The reply can arrive off the UI thread, so all work on the views and adapter data is posted
     * with runOnUiThread.
     */
    private HproseCallback getListCallback = new HproseCallback() {
        @Override
        public void handler(final Object obj, Object[] args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    @SuppressWarnings("unchecked")
                    ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) obj;
                    int count = result.size();
                    categoriesList.addAll(result);
                    // A page of fewer than 10 rows is treated as the last one: with 7 rows, page
                    // stays the same and scrolling stops fetching. With 10 rows, page goes from 0
                    // to 1, so the next request asks for page 1.
                    if (count < 10) {
                        list.setOnScrollListener(null);
                    }
                    else {
                        page++;
                    }
                    progressBar.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    // Cleared last, after the data is in the adapter, so the next scroll event
                    // already sees the new row count.
                    listUpdating = false;
                }
            });
        }
    };

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // totalItemCount includes the footer. With 30 rows plus the footer it is 31, so a load
            // starts once the first visible position plus the visible count exceeds 21.
            if (!listUpdating && firstVisibleItem + visibleItemCount > totalItemCount - 10) {
                listUpdating = true;
                progressBar.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
                musicHunter.getList(id, page, lang, type, getListCallback);
            }
        }
    };

    private final OnClickListener onBackButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private final OnClickListener onSearchButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onSearchRequested();
        }
    };

    private final OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            if (type.equalsIgnoreCase("baidu")) {
                // Written as Mp3.this.id because the listener's id parameter hides the field.
                // Category 99 of the baidu type opens the radio list.
                if (Mp3.this.id == 99) {
                    intent = new Intent(Mp3.this, BaiduRadioList.class);
                }
                else {
                    intent = new Intent(Mp3.this, BaiduMp3List.class);
                }
            }
            else if (type.equalsIgnoreCase("google")) {
                intent = new Intent(Mp3.this, GoogleMp3List.class);
            }
            else if (type.equalsIgnoreCase("soso")) {
                intent = new Intent(Mp3.this, SosoMp3List.class);
            }
            else {
                // A type other than baidu, google or soso opens nothing.
                return;
            }
            // The position indexes categoriesList directly. The footer sits after all rows and
            // cannot be clicked, so each clickable position is a category.
            HashMap<String, Object> cate = categoriesList.get(position);
            intent.putExtra("title", (String) cate.get("name"));
            // Each row holds its id as a String, and it is parsed to the int that the child reads
            // as "id".
            intent.putExtra("id", Integer.parseInt((String) cate.get("id")));
            intent.putExtra("type", type);
            // Request code EXIT lets onActivityResult route the child's exit result through
            // ExitManager.
            startActivityForResult(intent, ExitManager.EXIT);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuManager.onCreateMenu(menu);
        // Returns true so the menu built by MenuManager is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuManager.onOptionsItemSelected(this, item);
        // MenuManager acts first, then super supplies the return value, which is false unless a
        // superclass handles the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ExitManager.finish(this, requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Overridden to call finish directly. The on-screen back button calls it too, so both
        // paths close the screen the same way.
        finish();
    }
}
