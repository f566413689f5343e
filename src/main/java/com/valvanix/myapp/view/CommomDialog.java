/*
 * Confirmation dialog whose message and listener come from the constructor and whose title and
 * button labels come from chained setters. onCreate copies these into the layout once, so the
 * setters must run before the dialog is first shown. An empty or null label keeps the layout's own
 * text. Both buttons report to one listener with a confirm flag.
 */
package com.valvanix.myapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvanix.myapp.R;

/**
 * 通用确认对话框
 */
public class CommomDialog extends Dialog implements View.OnClickListener {
    private String content;
    private String title;
    private String positiveName;
    private String negativeName;
    private OnCloseListener listener;

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommomDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public CommomDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // Touching outside cannot close the dialog, so the answer comes from a button or the back
        // key.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.content)).setText(content);
        TextView titleTxt = findViewById(R.id.title);
        TextView submitTxt = findViewById(R.id.submit);
        TextView cancelTxt = findViewById(R.id.cancel);
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
        }
        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
        submitTxt.setOnClickListener(this);
        cancelTxt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // confirm is true only for the submit view. The dialog never dismisses itself, so the
            // listener must call dismiss.
            listener.onClick(this, v.getId() == R.id.submit);
        }
    }
}
