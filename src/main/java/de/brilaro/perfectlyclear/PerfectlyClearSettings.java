/*
 * Holds one set of image-correction parameters: on/off flags, integer levels and float scales. The
 * four preset methods assign every parameter field, and lazily built static preset instances let
 * the isPreset methods report which preset, if any, the current values match. Slider-style callers
 * move between a 0..1 fraction and each parameter's range through the private scale and unScale
 * helpers. The string from toString feeds an MD5 key from getHash. The same fields drive equals,
 * hashCode, copy and clone, but mName takes part in none of them.
 */
package de.brilaro.perfectlyclear;

import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.impl.HCMD5;
import de.brilaro.lib.ip.ImageWorkerSettings;

import java.io.Serializable;
import java.util.Arrays;

public  class PerfectlyClearSettings implements Serializable,Cloneable , ImageWorkerSettings{

    private static final long serialVersionUID = -5448480088832747523L;

    /**
     * Only bDCF and iSkinToneVersion get explicit initial values; every other parameter keeps
     * Java's zero or false until a preset or setter runs, because no constructor applies a preset.
     */
    protected boolean bDCF = false;
    protected boolean bContrast;
    protected boolean bExposure;
    protected boolean bLightDiffusion;
    protected boolean bSharpen;
    protected boolean bSkinToneCorr;
    protected boolean bTint;

    protected int iBlackEnhance;
    protected int iAggressive;
    /**
     * A one-element array whose slot 0 holds the strength. Presets, copy, toString, equalsPresets
     * and the strength getter and setter all read or write index 0 only.
     */
    protected int[] iStrength = new int[1];
    protected boolean bASS;
    protected int iBias;
    protected int iGovernor;
    protected int iSkinToneVersion = 0;
    protected float fSharpen;
    protected float fTintScale;
    protected float fBias;
    protected float fContrast;

    protected float fSkinToneScale;
    protected int iTintMethod;
    protected int iDCFMode;

    protected boolean bVibrancy;
    protected int iVibrancy;
    protected int iContrastMode;

    /**
     * Inclusive bounds for the fraction-based setters and getters. The plain setters further down
     * store values without checking them against these bounds.
     */
    public static final int I_AGGRESSIVE_MIN = 0;
    public static final int I_AGGRESSIVE_MAX = 2;

    public static final int I_STRENGTH_MIN = 0;
    public static final int I_STRENGTH_MAX = 150;

    public static final int I_GOVERNOR_MIN = 0;
    public static final int I_GOVERNOR_MAX = 200;

    public static final int I_VIBRANCY_MIN = 0;
    public static final int I_VIBRANCY_MAX = 49;

    public static final int I_BLACK_ENHANCEMENT_MIN = 0;
    public static final int I_BLACK_ENHANCEMENT_MAX = 25;

    public static final int I_BIAS_MIN = 0;
    public static final int I_BIAS_MAX = 3;

    public static final float F_BIAS_MIN = (float) 0;
    public static final float F_BIAS_MAX = (float) 1;

    public static final float F_CONTRAST_MIN =(float) 0;
    public static final float F_CONTRAST_MAX = (float)1;

    public static final float F_SHARPEN_MIN = (float) 0;
    public static final float F_SHARPEN_MAX = (float) 2;

    public static final float F_TINT_SCALE_MIN = (float) 0;
    public static final float F_TINT_SCALE_MAX = (float) 1.5;

    public static final float F_SKIN_TONE_SCALE_MIN = (float) 0;
    public static final float F_SKIN_TONE_SCALE_MAX = (float) 1;

    public static final int I_TINT_METHOD_MIN =  0;
    public static final int I_TINT_METHOD_MAX =  3;

    /**
     * Reference instances built on the first call of the matching isPreset method and reused
     * afterwards. Being static, they are not part of the serialized form.
     */
    private static PerfectlyClearSettings PRESETFIXDARK;
    private static PerfectlyClearSettings PRESETBEAUTIFY;
    private static PerfectlyClearSettings PRESETFIXTINT;
    private static PerfectlyClearSettings PRESETDEFAULT;

    /**
     * Overwrites every parameter with the default preset and also renames this instance "Default".
     */
    public void resetParams(){
        setPresetDefault();
    }

    public boolean isPresetDefault(){

        if(PRESETDEFAULT==null){
            PRESETDEFAULT = new PerfectlyClearSettings();
            PRESETDEFAULT.setPresetDefault();
        }

        // Uses equalsPresets, not equals, so a strength that differs while bASS is set still
        // counts as a match.
        return equalsPresets(PRESETDEFAULT);
    }

