/*
 * Captures a marketing campaign value from a launch intent and keeps it both in Storage and in an
 * ObjectProperty cached in the application's ModAppMap module. processIntent reads either the
 * install referrer extra or the intent's data Uri. An optional ProcessReferrer turns that input
 * into a campaign string, and processIntent then writes the source, the campaign and a
 * not-yet-handled flag. Readers use getCampaign or getPropCampaign and mark the value with
 * setValueIsHandeled. clear drops the stored source and campaign and the cached property.
 */
package de.brilaro.android.core.marketing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.android.core.app.IApplication;
import de.brilaro.android.core.io.Storage;
import de.brilaro.android.core.modules.application.ModAppMap;
import de.brilaro.core.beans.property.ObjectProperty;

import java.net.URLDecoder;

import org.slf4j.LoggerFactory;

public class CampaignTracker {

	/**
	 * Turns a raw referrer into a campaign string. A null from the String variant makes the
	 * decoded referrer itself be stored, while a null from the Uri variant stores nothing.
	 */
	public interface ProcessReferrer {
		String process(String referrer) throws Exception;

		String process(Uri referrer) throws Exception;
	}

	public enum CT_SRC {BROADCAST, ACTIVITY_START}

	private static final String CT_SRC = "ct_src";
	private static final String CT_CAMPAIGN = "ct_campaign";
	/**
	 * Set to false whenever a new campaign is stored; isValueHandled reads it as true when absent.
	 */
	private static final String CT_VALUE_HANDELED = "ct_value_handeled";

	// TODO maybe make parameter why intent process
	public static void processIntent(Context ctx, Intent intent, CT_SRC srcReceiver, ProcessReferrer processer) {
		LoggerFactory.getLogger(CampaignTracker.class).debug("ReferrerReceiver.onReceive(Context, Intent)", intent);

		if (intent == null)
			return;

		try {
			// Only the install referrer broadcast takes the extra path; every other action reads
			// the data Uri instead.
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				String referrer = intent.getStringExtra("referrer");
				if (referrer != null) {
					// The referrer extra arrives URL-encoded, e.g. "utm_source%3Dx" decodes to
					// "utm_source=x"; a malformed escape throws and is logged by the outer catch.
					String referr = URLDecoder.decode(referrer, "UTF-8");
					LoggerFactory.getLogger(CampaignTracker.class).debug("ReferrerReceiver.onReceive(Context, Intent)\nRaw referrer: " + referrer + "\nReferrer: " + referr);

					try {
						String campaign = null;
						if (processer != null) {
							campaign = processer.process(referr);
						}

						// With no processer or a null result, the decoded referrer is stored as
						// the campaign instead, so this branch always writes a value.
						if (campaign != null) {
							Storage.setStringValue(ctx, srcReceiver.name(), CT_SRC);
							Storage.setStringValue(ctx, campaign, CT_CAMPAIGN);
							Storage.setBooleanValue(ctx, false, CT_VALUE_HANDELED);
							// The cached property is updated after Storage, so getCampaign returns
							// the new value without reloading it.
							getPropCampaign(ctx).setValue(campaign);
						} else {
							Storage.setStringValue(ctx, srcReceiver.name(), CT_SRC);
							Storage.setStringValue(ctx, referr, CT_CAMPAIGN);
							Storage.setBooleanValue(ctx, false, CT_VALUE_HANDELED);
							getPropCampaign(ctx).setValue(referr);
						}


					} catch (Exception e) {
						// TODO what happens!?
						e.printStackTrace();
					}

				}
			} else {
				Uri campaignData = intent.getData();
				if (campaignData != null) {
					try {
						String campaign = null;
						if (processer != null) {
							campaign = processer.process(campaignData);
						}

						// Unlike the referrer path, a Uri yields a campaign only through the
						// processer; a null result leaves the stored values untouched.
						if (campaign != null) {
							Storage.setStringValue(ctx, srcReceiver.name(), CT_SRC);
							Storage.setStringValue(ctx, campaign, CT_CAMPAIGN);
							Storage.setBooleanValue(ctx, false, CT_VALUE_HANDELED);
							getPropCampaign(ctx).setValue(campaign);
						}
					} catch (Exception e) {
						// TODO what happens!?
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(CampaignTracker.class).warn("failed", e);
		}
	}

	/**
	 * Returns the campaign property shared through the application-wide ModAppMap, creating it on
	 * first use from the stored campaign. The application context must implement IApplication, or
	 * the cast throws.
	 */
	public static ObjectProperty<String> getPropCampaign(Context ctx) {
		Context a_ctx = ctx.getApplicationContext();

		IApplication mApp = (IApplication) a_ctx;

		ModAppMap mod = mApp.getModuleManager().getModule(ModAppMap.class);
		String key = CT_CAMPAIGN;
		if (!mod.containsKey(key)) {
			ObjectProperty<String> prop = new ObjectProperty<String>(Storage.getStringValue(a_ctx, CT_CAMPAIGN, null));
			mod.put(key, prop);
			return prop;
		} else {
			// Unchecked cast; within this class the key is only ever filled with an
			// ObjectProperty<String>.
			return (ObjectProperty<String>) mod.get(key);
		}
	}

	public static String getCampaign(Context ctx) {
		return getPropCampaign(ctx).getValue();
	}

	public static String getCampaignTrackerSource(Context ctx) {
		return Storage.getStringValue(ctx, CT_SRC, null);
	}

	public static boolean isValueHandled(Context ctx) {
		// Defaults to true, so before any campaign is stored nothing appears pending.
		return Storage.getBooleanValue(ctx, CT_VALUE_HANDELED, true);
	}

	public static void setValueIsHandeled(Context ctx) {
		Storage.setBooleanValue(ctx, true, CT_VALUE_HANDELED);
	}

	public static void clear(Context ctx) {
		Storage.remove(ctx, CT_SRC);
		Storage.remove(ctx, CT_CAMPAIGN);

		// Unlike getPropCampaign, this casts ctx itself rather than its application context, so
		// callers must pass a context that implements IApplication.
		ModAppMap mod = ((IApplication) ctx).getModuleManager().getModule(ModAppMap.class);
		String key = CT_CAMPAIGN;
		if (mod.containsKey(key)) {
			mod.remove(key);
		}
	}
}
