// Stand-in for the Youmi SDK's AdView: a plain text view in the given colours marking where the ad
// would show. It fetches nothing.
package net.youmi.android;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, int backgroundColor, int textColor, int alpha) {
        super(context);
        setBackgroundColor(backgroundColor);
        setTextColor(textColor);
        setText("Youmi");
    }
}
