/*
 * Holds the camera and correction settings as observable properties, restores them from key-value
 * storage when constructed and writes each one back whenever it is assigned. The constructor calls
 * load() before it attaches any listener, so restoring values neither saves them again nor
 * triggers side effects such as the cache re-initialisation or the HAL override update. Storage
 * keys are the prefix ID plus each property's name; enum settings are stored by ordinal and the
 * camera mode by class name. When a camera session is assigned, the stored flash mode, shutter
 * sound, scale and capture size are pushed into it, and listeners copy later session changes back,
 * so the stored values follow the live camera. Some setters also copy their value into the shared
 * batch processor options held by StateControl.
 */
package de.brilaro.athentech.perfectlyclear.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import de.brilaro.android.camera.CameraHALFactory;
import de.brilaro.android.camera.CameraPreset;
import de.brilaro.android.camera.CameraRestriction;
import de.brilaro.android.camera.HALVersionInformation;
import de.brilaro.android.camera.ICameraHAL;
import de.brilaro.android.camera.ICameraHAL.CameraCategory;
import de.brilaro.android.camera.ICameraHAL.CaptureMode;
import de.brilaro.android.camera.ICameraHAL.FlashMode;
import de.brilaro.android.camera.ICameraHAL.FocusMode;
import de.brilaro.android.camera.ICameraHAL.ISize;
import de.brilaro.android.camera.ICameraHAL.SizeImpl;
import de.brilaro.android.camera.ICameraSession;
import de.brilaro.android.camera.IDisplay;
import de.brilaro.android.camera.IDisplay.DisplayType;
import de.brilaro.android.camera.IDisplay.ScaleMode;
import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.io.Storage;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.android.misc.ip.processor.ImageProcessorBatchHandler.BatchHandlerOptions;
import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.GlobalConfig;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.StateControl;
import de.brilaro.athentech.perfectlyclear.androidCoreBackport.ServicePermissions.Feature;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Normal;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CamMode;
import de.brilaro.core.beans.property.AssignedListener;
import de.brilaro.core.beans.property.DataChangedListener;
import de.brilaro.core.beans.property.ObjectProperty;
import de.brilaro.core.beans.property.ObjectPropertyExtended;
import de.brilaro.core.beans.property.ObservableValue;
import de.brilaro.core.beans.property.Property;
import de.brilaro.core.beans.property.PropertyExtended;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

/**
 * Every session access goes through getCamSession, which hides the session while the camera
 * permission is not granted. Camera presets are cached in mCameraPresets after the first
 * successful lookup.
 */
public class C_Settings {
    /**
     * Persists any String property under ID plus the property's name, e.g.
     * "UtilsStorageCSettings7ImageExportLocation". One instance can serve several properties
     * because the key comes from the observable that fired, not from the listener.
     */
    public class StringSaver implements AssignedListener<String> {
        @Override
        public void assigned(final ObservableValue<? extends String> observable,
                             final String oldValue,
                             final String newValue) {
            UtilsStorage.setStringValue(mContext, newValue, ID + observable.getName());
        }
    }

    /**
     * Integer counterpart of StringSaver; the shared instance keys each write by the name of the
     * property that was assigned.
     */
    public class IntegerSaver implements AssignedListener<Integer> {
        @Override
        public void assigned(final ObservableValue<? extends Integer> observable,
                             final Integer oldValue,
                             final Integer newValue) {
            UtilsStorage.setIntValue(mContext, newValue, ID + observable.getName());
        }
    }

    /**
     * Boolean counterpart of StringSaver. Renaming a property's name string changes its key, so a
     * value saved under the old name is no longer read back by loadBoolean.
     */
    public class BooleanSaver implements AssignedListener<Boolean> {
        @Override
        public void assigned(final ObservableValue<? extends Boolean> observable,
                             final Boolean oldValue,
                             final Boolean newValue) {
            UtilsStorage.setBooleanValue(mContext, newValue, ID + observable.getName());
        }
    }

    /**
     * Evaluated once when the class loads and used as the default of mLeftHandMode, so devices
     * matched by this Devices product-line check start with left-hand mode on until a stored value
     * overrides it.
     */
    private static final boolean USE_LEFT_HAND_MODE_AS_DEFALUT = Devices.ProductLine.Kindle.containsCurrentDevice();

    /**
     * Prefix of every per-property storage key; it evaluates to "UtilsStorageCSettings7". Changing
     * it leaves all values saved under the old prefix unread, so load() falls back to the field
     * defaults.
     */
    public static String ID = "UtilsStorageCSettings" + 7;

    /**
     * A separate key without the ID prefix, which setCameraImageSaveLocation writes in addition to
     * the property's own prefixed key.
     */
    public static final String GLOBAL_PC_CAMERA_FOLDER_ID = "GLOBAL_PC_CAMERA_FOLDER";

    /**
     * Equals the name of mEnableSaveGPSLocation, so ID plus this constant is the key under which
     * BooleanSaver stores the GPS setting.
     */
    public final static String ID_GPS_SAVE_LOC = "mEnableSaveGPSLocation";

    /**
     * Both names depend on the build flavor reported by GlobalConfig; the folder name feeds every
     * default path below.
     */
    public static final String DEFAULT_FOLDER_NAME = GlobalConfig.isCeweFlavor() ? "cewe_optimize" : "PerfectlyClear";
    public static final String DEFAULT_PICTURE_PREFIX_NAME = GlobalConfig.isCeweFlavor() ? "co" : "PC";

    /**
     * Resolves once, when the class loads, to <external storage>/DCIM/<folder name>.
     */
    public static final String PERFACTLY_CLEAR_DEFAULT_PATH = Environment.getExternalStorageDirectory() + File.separator
                              + "DCIM" + File.separator
                              + DEFAULT_FOLDER_NAME;

    /**
     * Appends "_Camera" to the folder name itself rather than adding a subfolder, and ends with a
     * separator, e.g. .../DCIM/<folder name>_Camera/.
     */
    public final static String CAM_PATH = PERFACTLY_CLEAR_DEFAULT_PATH
                                          + "_Camera" + File.separator;

    private final static String CORRECTION_PATH = PERFACTLY_CLEAR_DEFAULT_PATH;
    /**
     * Backed-up originals go into the subfolder "backupOriginal" of the default folder; this path
     * also ends with a separator.
     */
    private final static String BACKUP_PATH = PERFACTLY_CLEAR_DEFAULT_PATH + File.separator
                                              + "backupOriginal" + File.separator;

    private UIController mController;
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Filled lazily by getCaptureSizes, getCountOfCameras or getCurrentResolution through a
     * temporary HAL. It stays null after a failed lookup, so the next of those calls tries again.
     */
    private List<CameraPreset> mCameraPresets = null;