    public boolean isPresetFixDark(){

        if(PRESETFIXDARK==null){
            PRESETFIXDARK = new PerfectlyClearSettings();
            PRESETFIXDARK.setPresetFixDark();
        }

        return equalsPresets(PRESETFIXDARK);
    }

    public boolean isPresetFixTint(){

        if(PRESETFIXTINT==null){
            PRESETFIXTINT = new PerfectlyClearSettings();
            PRESETFIXTINT.setPresetFixTint();
        }

        return equalsPresets(PRESETFIXTINT);
    }

    public boolean isPresetBeautify(){

        if(PRESETBEAUTIFY==null){
            PRESETBEAUTIFY = new PerfectlyClearSettings();
            PRESETBEAUTIFY.setPresetBeautify();
        }

        return equalsPresets(PRESETBEAUTIFY);
    }

    /**
     * Assigns all 24 parameter fields plus the name, so nothing from an earlier state survives.
     * The other three presets follow the same field list and differ only in values such as
     * iAggressive, iGovernor, fContrast and fSharpen.
     */
    public void setPresetDefault(){
        bTint = false;
        iTintMethod = 3;
        fTintScale = (float).5;
        bExposure = true;
        bASS = true;
        iStrength[0] = 0;
        iAggressive = 1;
        iGovernor = 100;
        bContrast =true;
        fContrast = (float)0.93;
        iContrastMode = 0;
        iBias = 0;
        fBias = (float)0.5;
        bVibrancy = true;
        iVibrancy =5;
        iBlackEnhance = 12;
        bSharpen = true;
        fSharpen = (float)0.5;
        bSkinToneCorr = true;
        iSkinToneVersion = 0;
        fSkinToneScale = (float)0.9;
        bLightDiffusion = false;
        bDCF = false;
        iDCFMode = 0;

        mName = "Default";
    }


    /**
     * Differs from the default mainly by a higher iAggressive (2) and iGovernor (125), with
     * contrast turned off and a lower iVibrancy and fSharpen.
     */
    public void setPresetFixDark(){
        bTint = false;
        iTintMethod = 3;
        fTintScale = (float).5;
        bExposure = true;
        bASS = true;
        iStrength[0] = 0;
        iAggressive = 2;
        iGovernor = 125;
        bContrast =false;
        fContrast = (float)0.5;
        iContrastMode = 0;
        iBias = 0;
        fBias = (float)0.5;
        bVibrancy = true;
        iVibrancy =1;
        iBlackEnhance = 12;
        bSharpen = true;
        fSharpen = (float)0.4;
        bSkinToneCorr = true;
        iSkinToneVersion = 0;
        fSkinToneScale = (float)0.9;
        bLightDiffusion = false;
        bDCF = false ;
        iDCFMode = 0;

        mName = "Fix Dark";
    }

    /**
     * The only preset that enables bTint. It raises fTintScale to 0.9 and turns skin-tone
     * correction off with a zero scale.
     */
    public void setPresetFixTint(){
        bTint = true;
        iTintMethod = 3;
        fTintScale = (float).9;
        bExposure = true;
        bASS = true;
        iStrength[0] = 0;
        iAggressive = 1;
        iGovernor = 100;
        bContrast =true;
        fContrast = (float)0.9;
        iContrastMode = 0;
        iBias = 0;
        fBias = (float)0.5;
        bVibrancy = true;
        iVibrancy =1;
        iBlackEnhance = 12;
        bSharpen = true;
        fSharpen = (float)0.5;
        bSkinToneCorr = false;
        iSkinToneVersion = 0;
        fSkinToneScale = (float)0;
        bLightDiffusion = false;
        bDCF = false;
        iDCFMode = 0;

        mName = "Fix Tint";
    }

    /**
     * Uses the lowest iAggressive (0), a reduced iGovernor of 70, a zero tint scale and the
     * mildest sharpening of the four presets.
     */
    public void setPresetBeautify(){
        bTint = false;
        iTintMethod = 3;
        fTintScale = (float)0;
        bExposure = true;
        bASS = true;
        iStrength[0] = 0;
        iAggressive = 0;
        iGovernor = 70;
        bContrast =true;
        fContrast = (float)0.9;
        iContrastMode = 0;
        iBias = 0;
        fBias = (float)0.5;
        bVibrancy = true;
        iVibrancy =2;
        iBlackEnhance = 12;
        bSharpen = true;
        fSharpen = (float)0.3;
        bSkinToneCorr = true;
        iSkinToneVersion = 0;
        fSkinToneScale = (float)0.9;
        bLightDiffusion = false;
        bDCF = false;
        iDCFMode = 0;

        mName = "Beautify";
    }


