/*
 * Holds one parameter object for an image correction engine plus a marker recording which named
 * preset produced it. The four preset methods each start from a fresh default parameter object and
 * then write a full fixed set of fields. The marker becomes MODIFIED whenever a caller edits
 * through modifyParams, setEnabled or setValue. The int-coded accessors let a UI drive selected
 * parameters by feature number: on/off flags map straight to boolean fields, and slider values are
 * scaled into or out of the parameter's own units.
 */
package de.brilaro.athentech.perfectlyclear;

import PerfectlyClear.PFCParam;

import de.brilaro.android.misc.ip.worker.ImageWorkerSettings;
import de.brilaro.keyvalue.IKey;

import java.io.Serializable;

/**
 * Settings object that a worker can hold, serialize and clone; the parameters and preset marker
 * below are its whole state.
 */
public class PFCProSettings implements Serializable, Cloneable,ImageWorkerSettings
{
	/**
	 * Replaced, not mutated, by resetPreset, so a reference taken earlier from getParams or
	 * modifyParams stops tracking this object after any preset call.
	 */
	private PFCParam	 mParam  = new PFCParam();
	/**
	 * Starts as MODIFIED, and the constructor does not change it, so a new instance reports
	 * isPresetModified until a preset method runs.
	 */
	private Preset	     mPreset = Preset.MODIFIED;

	/**
	 * Leaves the engine's default parameters in place, with no preset applied.
	 */
	public PFCProSettings()
	{
		resetPreset();
	}

	/**
	 * Read access that leaves the preset marker untouched; writing through the returned object
	 * does not mark the settings as modified.
	 */
	public PFCParam getParams()
	{

		return mParam;
	}

	/**
	 * Touching this object will set preset to modified.
	 */
	public PFCParam modifyParams()
	{
		// The marker is set before the caller gets the object, because any edit made through it
		// cannot be detected here.
		mPreset = Preset.MODIFIED;
		return mParam;
	}

	private void resetPreset() {
		// Fields a preset does not assign keep whatever default a new PFCParam has, so presets
		// never inherit values from earlier edits.
		mParam = new PFCParam();
	}

	public void presetFix()
	{
		// Must run before the field writes below; if it ran afterwards, the writes would land in
		// the discarded object.
		resetPreset();
		mPreset = Preset.FIX;
		mParam.core_bEnabled = true;
		mParam.core_bAbnormalTintRemoval = false;
		mParam.core_eTint = 3;
		mParam.core_fTintScale = 0.5f;
		mParam.core_bVibrancy = true;
		mParam.core_iVibrancy = 0;
		mParam.core_bUseAutomaticStrengthSelection = true;
		mParam.core_eAggressiveness = 1;
		mParam.core_iMaxStrength = 100;
		mParam.core_iStrength = 25;
		mParam.core_bContrast = true;
		mParam.core_iContrast = 93;
		mParam.core_eContrast = 1;
		mParam.core_iBlackEnhancement = 12;
		mParam.core_eBias = 2;
		mParam.core_fBiasScale = 0.30f;
		mParam.core_bSharpen = true;
		mParam.core_fSharpenScale = 0.60f;
		mParam.core_bInfrared = true;
		mParam.core_fInfrared = 0.75f;
		mParam.core_bDCF = false;
		mParam.core_eDCFMode = 0;
		mParam.core_fDCF = 0.5f;
		mParam.core_bLightDiffusion = false;
		mParam.core_fLightDiffusion = 0.5f;
		mParam.core_bUseFAE = true;
		mParam.core_bDynamicRange = true;
		mParam.nr_bEnabled = false;
		mParam.nr_iPreset = 0;
		mParam.nr_iStrengthOffset = 0;
		mParam.nr_iDetailOffset = 0;
		mParam.re_bEnabled = true;
		mParam.fb_bEnabled = true;
		mParam.fb_bSmooth = true;
		mParam.fb_iSmoothLevel = 36;
		mParam.fb_iSmoothMode = 1;
		mParam.fb_iSmoothType = 1;
		mParam.fb_bEnlarge = false;
		mParam.fb_iEnlargeLevel = 0;
		mParam.fb_bEnhance = true;
		mParam.fb_iEnhanceLevel = 50;
		mParam.fb_bEyeCirc = true;
		mParam.fb_iEyeCirc = 28;
		mParam.fb_bTeeth = false;
		mParam.fb_iTeethLevel = 0;
		mParam.fb_bBlemish = false;
		mParam.fb_iBlemish = 0;
		mParam.fb_bSlim = false;
		mParam.fb_iSlim = 0;
		mParam.fb_bDeFlash = true;
		mParam.fb_iDeFlash = 8;
		mParam.fb_bCatchLight = false;
		mParam.fb_iCatchLight = 0;
		mParam.fb_iCatchLightMode = 1;
		mParam.fb_bSkinToning = false;
		mParam.fb_iSkinToning = 0;
		mParam.fb_iSkinToningMode = 1;
		mParam.fb_iSkinToningType = 2;
		mParam.fb_bLipSharpen = false;
		mParam.fb_iLipSharpen = 0;
		mParam.fb_iLipSharpenType = 1;
		mParam.fb_bBlush = false;
		mParam.fb_iBlush = 0;
	}

