/*
 * Vertical stack of three rows for red, green and blue, each a label plus a SeekBar from 0 to 255.
 * Any progress change reports all three current channel values to the listener. setColor moves the
 * bars to the channels of a packed color.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.brilaro.lib.RWrapper;

/**
 * A simple but effektive color picker widget with the fist degree of complexitity.
 */
public class ColorPickerSimple extends LinearLayout
{
    private final static int DEFAULT_WIDTH_TEXT_DIP = 60;
    private ColorPickerListener m_listener;
    private SeekBar m_sbRed;
    private SeekBar m_sbGreen;
    private SeekBar m_sbBlue;

    public ColorPickerSimple(Context context)
    {
        super(context);
        initUI(context);
    }

    public void setListener(ColorPickerListener l)
    {
        m_listener = l;
    }

    /**
     * Returns a row whose child 0 is the label and child 1 is the SeekBar, and initUI relies on
     * that order to pull the bar back out. The label is 60 dip wide, right-aligned, with 6 dip of
     * right padding.
     */
    private LinearLayout createTextBar(Context ctx, int textResId)
    {
        final int textWidth = ViewHelper.dipToPix(ctx, DEFAULT_WIDTH_TEXT_DIP);
        LinearLayout ll = new LinearLayout(ctx);
        TextView tv = new TextView(ctx);
        tv.setText(ctx.getString(textResId));
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL );
        tv.setPadding(0, 0, ViewHelper.dipToPix(ctx, 6), 0);
        ll.addView(tv,new LayoutParams(textWidth,LayoutParams.MATCH_PARENT));
        
        SeekBar sb = new SeekBar(ctx);
        // 255 is the top of an 8-bit color channel, so progress maps directly to the channel
        // value.
        sb.setMax(255);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (m_listener != null)
                {
                    // Reads all three bars, not just the one that moved, so the listener always
                    // receives a full color.
                    m_listener.onColorChanged(m_sbRed.getProgress(), m_sbGreen.getProgress(), m_sbBlue.getProgress());
                }
            }
        });
        ll.addView(sb,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        return ll;
    }

    private void initUI(Context ctx)
    {
        setOrientation(VERTICAL);
        LinearLayout llRed = createTextBar(ctx,RWrapper.string.libwdy_colorpicker_red);
        m_sbRed = (SeekBar) llRed.getChildAt(1);
        addView(llRed,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        LinearLayout llGreen = createTextBar(ctx,RWrapper.string.libwdy_colorpicker_green);
        m_sbGreen = (SeekBar) llGreen.getChildAt(1);
        addView(llGreen,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        LinearLayout llBlue = createTextBar(ctx,RWrapper.string.libwdy_colorpicker_blue);
        m_sbBlue = (SeekBar) llBlue.getChildAt(1);
        addView(llBlue,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Each setProgress can fire the listener separately, so it may see up to three calls with
     * partly updated values. 0xFF336699 sets red 51, green 102 and blue 153, and alpha is ignored.
     */
    public void setColor(int color)
    {
        m_sbRed.setProgress(Color.red(color));
        m_sbGreen.setProgress(Color.green(color));
        m_sbBlue.setProgress(Color.blue(color));
    }

    public interface ColorPickerListener
    {
        void onColorChanged(int r, int g, int b);
    }
}
