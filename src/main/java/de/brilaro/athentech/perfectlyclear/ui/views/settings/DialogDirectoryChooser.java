/*
 * Wraps a ViewDirectoryChooser as the content of a speech-balloon dialog, capped at 640 dip in
 * each direction, and passes the button listeners and the chosen path through to it.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.settings;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import de.brilaro.lib.dialog.DialogSpeechBallonConfig;
import de.brilaro.lib.dialog.DialogSpeechBalloon;
import de.brilaro.lib.widget.ViewHelper;

import java.io.File;

/**
 * Appears a speech balloon in order to select a directory
 */
public class DialogDirectoryChooser extends DialogSpeechBalloon
{
    private ViewDirectoryChooser mChooser;

    public DialogDirectoryChooser(Context ctx, Rect pos, DialogSpeechBallonConfig c)
    {
        super(ctx, pos, c);
    }

    @Override
    public View createContent(Context context)
    {
        // The size caps are only stored on the chooser here and take effect in its onMeasure.
        mChooser = new ViewDirectoryChooser(context);
        mChooser.setMaxWidth(ViewHelper.dipToPix(context, 640));
        mChooser.setMaxHeight(ViewHelper.dipToPix(context, 640));
        return mChooser;
    }

    /**
     * Shortcut for events
     * 
     * @param cb
     */
    public void setListenerButtonSelect(View.OnClickListener cb)
    {
        // mChooser is assigned only in createContent, so this setter and the others need the
        // content to have been created first.
        mChooser.getButtonSelect().setOnClickListener(cb);
    }

    /**
     * Shortcut for events
     * 
     * @param cb
     */
    public void setListenerButtonCancel(View.OnClickListener cb)
    {
        mChooser.getButtonCancel().setOnClickListener(cb);
    }
    
    public File getCurrentPath()
    {
        return mChooser.getCurrentPath();
    }
}
