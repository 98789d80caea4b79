/*
 * Records crash data into files, keeps their paths across restarts and offers a form that uploads
 * them as a support ticket. On a crash, onCrash writes an XML journal holding the throwable,
 * per-module debug maps and device and app info, copies the configured extra files, and saves all
 * paths in files.log. On the next onModuleCreate that list is read back. If files remain and
 * silent submission is off, the form is shown and the module's init completes only when the form
 * finishes. ViewReporter builds the form, shows the throwable message from the report, uploads the
 * files with the shared value map and the entered e-mail, and deletes the files once finished.
 */
package de.brilaro.android.core.modules.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;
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
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModActCrashReporterSupportiety extends
		AbsModule {
	/**
	 * Identifier string equal to this class's fully qualified name.
	 */
	public static final String MOD_ID_CRASHREPORTER	= "de.brilaro.android.core.modules.activity.ModActCrashReporterSupportiety";
	/**
	 * Used only by the optional camera section of dumpCrashData.
	 */
	final Logger logger = LoggerFactory.getLogger(ModActCrashReporterSupportiety.class);
	/**
	 * Passed to every gatherInfoIfNeeded call in dumpCrashData; both callbacks do nothing, so
	 * collection progress and completion are ignored.
	 */
	private Info.StatusListener		mInfoListener	= new Info.StatusListener() {
	@Override
	public void onStatus(float calulated)
	{
	}
	
	@Override
	public void onDone()
	{
	}
};
	
	/**
	 * Supplies the version name for the application entry and, in the constructor, its debug
	 * information map.
	 */
	private Build					mBuild;
	/**
	 * One map shared by reference with each ViewReporter: it gains androidId when the form opens
	 * and email when Send is pressed, and its content is written as the first journal entry of
	 * every later dump.
	 */
	private Map<String, String>		mMoreInfos;
	/**
	 * Null until onModuleCreate runs; prepareCrashTicket, raiseCrashTicket and showCrashTicket use
	 * it, so they must not be called before that.
	 */
	private ActivityModuleManager	mModuleManager;
	
	protected CrashReporterSettings	mSettings;
	
	/**
	 * Build entries are put last and win on equal keys: if extraValues holds version=a and the
	 * build map holds version=b, mMoreInfos ends with version=b. Only the entries are copied, so
	 * later changes to settings.extraValues don't reach this map.
	 */
	public ModActCrashReporterSupportiety(String name, CrashReporterSettings settings, Build build, ModuleDependency... dependencys)
	{
		super(name, dependencys);
		mSettings = settings;
		mBuild = build;
		mMoreInfos = new HashMap<>();
		if (settings.extraValues != null) {
			mMoreInfos.putAll(settings.extraValues);
		}
		mMoreInfos.putAll(build.getDebugInformation());
	}
	
	/**
	 * With no pending files, or with silentSubmission set, init is marked complete at once and
	 * SYNCHRONOUS is returned. Otherwise the form is shown and ASYNCHRONOUS is returned, leaving
	 * setInitComplete to ViewReporter.moduleFinish. In the silent case the pending files stay on
	 * disk and in files.log.
	 */
	@Override
	public final ModuleLifecycle onModuleCreate(ActivityModuleManager manager)
	{
		mModuleManager = manager;
		List<File> pastTicket = loadFileList(manager.getContext());
		if (pastTicket.size() > 0) {
			if (mSettings.silentSubmission) {
				manager.setInitComplete(this);
				return ModuleLifecycle.SYNCHRONOUS;
			} else
				showSubmissionForm(manager, this, pastTicket);
			return ModuleLifecycle.ASYNCHRONOUS;
		}
		manager.setInitComplete(this);
		return ModuleLifecycle.SYNCHRONOUS;
	}
	
	@Override
	public void onModuleReady(ActivityModuleManager manager)
	{
		super.onModuleReady(manager);
		
	}
	
	/**
	 * Every exception is caught and printed so nothing is thrown out of crash handling; if saving
	 * fails, files.log keeps the list from an earlier crash, if any.
	 */
	@Override
	public final void onCrash(ActivityModuleManager mgr, Thread thread, Throwable th)
	{
		super.onCrash(mgr, thread, th);
		try {
			List<File> files = onCrashed(mgr, thread, th);
			saveFileList(mgr.getContext(), files);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * This one is there to raise a ticket at that very moment. Though for a ui thread is not the best choice
	 */
	public DialogContent raiseCrashTicket(Throwable th)
	{
		// The whole dump and info gathering run on the calling thread before the form appears, so
		// on the UI thread the dialog shows only after all files are written.
		List<File> files = prepareCrashTicket(th);
		return showCrashTicket(files);
	}
	
	/**
	 * Returns the list read back from files.log rather than the one just built, so only existing,
	 * non-empty regular files come back; if saving failed, an earlier crash's list or an empty
	 * list is returned.
	 */
	public List<File> prepareCrashTicket(Throwable th)
	{
		try {
			List<File> files = onCrashed(mModuleManager, Thread.currentThread(), th);
			saveFileList(mModuleManager.getContext(), files);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return loadFileList(mModuleManager.getContext());
	}
	
	/**
	 * Shows the form for the given files; its Close and Send paths delete them when finished.
	 */
	public DialogContent showCrashTicket(List<File> files)
	{
		return showSubmissionForm(mModuleManager, this, files);
	}
	
	/**
	 * Override this method only if you know what you are doing. Please check the order and existing modules, which
	 * should collect debug data.
	 */
	protected List<File> onCrashed(ActivityModuleManager manager, Thread thread, Throwable th)
	{
		// Both steps share one try: if the journal dump throws, no additional files are copied and
		// the list is returned as far as it got, possibly empty.
		List<File> files = new ArrayList<File>();
		
		try {
			files.add(dumpCrashData(manager, th));
			files.addAll(copyAdditionalFiles(manager.getContext()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return files;
	}
	
	/**
	 * Fixed location of the pending file list in the app's private files directory.
	 */
	private File getFilesLog(Context ctx)
	{
		return new File(ctx.getFilesDir(), "files.log");
	}
	
	/**
	 * Writes each absolute path followed by a colon, replacing any older list: two files give
	 * ".../crashreport.xml:.../crashfiles/log.txt:". Paths must not contain a colon, since
	 * loadFileList splits on that character.
	 */
	private void saveFileList(Context ctx, List<File> files)
			throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			sb.append(f.getAbsolutePath());
			sb.append(":");
		}
		
		FileOutputStream fos = new FileOutputStream(getFilesLog(ctx));
		try {
			fos.write(sb.toString().getBytes("UTF-8"));
		} finally {
			fos.flush();
			// Flush and sync force the bytes onto storage before close, so the list survives the
			// process being killed right after a crash.
			fos.getFD().sync();
			fos.close();
		}
	}
	
	/**
	 * Any error while reading is printed and treated as no pending files.
	 */
	private List<File> loadFileList(Context ctx)
	{
		try {
			File filesLog = getFilesLog(ctx);
			if (!filesLog.exists()) {
				return new ArrayList<File>(0);
			}
			
			String data = UtilText.readUTF(filesLog);
			String[] paths = UtilText.split(data, ':');
			ArrayList<File> files = new ArrayList<File>();
			for (String path : paths) {
				File f = new File(path);
				// Drops empty pieces, deleted files and zero-length files; after moduleFinish
				// deletes the files, the old files.log therefore yields an empty list and no form
				// is shown.
				if (f.isFile() && f.length() > 0) {
					files.add(f);
				}
			}
			return files;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ArrayList<File>(0);
	}
	
	/**
	 * You SHOULD override this method, if you want to ask something for the abbort reason
	 */
	protected DialogContent showSubmissionForm(ActivityModuleManager manager, IActivityModule module, List<File> files)
	{
		// The device's ANDROID_ID is added to the shared map before the form is built, so it goes
		// out with the ticket; the form is shown here and also returned so the caller can dismiss
		// it.
		ViewReporter icqm;
		String android_id = Settings.Secure.getString(manager.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		mMoreInfos.put("androidId", android_id);
		icqm = new ViewReporter(manager.getContext(), files, mMoreInfos, manager, module, mSettings);
		DialogContent dlg = icqm.getDialog();
		dlg.show();
		return dlg;
	}
	
	/**
	 * Stupid helper class to define the text resources and some extra handling functions for email content and async
	 * server.
	 * 
	 */
	@SuppressWarnings("unused")
	protected static class ViewReporter {
		/**
		 * Polynomial hash with factor 31 starting at 1, masked after each step to the low 63 bits
		 * so it stays non-negative, then offset by 31 and written in base 36 in upper case. For
		 * "a" (char 97): res = 1*31+97 = 128, then 31+128 = 159 = 4*36+15, giving "4F".
		 */
		public static String hash(String str)
		{
			long res = 1;
			char[] chars = str.toCharArray();
			
			for (int i = 0; i < chars.length; i++) {
				res = ((res * 31l) + chars[i]) & 0x7fffffffffffffffl;
			}
			
			return Long.toString(31l + res, 36).toUpperCase();
		}
		
		/**
		 * Resource ids used by the form, filled once in the constructor.
		 */
		private StrConfig					mCrashConfig;
		private DialogContent				mDlg;
		/**
		 * Files to upload; moduleFinish sets it to null, which marks the reporter as finished.
		 */
		private List<File>					mFiles;
		/**
		 * Same map instance as the module's mMoreInfos, so entries put here are seen by the module
		 * and its later dumps.
		 */
		private Map<String, String>			mValues;
		private Context						mContext;
		private IActivityModule				mModule;
		private ActivityModuleManager		mActivityModuleManager;
		private EditText					mEmail;
		private CrashReporterSettings		mSettings;
		private DialogBuilderContent		mDlgBuilder;
		
		/**
		 * createDialog is called last because it reads the ids set in mCrashConfig; nothing is
		 * shown until getDialog().show().
		 */
		public ViewReporter(Context ctx, List<File> files, Map<String, String> moreInfos,
				ActivityModuleManager activityModuleManager, IActivityModule module, CrashReporterSettings settings)
		{
			mContext = ctx;
			mFiles = files;
			mValues = moreInfos;
			mActivityModuleManager = activityModuleManager;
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
			mCrashConfig.res_str_hint_email = R.string.libwdy1_CrashHandler_hint_email;
			mCrashConfig.res_str_error = R.string.say_error;
			mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;
			mDlg = createDialog();
		}
		
		private DialogContent getDialog()
		{
			return mDlg;
		}
		
		private DialogContent createDialog()
		{
			int paddingBorder = UIProperties.GetPadding();
			mDlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(mContext);
			
			String title = "";
			// Splits the localized text on each period and puts every sentence on its own line
			// ending in a period: "An error occurred. Please report." becomes "An error occurred."
			// and "Please report." on two lines. Text without a period gives one line with a
			// period appended.
			for (String titleLine : TextRes.from(mCrashConfig.res_str_exceptionOccured).getText(mContext).trim().split("\\.")) {
				if (!title.equals("")) {
					title += "\n";
				}
				title += titleLine.trim() + ".";
			}
			
			mDlgBuilder.setTitle(title);
			
			LinearLayout ll1 = new LinearLayout(mContext);
			ll1.setOrientation(LinearLayout.VERTICAL);
			
			TextView tw = new TextView(mContext);
			tw.setText(mCrashConfig.res_str_yourReport);
			tw.setPadding(paddingBorder, 0, paddingBorder, 0);
			ll1.addView(tw);
			
			// The throwable message from the report is shown in quotes only when one was found and
			// is non-empty.
			String errMsg = getErrorMessage();
			if (errMsg != null && errMsg.length() > 0) {
				tw = new TextView(mContext);
				tw.setText(TextRes.from(mCrashConfig.res_str_error).getText(mContext) + ": \"" + errMsg + "\"");
				tw.setPadding(paddingBorder, 0, paddingBorder, 0);
				ll1.addView(tw);
			}
			
			mEmail = new EditText(mContext);
			mEmail.setSingleLine(true);
			mEmail.setHint(TextRes.from(mCrashConfig.res_str_hint_email).getText(mContext));
			ll1.addView(mEmail);
			
			// Caps the content width at 400 dp converted to pixels.
			LayoutFrame wrapper = new LayoutFrame(mContext);
			wrapper.setMaximumWidth(UIProperties.dipToPix(400.0F));
			wrapper.addView(ll1);
			mDlgBuilder.setContent(wrapper);
			mDlgBuilder.addButton(TextRes.from(mCrashConfig.res_str_close), new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Close deletes the crash files without sending them and completes the
					// module's init.
					moduleFinish();
				}
			}).addButton(TextRes.from(mCrashConfig.res_str_send), new View.OnClickListener() {
						// Initiate the upload
						@Override
						public void onClick(View v)
						{
							// The field stays disabled while the upload runs and is enabled again
							// only in onFailed.
							mEmail.setEnabled(false);
							final ProgressDialog dlg = showProgressDialog(mContext,
									mCrashConfig.res_str_pleaseWait, mCrashConfig.res_wait_animationid);
							final String pkg = mContext.getPackageName();
							int buildNr;
				
				// If the package info can't be read, -1 is sent as the build number.
				try {
					PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(pkg, 0);
					buildNr = pinfo.versionCode;
				} catch (Exception ex) {
					ex.printStackTrace();
					buildNr = -1;
				}
				
				final AppInfo appInfo = new AppInfo(pkg, buildNr,mSettings.prefix);
				final TicketAttachmentsBuilder map = new TicketAttachmentsBuilder();
				// Each remaining file is attached; mFiles is null only after moduleFinish.
				if (mFiles != null) {
					for (File f : mFiles) {
						map.addFile(f);
					}
				}
				
				// The entered text is stored under email even when empty, and the whole shared map
				// is sent with the ticket.
				String email = mEmail.getText().toString();
				mValues.put("email", email);
				// The callback is built with the module manager; onCompleted receives the ticket
				// number, onFailed the error.
				SupportietyService.createTicket(mSettings.server, mSettings.apiKey, appInfo,
						mValues, map.build()).addCallback(
						new PostFutureCallback<String>(mActivityModuleManager) {
							@Override
							protected void onCompleted(String ticketNr)
							{
								// Success closes the progress dialog and shows the ticket number;
								// only when that message is dismissed, for example with OK, does
								// moduleFinish delete the files and complete init.
								if (dlg != null)
									dlg.dismiss();
								
								DialogBuilderMessage b = DialogBuilderFactory.getInstance().newDialogBuilderMessage(
										mContext);
								String message = mContext.getString(
										R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, ticketNr);
								
								LoggerFactory.getLogger(getClass()).info(message);
								b.setMessage(message);
								b.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
									@Override
									public void onDismiss(DialogMessage dlg)
									{
										moduleFinish();
									}
								});
								
								b.addButtonOk(new OnClickListener() {
									@Override
									public void onClick(Dialog dialog)
									{
										dialog.dismiss();
									}
								});
								b.create().show();
							}
							
							// Failure keeps the files and the form: OK only closes the error
							// message so Send can be pressed again, while Cancel calls
							// moduleFinish to discard the files.
							@Override
							protected void onFailed(Throwable ex)
							{
								// Show AlertDialog
								dlg.dismiss();
								ex.printStackTrace();
								DialogBuilderMessage b = DialogBuilderFactory.getInstance().newDialogBuilderMessage(
										mContext);
								b.setMessage(mContext.getString(mCrashConfig.res_str_sendReportNotSuccessful));
								b.addButtonCancel(new OnClickListener() {
									@Override
									public void onClick(Dialog d1)
									{
										moduleFinish();
										dlg.dismiss();
										d1.dismiss();
									}
								});
								b.addButtonOk(new OnClickListener() {
									@Override
									public void onClick(Dialog d)
									{
										d.dismiss();
									}
								});
								b.create().show();
								mEmail.setEnabled(true);
								if (dlg != null)
									dlg.dismiss();
							}
						});
			}
		}).setCancelable(false);
			return mDlgBuilder.create();
		}
		
		/**
		 * Scans files whose name contains crashreport, as the report from dumpCrashData does,
		 * parses each as XML and returns the message attribute of the throwable element in the
		 * first journal entry of type LogEntryThrowable. Parse errors or missing elements are
		 * printed and the next file is tried; null means nothing was found.
		 */
		private String getErrorMessage()
		{
			if (mFiles != null) {
				for (File f : mFiles) {
					if (f.getName().contains("crashreport")) {
						InputStream fin = null;
						try {
							fin = new FileInputStream(f);
							XMLElement doc = XML.load(fin);
							XMLElement journal = doc.getChildElementByPath("journal");
							for (XMLElement jentry : journal.getChildElements()) {
								if (jentry.getAttribute("journalEntryType").equals("LogEntryThrowable")) {
									return jentry.getChildElement("throwable").getAttribute("message");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs on every path, including the early return with a found message,
							// so the stream is always closed.
							if (fin != null) {
								try {
									fin.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Creates and shows an indeterminate progress dialog with the given text and animation
		 * drawable; the caller must dismiss it.
		 */
		private static final ProgressDialog showProgressDialog(Context ctx, int res_id_informationtext,
				int res_id_animationid)
		{
			ProgressDialog progressDialog = new ProgressDialog(ctx);
			progressDialog.setMessage(ctx.getText(res_id_informationtext));
			progressDialog.setIndeterminate(true);
			progressDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(res_id_animationid));
			progressDialog.show();
			return progressDialog;
		}
		
		/** Abort and close module */
		private void moduleFinish()
		{
			// The null check makes this run once: the first call deletes the files, clears mFiles
			// and completes init, so later calls from other buttons or dismiss listeners return at
			// once.
			if (mFiles == null)
				return;
			
			for (File f : mFiles) {
				UtilFile.delete(f);
			}
			mFiles = null;
			try {
				mActivityModuleManager.setInitComplete(mModule);
			} catch (RuntimeException rex) {
				// ActivityModuleManager won't accept lifecycle notifications if it is destroyed, so ignore it here;
			}
			
			// Closes the form too, which matters when this is reached from the success or error
			// message.
			if (mDlg != null) {
				mDlg.dismiss();
			}
		}
	}
	
	/**
	 * Simple reference class to hold all string and drawable resources for some reason.
	 * 
	 */
	private static class StrConfig {
		/** Message to show to the user, which has thrown an exception */
		public int	res_str_exceptionOccured, res_str_error;
		/** optional message to show such as your report */
		public int	res_str_yourReport	= 0;
		/** notice to the user, that he has to wait */
		public int	res_str_pleaseWait;
		/**
		 * Hint shown in the empty e-mail field.
		 */
		public int	res_str_hint_email;
		/** message to show if the response was not successful */
		public int	res_str_sendReportNotSuccessful;
		public int	res_str_sendReportSuccessful;
		/** The button to their relieved exit */
		public int	res_str_close;
		/** The send button to put the info out in the universe */
		public int	res_str_send;
		/** Text field instructions */
		public int	res_str_hint_response;
		/** the wait animation */
		public int	res_wait_animationid;
		/** some gfx resource, you want to show */
		public int	res_img_icon;
	}
	
	/**
	 * Public fields set by the caller before the module is built; read by both the module and
	 * ViewReporter.
	 */
	public static class CrashReporterSettings {
		public Server				server				= Server.getWDYHost();
		/**
		 * Passed with the server to SupportietyService.createTicket.
		 */
		public ApiKey				apiKey;
		/**
		 * Sent inside AppInfo together with the package name and build number.
		 */
		public String				prefix;
		public Map<String, String>	extraValues;
		/**
		 * When true, pending files found at startup don't open the form; init completes at once
		 * and the files remain.
		 */
		public boolean				silentSubmission	= false;
		/**
		 * Copied at crash time into the crashfiles directory and attached to the ticket; null
		 * entries are skipped.
		 */
		public List<File>			additionalFiles;
		/**
		 * Turns on the reflective camera entry at the end of dumpCrashData.
		 */
		public boolean logCameraInfos = false;
	}
	
	/**
	 * Overwrite it, if you are programming a lib or ndk specific crash report dump.
	 */
	protected List<File> copyAdditionalFiles(Context ctx)
	{
		// The crashfiles directory is deleted and recreated on each call, so it holds only copies
		// from the latest crash.
		List<File> copiedFiles = new ArrayList<File>();
		File crashDir= new File(ctx.getFilesDir(),"crashfiles");
		UtilFile.deleteRecursive(crashDir);
		crashDir.mkdirs();
		if (mSettings.additionalFiles != null) {
			for (File src : mSettings.additionalFiles) {
				if (src == null) {
					continue;
				}
				File dest = new File(crashDir, src.getName());
				// A clash is resolved by prefixing 0_ until the name is free: a second log.txt
				// becomes 0_log.txt, a third 0_0_log.txt.
				while (dest.exists()){
					dest = new File(crashDir, "0_"+dest.getName());
				} 
				
				// A file that fails to copy is printed and left out of the result; the remaining
				// files are still copied.
				try {
					UtilFile.copyFile(src, dest);
					copiedFiles.add(dest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return copiedFiles;
	}
	
	/**
	 * Logs into the store in a fixed order: the shared extra map, one map per module that provides
	 * debug information, the throwable, then application, CPU, system memory, build, storage,
	 * Java, app memory and file descriptor info, and optionally camera info. One
	 * RandomSessionProvider supplies the session for every entry.
	 */
	protected void dumpCrashData(ActivityModuleManager manager, Throwable ex, JournalStore pw)
	throws FileNotFoundException, IOException {
		RandomSessionProvider session = new RandomSessionProvider();
		
		pw.log(new LogEntryMap(session.getSession(), this.getClass(), mMoreInfos, "extra", Log.ASSERT, mMoreInfos));
		
		for (IActivityModule mod : manager.getModules()) {
			if (mod instanceof IDebugInformationProvider) {
				// A fresh map per module keeps each module's entries in its own journal entry.
				Map<String, String> moreInfo = new HashMap<String, String>();
				((IDebugInformationProvider) mod).pullDebugInformation(moreInfo);
				pw.log(new LogEntryMap(session.getSession(),
						((IDebugInformationProvider) mod).getClass(), (IDebugInformationProvider) mod,
						"pullDebugInformation", Log.ASSERT, moreInfo));
			}
		}
		
		pw.log(new LogEntryThrowable(session.getSession(), this.getClass(), this, "dumpCrashData", Log.VERBOSE, ex));
		
		InfoApplication appInfo = new InfoApplication(manager.getContext());
		appInfo.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoApplication(session.getSession(), Log.VERBOSE, mBuild.getVersionName(), appInfo));
		
		InfoCPU cpu = new InfoCPU();
		cpu.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoCPU(session.getSession(), this.getClass(), this, "dumpCrashData", Log.VERBOSE, cpu));
		
		InfoSystemMemory mem = new InfoSystemMemory(getContext());
		mem.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoSystemMemory(session.getSession(), this.getClass(), this, "dumpCrashData",
				Log.VERBOSE, mem));
		
		InfoBuild build = new InfoBuild();
		build.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoBuild(session.getSession(), this.getClass(), this, "dumpCrashData", Log.VERBOSE, build));
		
		InfoDeviceStorage devstore = new InfoDeviceStorage();
		devstore.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoDeviceStorage(session.getSession(), this.getClass(), this, "dumpCrashData",
				Log.VERBOSE, devstore));
		
		InfoJava java = new InfoJava();
		java.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoJava(session.getSession(), this.getClass(), this, "dumpCrashData", Log.VERBOSE, java));
		
		InfoApplicationMemory appmem = new InfoApplicationMemory(manager.getContext());
		appmem.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryInfoAppMemory(session.getSession(), Log.VERBOSE, appmem));
		
		InfoFileDescriptors infofd = new InfoFileDescriptors();
		infofd.gatherInfoIfNeeded(mInfoListener);
		pw.log(new LogEntryFileDescriptors(session.getSession(), this.getClass(), this, "dumpCrashData", Log.VERBOSE,
				infofd));
		//additional information optional
		if (mSettings.extraValues == null) {
			mSettings.extraValues = new HashMap<>();
		}
		
		mSettings.extraValues.put("throwableMessage", ex.getMessage());
		if (mSettings.logCameraInfos)
		{
			logger.debug("crash report start");
		//Log camera infos
			logger.debug("xlog.journal.entries.info.InfoCamera");
			logger.debug("xlog.journal.entries.LogEntryInfoCamera");
		try {
			// If either class is not on the classpath, ClassNotFoundException is logged and the
			// dump ends without a camera entry. The entry constructor is looked up by the exact
			// types String, Class, Object, String, int and Info; exceptions thrown inside either
			// constructor arrive as InvocationTargetException and are only logged.
			if (Class.forName("xlog.journal.entries.info.InfoCamera") != null &&
					Class.forName("xlog.journal.entries.LogEntryInfoCamera") != null)
			{
				logger.debug("classes exist");
				Constructor<?> cam_info_construct = Class.forName("xlog.journal.entries.info.InfoCamera").getConstructor(Context.class);
				Info cam_info = (Info) cam_info_construct.newInstance(manager.getContext());
				if (cam_info != null)
				{
					logger.debug("info object exist");
					cam_info.gatherInfoIfNeeded(mInfoListener);
					Constructor<?> log_cam_info_construcor = Class.forName("xlog.journal.entries.LogEntryInfoCamera").getConstructor(String.class,Class.class,Object.class,String.class, int.class, Info.class);
					JournalEntryObject log = (JournalEntryObject) log_cam_info_construcor.newInstance(session.getSession(),this.getClass(), this, "dumpCrashData", Log.VERBOSE, cam_info);
					pw.log(log);

				}
				else
				{
					logger.debug("info object doesnt exist");
				}
				logger.debug("crash report done");
			}
		}catch(ClassNotFoundException cnfe){
				logger.error(cnfe.toString());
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
	 * Journals into crash.tmp, closes that store, then reports it through a JournalLog into
	 * crashreport.xml, overwriting the previous report; the returned name is the one
	 * getErrorMessage looks for.
	 */
	private File dumpCrashData(ActivityModuleManager manager, Throwable exception) throws FileNotFoundException,
	IOException {
		File crashTmp = new File(manager.getContext().getFilesDir(), "crash.tmp");
		JournalSimpleFileStore jtmpStore = new JournalSimpleFileStore(crashTmp, false);
		dumpCrashData(manager, exception, jtmpStore);
		
		jtmpStore.close();
		
		JournalLog log = new JournalLog(new RandomSessionProvider(), jtmpStore);
		
		File crashFile = new File(manager.getContext().getFilesDir(), "crashreport.xml");
		FileOutputStream fout = new FileOutputStream(crashFile);
		try {
			log.report(fout);
		} finally {
			// Synced before close, like files.log, so the report is on storage if the process dies
			// right after.
			fout.flush();
			fout.getFD().sync();
			fout.close();
		}
		return crashFile;
	}
}
