// Stand-in for the WiYun SDK's AdView: a plain text view marking where the ad would show. It
// fetches nothing.
package com.wiyun.ad;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("WiYun");
    }

    public void setResId(String resId) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void requestAd() {
    }
}
