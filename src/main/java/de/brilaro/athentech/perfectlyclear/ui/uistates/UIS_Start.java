/*
 * Start screen with two entry points. Open photo moves forward to UIS_AlbumsPhotos. Open camera
 * registers a camera-result callback and then requests the camera intent. When a photo arrives, it
 * is wrapped in a MediaStoreImageInfo, added to the shared image adapter, and opened in a new
 * UIS_EditCorrection whose editImages is called at once. Every forward switch first disables the
 * start view's sliding row. Screens not recognised as tablet size are locked to portrait.
 */
package de.brilaro.athentech.perfectlyclear.ui.uistates;

import android.content.pm.ActivityInfo;
import android.view.View;

import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.intents.CameraIntent;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewStart;
import de.brilaro.lib.ui.states.BasicUserInterfaceState;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.widget.ViewHelper;

import java.io.File;
import java.util.ArrayList;

public class UIS_Start extends BasicUserInterfaceState<UIController, Customization> {

    private ViewStart mViewStart;

    public UIS_Start(UIController controller, String actionName) throws SwitchingException {
        super(controller, actionName);

        mViewStart = new ViewStart(controller.getActivity(), mController.getCustomization()
                .getConfigStart());
        mViewStart.setListenerOpenPhoto(new View.OnClickListener() {
            public void onClick(View v) {
                // No top bar is passed, so the albums state builds its own.
                setGoingForward(new OnSwitchState() {
                    public void switchState() throws SwitchingException {
                        new UIS_AlbumsPhotos(mController,
                                "user has pressed open photo", null);
                    }
                });
            }
        });
        mViewStart.setListenerOpenCamera(new View.OnClickListener() {
            public void onClick(View v) {
                mController.logActionAndNextState("user has pressed open camera",
                        "camera screen");
                // The result callback is registered before requestIntent, so it is in place when
                // the camera answers.
                mController
                        .getActivity()
                        .getCameraIntent()
                        .setOnCameraResultCallback(new CameraIntent.OnCameraResultCallback() {

                            @Override
                            public void onCameraResult(final File f) {
                                setGoingForward(new OnSwitchState() {
                                    public void switchState() throws SwitchingException {
                                        // Only the switch to the edit screen runs without
                                        // animation.
                                        disableAnimForNextStateSwitch();
                                        // Only the absolute path is filled in; the other fields
                                        // get -1 or null.
                                        MediaStoreImageInfo tmp = new MediaStoreImageInfo(-1, null,
                                                null, -1l, f.getAbsolutePath());
                                        ArrayList<MediaStoreImageInfo> files = new ArrayList<MediaStoreImageInfo>(
                                                1);
                                        files.add(tmp);
                                        // The photo also goes into the shared adapter, so it
                                        // appears among the controller's images.
                                        mController.getAdapterImageContainer()
                                                .addImageToList(tmp);
                                        mController.logActionAndNextState(
                                                "user has took an image with camera",
                                                "camera screen");
                                        // The callback is cleared so a later camera result cannot
                                        // reuse this state's handler.
                                        mController.getActivity()
                                                .getCameraIntent()
                                                .setOnCameraResultCallback(null);
                                        UIS_EditCorrection ec = new UIS_EditCorrection(
                                                mController,
                                                "correcting camera photo", null, files, 0);
                                        // editImages is called right after construction, so the
                                        // camera photo goes straight into editing.
                                        ec.editImages();
                                    }
                                });
                            }
                        });
                mController.getActivity().getCameraIntent().requestIntent();
            }
        });
        addView(mViewStart);

        Log.d(getClass(), "TIMED UIS_START");
    }

    @Override
    protected void setGoingForward(OnSwitchState onSwitch) {
        mViewStart.disableSlidingRow();
        super.setGoingForward(onSwitch);
    }

    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int W = mController.getWidth();
        final int H = mController.getHeight();

        mViewStart.layout(0, 0, W, H);

        Log.d(getClass(), "TIMED onLayout");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewStart.measure(widthMeasureSpec, heightMeasureSpec);

        Log.d(getClass(), "TIMED onMeasure");
    }

    public String getName() {
        return "Start Screen";
    }

    @Override
    protected void release() {
    }

    @Override
    public int getScreenOrientation() {
        // Tablet-size screens keep the orientation the base class reports; all others are forced
        // to portrait.
        return ViewHelper.isScreenTabletSize(mContext) ? super.getScreenOrientation()
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void releasePriorStateChange() {

    }

}