	/**
	 * Compared with presetFix this uses higher aggressiveness (2) and strength values (71 of a 125
	 * maximum), turns noise reduction on, and turns off contrast, infrared and the whole fb group.
	 */
	public void presetFixDark()
	{
		resetPreset();
		mPreset = Preset.FIX_DARK;
		mParam.core_bEnabled = true;
		mParam.core_bAbnormalTintRemoval = false;
		mParam.core_eTint = 3;
		mParam.core_fTintScale = 0.5f;
		mParam.core_bVibrancy = true;
		mParam.core_iVibrancy = 1;
		mParam.core_bUseAutomaticStrengthSelection = true;
		mParam.core_eAggressiveness = 2;
		mParam.core_iMaxStrength = 125;
		mParam.core_iStrength = 71;
		mParam.core_bContrast = false;
		mParam.core_iContrast = 50;
		mParam.core_eContrast = 0;
		mParam.core_iBlackEnhancement = 12;
		mParam.core_eBias = 0;
		mParam.core_fBiasScale = 0.0f;
		mParam.core_bSharpen = true;
		mParam.core_fSharpenScale = 0.40f;
		mParam.core_bInfrared = false;
		mParam.core_fInfrared = 0.0f;
		mParam.core_bDCF = false;
		mParam.core_eDCFMode = 0;
		mParam.core_fDCF = 0.5f;
		mParam.core_bLightDiffusion = false;
		mParam.core_fLightDiffusion = 0.5f;
		mParam.core_bUseFAE = true;
		mParam.core_bDynamicRange = true;
		mParam.nr_bEnabled = true;
		mParam.nr_iPreset = 0;
		mParam.nr_iStrengthOffset = 0;
		mParam.nr_iDetailOffset = 0;
		mParam.re_bEnabled = true;
		mParam.fb_bEnabled = false;
		mParam.fb_bSmooth = false;
		mParam.fb_iSmoothLevel = 0;
		mParam.fb_iSmoothMode = 1;
		mParam.fb_iSmoothType = 2;
		mParam.fb_bEnlarge = false;
		mParam.fb_iEnlargeLevel = 0;
		mParam.fb_bEnhance = false;
		mParam.fb_iEnhanceLevel = 0;
		mParam.fb_bEyeCirc = false;
		mParam.fb_iEyeCirc = 0;
		mParam.fb_bTeeth = false;
		mParam.fb_iTeethLevel = 0;
		mParam.fb_bBlemish = false;
		mParam.fb_iBlemish = 0;
		mParam.fb_bSlim = false;
		mParam.fb_iSlim = 0;
		mParam.fb_bDeFlash = false;
		mParam.fb_iDeFlash = 0;
		mParam.fb_bCatchLight = false;
		mParam.fb_iCatchLight = 0;
		mParam.fb_iCatchLightMode = 1;
		mParam.fb_bSkinToning = false;
		mParam.fb_iSkinToning = 0;
		mParam.fb_iSkinToningMode = 2;
		mParam.fb_iSkinToningType = 3;
		mParam.fb_bLipSharpen = false;
		mParam.fb_iLipSharpen = 0;
		mParam.fb_iLipSharpenType = 2;
		mParam.fb_bBlush = false;
		mParam.fb_iBlush = 0;
	}

