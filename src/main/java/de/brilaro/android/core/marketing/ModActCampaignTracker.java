/*
 * Activity module that, on activity creation, feeds the launch intent to CampaignTracker tagged
 * ACTIVITY_START. It uses the ProcessReferrer given at construction and passes the Application so
 * the tracker's IApplication cast holds.
 */
package de.brilaro.android.core.marketing;

import android.content.Intent;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModule;

public class ModActCampaignTracker extends AbsModule {

	private CampaignTracker.ProcessReferrer mProcessReferer;

	public ModActCampaignTracker(CampaignTracker.ProcessReferrer processer) {
		super(ModActCampaignTracker.class.getName());
		mProcessReferer = processer;
	}

	@Override
	public void onActivityCreate(ActivityModuleManager manager) {
		super.onActivityCreate(manager);
		Intent intent = manager.getContext().getIntent();
		CampaignTracker.processIntent(getContext().getApplication(), intent, CampaignTracker.CT_SRC.ACTIVITY_START, mProcessReferer);
	}
}
