/*
 * Full-screen untitled dialog that stacks three panels in one vertical layout: a checking notice,
 * an invalid-licence panel with contact details and buttons, and an error panel. Only one panel is
 * visible at a time. setToCheckingLicense, setToLicenseExpired and setToError store the wanted
 * panel in mChangeToViewAsNext and post changeView after a delay. Each posted runnable reads that
 * field when it fires, so the most recent request decides what is shown. Buttons forward to
 * LicensingControlDialogListener, and the close buttons finish the owning activity when no
 * listener is set.
 */
package de.brilaro.lib.licensing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.lib.RWrapper;
import de.brilaro.lib.app.WDYActivity;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.widget.ViewHelper;

import java.net.UnknownHostException;

public class LicensingControlDialog extends Dialog {

	private View mContent;
	private View mContentCheckingLicense;
	private View mContentLicenseExpired;
	private View mContentError;
	private TextView mTvErrorOccured;
	/**
	 * Resource text used as a prefix; changeView appends the error message to it directly.
	 */
	private String mTextErrorOccured;
	private WDYActivity<?, ?> mActivity;
	private String mContactDetails = "Example Company\nSample Street 1\n12345 Sampletown\nCountry";
	private String mContactEmailAddress = "service@vendor.example";
	private String mContactEmailSubject = "Asking for license";
	private String mContactEmailText = "I would like to get a new license. My contact details are:\n";
	private TextView mTvContactDetails;
	private LicensingControlDialogListener mListener;

	/**
	 * Panel ids understood by changeView; any other value leaves visibility unchanged.
	 */
	private static final int VIEW_LICENSING = 0;
	private static final int VIEW_ERROR = 1;
	private static final int VIEW_INVALID = 2;

	/**
	 * Latest requested panel; it starts at the checking panel, which matches the panel
	 * createContent makes visible.
	 */
	private int mChangeToViewAsNext = VIEW_LICENSING;
	/**
	 * Read only when the error panel is shown; setToError stores it before posting.
	 */
	private Exception mError;

	public LicensingControlDialog(WDYActivity<?, ?> context) {
		super(context);

		mActivity = context;

		mTextErrorOccured = context.getString(RWrapper.string.libwdy1_licensing_error);

		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window wnd = getWindow();
		// The attributes are read and written back unchanged.
		LayoutParams lp = wnd.getAttributes();
		wnd.setAttributes(lp);
		wnd.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		mContent = createContent(context);
		setContentView(mContent);
	}

	/**
	 * Also refreshes the text view at once, while the email address, subject and text are read
	 * only when the contact button is pressed and so apply to later clicks.
	 */
	public void setContactDetails(String s) {
		mContactDetails = s;

		if (mTvContactDetails != null)
			mTvContactDetails.setText(mContactDetails);
	}

	public void setContactEmailAddress(String s) {
		mContactEmailAddress = s;
	}

	public void setContactEmailSubject(String s) {
		mContactEmailSubject = s;
	}

	public void setContactEmailText(String s) {
		mContactEmailText = s;
	}

	private View createContent(Context context) {
		Log.t(getClass(), "--- initializing license dialog ---|");
		LinearLayout llRoot = new LinearLayout(context);
		llRoot.setOrientation(LinearLayout.VERTICAL);

		// One params object with 10dp margins, converted to pixels, is shared by all three panels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.topMargin = ViewHelper.dipToPix(context, 10);
		params.leftMargin = ViewHelper.dipToPix(context, 10);
		params.rightMargin = ViewHelper.dipToPix(context, 10);
		params.bottomMargin = ViewHelper.dipToPix(context, 10);

		mContentCheckingLicense = createContentCheckingLicense(context);
		llRoot.addView(mContentCheckingLicense, params);
		mContentCheckingLicense.setVisibility(View.VISIBLE);

		mContentLicenseExpired = createContentLicenseExpired(context);
		llRoot.addView(mContentLicenseExpired, params);
		mContentLicenseExpired.setVisibility(View.GONE);

		mContentError = createContentError(context);
		llRoot.addView(mContentError, params);
		mContentError.setVisibility(View.GONE);

		return llRoot;
	}

	public void setToCheckingLicense() {
		mChangeToViewAsNext = VIEW_LICENSING;
		Log.t(getClass(), "--- setToCheckingLicense ---|");
		// This delay is shorter than the other two. If setToError is followed by
		// setToCheckingLicense within 250 ms, the checking runnable fires first. The error
		// runnable then fires at 500 ms, but both read VIEW_LICENSING, so the checking panel stays
		// shown.
		mContent.postDelayed(new Runnable() {

			@Override
			public void run() {
				changeView(mChangeToViewAsNext);
			}
		}, 250);
	}

	public void setToLicenseExpired() {
		mChangeToViewAsNext = VIEW_INVALID;
		Log.t(getClass(), "--- setToLicenseExpired ---|");

		// Shows the invalid-licence panel after 500 ms unless another request replaces the stored
		// panel first.
		mContent.postDelayed(new Runnable() {

			@Override
			public void run() {
				changeView(mChangeToViewAsNext);
			}
		}, 500);
	}

	public void setToError(Exception e) {
		mChangeToViewAsNext = VIEW_ERROR;
		// The exception is kept so that changeView can build the message when the delayed switch
		// runs.
		mError = e;
		Log.t(getClass(), "--- setToError ---|");

		mContent.postDelayed(new Runnable() {

			@Override
			public void run() {
				changeView(mChangeToViewAsNext);
			}
		}, 500);
	}