	/**
	 * Same strength settings as presetFix, but it turns on abnormal tint removal with a tint scale
	 * of 0.9 and the DCF flag, and turns off the fb group.
	 */
	public void presetFixTint()
	{
		resetPreset();
		mPreset = Preset.FIX_TINT;
		mParam.core_bEnabled = true;
		mParam.core_bAbnormalTintRemoval = true;
		mParam.core_eTint = 3;
		mParam.core_fTintScale = 0.9f;
		mParam.core_bVibrancy = true;
		mParam.core_iVibrancy = 2;
		mParam.core_bUseAutomaticStrengthSelection = true;
		mParam.core_eAggressiveness = 1;
		mParam.core_iMaxStrength = 100;
		mParam.core_iStrength = 25;
		mParam.core_bContrast = true;
		mParam.core_iContrast = 93;
		mParam.core_eContrast = 0;
		mParam.core_iBlackEnhancement = 12;
		mParam.core_eBias = 0;
		mParam.core_fBiasScale = 0.0f;
		mParam.core_bSharpen = true;
		mParam.core_fSharpenScale = 0.50f;
		mParam.core_bInfrared = false;
		mParam.core_fInfrared = 0.0f;
		mParam.core_bDCF = true;
		mParam.core_eDCFMode = 0;
		mParam.core_fDCF = 0.5f;
		mParam.core_bLightDiffusion = false;
		mParam.core_fLightDiffusion = 0.5f;
		mParam.core_bUseFAE = true;
		mParam.core_bDynamicRange = true;
		mParam.nr_bEnabled = false;
		mParam.nr_iPreset = 0;
		mParam.nr_iStrengthOffset = 0;
		mParam.nr_iDetailOffset = 0;
		mParam.re_bEnabled = true;
		mParam.fb_bEnabled = false;
		mParam.fb_bSmooth = false;
		mParam.fb_iSmoothLevel = 0;
		mParam.fb_iSmoothMode = 1;
		mParam.fb_iSmoothType = 2;
		mParam.fb_bEnlarge = false;
		mParam.fb_iEnlargeLevel = 0;
		mParam.fb_bEnhance = false;
		mParam.fb_iEnhanceLevel = 0;
		mParam.fb_bEyeCirc = false;
		mParam.fb_iEyeCirc = 0;
		mParam.fb_bTeeth = false;
		mParam.fb_iTeethLevel = 0;
		mParam.fb_bBlemish = false;
		mParam.fb_iBlemish = 0;
		mParam.fb_bSlim = false;
		mParam.fb_iSlim = 0;
		mParam.fb_bDeFlash = false;
		mParam.fb_iDeFlash = 0;
		mParam.fb_bCatchLight = false;
		mParam.fb_iCatchLight = 0;
		mParam.fb_iCatchLightMode = 1;
		mParam.fb_bSkinToning = false;
		mParam.fb_iSkinToning = 0;
		mParam.fb_iSkinToningMode = 2;
		mParam.fb_iSkinToningType = 3;
		mParam.fb_bLipSharpen = false;
		mParam.fb_iLipSharpen = 0;
		mParam.fb_iLipSharpenType = 2;
		mParam.fb_bBlush = false;
		mParam.fb_iBlush = 0;
	}