    /**
     * Copies every parameter field but not mName, so the target keeps its own name.
     */
    public void copy(PerfectlyClearSettings other){

        this.bExposure = other.bExposure;
        this.bASS = other.bASS;
        this.iAggressive = other.iAggressive;
        // Copies the element into this instance's own array instead of sharing the other
        // instance's array, so later strength edits on one object do not show up in the other.
        this.iStrength[0] = other.iStrength[0];
        this.iGovernor = other.iGovernor;
        this.bContrast =other. bContrast ;
        this.fContrast = other.fContrast;
        this.iContrastMode = other.iContrastMode;
        this.bVibrancy = other.bVibrancy;
        this.iVibrancy = other.iVibrancy;
        this.iBlackEnhance = other.iBlackEnhance;
        this.bSharpen = other.bSharpen;
        this.fSharpen = other.fSharpen;
        this.bTint = other.bTint;
        this.iTintMethod = other.iTintMethod;
        this.fTintScale = other.fTintScale;
        this.bSkinToneCorr = other.bSkinToneCorr;
        this.fSkinToneScale = other.fSkinToneScale;
        this.iSkinToneVersion = other.iSkinToneVersion;
        this.iBias = other.iBias;
        this.fBias = other.fBias;
        this.bDCF = other.bDCF;
        this.iDCFMode = other.iDCFMode;
        this.bLightDiffusion = other.bLightDiffusion;
    }

    /**
     * Builds through a fresh instance and copy rather than Object.clone. The result therefore has
     * its own strength array and the initial name "no name", whatever this instance is called.
     */
    @Override
    public PerfectlyClearSettings clone(){
        PerfectlyClearSettings c  = new PerfectlyClearSettings();
        c.copy(this);
        return c;
    }


    /**
     * Maps a fraction p onto min..max linearly and clamps the result. For sharpen (0..2), p = 0.5
     * gives 1.0, and p = 1.2 gives 2.4, which is clamped to 2.
     */
    private float scale(float min, float max, float p){
        float distance = max-min;
        float v = distance*p+min;
        v = Math.max(min, v);
        v = Math.min(max, v);
        return v;
    }

    /**
     * Integer variant: the span times p is rounded half-up, then min is added and the result
     * clamped. For vibrancy (0..49), p = 0.5 gives 24.5, which rounds to 25. For strength
     * (0..150), p = 0.5 gives exactly 75.
     */
    private int scale(int min, int max, float p){
        int distance = max-min;
        float part= ((float)distance)*p;
        int v = Math.round(part)+min;
        v = Math.max(min, v);
        v = Math.min(max, v);
        return v;
    }

    /**
     * Inverse of scale with no clamping, so a stored value outside the range gives a fraction
     * below 0 or above 1. For example, fSharpen 0.5 over 0..2 returns 0.25.
     */
    private float unScale(float min, float max, float value){
        float distance = max-min;

        float v = value - min;
        float p = v/distance;
        return p;
    }

