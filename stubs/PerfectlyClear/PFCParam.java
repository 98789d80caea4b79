package PerfectlyClear;

/**
 * Stand-in for the parameter block of the vendor's correction engine (an outside SDK that can't be
 * had here): the plain fields the app sets, for the core correction (core_), face beautification
 * (fb_), noise reduction (nr_) and red eye removal (re_). Prefixes tell the type: b a flag, i a
 * level, e a mode number, f a factor. All start at zero/false.
 */
public class PFCParam
{
	public boolean core_bAbnormalTintRemoval;
	public boolean core_bContrast;
	public boolean core_bDCF;
	public boolean core_bDynamicRange;
	public boolean core_bEnabled;
	public boolean core_bInfrared;
	public boolean core_bLightDiffusion;
	public boolean core_bSharpen;
	public boolean core_bUseAutomaticStrengthSelection;
	public boolean core_bUseFAE;
	public boolean core_bVibrancy;
	public int core_eAggressiveness;
	public int core_eBias;
	public int core_eContrast;
	public int core_eDCFMode;
	public int core_eTint;
	public float core_fBiasScale;
	public float core_fDCF;
	public float core_fInfrared;
	public float core_fLightDiffusion;
	public float core_fSharpenScale;
	public float core_fTintScale;
	public int core_iBlackEnhancement;
	public int core_iContrast;
	public int core_iMaxStrength;
	public int core_iStrength;
	public int core_iVibrancy;

	public boolean fb_bBlemish;
	public boolean fb_bBlush;
	public boolean fb_bCatchLight;
	public boolean fb_bDeFlash;
	public boolean fb_bEnabled;
	public boolean fb_bEnhance;
	public boolean fb_bEnlarge;
	public boolean fb_bEyeCirc;
	public boolean fb_bLipSharpen;
	public boolean fb_bSkinToning;
	public boolean fb_bSlim;
	public boolean fb_bSmooth;
	public boolean fb_bTeeth;
	public int fb_iBlemish;
	public int fb_iBlush;
	public int fb_iCatchLight;
	public int fb_iCatchLightMode;
	public int fb_iDeFlash;
	public int fb_iEnhanceLevel;
	public int fb_iEnlargeLevel;
	public int fb_iEyeCirc;
	public int fb_iLipSharpen;
	public int fb_iLipSharpenType;
	public int fb_iSkinToning;
	public int fb_iSkinToningMode;
	public int fb_iSkinToningType;
	public int fb_iSlim;
	public int fb_iSmoothLevel;
	public int fb_iSmoothMode;
	public int fb_iSmoothType;
	public int fb_iTeethLevel;

	public boolean nr_bEnabled;
	public int nr_iDetailOffset;
	public int nr_iPreset;
	public int nr_iStrengthOffset;

	public boolean re_bEnabled;
}