	/**
	 * Only preset that turns off automatic strength selection, so isEnabled(0) returns true right
	 * after it runs. It also turns on most fb features (smooth, enlarge, enhance, eye, teeth,
	 * blemish, slim, de-flash) at mid-range levels.
	 */
	public void presetBeautify()
	{
		resetPreset();
		mPreset = Preset.BEAUTIFY;
		mParam.core_bEnabled = true;
		mParam.core_bAbnormalTintRemoval = false;
		mParam.core_eTint = 3;
		mParam.core_fTintScale = 0.5f;
		mParam.core_bVibrancy = false;
		mParam.core_iVibrancy = 13;
		mParam.core_bUseAutomaticStrengthSelection = false;
		mParam.core_eAggressiveness = 1;
		mParam.core_iMaxStrength = 100;
		mParam.core_iStrength = 20;
		mParam.core_bContrast = false;
		mParam.core_iContrast = 35;
		mParam.core_eContrast = 0;
		mParam.core_iBlackEnhancement = 12;
		mParam.core_eBias = 0;
		mParam.core_fBiasScale = 0.00f;
		mParam.core_bSharpen = true;
		mParam.core_fSharpenScale = 0.50f;
		mParam.core_bInfrared = true;
		mParam.core_fInfrared = 0.71f;
		mParam.core_bDCF = false;
		mParam.core_eDCFMode = 0;
		mParam.core_fDCF = 0.5f;
		mParam.core_bLightDiffusion = false;
		mParam.core_fLightDiffusion = 0.5f;
		mParam.core_bUseFAE = true;
		mParam.core_bDynamicRange = true;
		mParam.nr_bEnabled = false;
		mParam.nr_iPreset = 0;
		mParam.nr_iStrengthOffset = 0;
		mParam.nr_iDetailOffset = 0;
		mParam.re_bEnabled = true;
		mParam.fb_bEnabled = true;
		mParam.fb_bSmooth = true;
		mParam.fb_iSmoothLevel = 53;
		mParam.fb_iSmoothMode = 1;
		mParam.fb_iSmoothType = 2;
		mParam.fb_bEnlarge = true;
		mParam.fb_iEnlargeLevel = 22;
		mParam.fb_bEnhance = true;
		mParam.fb_iEnhanceLevel = 57;
		mParam.fb_bEyeCirc = true;
		mParam.fb_iEyeCirc = 63;
		mParam.fb_bTeeth = true;
		mParam.fb_iTeethLevel = 45;
		mParam.fb_bBlemish = true;
		mParam.fb_iBlemish = 48;
		mParam.fb_bSlim = true;
		mParam.fb_iSlim = 50;
		mParam.fb_bDeFlash = true;
		mParam.fb_iDeFlash = 25;
		mParam.fb_bCatchLight = false;
		mParam.fb_iCatchLight = 0;
		mParam.fb_iCatchLightMode = 1;
		mParam.fb_bSkinToning = false;
		mParam.fb_iSkinToning = 0;
		mParam.fb_iSkinToningMode = 2;
		mParam.fb_iSkinToningType = 3;
		mParam.fb_bLipSharpen = false;
		mParam.fb_iLipSharpen = 0;
		mParam.fb_iLipSharpenType = 2;
		mParam.fb_bBlush = false;
		mParam.fb_iBlush = 0;
	}

	/**
	 * The preset checks compare only the marker; they do not inspect mParam, so edits made through
	 * getParams go unnoticed.
	 */
	public boolean isPresetFix()
	{
		return mPreset == Preset.FIX;
	}

	public boolean isPresetFixDark()
	{
		return mPreset == Preset.FIX_DARK;
	}

	public boolean isPresetFixTint()
	{
		return mPreset == Preset.FIX_TINT;
	}

	public boolean isPresetBeautify()
	{
		return mPreset == Preset.BEAUTIFY;
	}

	public boolean isPresetModified()
	{
		return mPreset == Preset.MODIFIED;
	}

	/**
	 * MODIFIED covers both the starting state and any edit after a preset.
	 */
	private enum Preset
	{
		FIX, FIX_DARK, FIX_TINT, BEAUTIFY, MODIFIED
	}