    /**
     * Assigning this property runs the session listener set up in the constructor, which pushes
     * the stored settings into the new session.
     */
    private final ObjectProperty<ICameraSession> mCamSession = new ObjectProperty<ICameraSession>(this,
                                                                                                  "camera session",
                                                                                                  null);
    /**
     * Changed in place by setGridModeEnabled, which then calls notifyDataChanged; that
     * data-changed event, not an assignment, is what persists the list.
     */
    private final ObjectPropertyExtended<ArrayList<GridMode>, Void> mEnabledGridModes = new ObjectPropertyExtended<ArrayList<GridMode>, Void>(this,
                                                                                                                                              "enabled grid modes",
                                                                                                                                              new ArrayList<GridMode>());

    private final ObjectProperty<TimerMode> mSelectedTimerMode = new ObjectProperty<TimerMode>(this,
                                                                                               "selected TimerMode",
                                                                                               TimerMode.Off);
    private ObjectProperty<FlashMode> mSelectedFlashMode = new ObjectProperty<FlashMode>(this,
                                                                                         "selected FlashMode",
                                                                                         FlashMode.AUTO);
    private ObjectProperty<DisplayType> mSelectedDisplayType = new ObjectProperty<DisplayType>(this,
                                                                                               "selected DisplayType",
                                                                                               DisplayType.HARDWARE);
    private ObjectProperty<ScaleMode> mSelectedDisplayScale = new ObjectProperty<ScaleMode>(this,
                                                                                            "selected DisplayScale",
                                                                                            ScaleMode.ZOOM);

    private ObjectProperty<CameraVolumeButton> mCameraVolumeButton = new ObjectProperty<CameraVolumeButton>(this,
                                                                                                            "selected CameraVolumeButton",
                                                                                                            CameraVolumeButton.NOTHING);


    private final ObjectProperty<Boolean> mEnabledShowFaceFeatures = new ObjectProperty<Boolean>(this,
                                                                                                 "show face features",
                                                                                                 true);
    private final ObjectProperty<Boolean> mEnabledMotionMode = new ObjectProperty<Boolean>(this,
                                                                                           "enable motionMode",
                                                                                           false);
    private final ObjectProperty<Boolean> mEnabledVibration = new ObjectProperty<Boolean>(this,
                                                                                          "enable vibration",
                                                                                          false);
    private final ObjectProperty<Boolean> mIsReplaceOriginalPhotos = new ObjectProperty<Boolean>(this,
                                                                                                 "ReplaceOriginalPhotos",
                                                                                                 false);
    private final ObjectProperty<Boolean> mIsBackupOriginalPhotos = new ObjectProperty<Boolean>(this,
                                                                                                "BackupOriginalPhotos",
                                                                                                true);
    private final ObjectProperty<Boolean> mHDRSaveExposureImages = new ObjectProperty<Boolean>(this,
                                                                                               "mHDRSaveExposureImages",
                                                                                               false);
    private final ObjectProperty<Boolean> mStartUISCamera = new ObjectProperty<Boolean>(this,
                                                                                        "mStartUISCamera",
                                                                                        false);
    private final ObjectProperty<Boolean> mIsShutterSound = new ObjectProperty<Boolean>(this,
                                                                                        "mIsShutterSound",
                                                                                        true);
    private final ObjectProperty<Boolean> mUsePerformanceMetrics = new ObjectProperty<Boolean>(this,
                                                                                               "mUsePerformanceMetrics",
                                                                                               false);
    private final ObjectProperty<Boolean> mEnableSaveGPSLocation = new ObjectProperty<Boolean>(this,
                                                                                               "mEnableSaveGPSLocation",
                                                                                               false);

    private final ObjectProperty<Boolean> mLeftHandMode = new ObjectProperty<Boolean>(this,
                                                                                      "left hand mode for trigger button",
                                                                                      Boolean.valueOf(USE_LEFT_HAND_MODE_AS_DEFALUT));
    private final ObjectProperty<Boolean> mACDOnWlanOnly = new ObjectProperty<Boolean>(this,
                                                                                       "ACD on wlan only",
                                                                                       false);


    /**
     * The default export folder is the default folder itself, without a subfolder.
     */
    private final ObjectProperty<String> mImageExportLocation = new ObjectProperty<String>(this,
                                                                                            "ImageExportLocation",
                                                                                            CORRECTION_PATH);

    private final ObjectProperty<String> mCameraImageSaveLocation = new ObjectProperty<String>(this,
                                                                                               "mCameraImageSaveLocation",
                                                                                               CAM_PATH);

    private final ObjectProperty<String> mImageBackupSaveLocation = new ObjectProperty<String>(this,
                                                                                               "mImageBackupSaveLocation",
                                                                                               BACKUP_PATH);


    /**
     * Stored as a class name and rebuilt with Class.forName in load(), so renaming or moving a
     * mode class resets the selection to C_CM_Normal.
     */
    private final ObjectProperty<Class<? extends C_CamMode>> mSelectedCamMode = new ObjectProperty<Class<? extends C_CamMode>>(this,
                                                                                                                                "selectedCamMode",
                                                                                                                                C_CM_Normal.class);

    private final ObjectProperty<Integer> mShootMode = new ObjectProperty<Integer>(this,
                                                                                   "mShootMode",
                                                                                   0);
    /**
     * Assigning a different value starts a background cache re-initialisation; the initial 1f is
     * only used when nothing is stored.
     */
    private final ObjectProperty<Float> mCacheQuota = new ObjectProperty<Float>(this,
                                                                                "mCacheQuota",
                                                                                1f);
    /**
     * Index into the capture size list of the back camera preset, as shown in the size spinner; 0
     * selects the first size. mCameraSizeFront is the same for the front camera.
     */
    private final ObjectProperty<Integer> mCameraSizeBack = new ObjectProperty<Integer>(this,
                                                                                        "mCameraSizeBack",
                                                                                        0);

    private final ObjectProperty<Integer> mCameraSizeFront = new ObjectProperty<Integer>(this,
                                                                                         "mCameraSizeFront",
                                                                                         0);

    /**
     * The HAL2 default is replaced in load() by the stored ordinal or, when nothing is stored, by
     * the detected HAL version.
     */
    private final ObjectProperty<CameraHALFactory.HALVersion> mOverridenHalVersion = new ObjectProperty<>(this,
                                                                                                          "mOverridenHalVersion",
                                                                                                          CameraHALFactory.HALVersion.HAL2);

    /**
     * Modes removed from what getSupportedFocusModes and getSupportedFlashModes report; filled
     * once in the constructor.
     */
    private CameraRestriction mCameraRestriction;


    /**
     * Stored by ordinal, so new constants must only be appended. The order is not by duration:
     * TIMER_5 has ordinal 3, after TIMER_10 at ordinal 2.
     */
    public enum TimerMode {
        Off, TIMER_2, TIMER_10, TIMER_5, TIMER_15, TIMER_20
    }

