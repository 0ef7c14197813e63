// Stand-in for the AdMob SDK's AdView: a plain text view marking where the ad would show. It
// fetches nothing.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("AdMob");
    }

    public void setPrimaryTextColor(int color) {
        setTextColor(color);
    }

    public void setSecondaryTextColor(int color) {
    }

    public void setKeywords(String keywords) {
    }

    public void setRequestInterval(int seconds) {
    }
}
