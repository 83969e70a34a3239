/*
 * Video view whose measured size follows the layout's measure specs rather than the video's own
 * dimensions.
 */
package com.obvonor.runintest;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class CustVideoView extends VideoView {

    private final String TAG = "CustVideoView";
    /**
     * These sizes are never assigned in this class, so they stay 0 and serve only as the fallback
     * for an unspecified spec.
     */
    private int mVideoHeight;
    private int mVideoWidth;

   public CustVideoView(Context context) {
        super(context);
    }

    public CustVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Measures from the given specs instead of the video's aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i(TAG, "onMeasure, widthMeasureSpec=" + widthMeasureSpec + ", heightMeasureSpec="
                + heightMeasureSpec);

        // getDefaultSize returns the spec's size for EXACTLY or AT_MOST, e.g. 1080, and the 0
        // fallback for UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        Log.i(TAG, "onMeasure, width=" + width + ", height=" + height);
        setMeasuredDimension(width, height);
    }

}