    /**
     * Divides as floats so the fraction is not truncated. The default iVibrancy of 5 over 0..49
     * returns about 0.102, and scaling that back gives 5.0, which rounds to 5 again.
     */
    private float unScale(int min, int max, int value){
        int distance = max-min;

        int v = value - min;
        float p =((float)v) /(float)distance;
        return p;
    }
    /**
     * All six fraction setters write through index 0 or a field and depend on scale for clamping.
     * They change neither the matching on/off flag nor bASS.
     */
    public void setStrengthValue(float p){
        iStrength[0] = scale(I_STRENGTH_MIN , I_STRENGTH_MAX , p );
    }
    public void setContrastValue(float p){
        fContrast = scale(F_CONTRAST_MIN , F_CONTRAST_MAX , p );
    }
    public void setVibrancyValue(float p){
        iVibrancy = scale(I_VIBRANCY_MIN , I_VIBRANCY_MAX , p );
    }
    public void setSharpenValue(float p){
        fSharpen = scale(F_SHARPEN_MIN , F_SHARPEN_MAX , p );
    }
    public void setTintScaleValue(float p){
        fTintScale = scale(F_TINT_SCALE_MIN , F_TINT_SCALE_MAX , p );
    }
    public void setSkinToneScaleValue(float p){
        fSkinToneScale = scale(F_SKIN_TONE_SCALE_MIN , F_SKIN_TONE_SCALE_MAX , p );
    }
    /**
     * These getters are the counterpart of the fraction setters and return the raw unScale result.
     */
    public float getStrengthValue(){
        return unScale(I_STRENGTH_MIN , I_STRENGTH_MAX , iStrength[0] );
    }
    public float getContrastValue(){
        return unScale(F_CONTRAST_MIN , F_CONTRAST_MAX , fContrast );
    }
    public float getVibrancyValue(){
        return unScale(I_VIBRANCY_MIN , I_VIBRANCY_MAX ,  iVibrancy);
    }
    public float getSharpenValue(){
        return unScale(F_SHARPEN_MIN , F_SHARPEN_MAX, fSharpen );
    }
    public float getTintScaleValue(){
        return unScale(F_TINT_SCALE_MIN , F_TINT_SCALE_MAX , fTintScale );
    }
    public float getSkinToneScaleValue(){
        return unScale(F_SKIN_TONE_SCALE_MIN , F_SKIN_TONE_SCALE_MAX , fSkinToneScale );
    }


    /**
     * Covers exactly the fields that equals compares, so equal objects get equal hashes. Booleans
     * use the 1231/1237 values that Boolean.hashCode returns. Floats use their bit patterns, and
     * the strength array is hashed by its contents.
     */
    @Override
    public int hashCode() {
        return  (((((((((((((((((((((( ( ((bExposure ? 1231 : 1237)
                + 31) * 31 + (bASS ? 1231 : 1237))
                * 31 + (bContrast ? 1231 : 1237))
                * 31 + (bDCF ? 1231 : 1237))
                * 31 + (bLightDiffusion ? 1231 : 1237))
                * 31 + (bSharpen ? 1231 : 1237))
                * 31 + (bSkinToneCorr ? 1231 : 1237))
                * 31 + (bTint ? 1231 : 1237))
                * 31 +  (bVibrancy ? 1231 : 1237))
                
                * 31 + Float.floatToIntBits(fBias))
                * 31 + Float.floatToIntBits(fContrast))
                * 31 + Float.floatToIntBits(fSharpen))
                * 31 + Float.floatToIntBits(fSkinToneScale))
                * 31 + Float.floatToIntBits(fTintScale))
                
                * 31 + iAggressive)
                * 31 + iBias)
                * 31 + iBlackEnhance)
                * 31 + iContrastMode)
                * 31 + iDCFMode)
                * 31 + iGovernor)
                * 31 + iSkinToneVersion)
                * 31 + Arrays.hashCode(iStrength))
                * 31 + (iTintMethod))
                * 31 + iVibrancy);
         
    }


