/*
 * Checks during module creation whether the device CPU is supported, off the UI thread.
 * onModuleCreate submits a task through GCD, attaches it to the IModFutureHandler module with
 * default view options, and returns ASYNCHRONOUS. The task polls CPU info, compares the model
 * against UNSUPPORTED_CPUS and saves the outcome to storage. A success marks the module's
 * initialisation complete; a failure shows an alert whose cancellation finishes the activity. The
 * fields are shared between the background task and these callbacks.
 */
package de.brilaro.android.core.modules.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.info.Info;
import de.brilaro.android.core.info.InfoCPU;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ProgressCallable;

/**
 * This modules checks the compatibility of the running device with the necessary knowledge of the app/manufacturer
 */
public class ModActHardwareCompatibility extends AbsModule{


    /**
     * Module identifier; equals the class's fully qualified name.
     */
    public static final String MOD_ID_HARDWARE_COMPATIBILITY = "de.brilaro.android.core." +
            "modules.activity.ModActHardwareCompatibility";

    private boolean mIsCampatible = true;
    private boolean mIsReady = false;
    /**
     * Filled from the CPU info once it arrives, and read by the failure dialog's message.
     */
    private String mCPUModel = "";

    /***
     * List of not supported CPUs
     */
    public static final String[] UNSUPPORTED_CPUS = {
            "ARMv6", "ARMv5"
    };

    public ModActHardwareCompatibility(String name, ModuleDependency... dependencys){
        super(name, dependencys);
    }

    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager manager){
        // Requires an IModFutureHandler module in the manager. The task callback is set on the
        // TaskControl that handleFuture returns.
        getModuleManager().getModule(IModFutureHandler.class).
                handleFuture(GCD.submit("checking hardware compatibility", new ProgressCallable<FutureProgress, Void>() {

                    private boolean isCPUCompatible(){
                        InfoCPU cpu = new InfoCPU();
                        cpu.gatherInfoIfNeeded(new Info.StatusListener() {
                            @Override
                            public void onStatus(float progress) {
                            }

                            @Override
                            public void onDone() {
                                // Set from the info gatherer's completion; the polling loop below
                                // waits on this flag.
                                mIsReady = true;
                            }
                        });

                        // Polling budget: i runs from 5 down to -1 over six 200 ms sleeps, then
                        // the check i < 0 returns true, so the wait is about 1.2 s. An interrupted
                        // sleep does not decrement i.
                        int i = 5;

                        // wait a limited time for the CPU info, assume compatibility on timeout
                        while (!mIsReady){
                            if(i < 0)
                                return true;
                            try {
                                Thread.sleep(200);
                                i--;
                            }catch (InterruptedException ignored){}
                        }

                        mCPUModel = cpu.getModel();

                        for(int j = 0; j < UNSUPPORTED_CPUS.length; j++){
                            // Both sides are lower-cased, so "armv5te" matches the "ARMv5" entry.
                            if(mCPUModel.toLowerCase().startsWith(UNSUPPORTED_CPUS[j].toLowerCase()))
                                return false;
                        }

                        return true;
                    }

                    @Override
                    public Void call() throws Exception {

                        // The stored flag defaults to false. The CPU probe runs and its result is
                        // saved only while the flag is false, so once true is stored, later starts
                        // skip the probe.
                        mIsCampatible = UtilsStorage.getBooleanValue(getContext(), "modHardwareCompStroredValue", false);

                        if(!mIsCampatible){
                            mIsCampatible = isCPUCompatible();
                            UtilsStorage.setBooleanValue(getContext(), mIsCampatible, "modHardwareCompStroredValue");
                        }

                        // Throwing fails the future, which leads to handleFailure instead of
                        // onSuccess.
                        if (!mIsCampatible)
                            throw new RuntimeException("Hardware is not compatible");

                        return null;
                    }
                }), new Futures.ViewOptions()).setTaskCallback(new Futures.TaskCallback<Void>() {
                    @Override
                    public void onSuccess(Void value) throws Exception {
                        // Required because onModuleCreate returned ASYNCHRONOUS; the manager waits
                        // for this call to treat the module as initialised.
                        ModActHardwareCompatibility.this.getModuleManager().setInitComplete(ModActHardwareCompatibility.this);
                    }

                    @Override
                    public boolean handleFailure(Throwable cause) {
                        // The alert has no buttons and is cancelable, so dismissing it, for
                        // example with Back, finishes the hosting activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ModActHardwareCompatibility.this.getContext());
                        builder.setTitle("Hardware compatibility error...");
                        builder.setMessage("Your CPU: "+ mCPUModel+ " is not supported and can not execute this app.");
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ModActHardwareCompatibility.this.getModuleManager().getContext().finish();
                            }
                        });
                        builder.create().show();
                        return true;
                    }
                });

        // Initialisation completes later through setInitComplete in the success callback.
        return ModuleLifecycle.ASYNCHRONOUS;
    }
}