	/**
	 * Coded feature id
	 * 
	 * @param pNr
	 */
	public boolean isEnabled(int pNr)
	{
		// Feature numbers without a case, such as 5 and 17 to 19, fall through and report false.
		boolean p = false;
		switch (pNr)
		{
			case 0:
				// Feature 0 is reported as enabled when automatic strength selection is off,
				// meaning the manual strength is in effect.
				p = !mParam.core_bUseAutomaticStrengthSelection;
				break;
			case 1:
				p = mParam.core_bContrast;
				break;
			case 2:
				p = mParam.core_bVibrancy;
				break;
			case 3:
				p = mParam.core_bSharpen;
				break;
			case 4:
				p = mParam.core_bAbnormalTintRemoval;
				break;
			case 6:
				p = mParam.core_bInfrared;
				break;
			case 7:
				p = mParam.fb_bSmooth;
				break;
			case 8:
				p = mParam.fb_bEnhance;
				break;
			case 9:
				p = mParam.fb_bEnlarge;
				break;
			case 10:
				p = mParam.fb_bTeeth;
				break;
			case 11:
				p = mParam.fb_bSlim;
				break;
			case 12:
				p = mParam.fb_bEyeCirc;
				break;
			case 13:
				p = mParam.fb_bBlemish;
				break;
			case 14:
				p = mParam.fb_bDeFlash;
				break;
			case 15:
				p = mParam.fb_bLipSharpen;
				break;
			// Features 15 and 16 both read and write the same lip-sharpen flag, so toggling either
			// one changes both.
			case 16:
				p = mParam.fb_bLipSharpen;
				break;
			case 20:
				p = mParam.fb_bCatchLight;
				break;
		}
		return p;
	}

	/**
	 * Same feature numbering as isEnabled. Any call marks the settings as modified, even one whose
	 * number has no case and changes no field.
	 */
	public void setEnabled(int pNr, boolean pOn)
	{
		mPreset = Preset.MODIFIED;
		switch (pNr)
		{
			case 0:
				// Inverted to match isEnabled(0): switching feature 0 on disables automatic
				// strength selection.
				mParam.core_bUseAutomaticStrengthSelection = !pOn;
				break;
			case 1:
				mParam.core_bContrast = pOn;
				break;
			case 2:
				mParam.core_bVibrancy = pOn;
				break;
			case 3:
				mParam.core_bSharpen = pOn;
				break;
			case 4:
				mParam.core_bAbnormalTintRemoval = pOn;
				break;
			case 6:
				mParam.core_bInfrared = pOn;
				break;
			case 7:
				mParam.fb_bSmooth = pOn;
				break;
			case 8:
				mParam.fb_bEnhance = pOn;
				break;
			case 9:
				mParam.fb_bEnlarge = pOn;
				break;
			case 10:
				mParam.fb_bTeeth = pOn;
				break;
			case 11:
				mParam.fb_bSlim = pOn;
				break;
			case 12:
				mParam.fb_bEyeCirc = pOn;
				break;
			case 13:
				mParam.fb_bBlemish = pOn;
				break;
			case 14:
				mParam.fb_bDeFlash = pOn;
				break;
			case 15:
				mParam.fb_bLipSharpen = pOn;
				break;
			case 16:
				mParam.fb_bLipSharpen = pOn;
				break;
			case 20:
				mParam.fb_bCatchLight = pOn;
				break;
		}
	}

