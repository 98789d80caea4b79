/*
 * Fills a DialogSimpleFrame, drawn in the configured border colour, with one vertical column. From
 * top to bottom it holds the teaser, the app name with its version, the web address and a close
 * button, over a tiled background. The version comes from the package manager. Tapping the address
 * sends an ACTION_VIEW intent for the configured URL.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogSimpleFrame;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.TeaserImageView;
import de.brilaro.lib.widget.ViewHelper;

/**
 * About the app: teaser, the app's name and version, and the maker's web address, which opens in
 * the browser.
 */
public class DialogAbout extends DialogSimpleFrame {

	public DialogAbout(final Context context, final Customization.ConfigViewAbout config) {
		super(context, config.colorDialogBorder);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		// The column is at least 320dp wide, whatever its content.
		ll.setMinimumWidth(ViewHelper.dipToPix(context, 320));
		// The background resource is decoded to a bitmap and repeated in both directions rather
		// than stretched.
		BitmapDrawable bd = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(
				context.getResources(), config.drawableResBackground));
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		ll.setBackgroundDrawable(bd);

		ll.addView(new TeaserImageView(context, config.drawableResTeaser,
				config.drawableResTeaserShadow, config.colorTeaserLeftFill), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.dipToPix(context, 70)));

		// The version starts empty, so if the package lookup fails the title shows the app name
		// followed by a single space.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView title = new TextView(context);
		title.setText(context.getString(RWrapper.string.app_name) + " " + version);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextColor(config.colorTitleText);
		title.setTextSize(26);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.addView(title);

		TextView www = new TextView(context);
		www.setText(config.wwwURL);
		www.setTextColor(config.colorTitleText);
		www.setGravity(Gravity.CENTER_HORIZONTAL);
		int m = ViewHelper.dipToPix(context, 8);
		www.setPadding(m, m, m, m);
		www.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The URL from the config is parsed as is and handed to whichever activity handles
				// viewing it.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.wwwURL)));
			}
		});
		ll.addView(www);

		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button only dismisses the dialog.
				dismiss();
			}
		});
		ll.addView(close);

		setContent(ll);
	}
}