	/**
	 * Each case sets all three panels explicitly, so the result does not depend on which panel was
	 * visible before.
	 */
	private void changeView(int view) {
		switch (view) {
		case VIEW_LICENSING:
			mContentCheckingLicense.setVisibility(View.VISIBLE);
			mContentLicenseExpired.setVisibility(View.GONE);
			mContentError.setVisibility(View.GONE);
			break;

		case VIEW_ERROR:
			String err;
			// An unknown host is shown as the no-internet resource text; any other exception
			// contributes its localized message.
			if (mError instanceof UnknownHostException) {
				err = getContext().getString(RWrapper.string.libwdy1_licensing_no_internet);
			} else {
				err = mError.getLocalizedMessage();
			}
			mTvErrorOccured.setText(mTextErrorOccured + err);
			mContentError.setVisibility(View.VISIBLE);
			mContentLicenseExpired.setVisibility(View.GONE);
			mContentCheckingLicense.setVisibility(View.GONE);
			break;

		case VIEW_INVALID:
			mContentLicenseExpired.setVisibility(View.VISIBLE);
			mContentCheckingLicense.setVisibility(View.GONE);
			mContentError.setVisibility(View.GONE);
			break;
		}
	}

	private View createContentCheckingLicense(Context context) {
		LinearLayout llRoot = new LinearLayout(context);
		llRoot.setOrientation(LinearLayout.VERTICAL);

		TextView tvTitle = new TextView(context);
		tvTitle.setText(RWrapper.string.libwdy1_licensing_checking_license);
		tvTitle.setTextSize(12f);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llRoot.addView(tvTitle, params);

		return llRoot;
	}

	private View createContentLicenseExpired(Context context) {

		LinearLayout llRoot = new LinearLayout(context);
		llRoot.setOrientation(LinearLayout.VERTICAL);

		TextView tvTitle = new TextView(context);
		tvTitle.setText(RWrapper.string.libwdy1_licensing_invalid_license);
		tvTitle.setTextSize(12f);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llRoot.addView(tvTitle, params);

		// Kept in a field so that setContactDetails can update the shown text after the dialog is
		// built.
		mTvContactDetails = new TextView(context);
		mTvContactDetails.setText(mContactDetails);
		mTvContactDetails.setTextSize(12f);

		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = ViewHelper.dipToPix(context, 10);
		llRoot.addView(mTvContactDetails, params);

		LinearLayout llBtns = new LinearLayout(context);
		llBtns.setOrientation(LinearLayout.HORIZONTAL);
		llBtns.setGravity(Gravity.CENTER);

		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		llRoot.addView(llBtns, params);

		Button btnContact = new Button(context);
		btnContact.setText("Contact us");
		btnContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a send intent with the recipient, subject and body, opens a chooser, and
				// notifies the listener after launching it.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mContactEmailAddress });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContactEmailSubject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContactEmailText);
				context.startActivity(Intent.createChooser(emailIntent, "Contacting us ..."));

				if (mListener != null)
					mListener.onContactUs();
			}
		});
		// Both buttons are a fixed 100dp wide and centred in the row.
		params = new LinearLayout.LayoutParams(ViewHelper.dipToPix(context, 100), LayoutParams.WRAP_CONTENT);
		llBtns.addView(btnContact, params);

		Button btnCloseApp = new Button(context);
		btnCloseApp.setText("Close app");
		btnCloseApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A listener takes over closing; without one the dialog finishes its owning
				// activity directly.
				if (mListener != null)
					mListener.onCloseApp();
				else
					mActivity.finish();
			}
		});
		params = new LinearLayout.LayoutParams(ViewHelper.dipToPix(context, 100), LayoutParams.WRAP_CONTENT);
		llBtns.addView(btnCloseApp, params);

		return llRoot;
	}

	private View createContentError(Context context) {
		LinearLayout llRoot = new LinearLayout(context);
		llRoot.setOrientation(LinearLayout.VERTICAL);

		mTvErrorOccured = new TextView(context);
		mTvErrorOccured.setTextSize(12f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.bottomMargin = ViewHelper.dipToPix(context, 10);
		llRoot.addView(mTvErrorOccured, params);

		LinearLayout llBtns = new LinearLayout(context);
		llBtns.setOrientation(LinearLayout.HORIZONTAL);
		llBtns.setGravity(Gravity.CENTER);

		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		llRoot.addView(llBtns, params);

		Button btnContact = new Button(context);
		btnContact.setText("Try again");
		btnContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener this button does nothing, since retrying is left to the
				// listener.
				if (mListener != null)
					mListener.onTryAgain();
			}
		});
		params = new LinearLayout.LayoutParams(ViewHelper.dipToPix(context, 100), LayoutParams.WRAP_CONTENT);
		llBtns.addView(btnContact, params);

		Button btnCloseApp = new Button(context);
		btnCloseApp.setText("Close app");
		btnCloseApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onCloseApp();
				else
					mActivity.finish();
			}
		});
		params = new LinearLayout.LayoutParams(ViewHelper.dipToPix(context, 100), LayoutParams.WRAP_CONTENT);
		llBtns.addView(btnCloseApp, params);

		return llRoot;
	}

	/**
	 * Callbacks for the three buttons; onCloseApp replaces the default finish of the activity.
	 */
	public interface LicensingControlDialogListener {
		public void onContactUs();

		public void onTryAgain();

		public void onCloseApp();
	}

	/**
	 * One listener at a time; null brings back the default close behaviour and makes Try again do
	 * nothing.
	 */
	public void setListener(LicensingControlDialogListener l) {
		this.mListener = l;
	}
}