    /**
     * Stored by ordinal, one digit per mode, in the grid string. load() parses single characters,
     * so ordinals must stay below ten for a mode to be restored.
     */
    public enum GridMode {
        RULE_OF_THIRDS, SQUERE, GOLDEN_MEAN, HORIZON
    }

    /**
     * Stored by ordinal like the other enum settings, so reordering constants changes what a saved
     * value means.
     */
    public enum CameraVolumeButton {
        NOTHING, TAKE_PHOTO, ZOOM
    }

    /**
     * The controller supplies the Context used for storage, system services and permission checks,
     * and later the activity and the future handling needed when the cache quota changes.
     */
    public C_Settings(final UIController controller) {
        mController = controller;
        mContext = controller.getContext();

        // load() runs before any saver is attached, so restored values are not written back. An
        // exception inside it is dropped and every property not yet reached keeps its field
        // default; for example, a stored ordinal outside an enum's range stops loading at that
        // property.
        try {
            load();
        } catch (Exception e) {
        }

        // Fetched here for isSystemSoundEnabled; load() does not set this field.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        // Fixed and extended-depth focus, and the red-eye and torch flash modes, are left out of
        // the mode lists offered by this class.
        mCameraRestriction = new CameraRestriction();
        mCameraRestriction.addRestriction(FocusMode.FIXED);
        mCameraRestriction.addRestriction(FocusMode.EDOF);
        mCameraRestriction.addRestriction(FlashMode.REDEYE);
        mCameraRestriction.addRestriction(FlashMode.TORCH);

        // saves

        BooleanSaver bSaver = new BooleanSaver();
        // These twelve Boolean properties are the same ones that loadBoolean restores in load().
        mEnabledShowFaceFeatures.addListener(bSaver);
        mEnabledMotionMode.addListener(bSaver);
        mEnabledVibration.addListener(bSaver);
        mIsReplaceOriginalPhotos.addListener(bSaver);
        mIsBackupOriginalPhotos.addListener(bSaver);
        mHDRSaveExposureImages.addListener(bSaver);
        mStartUISCamera.addListener(bSaver);
        mIsShutterSound.addListener(bSaver);
        mUsePerformanceMetrics.addListener(bSaver);
        mEnableSaveGPSLocation.addListener(bSaver);
        mLeftHandMode.addListener(bSaver);
        mACDOnWlanOnly.addListener(bSaver);

        // The backup location is not in this group; it has its own listener below, which also
        // updates the batch options.
        StringSaver sSaver = new StringSaver();
        mImageExportLocation.addListener(sSaver);
        mCameraImageSaveLocation.addListener(sSaver);

        // mCacheQuota is a Float and is saved by its own listener further down.
        IntegerSaver iSaver = new IntegerSaver();
        mShootMode.addListener(iSaver);
        mCameraSizeBack.addListener(iSaver);
        mCameraSizeFront.addListener(iSaver);

        // Persists the backup folder and copies it into the batch processor options, so assigning
        // the property directly, without setImageBackupSaveLocation, still reaches batch
        // processing.
        mImageBackupSaveLocation.addListener(new AssignedListener<String>() {
            @Override
            public void assigned(final ObservableValue<? extends String> observable,
                                 final String oldValue,
                                 final String newValue) {
                UtilsStorage.setStringValue(mContext, newValue,
                                            ID + mImageBackupSaveLocation.getName());
                // The options are fetched, changed and set back as a whole through StateControl.
                final BatchHandlerOptions bho = StateControl.getBatchProcessorSettings();
                bho.imageBackupFolder = newValue;
                StateControl.setBatchProcessorSettings(bho);
            }
        });

        // Enum settings are saved as their ordinal; load() turns the ordinal back into a constant
        // through values().
        mSelectedTimerMode.addListener(new AssignedListener<TimerMode>() {
            @Override
            public void assigned(final ObservableValue<? extends TimerMode> observable,
                                 final TimerMode oldValue,
                                 final TimerMode newValue) {
                UtilsStorage.setIntValue(mContext, newValue.ordinal(),
                                         ID + mSelectedTimerMode.getName());
            }
        });

        mSelectedFlashMode.addListener(new AssignedListener<FlashMode>() {
            @Override
            public void assigned(final ObservableValue<? extends FlashMode> observable,
                                 final FlashMode oldValue,
                                 final FlashMode newValue) {
                UtilsStorage.setIntValue(mContext, newValue.ordinal(),
                                         ID + mSelectedFlashMode.getName());
            }
        });

        mSelectedDisplayType.addListener(new AssignedListener<DisplayType>() {
            @Override
            public void assigned(final ObservableValue<? extends DisplayType> observable,
                                 final DisplayType oldValue,
                                 final DisplayType newValue) {
                UtilsStorage.setIntValue(mContext, newValue.ordinal(),
                                         ID + mSelectedDisplayType.getName());
            }
        });

        mSelectedDisplayScale.addListener(new AssignedListener<ScaleMode>() {
            @Override
            public void assigned(final ObservableValue<? extends ScaleMode> observable,
                                 final ScaleMode oldValue,
                                 final ScaleMode newValue) {
                UtilsStorage.setIntValue(mContext, newValue.ordinal(),
                                         ID + mSelectedDisplayScale.getName());
            }
        });

        mCameraVolumeButton.addListener(new AssignedListener<CameraVolumeButton>() {
            @Override
            public void assigned(final ObservableValue<? extends CameraVolumeButton> observable,
                                 final CameraVolumeButton oldValue,
                                 final CameraVolumeButton newValue) {
                UtilsStorage.setIntValue(mContext, newValue.ordinal(),
                                         ID + mCameraVolumeButton.getName());
            }
        });

        // Grid modes are saved under the fixed key "GridStringValues", without the ID prefix, as
        // ordinals each followed by "|".
        mEnabledGridModes.addListener(new DataChangedListener<ArrayList<GridMode>>() {
            @Override
            public void dataChangedListener(final ObservableValue<? extends ArrayList<GridMode>> observable) {
                // For example, [RULE_OF_THIRDS, GOLDEN_MEAN] gives "0|2|"; an empty list stores an
                // empty string, which load() skips.
                String gridString = "";
                for (GridMode gm : mEnabledGridModes.getValue()) {
                    gridString += gm.ordinal() + "|";
                }
                UtilsStorage.setStringValue(mContext, gridString, "GridStringValues");
            }
        });

        // Runs on each assignment of the session, including null, and keeps the stored settings
        // and the live session in step in both directions.
        mCamSession.addListener(new AssignedListener<ICameraSession>() {
            @Override
            public void assigned(final ObservableValue<? extends ICameraSession> observable,
                                 final ICameraSession oldValue,
                                 final ICameraSession newValue) {
                // setUp looks the session up through getCamSession, so the stored capture size is
                // applied only with camera permission and a valid session.
                setUp(newValue);
                if (newValue == null) {
                    return;
                }
                // The display receives the stored scale mode before any display-type listener is
                // attached.
                if (newValue.getDisplay() != null) {
                    newValue.getDisplay().setScaleMode(getDisplayScale());
                }
                if (newValue.getCameraHAL() != null) {
                    // When the session later switches display type, the new type is remembered and
                    // the stored scale is applied to the display again; from then on the display's
                    // scale changes are copied back into mSelectedDisplayScale.
                    newValue.propertyDisplayType().addListener(new AssignedListener<IDisplay.DisplayType>() {
                        @Override
                        public void assigned(final ObservableValue<? extends IDisplay.DisplayType> observable,
                                             final IDisplay.DisplayType oldValue,
                                             final IDisplay.DisplayType newValue) {
                            // Assigning mSelectedDisplayType persists it through its ordinal
                            // listener.
                            mSelectedDisplayType.setValue(newValue);
                            if (getCamSession() != null &&
                                getCamSession().getDisplay() != null) {
                                getCamSession().getDisplay().setScaleMode(mSelectedDisplayScale.getValue());
                                getCamSession().getDisplay().propScaleMode().addListener(new AssignedListener<IDisplay.ScaleMode>() {
                                    @Override
                                    public void assigned(final ObservableValue<? extends IDisplay.ScaleMode> observable,
                                                         final IDisplay.ScaleMode oldValue,
                                                         final IDisplay.ScaleMode newValue) {
                                        mSelectedDisplayScale.setValue(newValue);
                                    }
                                });
                            }
                        }
                    });
                }
                // The stored flash mode is applied only if this preset lists it as supported.
                // Otherwise the session keeps its own mode until that mode changes, and the
                // listener below then copies the change into the stored setting.
                if (newValue.getCameraPreset() != null) {
                    if (newValue.getCameraPreset().getSupportedFlashModes().contains(mSelectedFlashMode.getValue())) {
                        newValue.setFlashMode(mSelectedFlashMode.getValue());
                    }
                }
                newValue.propFlashMode().addListener(new AssignedListener<FlashMode>() {
                    @Override
                    public void assigned(final ObservableValue<? extends FlashMode> observable,
                                         final FlashMode oldValue,
                                         final FlashMode newValue) {
                        mSelectedFlashMode.setValue(newValue);
                    }
                });
                // The stored shutter-sound flag is pushed into the session; later changes on the
                // session flow back into mIsShutterSound and from there into storage.
                newValue.setShutterSound(mIsShutterSound.getValue(), true);
                newValue.propShutterSound().addListener(new AssignedListener<Boolean>() {
                    @Override
                    public void assigned(final ObservableValue<? extends Boolean> observable,
                                         final Boolean oldValue,
                                         final Boolean newValue) {
                        mIsShutterSound.setValue(newValue);
                    }
                });
            }
        });

        // Saves the new quota first, then re-initialises the cache only when the value actually
        // differs from the old one; storing the same value again causes no background work.
        mCacheQuota.addListener(new AssignedListener<Float>() {
            @Override
            public void assigned(final ObservableValue<? extends Float> observable,
                                 Float oldQuota,
                                 final Float newQuota) {
                UtilsStorage.setFloatValue(mContext, newQuota, ID + observable.getName());

                if (newQuota.equals(oldQuota)) {
                    // no changes, return
                    return;
                }

                // Requests the keyspace pool on a GCD task named "reInit Cache". The controller's
                // activity must be an ActivityPerfectlyClear, or the task fails with a
                // ClassCastException.
                final ListenableFuture<Void> future = GCD.submit("reInit Cache", new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        ((ActivityPerfectlyClear)mController.getActivity()).getWDYApplication().getKeyspacePool();

                        return null;
                    }
                });

                // While the future runs, the controller shows a view whose text is the localized
                // please_wait string followed by "...".
                final Futures.ViewOptions viewOptions = new Futures.ViewOptions(mContext.getString(R.string.please_wait) + "...",
                                                                                false);
                mController.handleFuture(viewOptions, future);
            }
        });

        // Saves the fully qualified class name, which load() resolves again with Class.forName.
        mSelectedCamMode.addListener(new AssignedListener<Class<? extends C_CamMode>>() {
            @Override
            public void assigned(final ObservableValue<? extends Class<? extends C_CamMode>> gObservableValue,
                                 final Class<? extends C_CamMode> oldCamMode,
                                 final Class<? extends C_CamMode> newCamMode) {
                UtilsStorage.setStringValue(mContext, newCamMode.getName(),
                                            ID + mSelectedCamMode.getName());
            }
        });

        // Persists the ordinal and then passes the new version to updateHalSettings. This listener
        // is attached after load(), so the version restored at startup is not applied to the
        // factory through this path.
        mOverridenHalVersion.addListener(new AssignedListener<CameraHALFactory.HALVersion>() {

            @Override
            public void assigned(final ObservableValue<? extends CameraHALFactory.HALVersion> observable,
                                 CameraHALFactory.HALVersion oldState,
                                 final CameraHALFactory.HALVersion newState) {
                UtilsStorage.setIntValue(mContext, newState.ordinal(),
                                         ID + mOverridenHalVersion.getName());
                if (mOverridenHalVersion != null) {
                    updateHalSettings(mOverridenHalVersion.getValue());
                }
            }
        });

    }

    /**
     * Reads every persisted setting back into its property, using the property's current value,
     * which on a first run is the field default, as the fallback. Calls after construction go
     * through the attached listeners, which may save the same values again; the cache quota
     * listener then skips re-initialisation because the value is unchanged.
     */
    public synchronized void load() {
        loadBoolean(mEnabledShowFaceFeatures);
        loadBoolean(mEnabledMotionMode);
        loadBoolean(mEnabledVibration);
        loadBoolean(mHDRSaveExposureImages);
        loadBoolean(mStartUISCamera);
        loadBoolean(mIsShutterSound);
        loadBoolean(mUsePerformanceMetrics);
        loadBoolean(mEnableSaveGPSLocation);
        loadBoolean(mLeftHandMode);
        loadBoolean(mACDOnWlanOnly);

        loadBoolean(mIsReplaceOriginalPhotos);
        loadBoolean(mIsBackupOriginalPhotos);

        loadString(mImageExportLocation);
        loadString(mImageBackupSaveLocation);
        loadString(mCameraImageSaveLocation);

        loadInteger(mShootMode);
        loadInteger(mCameraSizeBack);
        loadInteger(mCameraSizeFront);
        loadFloat(mCacheQuota);

        // A stored ordinal indexes values() directly; an ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException, which ends load() at this point.
        mSelectedTimerMode.setValue(TimerMode.values()[Storage.getIntValue(mContext,
                                                                           ID
                                                                           + mSelectedTimerMode.getName(),
                                                                           TimerMode.Off.ordinal())]);
        mSelectedFlashMode.setValue(FlashMode.values()[Storage.getIntValue(mContext,
                                                                           ID
                                                                           + mSelectedFlashMode.getName(),
                                                                           FlashMode.AUTO.ordinal())]);
        mSelectedDisplayType.setValue(DisplayType.values()[Storage.getIntValue(mContext,
                                                                               ID
                                                                               + mSelectedDisplayType.getName(),
                                                                               DisplayType.HARDWARE.ordinal())]);
        mSelectedDisplayScale.setValue(ScaleMode.values()[Storage.getIntValue(mContext,
                                                                              ID
                                                                              + mSelectedDisplayScale.getName(),
                                                                              ScaleMode.ZOOM.ordinal())]);
        mCameraVolumeButton.setValue(CameraVolumeButton.values()[Storage.getIntValue(mContext,
                                                                                     ID
                                                                                     + mCameraVolumeButton.getName(),
                                                                                     CameraVolumeButton.NOTHING.ordinal())]);

        // The fallback is the current mode's class name, so with nothing stored the lookup below
        // yields the same class.
        String className = Storage.getStringValue(mContext, ID + mSelectedCamMode.getName(),
                                                  mSelectedCamMode.getValue().getName());
        // A stored name that no longer resolves falls back to C_CM_Normal instead of ending
        // load().
        try {
            mSelectedCamMode.setValue((Class<? extends C_CamMode>)Class.forName(className));
        } catch (ClassNotFoundException e) {
            mSelectedCamMode.setValue(C_CM_Normal.class);
            e.printStackTrace();
        }

        // Read with the fixed key the grid listener writes, not with the ID prefix.
        String gridString = UtilsStorage.getStringValue(mContext, "GridStringValues", "");
        if (gridString.length() > 0 && !gridString.equals("")) {
            // The argument is a regular expression, and "|" alone matches the empty string, so the
            // text is cut into single characters: "0|2|" yields "0", "|", "2", "|". The separator
            // characters fail Integer.valueOf and are skipped by the catch, leaving ordinals 0 and
            // 2.
            String n[] = gridString.split("|");
            if (n.length > 0) {
                ArrayList<GridMode> values = new ArrayList<GridMode>();
                for (int i = 0; i < n.length; i++) {
                    try {
                        int value = Integer.valueOf(n[i]);
                        // An ordinal that parses but is out of range throws
                        // ArrayIndexOutOfBoundsException, which this catch does not cover.
                        values.add(GridMode.values()[value]);
                    } catch (final NumberFormatException e) {
                        // n = "" -> nothing happens
                    }
                }
                // Replaces the list object held by the property rather than filling the existing
                // one.
                mEnabledGridModes.setValue(values);
            }
        }

        // With nothing stored, the HAL version detected by CameraHALFactory becomes the value,
        // replacing the HAL2 field default.
        mOverridenHalVersion.setValue(CameraHALFactory.HALVersion.values()[Storage.getIntValue(mContext,
                                                                           ID
                                                                           + mOverridenHalVersion.getName(),
                                                                           CameraHALFactory.getInstance().getDetectedHALVersion().ordinal())]);
    }

    /**
     * The current value is the fallback, so on a fresh install each property keeps its field
     * default; the String, Integer and Float loaders below follow the same rule.
     */
    private void loadBoolean(final ObjectProperty<Boolean> bPropert) {
        bPropert.setValue(new Boolean(UtilsStorage.getBooleanValue(mContext,
                                                                   ID + bPropert.getName(),
                                                                   bPropert.getValue().booleanValue())));
    }

    private void loadString(final ObjectProperty<String> sProperty) {
        sProperty.setValue(UtilsStorage.getStringValue(mContext, ID + sProperty.getName(), sProperty.getValue()));
    }

    private void loadInteger(final ObjectProperty<Integer> iProperty) {
        iProperty.setValue(UtilsStorage.getIntValue(mContext, ID + iProperty.getName(), iProperty.getValue()));
    }

    private void loadFloat(final ObjectProperty<Float> fProperty) {
        fProperty.setValue(UtilsStorage.getFloatValue(mContext, ID + fProperty.getName(), fProperty.getValue()));
    }


    /**
     * True only with camera permission, a session and a HAL behind that session.
     */
    private boolean hasCameraHal() {
        ICameraSession camSession = getCamSession();
        return camSession != null && camSession.getCameraHAL() != null;
    }

    /**
     * Applies the stored capture size index for the current camera category to the live session.
     * Does nothing without a valid session. An index outside the preset's capture size list is
     * ignored.
     */
    private void setUp(final ICameraSession session) {
        // Looked up through getCamSession, so a missing camera permission returns early just like
        // a missing or invalid session.
        ICameraSession camSession = getCamSession();
        if (camSession == null || camSession.isValid() == false) {
            return;
        }
        int pos = 0;
        // Any category other than BACK uses the front index.
        if (camSession.getCameraPreset().getCamera().getCategory() == CameraCategory.BACK) {
            pos = mCameraSizeBack.getValue().intValue();
        } else {
            pos = mCameraSizeFront.getValue().intValue();
        }
        final List<ISize> sizeList = camSession.getCameraPreset().getCaptureSizes();
        // For example, a stored index 5 against a preset with only 4 sizes leaves the session's
        // capture size unchanged.
        if (pos < 0 || pos >= sizeList.size()) {
            return;
        }
        ISize captureSizes = sizeList.get(pos);

        // Sizes are compared by reference, and validity is checked again right before the size is
        // set.
        if (captureSizes != camSession.getCaptureSize() && camSession.isValid()) {
            camSession.setCaptureSize(captureSizes);
        }
    }

    // get position of into captureSizes List<ISize>
    public int getCameraSpinnerPosition(final CameraCategory camCategory) {
        // Returns the stored index even when it exceeds the current preset's list; setUp and
        // getCurrentResolution skip such an index.
        if (camCategory == CameraCategory.BACK) {
            return mCameraSizeBack.getValue().intValue();
        } else {
            return mCameraSizeFront.getValue().intValue();
        }
    }

    // set position of into captureSizes List<ISize>
    public void setCamSizePosition(int spinnerPosition, final CameraCategory camCategory) {
        // Assigning the index persists it through IntegerSaver; setUp then applies it to the live
        // session right away if one is visible.
        if (camCategory == CameraCategory.BACK) {
            mCameraSizeBack.setValue(spinnerPosition);
        } else {
            mCameraSizeFront.setValue(spinnerPosition);
        }
        setUp(null);
    }


    /**
     * False without camera permission even while a session exists, since getCamSession then
     * returns null.
     */
    public boolean isCameraInitialzed() {
        return getCamSession() != null;
    }

    public IDisplay.DisplayType getDisplayType() {
        return mSelectedDisplayType.getValue();
    }

    /**
     * Only forwards to the session; mSelectedDisplayType changes afterwards through the
     * display-type listener installed when the session was assigned. Without a HAL-backed session
     * the call has no effect.
     */
    public void setDisplayType(IDisplay.DisplayType displayType) {
        if (hasCameraHal() && getCamSession() != null) {
            if (getCamSession().getCameraHAL() != null) {
                getCamSession().setDisplayType(displayType);
            }
        }
    }

    public ObjectProperty<ScaleMode> propertyDisplayScale() {
        return mSelectedDisplayScale;
    }

    public ScaleMode getDisplayScale() {
        return mSelectedDisplayScale.getValue();
    }

    /**
     * Unlike setDisplayType, the stored scale is assigned here directly, so it is persisted even
     * when no session exists.
     */
    public void setDisplayScale(IDisplay.ScaleMode displayScale) {
        if (getCamSession() != null) {
            if (getCamSession().getDisplay() != null) {
                getCamSession().getDisplay().setScaleMode(displayScale);
            }
        }
        mSelectedDisplayScale.setValue(displayScale);
    }

    /**
     * True when the volume of the system stream is non-zero; the ringer mode is not consulted.
     */
    public boolean isSystemSoundEnabled() {

        return mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0 ? false : true;
    }

    /**
     * Returns true if shutter sound is played from camera HAL for current camera session
     *
     * @return <code>true</code> if camera shutter sound from camera HAL is enabled.
     */
    public boolean isShutterSound() {
        // With a visible session the session's own flag is returned instead of the stored one.
        if (isCameraInitialzed()) {
            return getCamSession().isShutterSound();
        } else {
            return mIsShutterSound.getValue().booleanValue();
        }

    }

    /**
     * Enables or disables the camera HAL shutter sound
     *
     * @param enabled true if shutter sound should be played from camera HAL. Otherwise false.
     */
    public void setShutterSound(final boolean enabled) {
        // With a visible session only the session is changed; its propShutterSound listener then
        // copies the value into mIsShutterSound, which persists it.
        if (isCameraInitialzed()) {
            getCamSession().setShutterSound(enabled, true);
        } else {
            mIsShutterSound.setValue(enabled);
        }
    }


    public Property<ICameraSession> propCamSession() {
        return mCamSession;
    }

    /**
     * Passing null clears the session; the session listener then returns right after setUp.
     */
    public void setCamSession(final ICameraSession camSession) {
        mCamSession.setValue(camSession);
    }

    /**
     * Every session access in this class goes through here, so without camera permission all
     * session-dependent code sees null.
     */
    public ICameraSession getCamSession() {
        if (ContextCompat.checkSelfPermission(mContext, Feature.Camera.getPermissionId()) ==
            PackageManager.PERMISSION_GRANTED) {
            // only return the camSession when Camera permission is granted
            return mCamSession.getValue();
        }
        return null;
    }

    public PropertyExtended<ArrayList<GridMode>, Void> propEnabledGridModes() {
        return mEnabledGridModes;
    }

    /**
     * Edits the list in place. An already enabled mode is not added twice and removing an absent
     * mode fires no event, so the grid string is rewritten only on real changes.
     */
    public void setGridModeEnabled(final GridMode gridMode, final boolean enabled) {
        final ArrayList<GridMode> gridModes = mEnabledGridModes.getValue();
        if (enabled) {
            if (gridModes.contains(gridMode)) {
                return;
            }
            gridModes.add(gridMode);
            mEnabledGridModes.notifyDataChanged();
        } else {
            if (gridModes.contains(gridMode)) {
                gridModes.remove(gridMode);
                mEnabledGridModes.notifyDataChanged();
            }
        }
    }

    public ArrayList<GridMode> getEnabledGridModes() {
        return mEnabledGridModes.getValue();
    }

    public boolean getEnabledShowFaceFeatures() {
        return mEnabledShowFaceFeatures.getValue();
    }

    public void setEnabledShowFaceFeatures(final boolean enabled) {
        mEnabledShowFaceFeatures.setValue(enabled);
    }

    /**
     * True only if the setting is on and fine location permission is granted; the stored
     * preference stays on while the permission is missing.
     */
    public boolean getEnabledSaveGPSLocation() {
        return mEnableSaveGPSLocation.getValue().booleanValue() &&
               ContextCompat.checkSelfPermission(mContext, Feature.AccessFineLocation.getPermissionId()) ==
               PackageManager.PERMISSION_GRANTED;
    }

    public void setEnabledSaveGPSLocation(final boolean enabled) {
        mEnableSaveGPSLocation.setValue(enabled);
    }

    public boolean getEnabledMotionMode() {
        return mEnabledMotionMode.getValue();
    }

    /**
     * Flips the stored flag; listeners on propEnabledMotionMode see the new value.
     */
    public void toggleMotionMode() {
        setEnabledMotionMode(!getEnabledMotionMode());
    }

    public void setEnabledMotionMode(final boolean enabled) {
        mEnabledMotionMode.setValue(enabled);
    }

    public ObjectProperty<Boolean> propEnabledMotionMode() {
        return mEnabledMotionMode;
    }


    public TimerMode getSelectedTimerMode() {
        return mSelectedTimerMode.getValue();
    }

    public void setSelectedTimerMode(final TimerMode timerMode) {
        mSelectedTimerMode.setValue(timerMode);
    }

    public ObjectProperty<TimerMode> propSelectedTimerMode() {
        return mSelectedTimerMode;
    }


    public boolean isCaptureVibration() {
        return mEnabledVibration.getValue();
    }

    public void setCaptureVibration(final boolean enabled) {
        mEnabledVibration.setValue(enabled);
    }

    public ObjectProperty<Boolean> propCaptureVibration() {
        return mEnabledVibration;
    }

    /**
     * The batch options are updated before the property, whose saver then persists the path.
     * Assigning the property alone would persist the path without reaching the batch options.
     */
    public void setImageExportLocation(String exportLocation) {
        final BatchHandlerOptions bho = StateControl.getBatchProcessorSettings();
        bho.imageExportFolder = exportLocation;
        StateControl.setBatchProcessorSettings(bho);
        mImageExportLocation.setValue(exportLocation);
    }

    public ObjectProperty<String> getPropertyImageExportLocation() {
        return mImageExportLocation;
    }

    /**
     * Creates the folder with UtilFile.mkDirs when it does not exist yet, so each call may touch
     * the file system.
     */
    public String getImageExportLocation() {
        String filePath = mImageExportLocation.getValue();

        File f = new File(filePath);
        if (!f.exists()) {
            UtilFile.mkDirs(f);
        }
        return filePath;
    }

    public void setReplaceOriginalPhotos(final boolean doReplaceOriginal) {
        final BatchHandlerOptions bho = StateControl.getBatchProcessorSettings();
        bho.replaceOriginalPhoto = doReplaceOriginal;
        StateControl.setBatchProcessorSettings(bho);
        mIsReplaceOriginalPhotos.setValue(doReplaceOriginal);
    }

    public boolean isReplaceOriginalPhotos() {
        return false;
    }

    public void setBackupOriginalPhotos(final boolean backupOriginal) {
        final BatchHandlerOptions bho = StateControl.getBatchProcessorSettings();
        bho.backupOriginalPhoto = backupOriginal;
        StateControl.setBatchProcessorSettings(bho);
        mIsBackupOriginalPhotos.setValue(backupOriginal);
    }

    public boolean isBackupOriginalPhotos() {
        return false;
    }


    public ObjectProperty<String> getPropertyBackupSaveLocation() {
        return mImageBackupSaveLocation;
    }

    public String getImageBackupSaveLocation() {
        String filePath = mImageBackupSaveLocation.getValue();

        File f = new File(filePath);
        if (!f.exists()) {
            UtilFile.mkDirs(f);
        }
        return filePath;
    }

    public void setImageBackupSaveLocation(String iileLocation) {
        final BatchHandlerOptions bho = StateControl.getBatchProcessorSettings();
        bho.imageBackupFolder = iileLocation;
        StateControl.setBatchProcessorSettings(bho);
        mImageBackupSaveLocation.setValue(iileLocation);
    }


    public ObjectProperty<String> getPropertyCameraImageSaveLocation() {
        return mCameraImageSaveLocation;
    }

    /**
     * Creates the folder when it is missing, in the same way as getImageExportLocation.
     */
    public String getCameraImageSaveLocation() {
        String filePath = mCameraImageSaveLocation.getValue();
        File f = new File(filePath);
        if (!f.exists()) {
            UtilFile.mkDirs(f);
        }
        return filePath;
    }

    /**
     * Null restores the default camera folder.
     */
    public void setCameraImageSaveLocation(String iileLocation) {
        if (iileLocation == null) {
            iileLocation = CAM_PATH;
        }
        // Also written under the unprefixed global key, while the property's StringSaver keeps the
        // prefixed copy.
        UtilsStorage.setStringValue(getContext(), iileLocation, GLOBAL_PC_CAMERA_FOLDER_ID);
        mCameraImageSaveLocation.setValue(iileLocation);
    }

    /**
     * Returns labels for the first SHOT preset of the given category, in the order of that
     * preset's size list, so a label's position is the index that setCamSizePosition expects.
     */
    public ArrayList<String> getCaptureSizes(final CameraCategory camCategory) {
        // On first use a temporary HAL is created only to read the presets; get() waits for them,
        // and the HAL is destroyed whether or not reading succeeded.
        if (mCameraPresets == null) {
            ICameraHAL camHAL = CameraHALFactory.getInstance().getCameraHAL(mContext, getDisplayScale());
            try {
                mCameraPresets = camHAL.getCameraPresets().get();
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("failed to get presets", e);
            } finally {
                camHAL.destroy();
            }
        }
        // Null means the presets could not be read or no session is visible, for example because
        // camera permission is missing.
        if (mCameraPresets == null || isCameraInitialzed() == false) {
            return null;
        }
        // Presets without a size list are skipped, so a later preset of the same category can
        // still supply the labels.
        for (CameraPreset preset : mCameraPresets) {
            if (preset.getCaptureMode() != CaptureMode.SHOT) {
                continue;
            }
            if (preset.getCamera().getCategory() != camCategory) {
                continue;
            }

            final ArrayList<String> captureSizes = new ArrayList<String>();
            final List<ISize> jcameraCaptureSizes = preset.getCaptureSizes();
            if (jcameraCaptureSizes == null) {
                continue;
            }
            for (int i = 0; i < jcameraCaptureSizes.size(); i++) {
                ISize size = jcameraCaptureSizes.get(i);
                // For example, 4000x3000 gives 12000000 / 1e6 = 12.0, shown as "12.0MP
                // (4000x3000)", and 1920x1080 gives 2.0736, shown as "2.1MP (1920x1080)", with the
                // default locale's decimal separator.
                float p = (size.getWidth() * size.getHeight() / 1000f / 1000f);
                String mp = new DecimalFormat("####0.0").format(p) + "MP (" + size.getWidth() + "x"
                            + size.getHeight()
                            + ")";
                captureSizes.add(mp);
            }

            return captureSizes;
        }
        return null;
    }

    public ObjectProperty<Integer> propertyShootMode() {
        return mShootMode;
    }

    public void setShootMode(int shootMode) {
        // directPhoto only accept single photos
        if (!mController.isDirectPhotoMode()) {
            mShootMode.setValue(shootMode);
        }
    }

    /**
     * In direct photo mode 1 is reported whatever is stored, matching setShootMode, which ignores
     * changes in that mode.
     */
    public int getShootMode() {
        if (mController.isDirectPhotoMode()) {
            return 1;
        } else {
            return mShootMode.getValue();
        }
    }

    public ObjectProperty<Class<? extends C_CamMode>> propertySelectedCamMode() {
        return mSelectedCamMode;
    }

    public Class<? extends C_CamMode> getSelectedCameraMode() {
        return mSelectedCamMode.getValue();
    }

    public void setCameraMode(final Class<? extends C_CamMode> camMode) {
        mSelectedCamMode.setValue(camMode);
    }


    public void setHDRSaveExposureImages(final boolean saveImages) {
        mHDRSaveExposureImages.setValue(saveImages);
    }

    public boolean isHDRSaveExposureImages() {
        return mHDRSaveExposureImages.getValue();
    }

    public ObjectProperty<Boolean> propertyHDRSaveExposureImages() {
        return mHDRSaveExposureImages;
    }


    public void setACDOnWlanOnly(final boolean acdOnWlanOnly) {
        mACDOnWlanOnly.setValue(acdOnWlanOnly);
    }

    public boolean isACDOnWlanOnly() {
        return mACDOnWlanOnly.getValue();
    }

    public ObjectProperty<Boolean> propertyACDOnWlanOnly() {
        return mACDOnWlanOnly;
    }

    public void setLeftHandMode(final boolean leftHandMode) {
        mLeftHandMode.setValue(leftHandMode);
    }

    public boolean isLeftHandMode() {
        return mLeftHandMode.getValue();
    }

    public ObjectProperty<Boolean> propertyLeftHandMode() {
        return mLeftHandMode;
    }

    /**
     * A new value triggers the background cache re-initialisation in the quota listener.
     */
    public void setCacheQuota(final float cacheQuota) {
        mCacheQuota.setValue(cacheQuota);
    }

    public float getCacheQuota() {
        return mCacheQuota.getValue();
    }

    public boolean isStartUISCamera() {
        return mStartUISCamera.getValue().booleanValue();
    }

    public void setStartUISCamera(final boolean startUISCamera) {
        mStartUISCamera.setValue(startUISCamera);
    }

    public boolean isPerformanceMetrics() {
        return mUsePerformanceMetrics.getValue().booleanValue();
    }

    /**
     * The benchmark flag goes to the batch options as well as to the stored property.
     */
    public void setPerformanceMetrics(final boolean performanceMetrics) {
        final BatchHandlerOptions bho = StateControl.getBatchProcessorSettings();
        bho.benchmarkEnabled = performanceMetrics;
        StateControl.setBatchProcessorSettings(bho);
        mUsePerformanceMetrics.setValue(performanceMetrics);
    }

    public ObjectProperty<Boolean> propertyPerformanceMetrics() {
        return mUsePerformanceMetrics;
    }

    /**
     * Requires a visible session: without one, or without camera permission, getCamSession returns
     * null and this throws a NullPointerException. The result is a new list, so removing
     * restricted modes leaves the preset's list untouched.
     */
    public List<FocusMode> getSupportedFocusModes() {
        List<FocusMode> camFocusModes = new ArrayList<FocusMode>(getCamSession().getCameraPreset()
                                                                                .getSupportedFocusModes());

        // List.remove(Object) drops only the first occurrence of each restricted mode.
        for (int i = 0; i < mCameraRestriction.getFocusModeRestrictions().size(); i++) {
            camFocusModes.remove(mCameraRestriction.getFocusModeRestrictions().get(i));
        }
        return camFocusModes;
    }

    /**
     * Same filtering for flash modes, without REDEYE and TORCH; the same session precondition
     * applies.
     */
    public List<FlashMode> getSupportedFlashModes() {
        List<FlashMode> camFlashModes = new ArrayList<FlashMode>(getCamSession().getCameraPreset()
                                                                                .getSupportedFlashModes());

        for (int i = 0; i < mCameraRestriction.getFlashModeRestrictions().size(); i++) {
            camFlashModes.remove(mCameraRestriction.getFlashModeRestrictions().get(i));
        }
        return camFlashModes;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Counts the distinct camera categories among presets that use the current session's capture
     * mode, or SHOT without a session; for example, a back and a front SHOT preset give 2.
     */
    public int getCountOfCameras() {
        // default
        CaptureMode cameraMode = CaptureMode.SHOT;
        if (getCamSession() != null) {
            cameraMode = getCamSession().getCameraPreset().getCaptureMode();
        }
        final HashSet<CameraCategory> gropedByCategories = new HashSet<CameraCategory>();
        // Unlike getCurrentResolution, this fetches the presets without checking the camera
        // permission first.
        if (mCameraPresets == null) {
            ICameraHAL camHAL = CameraHALFactory.getInstance().getCameraHAL(mContext, getDisplayScale());
            try {
                mCameraPresets = camHAL.getCameraPresets().get();
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("failed to get presets", e);
            } finally {
                camHAL.destroy();
            }
        }
        if (mCameraPresets == null) {
            return 0;
        }
        // The HashSet keeps each category once, so several presets of one category count as one
        // camera.
        for (int i = 0; i < mCameraPresets.size(); i++) {
            CameraPreset cp = mCameraPresets.get(i);

            if (cp.getCaptureMode() == cameraMode) {
                CameraCategory camCategory = cp.getCamera().getCategory();
                if (!gropedByCategories.contains(cp)) {
                    gropedByCategories.add(camCategory);
                }
            }
        }
        return gropedByCategories.size();
    }

    public ObjectProperty<CameraVolumeButton> propertyCameraVolumeButton() {
        return mCameraVolumeButton;
    }

    public CameraVolumeButton getCameraVolumeButton() {
        return mCameraVolumeButton.getValue();
    }

    public void setCameraVolumeButton(final CameraVolumeButton cameraVolumeButton) {
        mCameraVolumeButton.setValue(cameraVolumeButton);
    }

    /**
     * Resolves the stored size index against the first preset of the category whose list is long
     * enough, in any capture mode. It falls back to a 0x0 size when presets are unavailable or no
     * list has that index.
     */
    public ISize getCurrentResolution(final CameraCategory cameraCategory) {
        // Presets are fetched only with camera permission granted, so without it the 0x0 fallback
        // is returned.
        if (mCameraPresets == null) {
            if (ContextCompat.checkSelfPermission(mContext, Feature.Camera.getPermissionId()) ==
                PackageManager.PERMISSION_GRANTED) {
                ICameraHAL camHAL = CameraHALFactory.getInstance().getCameraHAL(mContext, getDisplayScale());
                try {
                    mCameraPresets = camHAL.getCameraPresets().get();
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("failed to get presets", e);
                } finally {
                    camHAL.destroy();
                }
            }
        }
        if (mCameraPresets != null) {
            for (CameraPreset cp : mCameraPresets) {
                if (cp.getCamera().getCategory() != cameraCategory) {
                    continue;
                }

                ISize currentSize = null;

                // Only BACK and FRONT are handled; a preset of any other category yields no size
                // and the loop moves on.
                if (cameraCategory == CameraCategory.BACK) {
                    if (cp.getCaptureSizes().size() > mCameraSizeBack.getValue()) {
                        currentSize = cp.getCaptureSizes().get(mCameraSizeBack.getValue());
                    }
                } else if (cameraCategory == CameraCategory.FRONT) {
                    if (cp.getCaptureSizes().size() > mCameraSizeFront.getValue()) {
                        currentSize = cp.getCaptureSizes().get(mCameraSizeFront.getValue());
                    }
                }
                if (currentSize != null) {
                    return currentSize;
                }
            }
        }
        return new SizeImpl(0, 0);
    }

    /**
     * Applies a HAL version to the global factory unless the factory's settings lock is active; in
     * that case the stored setting changes but the factory keeps its state.
     */
    private void updateHalSettings(CameraHALFactory.HALVersion halVersion) {
        final CameraHALFactory halFactory = CameraHALFactory.getInstance();
        if (halFactory != null) {
            if (!halFactory.isHalFactorySettingsLockActive()) {
                halFactory.setOverrideHalVersion(HALVersionInformation.createDefaultInstanceForVersion(mContext, halVersion));
                // only enable HAL-override if it differs from the detected version:
                if (halFactory.getDetectedHALVersion() != halFactory.getOverriddenHALVersion()) {
                    halFactory.enableHalOverridde(true);
                } else {
                    halFactory.enableHalOverridde(false);
                }
            }
        }
    }


    public CameraHALFactory.HALVersion getOverriddenHalVersion() {
        return mOverridenHalVersion.getValue();
    }

    /**
     * Assigning persists the ordinal and updates the factory through the listener set up in the
     * constructor.
     */
    public void setOverriddenHalVersion(CameraHALFactory.HALVersion overriddenHalVersion) {
        mOverridenHalVersion.setValue(overriddenHalVersion);
    }
}
