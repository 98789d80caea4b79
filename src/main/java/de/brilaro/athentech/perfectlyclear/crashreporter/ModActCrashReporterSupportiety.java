/*
 * Persists crash data when the app crashes and offers it as a support ticket on a later start.
 * onCrash runs onCrashed, which writes a journal report to crashreport.xml and copies the
 * configured extra files into the crashfiles directory, then saveFileList records their paths in
 * files.log. onModuleCreate reads that list back with loadFileList. If files remain and
 * silentSubmission is off, it shows the ViewReporter form. The form's send button uploads the
 * files and the shared mMoreInfos map through SupportietyService.createTicket, and moduleFinish
 * deletes the files and marks the module's init complete.
 */
package de.brilaro.athentech.perfectlyclear.crashreporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.wordiety.android.xlog.journal.entries.LogEntryFileDescriptors;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoAppMemory;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoApplication;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoBuild;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoCPU;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoDeviceStorage;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoJava;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoSystemMemory;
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
import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.core.app.Build;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.IDebugInformationProvider;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.supportiety.client.ApiKey;
import de.brilaro.supportiety.client.AppInfo;
import de.brilaro.supportiety.client.Server;
import de.brilaro.supportiety.client.SupportietyService;
import de.brilaro.supportiety.client.TicketAttachmentsBuilder;
import de.brilaro.xlog.journal.JournalEntryObject;
import de.brilaro.xlog.journal.JournalLog;
import de.brilaro.xlog.journal.JournalStore;
import de.brilaro.xlog.journal.RandomSessionProvider;
import de.brilaro.xlog.journal.entries.LogEntryMap;
import de.brilaro.xlog.journal.entries.LogEntryThrowable;
import de.brilaro.xlog.journal.stores.JournalSimpleFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModActCrashReporterSupportiety extends AbsModule {

    /**
     * Module id string, equal to this class's fully qualified name.
     */
    public final static String MOD_ID_CRASHREPORTER = "de.brilaro.athentech.perfectlyclear.crashreporter.ModActCrashReporterSupportiety";
    /**
     * Assigned only in onModuleCreate. raiseCrashTicket, prepareCrashTicket and showCrashTicket
     * dereference it, so they need onModuleCreate to have run first.
     */
    private ActivityModuleManager mModuleManager;
    final Logger logger = LoggerFactory.getLogger(ModActCrashReporterSupportiety.class);
    /**
     * Passed to every gatherInfoIfNeeded call in dumpCrashData. Both callbacks are empty, so
     * progress and completion are ignored.
     */
    private Info.StatusListener mInfoListener = new Info.StatusListener() {
        @Override
        public void onStatus(float progress) {
        }

        @Override
        public void onDone() {
        }
    };

    /**
     * Configuration handed to the constructor. additionalFiles feeds copyAdditionalFiles, apiKey,
     * server and prefix feed the ticket upload, and logCameraInfos enables the reflective camera
     * entry in dumpCrashData.
     */
    public static class CrashReporterSettings {
        public List<File> additionalFiles;
        public Map<String, String> extraValues;
        public boolean silentSubmission = false;
        public ApiKey apiKey;
        public Server server = Server.getWDYHost();
        public String prefix;
        public boolean logCameraInfos = false;
    }

    protected CrashReporterSettings mSettings;
    private Build mBuild;
    /**
     * One map instance shared with every ViewReporter built by showSubmissionForm. It also
     * receives "androidId" and the typed "email", and a later crash dump logs those keys as well.
     */
    private Map<String, String> mMoreInfos;

    public ModActCrashReporterSupportiety(String id, CrashReporterSettings settings, Build build, ModuleDependency... dependencies) {
        super(id, dependencies);
        mSettings = settings;
        mBuild = build;
        mMoreInfos = new HashMap<String, String>();
        // Extra values are copied first so that the build's debug entries, copied next, win on a
        // duplicate key. For example, if both maps hold "version", the build's value stays.
        if (settings.extraValues != null)
            mMoreInfos.putAll(settings.extraValues);
        mMoreInfos.putAll(build.getDebugInformation());
    }


    /**
     * Three outcomes follow. With no pending files, or with silent submission on, init completes
     * here and SYNCHRONOUS is returned. Otherwise the form is shown and ASYNCHRONOUS is returned,
     * and init completes later through ViewReporter.moduleFinish.
     */
    @Override
    public final ModuleLifecycle onModuleCreate(ActivityModuleManager manager) {
        mModuleManager = manager;
        List<File> files = loadFileList(manager.getContext());
        if (files.size() > 0) {
            // there is a crash data set to report
            if(mSettings.silentSubmission)
            {
                // Nothing on this path deletes the listed files or files.log, so the same files
                // are found again on the next start.
                manager.setInitComplete(this);
                return ModuleLifecycle.SYNCHRONOUS;
            } else {
                showSubmissionForm(manager, ModActCrashReporterSupportiety.this, files);
                return ModuleLifecycle.ASYNCHRONOUS;
            }
        } else {
            // nothing to report
            manager.setInitComplete(this);
            return ModuleLifecycle.SYNCHRONOUS;
        }
    }


    @Override
    public void onModuleReady(ActivityModuleManager manager) {


        super.onModuleReady(manager);
    }


    /**
     * This will be called when an exception occurred.
     */
    @Override
    public final void onCrash(ActivityModuleManager manager, Thread t, Throwable ex) {
        super.onCrash(manager, t, ex);
        try {
            List<File> crashedFile = onCrashed(manager, t, ex);
            saveFileList(manager.getContext(), crashedFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raise a ticket without an actual crash.
     */
    public DialogContent raiseCrashTicket(Throwable ex)
    {
        // Writes the report files, then shows the form for the list read back from files.log.
        List<File> files = prepareCrashTicket(ex);
        return showCrashTicket(files);
    }

    /**
     * Builds the report for the given throwable as if it were a crash and returns the list as
     * loadFileList filters it, meaning only existing, non-empty files. If writing fails, it
     * returns whatever files.log listed before.
     */
    public List<File> prepareCrashTicket(Throwable ex)
    {
        try {
            List<File> crashedFile = onCrashed(mModuleManager, Thread.currentThread(), ex);
            saveFileList(mModuleManager.getContext(), crashedFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return loadFileList(mModuleManager.getContext());
    }

    /**
     * Show a ticket, prepared with prepareCrashTicket(Throwable)
     */
    public DialogContent showCrashTicket(List<File> files)
    {
        // Passes this module, so closing or finishing the form calls setInitComplete on it.
        // moduleFinish swallows the RuntimeException that call may raise.
        return showSubmissionForm(mModuleManager, this, files);
    }

    /**
     * The XML report comes first, then the copies of the extra files. If dumpCrashData throws, no
     * extra files are copied and the returned list is empty.
     */
    protected List<File> onCrashed(ActivityModuleManager manager, Thread t, Throwable ex) {
        List<File> l = new ArrayList<File>();
        try {
            File f = dumpCrashData(manager, ex);
            l.add(f);
            l.addAll(copyAdditionalFiles(manager.getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    private File getFilesLog(Context context) {
        // The path list lives in the app's private files directory under a fixed name.
        return new File(context.getFilesDir(), "files.log");
    }

    /**
     * The format is each absolute path followed by ':', for example
     * "/a/crashreport.xml:/a/crashfiles/x.txt:". The FileOutputStream truncates, so the previous
     * list is replaced.
     */
    private void saveFileList(Context context, List<File> files) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            sb.append(f.getAbsolutePath());
            sb.append(":");
        }
        FileOutputStream fos = new FileOutputStream(getFilesLog(context));
        try {
            fos.write(sb.toString().getBytes("UTF-8"));
        } finally {
            // Flushed and synced even when the write fails, so the list is on disk before the
            // crashing process ends.
            fos.flush();
            fos.getFD().sync();
            fos.close();
        }
    }

    /**
     * Splits files.log on ':' and keeps only paths that are existing files longer than zero bytes.
     * Files deleted by moduleFinish, and any empty token, therefore drop out. A missing log or any
     * exception yields an empty list.
     */
    private List<File> loadFileList(Context context) {
        try {
            File filelog = getFilesLog(context);
            if (!filelog.exists()) {
                return new ArrayList<File>(0);
            }
            String str = UtilText.readUTF(filelog);
            String[] paths = UtilText.split(str, ':');
            List<File> files = new ArrayList<File>();
            for (String path : paths) {
                File f = new File(path);
                if (f.isFile() && f.length() > 0) {
                    files.add(f);
                }
            }
            return files;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<File>(0);
        }
    }


    /**
     * Builds the submission form once, in its constructor, and runs the upload and cleanup for the
     * given files and shared values map.
     */
    static protected class ViewReporter {

        /**
         * Holds the user's email. It is disabled while an upload runs and re-enabled after a
         * failure.
         */
        private EditText mEmail;

        private Context mContext;
        private ActivityModuleManager mActivityModuleManager;


        /**
         * Created once by createDialog and dismissed by moduleFinish.
         */
        private DialogContent mDlg;
        private DialogBuilderContent mDlgBuilder;

        private List<File> mFiles;
        private Map<String, String> mValues;

        private IActivityModule mModule;

        private CrashReporterSettings mSettings;



        private DialogContent getDialog() {
            return mDlg;
        }

        /**
         * Resource ids read by createDialog and the button handlers. They must be filled in before
         * createDialog runs.
         */
        private StrConfig mCrashConfig;

        public ViewReporter(Context context, List<File> files, Map<String, String> values, ActivityModuleManager acFact, IActivityModule module, CrashReporterSettings settings) {
            mContext = context;
            mFiles = files;

            mValues = values;
            mActivityModuleManager = acFact;
            mModule = module;
            mSettings = settings;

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

            mCrashConfig.res_str_hint = R.string.libwdy1_CrashHandler_hint;
            mCrashConfig.res_str_error = R.string.say_error;

            mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;

            // Runs last because createDialog reads mContext, mCrashConfig and the other fields set
            // above.
            mDlg = createDialog();
        }


        /**
         * Builds a non-cancelable dialog with a title, an explanatory text, an email field, a
         * close button and a send button.
         */
        private DialogContent createDialog() {
            int padding = UIProperties.GetPadding();
            mDlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(mContext);
            String str = "";
            // one sentence per title line
            String[] tmp = TextRes.from(mCrashConfig.res_str_exceptionOccured).getText(mContext).trim().split("\\.");
            for (String i : tmp) {
                if (!str.equals("")) {
                    str += "\n";
                }
                str += i.trim() + ".";
            }

            mDlgBuilder.setTitle(str);
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView message = new TextView(mContext);
            message.setText(mCrashConfig.res_str_yourReport);
            message.setPadding(padding, 0, padding, 0);
            ll.addView(message);

            mEmail = new EditText(mContext);
            mEmail.setSingleLine(true);
            mEmail.setHint(TextRes.from(mCrashConfig.res_str_hint).getText(mContext));
            ll.addView(mEmail);
            LayoutFrame lf = new LayoutFrame(mContext);
            // Caps the content width at 400dp, converted to pixels.
            lf.setMaximumWidth(UIProperties.dipToPix(400));
            lf.addView(ll);
            mDlgBuilder.setContent(lf);
            mDlgBuilder.addButton(TextRes.from(mCrashConfig.res_str_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing without sending still deletes the report files and completes init.
                    moduleFinish();
                }
            }).addButton(TextRes.from(mCrashConfig.res_str_send), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upload starts from here. The version code stays -1 if the package lookup
                    // throws, and every file in mFiles is attached.
                    mEmail.setEnabled(false);
                    final ProgressDialog dlg = showProgressDialog(mContext, mCrashConfig.res_str_pleaseWait, mCrashConfig.res_wait_animationid);
                    String packagename = mContext.getPackageName();
                    int vercode = -1;
                    try {
                        vercode = mContext.getPackageManager().getPackageInfo(packagename, 0).versionCode;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppInfo appInfo = new AppInfo(packagename, vercode, mSettings.prefix);
                    TicketAttachmentsBuilder attachmentsBuilder = new TicketAttachmentsBuilder();
                    // mFiles is null once moduleFinish has run.
                    if (mFiles != null) {
                        for (File r : mFiles) {
                            attachmentsBuilder.addFile(r);
                        }
                    }
                    String email = mEmail.getText().toString();

                    // mValues is the module's mMoreInfos, so the email stays in that map after the
                    // upload.
                    mValues.put("email", email);
                    SupportietyService.createTicket(mSettings.server, mSettings.apiKey, appInfo, mValues, attachmentsBuilder.build())
                            .addCallback(new PostFutureCallback<String>(mActivityModuleManager) {
                        @Override
                        protected void onCompleted(String trackingNumber) {
                            if (dlg != null) {
                                dlg.dismiss();
                            }

                            DialogBuilderMessage msgDlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
                            String m = mContext.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, trackingNumber);
                            Logger logger = LoggerFactory.getLogger(getClass());
                            logger.info(m);
                            msgDlg.setMessage(m);
                            msgDlg.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
                                @Override
                                public void onDismiss(DialogMessage dialog) {
                                    moduleFinish();
                                }
                            });
                            msgDlg.addButtonOk(new OnClickListener() {
                                @Override
                                public void onClick(Dialog dlg) {
                                    dlg.dismiss();
                                }
                            });
                            msgDlg.create().show();
                        }

                        @Override
                        protected void onFailed(Throwable e) {

                            // The inner onClick parameter named dlg hides this progress dialog, so
                            // the alias t lets the Cancel handler still reach it.
                            final ProgressDialog t = dlg;

                            dlg.dismiss();
                            e.printStackTrace();
                            DialogBuilderMessage msgDlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
                            msgDlg.setMessage(mContext.getString(mCrashConfig.res_str_sendReportNotSuccessful));
                            msgDlg.addButtonCancel(new OnClickListener() {
                                @Override
                                public void onClick(Dialog dlg) {
                                    moduleFinish();
                                    t.dismiss();
                                    dlg.dismiss();
                                }
                            });
                            msgDlg.addButtonOk(new OnClickListener() {
                                @Override
                                public void onClick(Dialog dlg) {
                                    dlg.dismiss();
                                }
                            });
                            msgDlg.create().show();

                            mEmail.setEnabled(true);
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                        }
                    });

                }
            });
            // Non-cancelable, so the form can only be left through its buttons.
            mDlgBuilder.setCancelable(false);
            return mDlgBuilder.create();

        }


        /**
         * Scans files whose name contains "crashreport", such as crashreport.xml written by
         * dumpCrashData. It returns the message attribute of the throwable child of the first
         * journal element of type LogEntryThrowable. A parse failure, or a missing attribute
         * causing an exception, skips to the next file. The result is null if nothing matches.
         */
        private String getErrorMessage() {
            if (mFiles != null) {
                for (File file : mFiles) {
                    String filename = file.getName();
                    if (filename.contains("crashreport")) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(file);
                            XML xml = XML.load(inputStream);
                            XMLElement xlogXML = xml.getChildElementByPath("journal");
                            for (XMLElement element : xlogXML.getChildElements()) {
                                if (element.getAttribute("journalEntryType").equals("LogEntryThrowable")) {
                                    return element.getChildElement("throwable").getAttribute("message");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (inputStream != null)
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Shows an indeterminate spinner drawn with the given animation drawable and returns it
         * already visible, so the caller must dismiss it.
         */
        private static final ProgressDialog showProgressDialog(Context context, int id, int animID) {
            ProgressDialog ret;
            ret = new ProgressDialog(context);
            ret.setMessage(context.getText(id));
            ret.setIndeterminate(true);
            Drawable dr = context.getResources().getDrawable(animID);
            ret.setIndeterminateDrawable(dr);
            ret.show();
            return ret;
        }

        /**
         * Nulling mFiles makes later calls return at once, including the setInitComplete and
         * dismiss steps. After a successful upload, for example, the OK button dismisses the
         * message, and its dismiss listener makes the only effective call.
         */
        private void moduleFinish() {
            if (mFiles == null) {
                return;
            }
            for (File f : mFiles) {
                UtilFile.delete(f);
            }
            mFiles = null;
            try {
                mActivityModuleManager.setInitComplete(mModule);
            } catch (RuntimeException ex) {
                // ignore -> maybe the module was not yet initialized
            }
            if (mDlg != null) {
                mDlg.dismiss();
            }
        }


        /**
         * The mask applies to the whole sum, since + binds tighter than &, and clears the sign bit
         * on every step. For "A" (65): h = 1*31+65 = 96, plus 31 gives 127 = 3*36+19, which yields
         * "3J". The final +31 is unmasked, so a value within 31 of Long.MAX_VALUE wraps negative
         * and the result starts with '-'.
         */
        public static String hash(String s) {
            char[] c = s.toCharArray();
            long h = 1;
            for (int i = 0; i < c.length; i++) {
                h = h * 31 + (long) c[i] & 0x7FFFFFFFFFFFFFFFL;
            }
            h = h + 31L;
            return Long.toString(h, 36).toUpperCase();
        }
    }

    /**
     * Android resource ids for dialog texts and drawables, assigned in the ViewReporter
     * constructor.
     */
    private static class StrConfig {

        public int res_str_error;

        public int res_img_icon;
        public int res_str_close;
        public int res_str_yourReport = 0;
        public int res_str_exceptionOccured;

        public int res_str_send;
        public int res_str_sendReportNotSuccessful;
        public int res_str_sendReportSuccessful;
        public int res_str_pleaseWait;
        public int res_str_hint_response;
        public int res_str_hint;
        public int res_wait_animationid;
    }


    /**
     * Adds the device's ANDROID_ID to the shared map before building the form, so the uploaded
     * values include it. Returns the dialog already shown.
     */
    protected DialogContent showSubmissionForm(ActivityModuleManager manager, IActivityModule module, List<File> files) {
        mMoreInfos.put("androidId", Settings.Secure.getString(manager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        final ViewReporter viewReporter = new ViewReporter(manager.getContext(), files, mMoreInfos, manager, module, mSettings);
        DialogContent dlg = viewReporter.getDialog();
        dlg.show();
        return dlg;
    }

    protected List<File> copyAdditionalFiles(Context context) {
        ArrayList<File> l = new ArrayList<File>();
        File crashFiles = new File(context.getFilesDir(), "crashfiles");
        // Wipes the directory on each call, so copies left over from an earlier crash are removed
        // before new ones are made.
        UtilFile.deleteRecursive(crashFiles);
        crashFiles.mkdirs();
        if (mSettings.additionalFiles != null) {
            for (File file : mSettings.additionalFiles) {
                if (file == null)
                    continue;
                File f1 = new File(crashFiles, file.getName());
                // On a name clash the copy is named with a counting prefix, starting at "0_",
                // until a free name is found.
                int n = 0;
                // Continuing the counting prefix: three extra files all named log.txt are copied
                // as log.txt, 0_log.txt and 1_log.txt.
                while (f1.exists()) {
                    f1 = new File(crashFiles, (n++) + "_" + file.getName());
                }
                try {
                    UtilFile.copyFile(file, f1);
                    l.add(f1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return l;
    }

    /**
     * Writes journal entries to the store in a fixed order. First comes the shared info map, then
     * one map per module that provides debug information, then the throwable. Application, CPU,
     * system memory, build, storage, Java, app memory and file descriptor info follow, and
     * optionally camera info last.
     */
    protected void dumpCrashData(ActivityModuleManager manager, Throwable ex, JournalStore store) throws FileNotFoundException, IOException {
        RandomSessionProvider sp = new RandomSessionProvider();
        store.log(new LogEntryMap(sp.getSession(), this.getClass(), mMoreInfos, "extra", 7, mMoreInfos));

        // save debugging information of modules
        for (IActivityModule m : manager.getModules()) {
            if (m instanceof IDebugInformationProvider) {
                // Each provider fills its own fresh map, so keys from different modules cannot
                // overwrite each other.
                HashMap<String, String> map = new HashMap<String, String>();
                IDebugInformationProvider dinfo = ((IDebugInformationProvider) m);
                dinfo.pullDebugInformation(map);
                store.log(new LogEntryMap(sp.getSession(), dinfo.getClass(), dinfo, "pullDebugInformation", 7, map));
            }
        }
        store.log(new LogEntryThrowable(sp.getSession(), this.getClass(), this, "dumpCrashData", 2, ex));
        InfoApplication infoApp = new InfoApplication(manager.getContext());
        infoApp.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoApplication(sp.getSession(), 2, mBuild.getVersionName(), infoApp));
        InfoCPU infoCPU = new InfoCPU();
        infoCPU.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoCPU(sp.getSession(), getClass(), this, "dumpCrashData", 2, infoCPU));

        InfoSystemMemory infoSystemMemory = new InfoSystemMemory(getContext());
        infoSystemMemory.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoSystemMemory(sp.getSession(), getClass(), this, "dumpCrashData", 2, infoSystemMemory));

        InfoBuild infoBuild = new InfoBuild();
        infoBuild.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoBuild(sp.getSession(), getClass(), this, "dumpCrashData", 2, infoBuild));

        InfoDeviceStorage infoDeviceStorage = new InfoDeviceStorage();
        infoDeviceStorage.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoDeviceStorage(sp.getSession(), getClass(), this, "dumpCrashData", 2, infoDeviceStorage));

        InfoJava infoJava = new InfoJava();
        infoJava.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoJava(sp.getSession(), getClass(), this, "dumpCrashData", 2, infoJava));

        InfoApplicationMemory infoApplicationMemory = new InfoApplicationMemory(manager.getContext());
        infoApplicationMemory.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryInfoAppMemory(sp.getSession(), 2, infoApplicationMemory));

        InfoFileDescriptors infoFileDescriptors = new InfoFileDescriptors();
        infoFileDescriptors.gatherInfoIfNeeded(mInfoListener);
        store.log(new LogEntryFileDescriptors(sp.getSession(), getClass(), this, "dumpCrashData", 2, infoFileDescriptors));



        if (mSettings.extraValues == null)
            mSettings.extraValues = new HashMap<String, String>();
        // This writes into the settings' own map, created here if absent. mMoreInfos, which the
        // constructor copied from it, does not receive the entry. A throwable without a message
        // stores a null value.
        mSettings.extraValues.put("throwableMessage", ex.getMessage());

        // Wenn das Logging von Camera Informationen erlaubt ist
        if (mSettings.logCameraInfos) {
            logger.debug("crash report start");
            logger.debug("xlog.journal.entries.info.InfoCamera");
            logger.debug("xlog.journal.entries.LogEntryInfoCamera");
            // The camera classes are looked up by name, so they are needed only at runtime. If
            // they are absent, ClassNotFoundException is logged and no camera entry is written.
            // Runtime exceptions such as a failed cast are not caught here and reach the caller,
            // where onCrashed catches them.
            try {

                /* Wenn die Library vorhanden ist, werden die Objekte gesucht */
                if (Class.forName("xlog.journal.entries.info.InfoCamera") != null
                        && Class.forName("xlog.journal.entries.LogEntryInfoCamera") != null) {

                    logger.debug("classes exist");

                    Info info = (Info) Class.forName("xlog.journal.entries.info.InfoCamera").getConstructor(Context.class).newInstance(manager.getContext());

                    if (info != null) {
                        logger.debug("info object exist");
                        info.gatherInfoIfNeeded(mInfoListener);

                        // The constructor must match (String, Class, Object, String, int, Info)
                        // exactly, or NoSuchMethodException is logged and the entry is skipped.
                        JournalEntryObject infoCameraLog = (JournalEntryObject) Class.forName("xlog.journal.entries.LogEntryInfoCamera").getConstructor(
                                String.class,
                                Class.class,
                                Object.class,
                                String.class,
                                int.class,
                                Info.class).newInstance(
                                sp.getSession(),
                                getClass(),
                                this,
                                "dumpCrashData",
                                2,
                                info);

                        store.log(infoCameraLog);
                    } else {
                        logger.debug("info object doesnt exist");
                    }

                    logger.debug("crash report done");

                }
            } catch (ClassNotFoundException e) {
                logger.error(e.toString());
            } catch (NoSuchMethodException e) {
                logger.error(e.toString());
            } catch (InvocationTargetException e) {
                logger.error(e.toString());
            } catch (InstantiationException e) {
                logger.error(e.toString());
            } catch (IllegalAccessException e) {
                logger.error(e.toString());
            }
        }
    }

    /**
     * Journals into crash.tmp and closes that store before JournalLog reports it as XML into
     * crashreport.xml. Both names are fixed, so each crash replaces the previous report. Only the
     * XML file is returned and listed in files.log.
     */
    private File dumpCrashData(ActivityModuleManager manager, Throwable ex) throws FileNotFoundException, IOException {
        File crashJournal = new File(manager.getContext().getFilesDir(), "crash.tmp");
        JournalSimpleFileStore store = new JournalSimpleFileStore(crashJournal, false);
        dumpCrashData(manager, ex, store);
        store.close();
        JournalLog log = new JournalLog(new RandomSessionProvider(), store);
        File crashJournalXml = new File(manager.getContext().getFilesDir(), "crashreport.xml");
        FileOutputStream fos = new FileOutputStream(crashJournalXml);
        try {
            log.report(fos);
        } finally {
            // Synced so the report is on disk even though this runs inside crash handling.
            fos.flush();
            fos.getFD().sync();
            fos.close();
        }
        return crashJournalXml;
    }
}
