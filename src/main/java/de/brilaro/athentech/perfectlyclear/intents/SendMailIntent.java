/*
 * Opens a chooser to send a message with a subject, an optional HTML body and any number of files
 * attached as file URIs.
 */
package de.brilaro.athentech.perfectlyclear.intents;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import de.brilaro.lib.app.WDYActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendMailIntent {

	private List<String> mFiles;
	private WDYActivity<?, ?> mContext;
	private String mSubject;
	private String mBody;

	public SendMailIntent(WDYActivity<?, ?> activity, String subject, List<String> files, String body) {
		mFiles = files;
		mContext = activity;
		mSubject = subject;
		mBody = body;
	}

	public void requestIntent() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		if (mBody != null) {
			// The body is parsed from HTML into styled text before it is attached.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mBody));
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// mFiles must be non-null; an empty list sends no attachments. Each path is wrapped as a
		// file URI without checking that it exists.
		for (String file : mFiles) {
			File fileIn = new File(file);
			Uri u = Uri.fromFile(fileIn);
			uris.add(u);
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// The chooser lets the user pick which app handles the send.
		mContext.startActivity(Intent.createChooser(emailIntent, "Send to..."));
	}
}
