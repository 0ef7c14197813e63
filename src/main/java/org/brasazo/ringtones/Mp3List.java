/*
 * Shows the songs of one category, reading id, type and title from the launching intent and
 * fetching pages through getSongList on the shared IMp3 client. Each reply arrives as a Message
 * whose bundle holds the rows under "list". Those rows are appended to a MutableAdapter and the
 * row count is reported to updateComplete. Rows show the "sname" and "singer" values with the
 * download button hidden, and both click-listener hooks return null here. saveFile copies tempfile
 * into the music folder under the same name.
 */
package org.brasazo.ringtones;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class Mp3List extends BaseList {
    private int id;
    private String type;

    public IMp3 mp3Client = Mp3Factory.getMp3Client();

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        type = intent.getStringExtra("type");
        String title = intent.getStringExtra("title");
        viewTitle.setText(title);
        // Installs this screen's errorEvent on the one shared client, replacing whatever handler
        // an earlier screen set.
        Mp3Factory.setErrorEvent(errorEvent);
        initList();
    }

    @Override
    protected OnClickListener getPreviewClickListener(int position) {
        return null;
    }

    @Override
    protected OnClickListener getDownloadClickListener(int position) {
        return null;
    }

    /**
     * Binds one row: the title from "sname", the artist from "singer", and the preview listener
     * from the hook. With the null returned here, tapping preview does nothing. The download
     * button is always hidden.
     */
    protected final MutableAdapter.OnGetViewListener onGetViewListener = new MutableAdapter.OnGetViewListener() {
        @Override
        public void onGetView(int position, HashMap<String, Object> item, View view, ViewGroup parent) {
            String title = (String) item.get("sname");
            String artist = (String) item.get("singer");
            LinearLayout layout = (LinearLayout) view;
            TextView titleLabel = (TextView) layout.findViewById(R.id.title);
            TextView artistLabel = (TextView) layout.findViewById(R.id.artist);
            Button previewButton = (Button) layout.findViewById(R.id.button_preview);
            Button downloadButton = (Button) layout.findViewById(R.id.button_download);
            titleLabel.setText(title);
            artistLabel.setText(artist);
            previewButton.setOnClickListener(getPreviewClickListener(position));
            downloadButton.setVisibility(View.GONE);
        }
    };

    /**
     * The footer is attached before setAdapter. The adapter receives a new empty list, which then
     * grows only through addItems.
     */
    protected void initList() {
        progressBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        list.addFooterView(loadingView, null, false);
        ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
        listItemAdapter = new MutableAdapter(this, listItems, R.layout.ring_list_item, onGetViewListener);
        list.setAdapter(listItemAdapter);
        updateList();
    }

    @Override
    protected void updateList() {
        // Uses App.lang at the time of each call, together with the page kept by BaseList.
        mp3Client.getSongList(id, page, App.lang, type, getListCallback);
    }

    @Override
    protected void updateListCallback(Message msg) {
        // The Serializable is cast without a check, so the sender must put an ArrayList of HashMap
        // rows under "list".
        ArrayList<HashMap<String, Object>> musicList = (ArrayList<HashMap<String, Object>>) msg.getData()
                .getSerializable("list");
        int count = musicList.size();
        listItemAdapter.addItems(musicList);
        // Passes the number of rows in this page only, not the list's total size.
        updateComplete(count);
    }

    @Override
    protected File saveFile() throws FileNotFoundException, IOException {
        // The target path is getMusicPath(null) plus tempfile's name. FileOutputStream truncates
        // any existing file of that name.
        File file = new File(getMusicPath(null) + File.separator + tempfile.getName());
        FileChannel source = new FileInputStream(tempfile).getChannel();
        // The nested finally blocks close the destination channel and then the source channel, and
        // the source is closed even if opening the destination throws.
        try {
            FileChannel dest = new FileOutputStream(file).getChannel();
            try {
                // transferFrom may copy fewer bytes than asked in one call.
                dest.transferFrom(source, 0, source.size());
            } finally {
                dest.close();
            }
        } finally {
            source.close();
        }
        return file;
    }
}
