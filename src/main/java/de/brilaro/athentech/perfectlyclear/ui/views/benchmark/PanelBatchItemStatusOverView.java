/*
 * Builds a vertical results panel for a batch. In order, it holds a tiled background, a teaser
 * image, a thin highlight strip, a title, a gradient separator, a message line, a container for
 * per-item boxes and a close button. The constructor creates all fixed children. setBatchItems
 * later fills the container with one BevelPanelView per item, showing the file name, output name,
 * state and any failure message. The width is at least 320dp, and onMeasure caps it at 600dp.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.lib.collections.IdentityHashSet;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.widget.ViewHelper;

import java.io.File;
import java.util.List;

public class PanelBatchItemStatusOverView extends LinearLayout {
    private TeaserImageView mTeaserImageView;
    private Customization.ConfigViewBenchmark mConfig;
    private int mMaxWidth;
    private TextView mContent;
    private LinearLayout mSingleResults;
    private Button mBtnClose;
    public PanelBatchItemStatusOverView(Context context, Customization.ConfigViewBenchmark config) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mConfig = config;
        // 600dp in pixels, used by onMeasure as the width cap.
        mMaxWidth = ViewHelper.dipToPix(context, 600);
        setMinimumWidth(ViewHelper.dipToPix(context, 320));

        // Decodes the configured background resource and repeats it in both directions instead of
        // stretching it.
        BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), config.drawableResBackground));
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        setBackgroundDrawable(bd);

        mTeaserImageView = new TeaserImageView(context, config.drawableResWOWTeaser, config.drawableResTeaserShadow, config.colorWOWTeaserFill);
        // The teaser fills the width at a fixed height of 70dp.
        addView(mTeaserImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.dipToPix(context, 70)));

        View edgeEffect = new View(context);
        // A 2dp strip under the teaser, with a top-to-bottom gradient between two colors.
        GradientDrawable edgeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x33FFFFFF, 0x11666666});
        edgeEffect.setBackgroundDrawable(edgeDrawable);
        addView(edgeEffect, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.dipToPix(context, 2)));

        TextView title = new TextView(context);
        title.setText(Android.getRString(this,RWrapper.string.athentech_view_benchmark_wowtitle));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(config.colorTitleText);
        title.setTextSize(26);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewHelper.dipToPix(context, 8);
        lp.bottomMargin = lp.topMargin;
        addView(title, lp);


        // A 4dp separator with a three-stop vertical gradient, placed 8dp above the message text.
        GradientDrawable tbsep = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x11000000, 0x33000000, 0x33FFFFFF});
        View sep = new View(context);
        sep.setBackgroundDrawable(tbsep);
        LinearLayout.LayoutParams llpsep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.dipToPix(context, 4));
        llpsep.bottomMargin = ViewHelper.dipToPix(context, 8);
        addView(sep, llpsep);

        mContent = new TextView(context);
        // Default text, which setMessage replaces.
        mContent.setText(Android.getRString(this, RWrapper.string.athentech_view_export_overview));
        mContent.setGravity(Gravity.CENTER_HORIZONTAL);
        mContent.setTextColor(config.colorTitleText);
        mContent.setPadding(ViewHelper.dipToPix(context, 8), 0, ViewHelper.dipToPix(context, 8), 0);
        mContent.setTextSize(22);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = ViewHelper.dipToPix(context, 8);
        lp1.bottomMargin = lp1.topMargin;
        addView(mContent, lp1);

        // An empty container that setBatchItems fills, sitting between the message and the close
        // button.
        mSingleResults = new LinearLayout(getContext());
        mSingleResults.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = ViewHelper.dipToPix(context, 8);
        lp2.bottomMargin = lp2.topMargin;
        addView(mSingleResults,lp2);

        mBtnClose = new Button(context);
        // The label is a fixed string, not a resource. Its listener is attached later through
        // setCloseOnClickListener.
        mBtnClose.setText("Close");

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.bottomMargin = ViewHelper.dipToPix(context, 8);
        addView(mBtnClose, llp);
    }

    /**
     * Each call appends new boxes to mSingleResults without removing earlier ones. The list is
     * first copied into an IdentityHashSet and the boxes are built from that set, so the set
     * decides which items appear and in what order.
     */
    public void setBatchItems(List<ImageProcessorBatchHandler.BatchItem>bitems){
        IdentityHashSet<ImageProcessorBatchHandler.BatchItem> items = new IdentityHashSet<ImageProcessorBatchHandler.BatchItem>();
        for (ImageProcessorBatchHandler.BatchItem item : bitems){
            items.add(item);
        }

        for (ImageProcessorBatchHandler.BatchItem item : items){
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
          // Each item gets a bevel frame captioned Image. The frame's padding places the inner
          // column inside its outline.
          BevelPanelView bevel = new BevelPanelView(getContext());
            bevel.addView(ll);
            bevel.setCaption("Image");
            bevel.setBevelColor(mConfig.colorBevelResult);
            bevel.setCaptionColor(mConfig.colorBevelResultCaption);
            mSingleResults.addView(bevel,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView caption = new TextView(getContext());
            TextView desc = new TextView(getContext());
            TextView fail = new TextView(getContext());
            // setTextSize takes sp, so the size scales with density once.
            caption.setTextSize(12);
            desc.setTextSize(10);
            fail.setTextSize(10);

            ll.addView(caption,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.addView(desc,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The failure line is added only when a cause exists. A cause with a null message
            // shows as Cause: null through string concatenation.
            if (item.getStatus().getFailCause() != null){
                fail.setText("Cause: "+item.getStatus().getFailCause().getMessage());
                ll.addView(fail,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Keeps only the last path segment, so /sdcard/DCIM/a.jpg shows as a.jpg.
            caption.setText(new File(item.getInputFilename()).getName());
            // The output name is shown in full, with the state on its own line below it.
            desc.setText("Save as: "+item.getOutputFilename()+"\nStatus: "+item.getStatus().getState());
        }
    }
    public void setMessage(String msg){
        mContent.setText(msg);
    }
    public void setCloseOnClickListener(View.OnClickListener listener){
        mBtnClose.setOnClickListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the same cap as BevelPanelView: it measures once, and measures again with a fixed
        // width only when the result is wider than 600dp.
        if (getMeasuredWidth()>mMaxWidth){
            int wspec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY);
            super.onMeasure(wspec, heightMeasureSpec);
        }
    }
}
