/*
 * Shows a crash screen from a CrashConfiguration and a CrashReport passed as intent extras, and
 * lets the user add text and post the report. onCreate reads the extras and, when a file path is
 * given, reads the report from that file. It then builds one of two layouts: in debug mode a
 * full-screen view showing the report text, otherwise a non-cancelable AlertDialog. Both layouts
 * use the same description row, text field and button row, and the button listeners need
 * _editText, which create_editText sets. Send posts the report on a background thread and shows
 * the result on the UI thread; Close finishes the activity and can start a follow-up activity.
 */
package de.brilaro.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.dialog.DialogInfo;
import de.brilaro.lib.utils.GlobalExceptionHandler.CrashConfiguration;
import de.brilaro.lib.utils.GlobalExceptionHandler.CrashModelCategory;
import de.brilaro.lib.utils.GlobalExceptionHandler.CrashReport;
import de.brilaro.lib.widget.ViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

public class HandleCrashActivity extends Activity
{
  public static final String CRASH_CONFIGURATION     = "CRASH_CONFIGURATION";
  public static final String CRASH_REPORT            = "CRASH_REPORT";
  public static final String CRASH_FILE               = "CRASH_FILE";
  public static final String CRASH_AFTERCRASH_INTENT_CLASS="CRASH_AFTERCRASH_INTENT_CLASS";
  private CrashConfiguration _configuration;
  private CrashReport        _report;
  private EditText           _editText;
  private CrashModelCategory _userCat;
  /**
   * Set in onCreate before any view is built, because every builder method reads it for padding.
   */
  private int                PADDING;
  private String             mReportFile;
  /**
   * Stays null when the class-name extra is missing or no class has that name, so Close then only
   * finishes.
   */
  private Class<?> mAfterCrashIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
	super.onCreate(savedInstanceState);
	PADDING = ViewHelper.dipToPix(this, 4f);
	_configuration = (CrashConfiguration) getIntent().getSerializableExtra(CRASH_CONFIGURATION);
	_report = (CrashReport) getIntent().getSerializableExtra(CRASH_REPORT);
    mReportFile=(String) getIntent().getSerializableExtra(CRASH_FILE);
    try
    {
      // A missing extra passes null to Class.forName, which throws; the catch leaves
      // mAfterCrashIntent null.
      mAfterCrashIntent=Class.forName((String) getIntent().getSerializableExtra(CRASH_AFTERCRASH_INTENT_CLASS));
    }catch(Exception e)
    {
      Log.d(getClass(), "can't init after crash intent class");
    } 
    // Both layouts need the configuration and a report; without them nothing is shown and the
    // activity finishes.
    if(_configuration != null&&
        (_report != null||
            mReportFile!=null))
    {
      // a serialized report file takes precedence over the report extra and is removed after reading
      if(mReportFile!=null)
      {
          try
          {
          Log.w(getClass(), "found report file ", mReportFile);
          ObjectInputStream oin=new ObjectInputStream(new FileInputStream(new File(mReportFile)));
          _report=(CrashReport) oin.readObject();
          oin.close();
          }catch(Exception e)
          {
            e.printStackTrace();
            return;
          }finally
          {
            // Runs whether reading succeeded or failed, so the file is read at most once; on
            // failure the return above skips building any view.
            new File(mReportFile).delete();
          }
      }
     // debugMode picks the layout: the debug one also shows the full report text.
     if(_configuration.debugMode)
     setupDebugView();
     else
       setupNormalView();
    }
    else
    {
      System.err.println("could not display crash data");
      finish();
    }
  }

  /**
   * Builds the top row: the configured icon at its natural size, and the white message text
   * filling the rest of the row.
   */
  private View create_basicDesc()
  {
	LinearLayout ll = new LinearLayout(this);
	ll.setOrientation(LinearLayout.HORIZONTAL);
	ImageView iv = new ImageView(this);
	iv.setImageResource(_configuration.res_img_icon);
	iv.setPadding(PADDING, 0, PADDING, 0);
	TextView tv = new TextView(this);
	tv.setTextSize(14);
	tv.setText(_configuration.res_str_exceptionOccured);
	tv.setPadding(PADDING, PADDING, PADDING, PADDING);
	tv.setTextColor(Color.WHITE);
	ll.addView(iv, ViewHelper.createLinearLayoutParams(	LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT, 0f, Gravity.CENTER_VERTICAL));
	ll.addView(tv, ViewHelper.createLinearLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f,
			Gravity.CENTER_VERTICAL));
	return ll;
  }

  private View create_basicButtons()
  {
	LinearLayout ll = new LinearLayout(this);
	ll.setOrientation(LinearLayout.HORIZONTAL);
	final Button btn_send = new Button(this);
	btn_send.setText(_configuration.res_str_send);
	btn_send.setOnClickListener(new OnClickListener()
	{
	  @Override
	  public void onClick(View v)
	  {
		// The field and the button stay disabled while the thread runs, so the text can't change
		// and a second send can't start until the failure path re-enables them.
		_editText.setEnabled(false);
		btn_send.setEnabled(false);
		final ProgressDialog dlg = ViewHelper.showProgressDialog(HandleCrashActivity.this,
				_configuration.res_str_pleaseWait, _configuration.res_wait_animationid);
		Thread thread = new Thread()
		{
		  @Override
		  public void run()
		  {
			try
			{
			  // The first send attempt appends the "userstory" category; a retry after a failure
			  // only replaces its text.
			  if(_userCat == null)
			  {
				_userCat = new CrashModelCategory();
				_userCat.name = "userstory";
				_report.add(_userCat);
			  }
			  // Sends the text as it is now, so after a failed attempt an edited text replaces the
			  // earlier one.
			  _userCat.innerText = _editText.getText().toString();
			  HashMap<String, String> data = new HashMap<String, String>();
			  // The report goes as one form field named "report" holding its XML; any exception
			  // thrown while building or posting it leads to the failure branch.
			  data.put("report", _report.asXML());
			  Network.sendPostForm(_configuration.reportUrl, data);
			  // Dialogs may only be touched on the UI thread, so both outcomes post back through
			  // runOnUiThread.
			  runOnUiThread(new Runnable()
			  {
				@Override
				public void run()
				{
				  if(dlg != null)
				  {
					dlg.dismiss();
				  }
				  // Dismissing the success message finishes the activity.
				  DialogInfo dlg = new DialogInfo(HandleCrashActivity.this);
				  dlg.setMessage(getString(_configuration.res_str_sendReportSuccessful));
				  dlg.setOnDismissListener(new OnDismissListener()
				  {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
					  finish();
					}
				  });
				  dlg.show();
				}
			  });
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			  runOnUiThread(new Runnable()
			  {
				@Override
				public void run()
				{
				  DialogInfo infoDlg = new DialogInfo(HandleCrashActivity.this);
				  infoDlg.setMessage(getString(_configuration.res_str_sendReportNotSuccessful));
				  infoDlg.setOnDismissListener(new OnDismissListener()
				  {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
					  // Dismissing the failure message returns to the form, whose controls were
					  // re-enabled for a retry.
					  _editText.requestFocus();
					}
				  });
				  infoDlg.show();
				  // Re-enabling here, on the UI thread, lets the user edit the text and press Send
				  // again.
				  btn_send.setEnabled(true);
				  _editText.setEnabled(true);
				  if(dlg != null)
				  {
					dlg.dismiss();
				  }
				}
			  });
			}
		  }
		};
		thread.start();
	  }
	});
	btn_send.setPadding(PADDING, PADDING, PADDING, PADDING);
	Button btn_close = new Button(this);
	btn_close.setText(_configuration.res_str_close);
	btn_close.setOnClickListener(new OnClickListener()
	{
	  @Override
	  public void onClick(View v)
	  {
		finish();
        getIntent().putExtra(CRASH_CONFIGURATION, (Serializable)null);
         if(mAfterCrashIntent!=null)
         {
           // Only a WDYApplication is re-initialised before the follow-up activity starts; any
           // other application class is left as it is.
           if(getApplication() instanceof WDYApplication<?>)
           {
             WDYApplication<?> app=(WDYApplication<?>) getApplication();
             app.init();
           }
          Intent intent = new Intent(HandleCrashActivity.this,
        		  mAfterCrashIntent);
          // NEW_TASK puts the started activity in a new task, since this one is already finishing.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
         }
	  }
	});
	btn_close.setPadding(PADDING, PADDING, PADDING, PADDING);
	// Each button gets weight 0.4 and 6 dip margins on both sides, so the two buttons share the
	// row equally.
	LayoutParams llp = ViewHelper.createLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.4f,
			Gravity.LEFT);
	llp.rightMargin = ViewHelper.dipToPix(this, 6);
	llp.leftMargin = llp.rightMargin;
	ll.addView(btn_send, llp);
	llp = ViewHelper.createLinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.4f,
			Gravity.LEFT);
	llp.leftMargin = ViewHelper.dipToPix(this, 6);
	llp.rightMargin = llp.leftMargin;
	ll.addView(btn_close, llp);
	return ll;
  }

  private void setupDebugView()
  {
	LinearLayout ll = new LinearLayout(this);
	ll.setOrientation(LinearLayout.VERTICAL);
	ll.addView(create_basicDesc(), new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	ll.setBackgroundColor(Color.BLACK);
	TextView tv = new TextView(this);
	tv.setBackgroundColor(Color.WHITE);
	tv.setTextSize(12);
	tv.setTextColor(Color.BLACK);
	// The report text is put in a vertical ScrollView holding a HorizontalScrollView, so long
	// lines and long reports can both be scrolled.
	tv.setText(_report.asString());
	tv.setSingleLine(false);
	HorizontalScrollView hsv = new HorizontalScrollView(this);
	hsv.addView(tv);
	ScrollView sv = new ScrollView(this);
	sv.addView(hsv);
	sv.setPadding(PADDING, PADDING, PADDING, PADDING);
	ll.addView(sv, ViewHelper.createLinearLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f, 0));
	// The text area is a quarter of the screen height, for example 480 px on a 1920 px display.
	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			getResources().getDisplayMetrics().heightPixels / 4);
	int m = ViewHelper.dipToPix(this, 6);
	llp.setMargins(m, m, m, m);
	ll.addView(create_editText(), llp);
	ll.addView(create_basicButtons(), new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT));
	setContentView(ll);
  }

  private View create_editText()
  {
	LinearLayout ll = new LinearLayout(this);
	ll.setOrientation(LinearLayout.VERTICAL);
	// A resource id of 0 means no label is configured, so only the text field is added.
	if(_configuration.res_str_yourReport != 0)
	{
	  TextView tv = new TextView(this);
	  tv.setTextSize(14);
	  tv.setText(_configuration.res_str_yourReport);
	  tv.setPadding(PADDING, 0, 0, 0);
	  tv.setTextColor(Color.WHITE);
	  ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	_editText = new EditText(this);
	_editText.setSingleLine(false);
	ll.addView(_editText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	return ll;
  }

  private void setupNormalView()
  {
	LinearLayout ll = new LinearLayout(this);
	ll.setOrientation(LinearLayout.VERTICAL);
	ll.setBackgroundColor(Color.BLACK);
	ll.addView(create_basicDesc(), new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			getResources().getDisplayMetrics().heightPixels / 4);
	int m = ViewHelper.dipToPix(this, 6);
	llp.setMargins(m, m, m, m);
	ll.addView(create_editText(), llp);
	ll.addView(create_basicButtons(), new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT));
	// Unlike the debug layout, which becomes the content view, this layout is shown in a dialog.
	// The dialog is not cancelable, so Back does not close it and only the buttons leave the
	// screen.
	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	alertDialog.setView(ll);
	alertDialog.setCancelable(false);
	alertDialog.show();
  }
}
