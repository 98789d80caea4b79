package de.brilaro.athentech.perfectlyclear.camera;

import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Burst;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_HDR_Realistic;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_HDR_Super;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Normal;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Panorama;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Portrait_Blink;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Portrait_BlinkSmile;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CM_Portrait_Smile;
import de.brilaro.athentech.perfectlyclear.ui.camera.C_CamMode;

/**
 * This utility determines which camera options must not be used on what camera
 * mode. E.g. when entering the burst module, that is not capable of using the
 * flash, the CamOptions.FLASH button must be hidden.
 *
 */
public class CamModeOptionsMatrix {

	/**
	 * All camera options, which could be disabled or enabled according to the
	 * camera mode. (There maybe more camera options, but they are not need to
	 * be taken into account by this Utility.)
	 */
	public enum CamOptions {
		/**
		 * Only these options are tracked. Any option not listed for a mode is treated as
		 * unavailable.
		 */
		FLASH, FOCUS, AUTO_EXPOSURE, AUTO_WHITE_BALANCE, MOTION_DETECTION, SWITCH_CAM, TIMER
	}

	/**
	 * All Modes are known, that may influence the use of different CamOptions.
	 * 
	 */
	enum CamMode {
		/**
		 * UNKNOWN has no options, so every query for it returns false. A mode built from another
		 * mode shares that mode's array, so a change to one affects both.
		 */
		UNKNOWN, NORMAL(CamOptions.FLASH, CamOptions.FOCUS,
				CamOptions.AUTO_EXPOSURE, CamOptions.AUTO_WHITE_BALANCE,
				CamOptions.MOTION_DETECTION, CamOptions.SWITCH_CAM,
				CamOptions.TIMER), BURST(CamOptions.FOCUS,
				CamOptions.AUTO_EXPOSURE, CamOptions.AUTO_WHITE_BALANCE,
				CamOptions.SWITCH_CAM), PANORAMA(CamOptions.FOCUS,
				CamOptions.AUTO_EXPOSURE, CamOptions.AUTO_WHITE_BALANCE,
				CamOptions.SWITCH_CAM), HDR_ART(CamOptions.FOCUS,
				CamOptions.AUTO_EXPOSURE, CamOptions.AUTO_WHITE_BALANCE, 
				CamOptions.MOTION_DETECTION, CamOptions.SWITCH_CAM,
				CamOptions.TIMER), HDR_REAL(HDR_ART), PORTRAIT_SMILE_EYE(
				CamOptions.FLASH, CamOptions.FOCUS,
				CamOptions.AUTO_EXPOSURE, CamOptions.AUTO_WHITE_BALANCE,
				CamOptions.MOTION_DETECTION, CamOptions.SWITCH_CAM), PORTRAIT_SMILE(
				PORTRAIT_SMILE_EYE), PORTRAIT_EYE(PORTRAIT_SMILE_EYE);

		private CamOptions[] activeOptions = null;

		CamMode(CamOptions... pActiveOptions) {
			activeOptions = pActiveOptions;
		}
		
		/**
		 * The referenced constant must be declared earlier in the enum, since later ones are still
		 * null while this runs and would leave the options null.
		 */
		CamMode(CamMode pCamMode) {
			if (pCamMode != null) {
				activeOptions = pCamMode.getActiveOptions();
			}
			
		}

		public CamOptions[] getActiveOptions() {
			return activeOptions;
		}
	}

	/**
	 * Determines whether a CamOptions may be used on a specific camera mode.
	 * 
	 * @param options the option to check
	 * @param pCamModeType the camera mode class
	 * @return true, if camera options available else false
	 */
	public static boolean isOptionAvailable(CamOptions options,
			Class<? extends C_CamMode> pCamModeType) {

		CamMode camMode = null;
		// Classes are matched by exact equality, so a subclass of a listed mode class matches
		// nothing and gets no options.
		if (pCamModeType != null && pCamModeType.getClass() != null
				&& pCamModeType.equals(C_CM_Normal.class)) {
			camMode = CamMode.NORMAL;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_Burst.class)) {
			camMode = CamMode.BURST;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_Panorama.class)) {
			camMode = CamMode.PANORAMA;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_HDR_Super.class)) {
			camMode = CamMode.HDR_ART;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_HDR_Realistic.class)) {
			camMode = CamMode.HDR_REAL;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_Portrait_BlinkSmile.class)) {
			camMode = CamMode.PORTRAIT_SMILE_EYE;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_Portrait_Smile.class)) {
			camMode = CamMode.PORTRAIT_SMILE;
		} else if (pCamModeType != null && pCamModeType != null
				&& pCamModeType.equals(C_CM_Portrait_Blink.class)) {
			camMode = CamMode.PORTRAIT_EYE;
		} else {
			// Null or unmapped mode classes fall through to false for every option.
			camMode = null;
		}

		if (camMode != null && camMode.getActiveOptions() != null) {
			// Linear scan, fine for at most seven options. Options are compared by identity, which
			// is correct for enum values.
			for (CamOptions option : camMode.getActiveOptions()) {
				if (option == options) {
					return true;
				}
			}
		}
		return false;
	}
}
