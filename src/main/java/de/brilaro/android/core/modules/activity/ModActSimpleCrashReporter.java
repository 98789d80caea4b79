/*
 * Turns an uncaught crash into a stored report and, on the next start, offers to send it. When a
 * crash arrives, onCrash writes journal entries to "crashlog.xml" in the app's files directory:
 * the extra map, debug maps from every module that implements IDebugInformationProvider, the
 * throwable, a series of device and app info snapshots, and optionally camera info loaded by
 * reflection. On the next onModuleCreate, an existing file either completes init at once (silent
 * submission) or opens the ViewReporter dialog and reports ASYNCHRONOUS, so the manager waits
 * until moduleFinish calls setInitComplete. Sending runs on a worker thread: convertLog appends
 * the user text and a tracking number, renders everything to "crashsend" and posts it as a form
 * field. The outcome dialog is then handed back through the manager's handle with POST_SECURE.
 * ViewUglyReporter is a FrameLayout form with the same send and close flow, with an optional full
 * dump view.
 */
package de.brilaro.android.core.modules.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.wordiety.android.xlog.journal.entries.LogEntryFileDescriptors;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoAppMemory;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoApplication;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoBuild;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoCPU;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoDeviceStorage;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoJava;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoSystemMemory;
import de.brilaro.android.core.R;
import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.info.Info;
import de.brilaro.android.core.info.InfoApplication;
import de.brilaro.android.core.info.InfoApplicationMemory;
import de.brilaro.android.core.info.InfoBuild;
import de.brilaro.android.core.info.InfoCPU;
import de.brilaro.android.core.info.InfoDeviceStorage;
import de.brilaro.android.core.info.InfoFileDescriptors;
import de.brilaro.android.core.info.InfoJava;
import de.brilaro.android.core.info.InfoSystemMemory;
import de.brilaro.android.core.io.SecureFinally;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.IDebugInformationProvider;
import de.brilaro.lib.utils.Network;
import de.brilaro.xlog.journal.JournalEntryObject;
import de.brilaro.xlog.journal.JournalLog;
import de.brilaro.xlog.journal.JournalStore;
import de.brilaro.xlog.journal.RandomSessionProvider;
import de.brilaro.xlog.journal.entries.LogEntryMap;
import de.brilaro.xlog.journal.entries.LogEntryMessage;
import de.brilaro.xlog.journal.entries.LogEntryThrowable;
import de.brilaro.xlog.journal.stores.JournalInMemory;
import de.brilaro.xlog.journal.stores.JournalSimpleFileStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a crash report with a system analysis into the device filesystem when a crash is reported. The exception
 * itself is not thrown but embedded into the report. When the module is created and a stored report exists, a dialog
 * asks the user for submission (unless silent submission is configured).<br/>
 * Reports are transmitted via http POST in the form field given by
 * {@link CrashReporterSettings#serverPOSTFieldReport}.
 */
@Deprecated
public class ModActSimpleCrashReporter extends AbsModule {
    /**
     * Used only by the reflective camera-info branch in dumpCrashData, for progress and failure
     * messages.
     */
    final Logger                     logger                = LoggerFactory.getLogger(ModActSimpleCrashReporter.class);
    /**
     * Holds the fully qualified class name, so it is unique per class but the same for every
     * instance.
     */
    public static final String       MOD_ID_CRASHREPORTER  = ModActSimpleCrashReporter.class.getName();

    /**
     * Caller-supplied map that the constructor writes into. It is logged as the first entry of
     * every report, so later changes by the caller still show up in later dumps.
     */
    private Map<String, String>      mMoreInfos;
    /**
     * The same object is handed to ViewReporter, which reads serverURL and serverPOSTFieldReport
     * from it at send time.
     */
    protected CrashReporterSettings  mSettings;
    /**
     * Passed to every gatherInfoIfNeeded call so each Info has a listener. Both callbacks are
     * empty, so progress and completion are ignored.
     */
    private Info.StatusListener      mInfoListener         = new Info.StatusListener() {

        @Override
        public void onStatus(float progress) {
        }

        @Override
        public void onDone() {
        }
    };

    /**
     * Writes "module" -> "extra" into the given map. The map must therefore be non-null and
     * mutable: a null map throws NullPointerException, and an unmodifiable one throws
     * UnsupportedOperationException.
     */
    public ModActSimpleCrashReporter(String moduleID, CrashReporterSettings settings, Map<String, String> moreInfos,
            ModuleDependency... dependencys) {
        super(moduleID, dependencys);
        mSettings = settings;
        mMoreInfos = moreInfos;
        this.mMoreInfos.put("module", "extra");
    }

    /**
     * Has three outcomes. No dump: init completes at once, SYNCHRONOUS. Dump with
     * silentSubmission: the same, and no dialog is shown. Dump without it: the dialog is shown and
     * ASYNCHRONOUS is returned, leaving setInitComplete to ViewReporter.moduleFinish.
     */
    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleMgr) {
        if (crashDumpExists(moduleMgr.getContext())) {
            if (mSettings.silentSubmission) {
                moduleMgr.setInitComplete(this);
                return ModuleLifecycle.SYNCHRONOUS;
            } else {
                // The dialog is given this module so that its close or success path can call
                // setInitComplete for exactly this module.
                showSubmissionForm(moduleMgr, this, getLogFile(moduleMgr.getContext()));
                return ModuleLifecycle.ASYNCHRONOUS;
            }
        }
        // Reached only when no crash file exists. Init is signalled before returning, as the
        // SYNCHRONOUS result implies.
        moduleMgr.setInitComplete(this);
        return ModuleLifecycle.SYNCHRONOUS;
    }

    @Override
    public void onModuleReady(ActivityModuleManager moduleMgr) {
        super.onModuleReady(moduleMgr);
    }

    /**
     * Runs the superclass crash handling first, then writes the dump. Any Exception from writing
     * is printed and not rethrown, so a failing report never adds a second error to the crash
     * path.
     */
    @Override
    public void onCrash(ActivityModuleManager moduleMgr, Thread t, Throwable e) {
        super.onCrash(moduleMgr, t, e);
        try {
            // Calls the private overload, which targets the crash log file rather than an
            // in-memory store.
            dumpCrashData(moduleMgr, e);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Checks if the application crashed last time
     */
    private boolean crashDumpExists(Context context) {
        // Existence alone counts as a stored report; the content is not checked, so an empty or
        // partial file still triggers the dialog.
        return getLogFile(context).exists();
    }

    protected ListenableFuture<Void> sendCrashData() {
        // TODO
        return GCD.submit("sendCrashData", new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                return null;
            }
        });
    }

    /**
     * Shows the dialog which asks the user to submit the stored crash report.
     */
    protected void showSubmissionForm(ActivityModuleManager moduleMgr, IActivityModule module, File logFile) {

        // The ViewReporter constructor builds the dialog, so getDialog already returns a complete
        // instance here.
        ViewReporter viewReporter = new ViewReporter(moduleMgr.getContext(), logFile, moduleMgr, module, mSettings);
        viewReporter.getDialog().show();
    }

    /**
     * The expected or default crash logfile name.
     */
    protected File getLogFile(Context context) {
        // Single fixed location in the app-private files directory. crashDumpExists, the
        // file-store dump and the submission views all derive the file from here, so overriding
        // this moves all of them together.
        return new File(context.getFilesDir(), "crashlog.xml");
    }

    /**
     * Dumps the complete report into the given journal store. The caller is responsible of closing the store.
     */
    protected void dumpCrashData(ActivityModuleManager moduleMgr, Throwable e, JournalStore j)
            throws FileNotFoundException, IOException {
        // One session provider per dump. Every entry asks it for a session, so all entries of one
        // report share the provider.
        RandomSessionProvider sessionProvider = new RandomSessionProvider();
        // The extras map comes first, with this class as its source, ahead of any module data.
        j.log(new LogEntryMap(sessionProvider.getSession(), getClass(), mMoreInfos, "extra", 7, mMoreInfos));

        // Walks every module the manager knows. Only those implementing IDebugInformationProvider
        // add an entry, each with a fresh map filled by pullDebugInformation and tagged with the
        // provider's own class.
        for (IActivityModule m : moduleMgr.getModules()) {
            if (m instanceof IDebugInformationProvider) {
                Map<String, String> dbgInfo = new HashMap<String, String>();
                IDebugInformationProvider dbgProv = (IDebugInformationProvider) m;
                dbgProv.pullDebugInformation(dbgInfo);
                j.log(new LogEntryMap(sessionProvider.getSession(), dbgProv.getClass(), dbgProv,
                        "pullDebugInformation", 7, dbgInfo));
            }
        }

        // The throwable is logged after the module debug maps and before the system snapshots,
        // which fixes its position in the rendered report.
        j.log(new LogEntryThrowable(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, e));

        // app
        InfoApplication infoApp = new InfoApplication(moduleMgr.getContext());
        // Each snapshot below follows the same pattern: construct, gather with the no-op listener,
        // then log. The order is application, CPU, system memory, build, storage, Java, app memory
        // and file descriptors.
        infoApp.gatherInfoIfNeeded(mInfoListener);
        // The configured internalVersionName, which may be null by default, goes into the
        // application entry alongside the gathered data.
        j.log(new LogEntryInfoApplication(sessionProvider.getSession(), 2, mSettings.internalVersionName, infoApp));

        // cpus
        InfoCPU infoCPU = new InfoCPU();
        infoCPU.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryInfoCPU(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, infoCPU));

        // Takes its context from the module's own getContext(), while the application and
        // app-memory snapshots use moduleMgr.getContext().
        InfoSystemMemory infoMem = new InfoSystemMemory(getContext());
        infoMem.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryInfoSystemMemory(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2,
                infoMem));

        InfoBuild infoBuild = new InfoBuild();
        infoBuild.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryInfoBuild(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, infoBuild));

        InfoDeviceStorage infoStorage = new InfoDeviceStorage();
        infoStorage.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryInfoDeviceStorage(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2,
                infoStorage));

        InfoJava infoJava = new InfoJava();
        infoJava.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryInfoJava(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, infoJava));

        InfoApplicationMemory infoAppMem = new InfoApplicationMemory(moduleMgr.getContext());
        infoAppMem.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryInfoAppMemory(sessionProvider.getSession(), 2, infoAppMem));

        InfoFileDescriptors infoFILE = new InfoFileDescriptors();
        infoFILE.gatherInfoIfNeeded(mInfoListener);
        j.log(new LogEntryFileDescriptors(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2,
                infoFILE));

        // Camera data is looked up by class name at run time, so this code compiles and runs
        // without those classes. Each listed reflection failure is logged via logger.error, and
        // the dump then returns normally with all entries already written.
        if (mSettings.logCameraInfos) {
            logger.debug("crash report start");
            logger.debug("xlog.journal.entries.info.InfoCamera");
            logger.debug("xlog.journal.entries.LogEntryInfoCamera");
            try {
                Class<?> infoCamera = Class.forName("xlog.journal.entries.info.InfoCamera");
                Class<?> logEntryCamera = Class.forName("xlog.journal.entries.LogEntryInfoCamera");

                if (infoCamera != null && logEntryCamera != null) {
                    logger.debug("classes exist");

                    // The camera Info class must have a public constructor that takes a single
                    // Context; otherwise NoSuchMethodException is logged.
                    Constructor<?> constructor = infoCamera.getConstructor(Context.class);
                    Info infoCam = (Info) constructor.newInstance(moduleMgr.getContext());
                    if (infoCam != null) {
                        logger.debug("info object exist");
                        infoCam.gatherInfoIfNeeded(mInfoListener);

                        // The entry constructor is matched by exact parameter types (String,
                        // Class, Object, String, int, Info), so the session value and the Info
                        // instance must fit those types for the lookup and call to succeed.
                        j.log((JournalEntryObject) logEntryCamera.getConstructor(
                                new Class[] { String.class, Class.class, Object.class, String.class, int.class,
                                        Info.class }).newInstance(
                                        new Object[] { sessionProvider.getSession(), getClass(), this,
                                                "dumpCrashData", 2, infoCam }));
                    } else {
                        logger.debug("info object doesnt exist");
                    }
                    logger.debug("crash report done");
                }
            } catch (ClassNotFoundException e1) {
                logger.error(e1.toString());
            } catch (NoSuchMethodException e1) {
                logger.error(e1.toString());
            } catch (InvocationTargetException e1) {
                logger.error(e1.toString());
            } catch (InstantiationException e1) {
                logger.error(e1.toString());
            } catch (IllegalAccessException e1) {
                logger.error(e1.toString());
            }
        }
    }

    /**
     * Builds the same report as the file dump, but in memory. It appends reportText as a message
     * entry and returns the rendered report as a String, without reading or writing the crash log
     * file.
     */
    public String dumpCrashDataReport(ActivityModuleManager moduleMgr, Throwable e, String reportText)
            throws FileNotFoundException, IOException {
        JournalInMemory j = new JournalInMemory();
        dumpCrashData(moduleMgr, e, j);
        // A new JournalLog around the filled in-memory store lets one more entry, the reportText
        // message, be added with a fresh session.
        JournalLog log = new JournalLog(new RandomSessionProvider(), j);
        log.log(new LogEntryMessage(log.getSession(), this, "convertLog", 5, reportText));
        // The store is closed before log.report renders it, the same close-then-report order that
        // convertLog uses.
        log.getJournalStore().close();

        // Collects the rendered report in memory; closing it in finally covers a report call that
        // throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            log.report(bos);
        } finally {
            bos.close();
        }
        // The bytes of the backing buffer are decoded back into text through
        // UtilsString.loadTextFromFile.
        return UtilsString.loadTextFromFile(new ByteArrayInputStream(bos.getBackingBuffer()));
    }

    /**
     * Opens the crash log file as a JournalSimpleFileStore with false as its second argument,
     * where convertLog reopens the same file with true. The store is closed after the full dump
     * has been written.
     */
    private void dumpCrashData(ActivityModuleManager moduleMgr, Throwable e) throws FileNotFoundException, IOException {
        JournalSimpleFileStore j = new JournalSimpleFileStore(getLogFile(moduleMgr.getContext()), false);
        dumpCrashData(moduleMgr, e, j);
        j.close();
    }

    /**
     * Plain holder of public fields that the caller sets before building the module. This class
     * and ViewReporter read them at create time and at send time.
     */
    public static class CrashReporterSettings {
        /**
         * Version name written into the application info of the report
         */
        public String  internalVersionName = null;
        /**
         * Skips the submission dialog
         */
        public boolean silentSubmission    = false;
        /**
         * The target passed to Network.sendPostForm when the user presses send.
         */
        public String  serverURL           = "http://reports.example/reporter/report.php";
        /**
         * Name of the only form field in the POST; its value is the full rendered report text.
         */
        public String  serverPOSTFieldReport = "report";

        /**
         * ViewUglyReporter reads this to choose setupDebugView, which shows the whole dump, over
         * setupNormalView.
         */
        public boolean showDetails;
        /**
         * if true camera information is appended to the crash dump, as far as the camera info classes are available
         */
        public boolean logCameraInfos      = false;
        public boolean runningTest         = false;
    }

    /**
     * Builds and owns the submission dialog. Close deletes the report; send converts, posts and
     * then reports success or failure. Both finishing paths go through moduleFinish, which calls
     * setInitComplete for the module that returned ASYNCHRONOUS.
     */
    protected static class ViewReporter {
        private DialogBuilderContent mDlgBuilder;
        private DialogContent        mDlg;
        private Context              mContext;
        /**
         * Resource ids used by the dialog, plus the tracking-number text that convertLog fills in
         * before the success message reads it.
         */
        private StrConfig            mCrashConfig;

        /**
         * Its text is read on the send worker thread and becomes both the message entry and the
         * "message" value in the report.
         */
        private EditText             mEmail;
        private CrashReporterSettings mSettings;

        private ActivityModuleManager mActivityModuleManager;
        private IActivityModule        mModule;
        private File                   mFile;

        public ViewReporter(Context context, File logFile, ActivityModuleManager mgr, IActivityModule module,
                CrashReporterSettings settings) {
            mContext = context;
            mFile = logFile;
            mActivityModuleManager = mgr;
            mModule = module;
            mSettings = settings;

            // Every resource id is filled before createDialog runs below, because createDialog and
            // the click handlers read them.
            mCrashConfig = new StrConfig();
            mCrashConfig.res_img_icon = android.R.drawable.ic_dialog_alert;
            mCrashConfig.res_str_close = R.string.libwdy1_btn_close;
            mCrashConfig.res_str_send = R.string.libwdy1_btn_send;
            mCrashConfig.res_str_exceptionOccured = R.string.libwdy1_CrashHandler_exception_occured;
            mCrashConfig.res_str_yourReport = R.string.libwdy1_CrashHandler_yourReport;
            mCrashConfig.res_str_sendReportNotSuccessful = R.string.libwdy1_CrashHandler_sendUnsuccesful;
            mCrashConfig.res_str_sendReportSuccessful = R.string.libwdy1_CrashHandler_sendSuccesful;
            mCrashConfig.res_str_pleaseWait = R.string.libwdy1_CrashHandler_pleaseWait;
            mCrashConfig.res_str_hint_response = R.string.libwdy1_CrashHandler_hint_response;
            mCrashConfig.res_str_hint_email = R.string.libwdy1_CrashHandler_hint_email;
            mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;

            // Called last, because it reads mCrashConfig and sets mDlgBuilder and mEmail.
            mDlg = createDialog();
        }

        private DialogContent getDialog() {
            return mDlg;
        }

        /**
         * Lays out the title, the explanation text and the email field, adds the close and send
         * buttons, and makes the dialog non-cancelable.
         */
        private DialogContent createDialog() {
            int padding = UIProperties.GetPadding();

            mDlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(mContext);

            // Splitting on "." puts each sentence on its own line. For example, "Error occurred.
            // Please send." splits to ["Error occurred", " Please send"] and becomes "Error
            // occurred.\nPlease send."; String.split drops the trailing empty piece, so no extra
            // line appears. An empty string gives the single title ".".
            String exceptionOccured = TextRes.from(mCrashConfig.res_str_exceptionOccured).getText(mContext).trim();
            // one line per sentence
            String[] split = exceptionOccured.split("\\.");
            String title = "";
            for (String part : split) {
                // A newline goes only between sentences, so the first line has no leading line
                // break.
                if ( !title.equals("")) {
                    title += "\n";
                }
                title += (part.trim() + ".");
            }

            mDlgBuilder.setTitle(title);

            LinearLayout panel = new LinearLayout(mContext);
            panel.setOrientation(LinearLayout.VERTICAL);

            // beschreibungs text
            TextView message = new TextView(mContext);
            // Takes the resource id directly, so the text is resolved by the TextView itself.
            message.setText(mCrashConfig.res_str_yourReport);
            message.setPadding(padding, 0, padding, 0);
            panel.addView(message);

            // benutzereingabe (optional)
            mEmail = new EditText(mContext);
            // Limited to one line; it carries the user's email or note into the report.
            mEmail.setSingleLine(true);
            mEmail.setHint(TextRes.from(mCrashConfig.res_str_hint_email).getText(mContext));
            panel.addView(mEmail);

            mDlgBuilder.setContent(panel);

            // Close sends nothing: moduleFinish deletes the stored report and lets module init
            // continue.
            mDlgBuilder.addButton(TextRes.from(mCrashConfig.res_str_close), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moduleFinish();
                }
            }).addButton(TextRes.from(mCrashConfig.res_str_send), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Locking the field keeps its text fixed while the worker thread reads it. It
                    // is unlocked again only on failure.
                    mEmail.setEnabled(false);

                    // Shown on the UI thread before the worker starts, so the user sees progress
                    // during the conversion and the network call.
                    final ProgressDialog dlg = showProgressDialog(mContext, mCrashConfig.res_str_pleaseWait,
                            mCrashConfig.res_wait_animationid);
                    // File conversion and the HTTP POST run off the UI thread. Every UI update
                    // after them is posted back via mActivityModuleManager.handle with
                    // POST_SECURE.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                String userEmail = mEmail.getText().toString();
                                // Returns the "crashsend" file: the stored journal plus the user
                                // text and a tracking number.
                                File logFile = convertLog(mFile, userEmail);
                                String report = UtilsString.loadTextFromFile(logFile);
                                HashMap<String, String> msg = new HashMap<String, String>();
                                msg.put(mSettings.serverPOSTFieldReport, report);
                                // Any exception from the conversion, file read or POST skips the
                                // success path and lands in the catch block below.
                                Network.sendPostForm(mSettings.serverURL, msg);
                                // On success the progress dialog closes and a message shows the
                                // tracking number. That text was set by convertLog on this same
                                // thread before the post, so it is ready when the runnable runs.
                                mActivityModuleManager.handle(new Runnable() {
                                    public void run() {
                                        if (dlg != null) {
                                            dlg.dismiss();
                                        }
                                        DialogBuilderMessage b = DialogBuilderFactory.getInstance()
                                                .newDialogBuilderMessage(mContext);
                                        b.setMessage(mCrashConfig.res_str_sendReportSuccessful_trackingNumber);
                                        // Dismissing the success message, including via OK,
                                        // triggers moduleFinish, so the report file is deleted
                                        // only after a successful send has been acknowledged.
                                        b.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
                                            @Override
                                            public void onDismiss(DialogMessage dlg) {
                                                moduleFinish();
                                            }
                                        });
                                        b.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog container) {
                                                container.dismiss();
                                            }
                                        });
                                        b.create().show();
                                    }
                                }, ActivityModuleManager.MessageOption.POST_SECURE);
                            } catch (Exception e) {
                                // The failure path keeps the crash file and the main dialog, so
                                // the user can press send again or close.
                                dlg.dismiss();
                                e.printStackTrace();
                                mActivityModuleManager.handle(new Runnable() {
                                    public void run() {
                                        DialogBuilderMessage b = DialogBuilderFactory.getInstance()
                                                .newDialogBuilderMessage(mContext);
                                        b.setMessage(mContext.getString(mCrashConfig.res_str_sendReportNotSuccessful));
                                        b.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
                                            @Override
                                            public void onDismiss(DialogMessage dlg) {
                                                dlg.dismiss();
                                            }
                                        });
                                        b.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog container) {
                                                container.dismiss();
                                            }
                                        });
                                        b.create().show();

                                        // Re-enables input so the user can retry with the same or
                                        // edited text.
                                        mEmail.setEnabled(true);
                                        if (dlg != null) {
                                            dlg.dismiss();
                                        }
                                    }
                                }, ActivityModuleManager.MessageOption.POST_SECURE);
                            }
                        }
                    };
                    t.start();
                }
            }).setCancelable(false);

            return mDlgBuilder.create();
        }

        /**
         * Reopens the crash file with true as the store's second argument and appends the user
         * text as a message. It derives a tracking number from hash(ANDROID_ID + current millis)
         * and stores the formatted success text in mCrashConfig. It then adds a map with "message"
         * and "tracknumber", closes the store and renders the whole log into "crashsend" in the
         * files directory.
         */
        private File convertLog(File file, String userEmail) throws IOException, NoSuchAlgorithmException {
            JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalSimpleFileStore(file, true));
            log.log(new LogEntryMessage(log.getSession(), this, "convertLog", 5, userEmail));
            // If Settings.Secure returns null, string concatenation turns it into "null" followed
            // by the millis, so hash still gets a non-null input.
            String s = hash(Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + System.currentTimeMillis());
            mCrashConfig.res_str_sendReportSuccessful_trackingNumber = mContext.getString(
                    R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, s);
            Map<String, String> data = new HashMap<String, String>();
            data.put("message", userEmail);
            data.put("tracknumber", s);
            log.log(new LogEntryMap(log.getSession(), ModActSimpleCrashReporter.class, this, "convertLog",
                    5, data));
            log.getJournalStore().close();

            // A fixed output name: FileOutputStream truncates it, so each send attempt overwrites
            // the previous one.
            File outFile = new File(mActivityModuleManager.getContext().getFilesDir(), "crashsend");
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                log.report(fos);
            } finally {
                // Runs in finally, so the stream is flushed, synced and closed even when
                // log.report throws.
                SecureFinally.FileOutputStream_flushSyncClose(fos);
            }
            return outFile;
        }

        /**
         * Creates and shows an indeterminate progress dialog with a custom drawable and returns
         * it, so the caller can dismiss it once the worker finishes.
         */
        private static final ProgressDialog showProgressDialog(Context context, int statusTextId, int imageResId) {
            ProgressDialog pg = new ProgressDialog(context);
            pg.setMessage(context.getText(statusTextId));
            pg.setIndeterminate(true);
            pg.setIndeterminateDrawable(context.getResources().getDrawable(imageResId));
            pg.show();
            return pg;
        }

        /**
         * Deleting the file first means the next onModuleCreate finds no dump. setInitComplete
         * then releases the manager that was waiting after ASYNCHRONOUS, and the dialog is closed
         * last.
         */
        private void moduleFinish() {
            UtilFile.delete(mFile);

            mActivityModuleManager.setInitComplete(mModule);
            if (mDlg != null) {
                mDlg.dismiss();
            }

        }

        /**
         * A polynomial hash with base 31, starting at 1. The sign bit is cleared after each step
         * so the value stays non-negative; 31 is added at the end and the result is written in
         * base 36, upper case. For "A" (65): 31*1+65=96, then 127, and 127=3*36+19 gives "3J". The
         * empty string gives 32, which is "W". If the masked value is within 31 of Long.MAX_VALUE,
         * the final addition wraps and the text starts with "-".
         */
        public static String hash(String s) {
            char[] val;
            long h2 = 1;
            val = s.toCharArray();
            for (int i = 0; i < val.length; i++) {
                h2 = 31 * h2 + val[i];
                h2 = h2 & Long.MAX_VALUE;
            }
            h2 = (31 + h2);

            String s1 = Long.toString(h2, 36);
            return s1.toUpperCase();
        }

    }

    /**
     * A full-screen form built in code instead of a dialog. Its layout is picked once in the
     * constructor from showDetails. Send follows the same convert-and-post flow as ViewReporter,
     * and finishing runs the given onDispose instead of dismissing a dialog.
     */
    protected static class ViewUglyReporter extends FrameLayout {

        private EditText             mEditText;
        private CrashReporterSettings mSettings;
        /**
         * Four dip in pixels, computed once in the constructor and used for padding throughout.
         */
        private int                  PADDING;
        /**
         * Protected, and set by the overridable defineColor, which subclasses may replace to
         * change the theme.
         */
        protected int                mBackgroundColor;
        protected int                mTextColor;
        private ActivityModuleManager mActivityModuleManager;
        private IActivityModule        mModule;
        private File                   mFile;

        private StrConfig             mCrashConfig;
        private Runnable               mOnDispose;

        public ViewUglyReporter(Context context, File logFile, ActivityModuleManager mgr, IActivityModule module,
                CrashReporterSettings settings, Runnable onDispose) {
            super(context);

            mSettings = settings;

            PADDING = UIProperties.dipToPix(4);
            mActivityModuleManager = mgr;
            mModule = module;
            mFile = logFile;
            mOnDispose = onDispose;

            // The hint ids are not set here, unlike in ViewReporter; this form has no email field.
            mCrashConfig = new StrConfig();
            mCrashConfig.res_img_icon = android.R.drawable.ic_dialog_alert;
            mCrashConfig.res_str_close = R.string.libwdy1_btn_close;
            mCrashConfig.res_str_send = R.string.libwdy1_btn_send;
            mCrashConfig.res_str_exceptionOccured = R.string.libwdy1_CrashHandler_exception_occured;
            mCrashConfig.res_str_yourReport = R.string.libwdy1_CrashHandler_yourReport;
            mCrashConfig.res_str_sendReportNotSuccessful = R.string.libwdy1_CrashHandler_sendUnsuccesful;
            mCrashConfig.res_str_sendReportSuccessful = R.string.libwdy1_CrashHandler_sendSuccesful;
            mCrashConfig.res_str_pleaseWait = R.string.libwdy1_CrashHandler_pleaseWait;
            mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;

            // Must run before the setup methods, which read mTextColor and mBackgroundColor while
            // creating views.
            defineColor();
            if (mSettings.showDetails) {
                setupDebugView();
            } else {
                setupNormalView();
            }

        }

        protected void defineColor() {
            mTextColor = Color.WHITE;
            mBackgroundColor = Color.BLACK;
        }

        /**
         * A horizontal row with the alert icon and the exception text. The text has weight 0.5 and
         * the icon 0, so the text takes the free space.
         */
        private View create_basicDesc() {
            LinearLayout v = new LinearLayout(getContext());
            v.setOrientation(LinearLayout.HORIZONTAL);
            // icon des dialogs
            ImageView img = new ImageView(getContext());
            img.setImageResource(mCrashConfig.res_img_icon);
            img.setPadding(PADDING, 0, PADDING, 0);
            // beschreibungs text für crash und co
            TextView message = new TextView(getContext());
            message.setTextSize(14);
            message.setText(mCrashConfig.res_str_exceptionOccured);
            message.setPadding(PADDING, PADDING, PADDING, PADDING);
            message.setTextColor(mTextColor);
            v.addView(img, createLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER_VERTICAL));
            v.addView(message, createLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f, Gravity.CENTER_VERTICAL));

            return v;
        }

        /**
         * Same algorithm as ViewReporter.hash, so equal inputs give equal tracking numbers in both
         * views.
         */
        public static String hash(String s) {
            char[] val;
            long h2 = 1;
            val = s.toCharArray();
            for (int i = 0; i < val.length; i++) {
                h2 = 31 * h2 + val[i];
                h2 = h2 & Long.MAX_VALUE;
            }
            h2 = (31 + h2);

            String s1 = Long.toString(h2, 36);
            return s1.toUpperCase();
        }

        /**
         * Same steps as ViewReporter.convertLog. It reads ANDROID_ID and the format string through
         * the view's context, and writes "crashsend" to the manager context's files directory.
         */
        private File convertLog(File file, String userEmail) throws IOException, NoSuchAlgorithmException {
            JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalSimpleFileStore(file, true));
            log.log(new LogEntryMessage(log.getSession(), this, "convertLog", 5, userEmail));
            String s = hash(Settings.Secure.getString(this.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID) + System.currentTimeMillis());
            mCrashConfig.res_str_sendReportSuccessful_trackingNumber = getContext().getString(
                    R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, s);
            Map<String, String> data = new HashMap<String, String>();
            data.put("message", userEmail);
            data.put("tracknumber", s);
            log.log(new LogEntryMap(log.getSession(), ModActSimpleCrashReporter.class, this, "convertLog",
                    5, data));
            log.getJournalStore().close();

            File outFile = new File(mActivityModuleManager.getContext().getFilesDir(), "crashsend");
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                log.report(fos);
            } finally {
                SecureFinally.FileOutputStream_flushSyncClose(fos);
            }
            return outFile;
        }

        /**
         * Builds the send and close buttons side by side. Send runs the convert-and-post worker;
         * close deletes the report.
         */
        private View create_basicButtons() {
            // button leiste
            LinearLayout v = new LinearLayout(getContext());
            v.setOrientation(LinearLayout.HORIZONTAL);
            // button sende crash report
            final Button btn_send = new Button(getContext());
            btn_send.setText(mCrashConfig.res_str_send);
            btn_send.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both the text and the send button are locked so one send runs at a time. The
                    // close button stays active while sending.
                    mEditText.setEnabled(false);
                    btn_send.setEnabled(false);

                    final ProgressDialog dlg = showProgressDialog(getContext(), mCrashConfig.res_str_pleaseWait,
                            mCrashConfig.res_wait_animationid);
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                // The multi-line editor text is used as the user message for
                                // convertLog.
                                File logFile = convertLog(mFile, mEditText.getText().toString());
                                String report = UtilsString.loadTextFromFile(logFile);
                                HashMap<String, String> msg = new HashMap<String, String>();
                                msg.put(mSettings.serverPOSTFieldReport, report);
                                Network.sendPostForm(mSettings.serverURL, msg);
                                mActivityModuleManager.handle(new Runnable() {
                                    public void run() {
                                        if (dlg != null) {
                                            dlg.dismiss();
                                        }
                                        DialogBuilderMessage b = DialogBuilderFactory.getInstance()
                                                .newDialogBuilderMessage(getContext());
                                        b.setMessage(mCrashConfig.res_str_sendReportSuccessful_trackingNumber);
                                        b.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

                                            @Override
                                            public void onDismiss(DialogMessage dlg) {
                                                // As in ViewReporter, dismissing the success message
                                                // is what deletes the report and completes init.
                                                moduleFinish();
                                            }
                                        });
                                        b.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

                                            @Override
                                            public void onClick(Dialog container) {
                                                container.dismiss();
                                            }
                                        });
                                        b.create().show();

                                    }
                                }, ActivityModuleManager.MessageOption.POST_SECURE);
                            } catch (Exception e) {
                                // On failure the file is kept and only the message dialog is
                                // shown, which allows a retry.
                                dlg.dismiss();
                                e.printStackTrace();
                                mActivityModuleManager.handle(new Runnable() {
                                    public void run() {

                                        DialogBuilderMessage b = DialogBuilderFactory.getInstance()
                                                .newDialogBuilderMessage(getContext());
                                        b.setMessage(getContext().getString(mCrashConfig.res_str_sendReportNotSuccessful));
                                        b.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
                                            @Override
                                            public void onDismiss(DialogMessage dlg) {
                                                dlg.dismiss();
                                            }
                                        });
                                        b.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog container) {
                                                container.dismiss();
                                            }
                                        });
                                        b.create().show();

                                        // Runs on the posted runnable, so the re-enabling happens
                                        // through the manager's POST_SECURE handling.
                                        btn_send.setEnabled(true);
                                        mEditText.setEnabled(true);
                                    }
                                }, ActivityModuleManager.MessageOption.POST_SECURE);
                            }
                        }
                    };
                    t.start();
                }
            });
            btn_send.setPadding(PADDING, PADDING, PADDING, PADDING);
            // button schließen/crash report löschen
            final Button btn_close = new Button(getContext());
            btn_close.setText(mCrashConfig.res_str_close);
            btn_close.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Disabled before moduleFinish, so repeated taps have no effect.
                    btn_close.setEnabled(false);
                    moduleFinish();
                }
            });
            btn_close.setPadding(PADDING, PADDING, PADDING, PADDING);

            // Both buttons have weight 0.4 and 6 dip margins on each side, so they share the row
            // equally.
            LinearLayout.LayoutParams lp_btn_send = createLinearLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, .4f, Gravity.LEFT);
            lp_btn_send.rightMargin = UIProperties.dipToPix(6);
            lp_btn_send.leftMargin = lp_btn_send.rightMargin;
            v.addView(btn_send, lp_btn_send);
            LinearLayout.LayoutParams lp_btn_close = createLinearLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, .4f, Gravity.LEFT);
            lp_btn_close.leftMargin = UIProperties.dipToPix(6);
            lp_btn_close.rightMargin = lp_btn_close.leftMargin;
            v.addView(btn_close, lp_btn_close);

            return v;
        }

        private static final ProgressDialog showProgressDialog(Context context, int statusTextId, int imageResId) {
            ProgressDialog pg = new ProgressDialog(context);
            pg.setMessage(context.getText(statusTextId));
            pg.setIndeterminate(true);
            pg.setIndeterminateDrawable(context.getResources().getDrawable(imageResId));
            pg.show();
            return pg;
        }

        /**
         * Deletes the report, signals init completion for the module, then runs onDispose if one
         * was given; without it, the view stays where it is.
         */
        private void moduleFinish() {
            UtilFile.delete(mFile);

            mActivityModuleManager.setInitComplete(mModule);
            if (mOnDispose != null) {
                mOnDispose.run();
            }

        }

        /**
         * Alles ist dynamisch Erstellt worden an dieser Stelle ->
         *
         * <pre>
         * - Rahmen (Vertical)
         * - Rahmen Titel (Horizontal)
         * -- Fehlerbild
         * -- Text
         * - Dump Daten (Horizontal + alles von dem Stack-Trace-String)
         * - Eingabe Feld (Vertical)
         * - Beschreibung
         * - Editor Feld
         * - Optionen (Horizontal)
         * - Senden
         * - Schliessen
         * </pre>
         **/
        private void setupDebugView() {

            // Builds a vertical layout: the description row, the full dump text, an input area a
            // quarter of the screen high, then the buttons. On a 1920-pixel-tall display the input
            // area is 480 pixels.
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(create_basicDesc(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            root.setBackgroundColor(mBackgroundColor);

            // Loads the whole crash file into memory for display, so it must still exist when this
            // view is created.
            String text = UtilsString.loadTextFromFile(mFile);
            TextView message2 = new TextView(getContext());
            message2.setTextSize(12);
            message2.setTextColor(mTextColor);
            message2.setText(text);
            message2.setSingleLine(false);

            // The horizontal scroller nested in the vertical one lets long stack-trace lines
            // scroll sideways while the full text scrolls up and down.
            HorizontalScrollView hz = new HorizontalScrollView(getContext());
            hz.addView(message2);
            ScrollView scroll = new ScrollView(getContext());
            scroll.addView(hz);
            scroll.setPadding(PADDING, PADDING, PADDING, PADDING);
            root.addView(scroll, createLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f, 0));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDisplayMetrics().heightPixels / 4);

            int margins = UIProperties.dipToPix(6);
            lp.setMargins(margins, margins, margins, margins);
            root.addView(create_editText(), lp);

            root.addView(create_basicButtons(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            addView(root);
        }

        /**
         * Builds weighted LinearLayout params with a gravity, a shortcut used by the rows in this
         * view.
         */
        private final LinearLayout.LayoutParams createLinearLayoutParams(int w, int h, float weight, int gravity) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, weight);
            params.gravity = gravity;
            return params;
        }

        /**
         * Adds the "your report" label only when its resource id is nonzero, since 0 means unset.
         * It always creates mEditText, which the send handler reads, so both setup methods call it
         * before the buttons exist.
         */
        private View create_editText() {
            LinearLayout v = new LinearLayout(getContext());
            v.setOrientation(LinearLayout.VERTICAL);

            if (mCrashConfig.res_str_yourReport != 0) {
                TextView message_report = new TextView(getContext());
                message_report.setTextSize(12);
                message_report.setText(mCrashConfig.res_str_yourReport);
                message_report.setPadding(PADDING, 0, 0, 0);
                message_report.setTextColor(mTextColor);
                v.addView(message_report, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
            }

            mEditText = new EditText(getContext());
            mEditText.setTextColor(mTextColor);
            mEditText.setSingleLine(false);
            v.addView(mEditText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            return v;
        }

        /**
         * The same as the debug layout without the dump text. The input area gets MATCH_PARENT
         * height and 6 dip margins.
         */
        private void setupNormalView() {

            // root
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(mBackgroundColor);
            // crashbild und kurztext
            root.addView(create_basicDesc(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            int margins = UIProperties.dipToPix(6);
            lp.setMargins(margins, margins, margins, margins);
            root.addView(create_editText(), lp);
            // buttons
            root.addView(create_basicButtons(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            addView(root);
        }
    }

    /**
     * Groups resource ids for icons, texts and the wait animation. Only
     * res_str_sendReportSuccessful_trackingNumber is a String, filled at run time by convertLog.
     */
    private static class StrConfig {
        public int    res_img_icon;
        public int    res_str_exceptionOccured;
        /**
         * Starts at 0, so create_editText leaves out the label unless a view sets a real id.
         */
        public int    res_str_yourReport = 0;
        public int    res_str_close;
        public int    res_str_send;
        public int    res_str_sendReportSuccessful;
        /**
         * Holds the already formatted success text including the tracking number. It stays null
         * until convertLog has run.
         */
        public String res_str_sendReportSuccessful_trackingNumber;
        public int    res_str_hint_email;
        public int    res_str_sendReportNotSuccessful;
        public int    res_str_pleaseWait;
        public int    res_str_hint_response;
        public int    res_wait_animationid;
    }

}
