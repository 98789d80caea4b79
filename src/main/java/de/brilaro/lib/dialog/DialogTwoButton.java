/*
 * Provides a balloon dialog with a message above two side-by-side buttons. The base constructor
 * calls createContent, which builds these views and keeps them in fields, and init then turns off
 * cancelling on outside taps. The setters write to the views created there, so they work only
 * after construction has finished.
 */
package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.lib.widget.ViewHelper;

public class DialogTwoButton extends DialogSpeechBalloon {

    private TextView     mTvMsg;
    private Button       mBtnLeft;
    private Button       mBtnRight;
    private LinearLayout mLLRoot;
    final Handler mHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            // The message's arg1 is read but not used for anything else.
            int arg1 = msg.arg1;
        }
    };

    public DialogTwoButton(Context context) {
        super(context);
        init(context);
    }

    public DialogTwoButton(Context context, Rect target) {
        super(context, target);
        init(context);
    }

    public DialogTwoButton(Context context, View targetView) {
        super(context, targetView);
        init(context);
    }

    public DialogTwoButton(Context context, View targetView, DialogSpeechBallonConfig config) {
        super(context, targetView, config);
        init(context);
    }

    private void init(Context context) {
        // Runs after the base init enabled cancel-on-outside, so it removes that listener and taps
        // outside the balloon do nothing.
        setCanceledOnClickOutside(false);
    }

    @Override
    public void setCanceledOnClickOutside(boolean cancel) {
        super.setCanceledOnClickOutside(cancel);
    }

    @Override
    public View createContent(Context context) {
        mLLRoot = new LinearLayout(context);
        mLLRoot.setOrientation(LinearLayout.VERTICAL);
        mLLRoot.setGravity(Gravity.CENTER);

        // add the textview
        mTvMsg = new TextView(context);
        // Default text shown until setMessage replaces it.
        mTvMsg.setText("Hier kommt der text ...");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewHelper.dipToPix(context, 10);
        params.rightMargin = params.leftMargin;
        // All three margins end up at 10dp; these same params are reused for the button bar below.
        params.bottomMargin = params.rightMargin;
        mLLRoot.addView(mTvMsg, params);

        // add the buttons
        LinearLayout btnBar = new LinearLayout(getContext());
        btnBar.setOrientation(LinearLayout.HORIZONTAL);
        // With a weight sum of 1 and a weight of 0.5 each, the two buttons split the bar evenly,
        // and their 4dp inner margins leave an 8dp gap between them.
        btnBar.setWeightSum(1);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        llp.rightMargin = ViewHelper.dipToPix(getContext(), 4);
        mBtnLeft = new Button(getContext());
        btnBar.addView(mBtnLeft, llp);
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        llp1.leftMargin = ViewHelper.dipToPix(getContext(), 4);
        mBtnRight = new Button(getContext());
        btnBar.addView(mBtnRight, llp1);
        mLLRoot.addView(btnBar, params);

        return mLLRoot;
    }

    public void setLeftButtonOnClickListener(View.OnClickListener cb) {
        mBtnLeft.setOnClickListener(cb);
    }

    public void setRightButtonOnClickListener(View.OnClickListener cb) {
        mBtnRight.setOnClickListener(cb);
    }

    public void setLeftButtonText(String t) {
        mBtnLeft.setText(t);
    }

    public void setRightButtonText(String t) {
        mBtnRight.setText(t);
    }

    public void setMessage(CharSequence msg) {
        // mTvMsg is assigned in createContent during construction, so this can be called on any
        // fully built instance.
        mTvMsg.setText(msg);
    }
}