    /**
     * Value equality over all parameters. mName is ignored, so presets with identical values but
     * different names compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // PerfectlyClearSettings.
        if (!getClass().equals(obj.getClass()))
            return false;
        PerfectlyClearSettings other = (PerfectlyClearSettings) obj;
        if (bExposure != other.bExposure)
            return false;
        if (bASS != other.bASS)
            return false;
        if (bContrast != other.bContrast)
            return false;
        if (bDCF != other.bDCF)
            return false;
        if (bLightDiffusion != other.bLightDiffusion)
            return false;
        if (bSharpen != other.bSharpen)
            return false;
        if (bSkinToneCorr != other.bSkinToneCorr)
            return false;
        if (bTint != other.bTint)
            return false;
        if(bVibrancy != other.bVibrancy)
            return false;
        // Comparing bit patterns makes NaN equal to NaN, but 0.0 and -0.0 unequal, which is
        // consistent with hashCode.
        if (Float.floatToIntBits(fBias) != Float.floatToIntBits(other.fBias))
            return false;
        if (Float.floatToIntBits(fContrast) != Float.floatToIntBits(other.fContrast))
            return false;
        if (Float.floatToIntBits(fSharpen) != Float.floatToIntBits(other.fSharpen))
            return false;
        if (Float.floatToIntBits(fSkinToneScale) != Float
                .floatToIntBits(other.fSkinToneScale))
            return false;
        if (Float.floatToIntBits(fTintScale) != Float.floatToIntBits(other.fTintScale))
            return false;
        if (iAggressive != other.iAggressive)
            return false;
        if (iBias != other.iBias)
            return false;
        if (iBlackEnhance != other.iBlackEnhance)
            return false;
        if (iContrastMode != other.iContrastMode)
            return false;
        if (iDCFMode != other.iDCFMode)
            return false;
        if (iGovernor != other.iGovernor)
            return false;
        if (iSkinToneVersion != other.iSkinToneVersion)
            return false;
        if (!Arrays.equals(iStrength, other.iStrength))
            return false;
        if (iTintMethod != other.iTintMethod)
            return false;
        if (iVibrancy != other.iVibrancy)
            return false;
        return true;
    }

    /**
     * Same comparison as equals except for the strength rule below. It has no class check, so an
     * argument of another type makes the cast throw ClassCastException.
     */
    public boolean equalsPresets(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // A subclass instance is accepted here, unlike in equals.
        PerfectlyClearSettings other = (PerfectlyClearSettings) obj;
        if (bExposure != other.bExposure)
            return false;
        if (bASS != other.bASS)
            return false;
        if (bContrast != other.bContrast)
            return false;
        if (bDCF != other.bDCF)
            return false;
        if (bLightDiffusion != other.bLightDiffusion)
            return false;
        if (bSharpen != other.bSharpen)
            return false;
        if (bSkinToneCorr != other.bSkinToneCorr)
            return false;
        if (bTint != other.bTint)
            return false;
        if(bVibrancy != other.bVibrancy)
            return false;
        if (Float.floatToIntBits(fBias) != Float.floatToIntBits(other.fBias))
            return false;
        if (Float.floatToIntBits(fContrast) != Float.floatToIntBits(other.fContrast))
            return false;
        if (Float.floatToIntBits(fSharpen) != Float.floatToIntBits(other.fSharpen))
            return false;
        if (Float.floatToIntBits(fSkinToneScale) != Float
                .floatToIntBits(other.fSkinToneScale))
            return false;
        if (Float.floatToIntBits(fTintScale) != Float.floatToIntBits(other.fTintScale))
            return false;
        if (iAggressive != other.iAggressive)
            return false;
        if (iBias != other.iBias)
            return false;
        if (iBlackEnhance != other.iBlackEnhance)
            return false;
        if (iContrastMode != other.iContrastMode)
            return false;
        if (iDCFMode != other.iDCFMode)
            return false;
        if (iGovernor != other.iGovernor)
            return false;
        if (iSkinToneVersion != other.iSkinToneVersion)
            return false;
        // strength only matters when automatic strength selection is off
        if(!bASS)
            if (!Arrays.equals(iStrength, other.iStrength))
                return false;
        if (iTintMethod != other.iTintMethod)
            return false;
        if (iVibrancy != other.iVibrancy)
            return false;
        return true;
    }


    public boolean isbTint() {
        return bTint;
    }

    public void setbTint(boolean bTint) {
        this.bTint = bTint;
    }

    public int getiTintMethod() {
        return iTintMethod;
    }

    public void setiTintMethod(int iTintMethod) {
        this.iTintMethod = iTintMethod;
    }

    public float getfTintScale() {
        return fTintScale;
    }

    public void setfTintScale(float fTintScale) {
        this.fTintScale = fTintScale;
    }

    public boolean isbVibrancy() {
        return bVibrancy;
    }

    public void setbVibrancy(boolean bVibrancy) {
        this.bVibrancy = bVibrancy;
    }

    public int getiVibrancy() {
        return iVibrancy;
    }

    /**
     * Like the other plain setters, this stores the value as given, without range clamping.
     */
    public void setiVibrancy(int iVibrancy) {
        this.iVibrancy = iVibrancy;
    }

    public boolean isbASS() {
        return bASS;
    }

    public void setbASS(boolean bASS) {
        this.bASS = bASS;
    }

    /**
     * Returns the live array, so writes into it change this instance directly.
     */
    public int[] getiStrength() {
        return iStrength;
    }

    /**
     * Replaces the array reference itself. The array passed in needs at least one element, because
     * index 0 is read by presets, copy, equalsPresets and the strength getter and setter.
     */
    public void setiStrength(int[] iStrength) {
        this.iStrength = iStrength;
    }

    public int getiAggressive() {
        return iAggressive;
    }

    public void setiAggressive(int iAggressive) {
        this.iAggressive = iAggressive;
    }

    public int getiGovernor() {
        return iGovernor;
    }