	public float getValue(int pNr)
	{
		// Feature numbers without a case return 0. Most cases divide by a full-scale constant; for
		// example, a contrast of 93 reads back as 0.93.
		float p = 0;
		switch (pNr)
		{
			case 0:
				// Strength is scaled against 150, so the presetFix value of 25 reads as about
				// 0.167.
				p = mParam.core_iStrength / 150.0f;
				break;
			case 1:
				p = mParam.core_iContrast / 100.0f;
				break;
			case 2:
				p = mParam.core_iVibrancy / 200.0f;
				break;
			case 3:
				// Sharpen is a float scaled against 3, so 0.60 reads as 0.2.
				p = mParam.core_fSharpenScale / 3.0f;
				break;
			case 4:
				p = mParam.core_fTintScale;
				break;
			case 6:
				p = mParam.core_fInfrared;
				break;
			case 7:
				p = mParam.fb_iSmoothLevel / 100.0f;
				break;
			case 8:
				p = mParam.fb_iEnhanceLevel / 100.0f;
				break;
			case 9:
				p = mParam.fb_iEnlargeLevel / 100.0f;
				break;
			case 10:
				p = mParam.fb_iTeethLevel / 100.0f;
				break;
			case 11:
				p = mParam.fb_iSlim / 100.0f;
				break;
			case 12:
				p = mParam.fb_iEyeCirc / 100.0f;
				break;
			case 13:
				p = mParam.fb_iBlemish / 100.0f;
				break;
			case 14:
				p = mParam.fb_iDeFlash / 100.0f;
				break;
			case 15:
				p = mParam.fb_iLipSharpen / 100.0f;
				break;
			case 16:
				// Feature 16 exposes the lip-sharpen type rather than a level, scaled against 3,
				// so type 2 reads as about 0.667.
				p = mParam.fb_iLipSharpenType / 3.0f;
				break;
			case 20:
				p = mParam.fb_iCatchLight / 100.0f;
				break;
		}
		return p;
	}

	/**
	 * Inverse of getValue for the same feature numbers. No range check is made, so values outside
	 * 0..1 pass through scaled. The preset marker becomes MODIFIED even for unmapped numbers.
	 */
	public void setValue(int pNr, float pValue)
	{
		mPreset = Preset.MODIFIED;
		switch (pNr)
		{
			case 0:
				// The int cast truncates toward zero, so a round trip can lose a step: 0.539 × 150
				// = 80.85 gives 80, which reads back as about 0.533.
				mParam.core_iStrength = (int) (pValue * 150.0f);
				break;
			case 1:
				mParam.core_iContrast = (int) (pValue * 100.0f);
				break;
			case 2:
				mParam.core_iVibrancy = (int) (pValue * 200.0f);
				break;
			case 3:
				// Float fields such as sharpen, tint and infrared keep the exact scaled value: 0.2
				// × 3 gives 0.6.
				mParam.core_fSharpenScale = pValue * 3.0f;
				break;
			case 4:
				mParam.core_fTintScale = pValue;
				break;
			case 6:
				mParam.core_fInfrared = pValue;
				break;
			case 7:
				mParam.fb_iSmoothLevel = (int) (pValue * 100.0f);
				break;
			case 8:
				mParam.fb_iEnhanceLevel = (int) (pValue * 100.0f);
				break;
			case 9:
				mParam.fb_iEnlargeLevel = (int) (pValue * 100.0f);
				break;
			case 10:
				mParam.fb_iTeethLevel = (int) (pValue * 100.0f);
				break;
			case 11:
				mParam.fb_iSlim = (int) (pValue * 100.0f);
				break;
			case 12:
				mParam.fb_iEyeCirc = (int) (pValue * 100.0f);
				break;
			case 13:
				mParam.fb_iBlemish = (int) (pValue * 100.0f);
				break;
			case 14:
				mParam.fb_iDeFlash = (int) (pValue * 100.0f);
				break;
			case 15:
				mParam.fb_iLipSharpen = (int) (pValue * 100.0f);
				break;
			case 16:
				// Truncation matters here because the type is a small integer: 0.667 × 3 = 2.001
				// gives 2, while 0.66 × 3 = 1.98 gives 1.
				mParam.fb_iLipSharpenType = (int) (pValue * 3.0f);
				break;
			case 20:
				mParam.fb_iCatchLight = (int) (pValue * 100.0f);
				break;
		}
	}

	@Override
	public ImageWorkerSettings copy() {
		return null;
	}

	@Override
	public IKey getHash() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}
}
