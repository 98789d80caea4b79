/*
 * Screen state that batch-encodes the given images, showing a BatchEncode view below a top bar.
 * When encoding finishes, the results go to the caller's EncodeResultCallback together with a
 * Runnable that leaves the screen the same way the back button does. Leaving shows an
 * indeterminate progress dialog and destroys the encoder on a separate thread. It then posts back
 * through the controller and switches backward to UIS_EditCorrection with the same images,
 * dismissing the dialog once that state is created.
 */
package de.brilaro.athentech.perfectlyclear.ui.uistates;

import android.view.View;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.encoder.BatchEncode;
import de.brilaro.lib.dialog.DialogProgress;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;
import de.brilaro.lib.ui.states.BasicUserInterfaceState;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.util.List;

public class UIS_BatchEncode extends BasicUserInterfaceState<UIController, Customization> {

    private ViewTopBar mViewTopBar;
    private BatchEncode mViewBatchEncode;
    private List<MediaStoreImageInfo> mImages;

    /**
     * after performs the same exit as the back button; the receiver decides when to run it.
     */
    public interface EncodeResultCallback {
        void finished(final List<ImageProcessorBatchHandler.BatchItem> resultList,
                final List<MediaStoreImageInfo> images, Runnable after);
    }

    public UIS_BatchEncode(UIController controller, final ImageProcessorBatchHandler.BatchHandlerOptions bps,
            String actionName, ViewTopBar viewTopBar, List<MediaStoreImageInfo> images,
            final EncodeResultCallback cb) throws SwitchingException {
        super(controller, actionName, viewTopBar);
        init(controller, bps, actionName, viewTopBar, images, cb);
    }

    private void init(UIController controller, final ImageProcessorBatchHandler.BatchHandlerOptions bps,
            String actionName, ViewTopBar viewTopBar, List<MediaStoreImageInfo> images,
            final EncodeResultCallback cb) {
        mImages = images;

        // A top bar passed in from the previous state is reused. Otherwise a new one is created
        // and added as a child of this state.
        if (viewTopBar != null) {
            mViewTopBar = viewTopBar;
        }
        else {
            mViewTopBar = new ViewTopBar(mController);
            addView(mViewTopBar);
        }
        mViewTopBar.setBtnRightVisible(false);
        mViewTopBar.setBtnLeftStyle(1);
        mViewTopBar.hideSettingsMenu();
        mViewTopBar.setListenerBtnLeft(new View.OnClickListener() {

            public void onClick(View v) {
                dispatchBackButtonClick();
            }
        });
        // The right button is hidden, so its listener is an empty placeholder.
        mViewTopBar.setListenerBtnRight(new View.OnClickListener() {

            public void onClick(View v) {

            }
        });

        mViewBatchEncode = new BatchEncode(mContext, bps,
                new BatchEncode.BatchEncodeResultCallback() {
                    public void finished(final List<ImageProcessorBatchHandler.BatchItem> resultList,
                            final List<MediaStoreImageInfo> images) {
                        cb.finished(resultList, images, new Runnable() {

                            public void run() {
                                dispatchBackButtonClick();
                            }
                        });
                    }
                });
        // Encoding starts before the view is added. Index 0 puts it ahead of the top bar in child
        // order.
        mViewBatchEncode.encodeBatch(images);
        addView(mViewBatchEncode, 0);
    }

    /**
     * destroy runs off the calling thread so the back click does not block while encoding stops.
     * after is handed to mController.post once destroy returns.
     */
    private void stopBatchEncode(final Runnable after) {

        final Thread t;

        t = new Thread(new Runnable() {

            public void run() {
                mViewBatchEncode.destroy();
                mController.post(after);
            }
        });

        t.start();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // The dialog stays up until the backward switch has built UIS_EditCorrection.
        final DialogProgress dlg = new DialogProgress(mContext);
        dlg.setIndeterminate(true);
        dlg.setMessage(mContext
                .getString(RWrapper.string.athentech_view_export_stopping_export));
        dlg.show();
        stopBatchEncode(new Runnable() {

            public void run() {
                setGoingBackward(new OnSwitchState() {

                    public void switchState() throws SwitchingException {
                        mViewTopBar.closeSettingsMenu();
                        new UIS_EditCorrection(mController,
                                "user has pressed back button", mViewTopBar, mImages, 0);
                        dlg.dismiss();
                    }
                });
            }
        });

        // Returning true marks the back press as handled.
        return true;
    }

    /**
     * The encode view starts at the top bar's solid height, not its measured height. For example,
     * with W 1080, H 1920 and solid height 150, it spans 0,150 to 1080,1920.
     */
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int W = mController.getWidth();
        final int H = mController.getHeight();

        mViewTopBar.layout(0, 0, W, mViewTopBar.getMeasuredHeight());

        mViewBatchEncode.layout(0, mViewTopBar.getSolidHeight(), W, H);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int W = View.MeasureSpec.getSize(widthMeasureSpec);
        final int H = View.MeasureSpec.getSize(heightMeasureSpec);

        mViewTopBar.measure(widthMeasureSpec, heightMeasureSpec);

        int wSpec = View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY);
        // Gives the encode view the exact height left under the solid part of the bar. For
        // example, 1920 minus 150 is 1770.
        int hSpec = View.MeasureSpec.makeMeasureSpec(H - mViewTopBar.getSolidHeight(),
                View.MeasureSpec.EXACTLY);
        mViewBatchEncode.measure(wSpec, hSpec);
    }

    public String getName() {
        return "BatchEncode Screen";
    }

    @Override
    protected void release() {
    }

    /**
     * Detaches this state's listeners from the top bar, which may be passed on to the next state,
     * so old clicks cannot reach this state.
     */
    @Override
    protected void releasePriorStateChange() {
        mViewTopBar.setListenerBtnLeft(null);
        mViewTopBar.setListenerBtnRight(null);
        mViewTopBar.setSettingsMenuListener(null);
    }

}