    public void setiGovernor(int iGovernor) {
        this.iGovernor = iGovernor;
    }

    public boolean isbContrast() {
        return bContrast;
    }

    public void setbContrast(boolean bContrast) {
        this.bContrast = bContrast;
    }

    public int getiContrastMode() {
        return iContrastMode;
    }

    public void setiContrastMode(int iContrastMode) {
        this.iContrastMode = iContrastMode;
    }

    public float getfContrast() {
        return fContrast;
    }

    public void setfContrast(float fContrast) {
        this.fContrast = fContrast;
    }

    public int getiBlackEnhance() {
        return iBlackEnhance;
    }

    public void setiBlackEnhance(int iBlackEnhance) {
        this.iBlackEnhance = iBlackEnhance;
    }

    public int getiBias() {
        return iBias;
    }

    public void setiBias(int iBias) {
        this.iBias = iBias;
    }

    public float getfBias() {
        return fBias;
    }

    public void setfBias(float fBias) {
        this.fBias = fBias;
    }

    public boolean isbSharpen() {
        return bSharpen;
    }

    public void setbSharpen(boolean bSharpen) {
        this.bSharpen = bSharpen;
    }

    public float getfSharpen() {
        return fSharpen;
    }

    public void setfSharpen(float fSharpen) {
        this.fSharpen = fSharpen;
    }

    public boolean isbSkinToneCorr() {
        return bSkinToneCorr;
    }

    public void setbSkinToneCorr(boolean bSkinToneCorr) {
        this.bSkinToneCorr = bSkinToneCorr;
    }

    public int getiSkinToneVersion() {
        return iSkinToneVersion;
    }

    public void setiSkinToneVersion(int iSkinToneVersion) {
        this.iSkinToneVersion = iSkinToneVersion;
    }

    public float getfSkinToneScale() {
        return fSkinToneScale;
    }

    public void setfSkinToneScale(float fSkinToneScale) {
        this.fSkinToneScale = fSkinToneScale;
    }

    public boolean isbDCF() {
        return bDCF;
    }

    public void setbDCF(boolean bDCF) {
        this.bDCF = bDCF;
    }

    public int getiDCFMode() {
        return iDCFMode;
    }

    public void setiDCFMode(int iDCFMode) {
        this.iDCFMode = iDCFMode;
    }

    public boolean isbLightDiffusion() {
        return bLightDiffusion;
    }

    public void setbLightDiffusion(boolean bLightDiffusion) {
        this.bLightDiffusion = bLightDiffusion;
    }

    public boolean isbExposure() {
        return bExposure;
    }

    public void setbExposure(boolean bExposure) {
        this.bExposure = bExposure;
    }

    @Override
    public String toString() {
        // Lists every parameter but not the name. getHash depends on this text, so adding a
        // parameter here changes every hash key.
        return "PerfectlyClearSettings [bExposure=" + bExposure + ", bTint=" + bTint
                + ", iTintMethod=" + iTintMethod + ", fTintScale=" + fTintScale
                + ", bVibrancy=" + bVibrancy + ", iVibrancy=" + iVibrancy + ", bASS="
                + bASS + ", iStrength=" + Arrays.toString(iStrength) + ", iAggressive="
                + iAggressive + ", iGovernor=" + iGovernor + ", bContrast=" + bContrast
                + ", iContrastMode=" + iContrastMode + ", fContrast=" + fContrast
                + ", iBlackEnhance=" + iBlackEnhance + ", iBias=" + iBias + ", fBias="
                + fBias + ", bSharpen=" + bSharpen + ", fSharpen=" + fSharpen
                + ", bSkinToneCorr=" + bSkinToneCorr + ", iSkinToneVersion="
                + iSkinToneVersion + ", fSkinToneScale=" + fSkinToneScale + ", bDCF="
                + bDCF + ", iDCFMode=" + iDCFMode + ", bLightDiffusion="
                + bLightDiffusion + "]";
    }
    /**
     * Set only by the preset methods and reported by getName. It stays out of equals, hashCode,
     * toString and copy.
     */
    private String mName = "no name";
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Returns a clone, so the caller gets an independent parameter set that is named "no name".
     */
    @Override
    public ImageWorkerSettings copy() {
        return clone();
    }

    /**
     * Hashes the toString text with MD5, so two instances with the same parameter values produce
     * the same key even when their names differ.
     */
    @Override
    public Key getHash() {
        return new HCMD5(new KString(toString()));
    }

}
