/*
 * Progress bar inflated from layout XML and switched to indeterminate spinning after its
 * attributes are applied.
 */
package com.valvanix.myapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载中的转圈提示
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
