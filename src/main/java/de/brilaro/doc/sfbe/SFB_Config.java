/*
 * Holds the settings an image worker reads: for each feature a stored level, and where present a
 * mode, type or color, plus an enabled flag and a percent field. Setters clamp levels to 0..255
 * and modes and types to ranges taken from the enums or fixed constants. Level getters report 0
 * whenever the feature's own flag, a class-wide static switch or the static unlockAllFeatures flag
 * turns the feature off, and equals compares through those getters. Each preset method rewrites
 * flags and levels between presetWillBeSet and presetWasSet notifications, and each is*Preset
 * check builds a fresh instance, applies that preset and compares with equals.
 * setRecommendedSettings keeps a copy whose flags follow its nonzero levels, then fires the
 * registered update callbacks.
 */
package de.brilaro.doc.sfbe;

import de.brilaro.android.misc.ip.worker.ImageWorkerSettings;
import de.brilaro.graphics.Color;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.KHashMD5;
import de.brilaro.keyvalue.KString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 • note: keep naming convention for enum and constant variable like enum_value = "ENUM_VALUE"
 */
public class SFB_Config implements ImageWorkerSettings, Cloneable, Serializable{

    /**
     * Instance logger; only genericBeautifyPreset writes to it.
     */
    final Logger logger = LoggerFactory.getLogger(SFB_Config.class);

    /**
     * Percent fields start at -1 and go back to -1 each time a preset begins. deepCopy carries
     * them over, but equals, toString and getHash ignore them, so two configs that differ only
     * here compare equal and give the same hash key.
     */
    public int skinSmoothPercent = -1;
    public int skinTonintPercent = -1;
    public int eyesEnlargementPercent = -1;
    public int eyesEnhancementPercent = -1;
    public int teethWhiteningPercent = -1;
    public int deflashPercent = -1;
    public int blushPercent = -1;
    public int mascaraPercent = -1;
    public int eyeshadowLevelPercent = -1;
    public int lipstickLevelPercent = -1;
    public int eyelinerLevelPercent = -1;
    public int liplinerLevelPercent = -1;
    public int lipsharpeningLevelPercent = -1;
    public int eyeCircleLevelPercent = -1;
    public int blemishLevelPercent = -1;


    /**
     * Stored values, package-private. Setters clamp them, but the level getters may report 0
     * instead, so code that needs the stored number (toString, deepCopy, setRecommendedSettings)
     * reads these fields directly.
     */
    int skinSmoothingLevel;
    int skinSmoothingMode;
    int skinSmoothingType;
    int eyesEnhancementLevel;
    int teethWhiteningLevel;
    int skinToningLevel;
    int skinToningMode;
    int skinToningType;
    Color foundationColor;
    int eyesEnlargementLevel;
    int deflashLevel;
    int faceSlimmingLevel;
    int catchlightLevel;
    int catchlightType;
    int blushLevel;
    Color blushColor;
    int mascaraLevel;
    int mascaraTopType;
    int mascaraBottomType;
    int eyeshadowLevel;
    int eyeshadowType;
    Color eyeShadowColor1;
    Color eyeShadowColor2;
    Color eyeShadowColor3;
    int lipstickLevel;
    Color lipstickColor;
    int eyelinerLevel;
    int eyelinerType;
    int liplinerLevel;
    Color liplinerColor;
    int lipsharpeningLevel;
    int lipsharpeningType;
    int eyeCirclesLevel;
    int blemishLevel;


    /**
     * Per-instance switches. For nine features the getter also requires a static is*Active flag;
     * the other getters return the field as it is.
     */
    private boolean skinToneEnabled = false;
    private boolean smoothEnabled = false;
    private boolean eyeEnhanceEnabled = false;
    private boolean eyeEnlargeEnabled = false;
    private boolean whiteningEnabled = false;
    private boolean faceSlimmingEnabled = false;
    private boolean eyeCircleRemovalEnabled = false;
    private boolean blemishRemovalEnabled = false;
    private boolean deflashEnabled = false;
    private boolean mascaraEnabled = false;
    private boolean lipstickEnabled = false;
    private boolean liplinerEnabled = false;
    private boolean lipsharpeningEnabled = false;
    private boolean blushEnabled = false;
    private boolean catchLightEnabled = false;
    private boolean eyeShadowEnabled = false;
    private boolean eyelinerEnabled = false;

    /**
     * Update callbacks, fired only by setRecommendedSettings. Being transient, the field is null
     * after deserialization, because the constructor does not run then, and the places that use it
     * check for that.
     */
    private transient List<SFBConfigStateCallback> callbackList = null;

    /*generic values enums
    *
    * */

    public static final int SFB_DEFAULT_MAX_LEVEL = 255;
    /**
     * Off and minimum level are both 0, and levelInBounds clamps every level into 0..255.
     */
    public static final int SFB_DEFAULT_OFF_LEVEL = 0;
    public static final int SFB_DEFAULT_MIN_LEVEL = 0;


    /**
     * Modes and types start at 1 because ordinal 0 of every enum here is DONOTUSE.
     */
    public static final int SFB_DEFAULT_MIN_MODE = 1;

    public static final int SFB_DEFAULT_MIN_TYPE = 1;
    /**
     * Fixed upper bounds for types that have no enum; their setters clamp to 1..these values, e.g.
     * setEyelinerType(9) stores 6.
     */
    public static final int SFB_EYELINER_MAX_TYPE = 6;
    public static final int SFB_MASCARA_MAX_TYPE = 6;
    public static final int SFB_LIPSHARPENING_MAX_TYPE = 3;
    public static final int SFB_EYESHADOW_MAX_TYPE = 4;

    /**
     * Class-wide switches shared by every instance and writable from anywhere. While one is false,
     * the matching is*Enabled getter returns false and the level getter returns 0 on all instances
     * at once. This also changes equals, the preset checks, toString and any copy made while it is
     * false.
     */
    public static boolean isSmoothActive = true;
    public static boolean isBlemishActive = true;
    public static boolean isDeflashActive = true;
    public static boolean isFaceSlimmingActive = true;
    public static boolean isTeethWhiteningActive = true;
    public static boolean isEyeEnhanceActive = true;
    public static boolean isEyeEnlargeActive = true;
    public static boolean isEyeCircleActive = true;
    public static boolean isCatchlightActive = true;

    /**
     * Black default assigned to every color field by the constructor, so all instances built here
     * start with references to this one object.
     */
    public static final Color SFB_DEFAULT_COLOR = new Color(0,0,0);

    /**
     * Kept copy written only by setRecommendedSettings; null until that method receives a non-null
     * config.
     */
    private SFB_Config mRecommendedSettings = null;
    private String mName = "SFB_Config";

    /**
     * Puts every level at 0, every mode and type at 1 and every color at the default through the
     * clamping setters, and clears thirteen flags explicitly. The other four flags (blush,
     * catchlight, eye shadow, eyeliner) are already false from their initializers. Percent fields
     * keep their -1 initializers, and no listener is notified because none can be registered yet.
     */
    public SFB_Config() {
        setSkinSmoothingLevel(SFB_DEFAULT_OFF_LEVEL);
        setSkinSmoothingMode(SFB_DEFAULT_MIN_MODE);
        setSkinSmoothingType(SFB_DEFAULT_MIN_TYPE);

        setEyesEnhancementLevel(SFB_DEFAULT_OFF_LEVEL);

        setTeethWhiteningLevel(SFB_DEFAULT_OFF_LEVEL);

        setSkinToningLevel(SFB_DEFAULT_OFF_LEVEL);
        setSkinToningMode(SFB_DEFAULT_MIN_MODE);
        setSkinToningType(SFB_DEFAULT_MIN_TYPE);

        setFoundationColor(SFB_DEFAULT_COLOR);

        setEyesEnlargementLevel(SFB_DEFAULT_OFF_LEVEL);

        setDeflashLevel(SFB_DEFAULT_OFF_LEVEL);

        setFaceSlimmingLevel(SFB_DEFAULT_OFF_LEVEL);

        setCatchlightLevel(SFB_DEFAULT_OFF_LEVEL);
        setCatchlightType(SFB_DEFAULT_MIN_TYPE);

        setBlushLevel(SFB_DEFAULT_OFF_LEVEL);
        setBlushColor(SFB_DEFAULT_COLOR);

        setMascaraLevel(SFB_DEFAULT_OFF_LEVEL);
        setMascaraBottomType(SFB_DEFAULT_MIN_TYPE);
        setMascaraTopType(SFB_DEFAULT_MIN_TYPE);

        setEyeshadowLevel(SFB_DEFAULT_OFF_LEVEL);
        setEyeshadowType(SFB_DEFAULT_MIN_TYPE);
        setEyeShadowColor1(SFB_DEFAULT_COLOR);
        setEyeShadowColor2(SFB_DEFAULT_COLOR);
        setEyeShadowColor3(SFB_DEFAULT_COLOR);

        setLipstickLevel(SFB_DEFAULT_OFF_LEVEL);
        setLipstickColor(SFB_DEFAULT_COLOR);

        setEyelinerLevel(SFB_DEFAULT_OFF_LEVEL);
        setEyelinerType(SFB_DEFAULT_MIN_TYPE);

        setLiplinerLevel(SFB_DEFAULT_OFF_LEVEL);
        setLiplinerColor(SFB_DEFAULT_COLOR);

        setLipsharpeningLevel(SFB_DEFAULT_OFF_LEVEL);
        setLipsharpeningType(SFB_DEFAULT_MIN_TYPE);

        setEyeCirclesLevel(SFB_DEFAULT_OFF_LEVEL);
        setBlemishLevel(SFB_DEFAULT_OFF_LEVEL);

        setSkinToneEnabled(false);
        setDeflashEnabled(false);
        setWhiteningEnabled(false);
        setSmoothEnabled(false);
        setEyeEnhanceEnabled(false);
        setEyeEnlargeEnabled(false);
        setBlemishRemovalEnabled(false);
        setEyeCircleRemovalEnabled(false);
        setFaceSlimmingEnabled(false);
        setMascaraEnabled(false);
        setLipstickEnabled(false);
        setLiplinerEnabled(false);
        setLipsharpeningEnabled(false);
        
        callbackList = new ArrayList<SFBConfigStateCallback>();
    }

    /**
     * mName is assigned only at its declaration, so this always returns "SFB_Config".
     */
    @Override
    public String getName() {
        return mName;
    }
    
    /**
     * Passes the full toString text to KHashMD5 through a KString. Any value toString prints
     * therefore changes the key, including the stored levels of disabled features and the static
     * unlockAllFeatures. Each call also runs two preset comparisons through toString.
     */
    @Override
    public IKey getHash() {
        return new KHashMD5(new KString(toString()));
    }

    /**
     * Applies the default preset. Teeth whitening, smoothing, eye enlargement, blemish and eye
     * circle levels pass through an SFB_ConfigScaler built on this instance. Deflash, eye
     * enhancement and catchlight values are written straight to the 0..255 fields, e.g. deflash 20
     * is stored as 20. Skin tone and all features from face slimming onward are switched off.
     */
    public void setPresetDefault(){
        // Runs before any setter, so listeners see the old state and the percent fields are
        // already back at -1; presetWasSet at the end closes the pair.
        presetWillBeSet();

        // The scaler writes into this same instance, so its calls below change this config's
        // levels.
        SFB_ConfigScaler    scaler              =  new SFB_ConfigScaler (this );

        setSkinToneEnabled( false );

        setDeflashEnabled( true );
        setDeflashLevel( 20 );

        setWhiteningEnabled( true );
        scaler.setTeethWhiteningLevel( 20 );

        setSmoothEnabled( true );
        scaler.setSkinSmoothingLevel( 36 );
        setSkinSmoothingType( SFB_SKIN_SMOOTHING_TYPE.SFB_SKIN_SMOOTHING_EVEN.ordinal() );

        setEyeEnhanceEnabled( true );
        // Enabled at level 0: getEyesEnhancementLevel reports 0 just as if the feature were off,
        // yet equals still tells this apart from a disabled eye enhancement through
        // isEyeEnhanceEnabled.
        setEyesEnhancementLevel( SFB_DEFAULT_OFF_LEVEL );

        setEyeEnlargeEnabled( true );
        scaler.setEyesEnlargementLevel( 25 );

        setBlemishRemovalEnabled( true );
        scaler.setBlemishLevel( 25 );

        setEyeCircleRemovalEnabled( true );
        scaler.setEyeCirclesLevel( 28 );

        setFaceSlimmingEnabled( false );

        setMascaraEnabled( false );

        setLipstickEnabled( false );

        setLiplinerEnabled( false );

        setLipsharpeningEnabled( false );

        setBlushEnabled( false );

        // The catchlight level is stored while its flag is off, so getCatchlightLevel reports 0.
        // getCatchlightType ignores the flag, so the type set below still counts in equals.
        setCatchLightEnabled( false );
        setCatchlightLevel( 20 );
        setCatchlightType( SFB_CATCHLIGHT_TYPE.SFB_CATCHLIGHT_UMBRELLA.ordinal() );

        setEyeShadowEnabled( false );

        setEyelinerEnabled( false );

        presetWasSet();
    }

    /**
     * Switches every feature off and puts the smoothing type back to its minimum. Stored levels
     * and modes are left as they were.
     * Because equals compares levels through their enabled getters, most leftover levels do not
     * stop isFixDark from matching.
     */
    public void setPresetFixDark(){
        // Listeners get the will/was pair even though this preset only switches features off.
        presetWillBeSet();

        // getSkinSmoothingType is compared by equals whether smoothing is on or off, so the type
        // has to be reset for isFixDark to match a config that had another type.
        setSkinSmoothingType( SFB_DEFAULT_MIN_TYPE );

        setSkinToneEnabled( false );

        setDeflashEnabled( false );

        setWhiteningEnabled( false );

        setSmoothEnabled( false );

        setEyeEnhanceEnabled( false );
        setEyeEnlargeEnabled( false );

        setBlemishRemovalEnabled( false );
        setEyeCircleRemovalEnabled( false );

        setFaceSlimmingEnabled( false );

        setMascaraEnabled( false );

        setLipstickEnabled( false );

        setLiplinerEnabled( false );

        setLipsharpeningEnabled( false );

        setBlushEnabled( false );

        setCatchLightEnabled( false );

        setEyeShadowEnabled( false );

        setEyelinerEnabled( false );

        presetWasSet();
    }

    /**
     * Runs exactly the same steps as setPresetFixDark. Both presets therefore leave identical
     * state, and isFixTint gives the same answer as isFixDark for any config.
     */
    public void setPresetFixTint(){
        presetWillBeSet();

        setSkinSmoothingType( SFB_DEFAULT_MIN_TYPE );

        setSkinToneEnabled( false );

        setDeflashEnabled( false );

        setWhiteningEnabled( false );

        setSmoothEnabled( false );

        setEyeEnhanceEnabled( false );
        setEyeEnlargeEnabled( false );

        setBlemishRemovalEnabled( false );
        setEyeCircleRemovalEnabled( false );

        setFaceSlimmingEnabled( false );

        setMascaraEnabled( false );

        setLipstickEnabled( false );

        setLiplinerEnabled( false );

        setLipsharpeningEnabled( false );

        setBlushEnabled( false );

        setCatchLightEnabled( false );

        setEyeShadowEnabled( false );

        setEyelinerEnabled( false );

        presetWasSet();
    }

    /**
     * Beautify preset: the same shape as setPresetDefault with higher values. Face slimming is
     * switched on at 128, written directly, and eye enhancement gets a nonzero level through the
     * scaler. Catchlight is stored at 64 with its flag still off, so it reports 0.
     */
    public void setPresetBeautify() {
        presetWillBeSet();

        SFB_ConfigScaler    scaler              =  new SFB_ConfigScaler (this );

        setSkinToneEnabled( false );

        setDeflashEnabled( true );
        setDeflashLevel(64);

        setWhiteningEnabled( true );
        scaler.setTeethWhiteningLevel(45);

        setSmoothEnabled( true );
        scaler.setSkinSmoothingLevel( 53 );
        setSkinSmoothingType( SFB_SKIN_SMOOTHING_TYPE.SFB_SKIN_SMOOTHING_EVEN.ordinal() );

        setEyeEnhanceEnabled(true);
        scaler.setEyeEnhancementLevel( 57 );

        setEyeEnlargeEnabled( true );
        scaler.setEyesEnlargementLevel( 22 );

        setBlemishRemovalEnabled( true );
        scaler.setBlemishLevel( 48 );

        setEyeCircleRemovalEnabled( true );
        scaler.setEyeCirclesLevel( 63 );

        setFaceSlimmingEnabled( true );
        setFaceSlimmingLevel(128); // 0 - 255

        setMascaraEnabled( false );

        setLipstickEnabled( false );

        setLiplinerEnabled( false );

        setLipsharpeningEnabled( false );

        setBlushEnabled( false );

        setCatchLightEnabled( false );
        setCatchlightLevel( 64 );
        setCatchlightType( SFB_CATCHLIGHT_TYPE.SFB_CATCHLIGHT_UMBRELLA.ordinal() );

        setEyeShadowEnabled( false );

        setEyelinerEnabled( false );

        presetWasSet();
    }
    
    /**
     * Builds a fresh config, applies the default preset to it and compares with equals. Only what
     * the getters report counts, so stored levels of disabled features, percent fields and
     * listeners do not matter. The fresh instance has no listeners, so the check notifies nobody,
     * but every call allocates a config.
     */
    public boolean isDefaultPreset(){
        SFB_Config      obj             = new SFB_Config();

        obj.setPresetDefault();

        return  this.equals( obj );

    }
    
    /**
     * Returns the kept object itself, not a new copy, so changes made through the result alter
     * what this config holds.
     */
    public SFB_Config getRecommendedSettings() {
    	return mRecommendedSettings;
    }
    
    public boolean areRecommendedSettingsSet() {
    	return mRecommendedSettings != null;
    }
    
    /**
     * Stores a copy of recCfg, so later assignments to recCfg's fields do not reach it. It then
     * sets all seventeen of the copy's flags from whether the stored level is nonzero. For
     * example, a recCfg with deflashLevel 64 and blushLevel 0 yields deflash on and blush off,
     * whatever flags recCfg had. A null recCfg changes nothing and notifies no callback.
     */
    public void setRecommendedSettings(SFB_Config recCfg) {
    	if(recCfg != null) {
    		// copy() goes through deepCopy, so Color objects stay shared with recCfg; the copied
    		// flags do not matter because every one is rebuilt below.
    		mRecommendedSettings = (SFB_Config) recCfg.copy();
         
    		// Reads the field, not the getter, because getSkinToningLevel returns 0 in every case.
    		if(mRecommendedSettings.skinToningLevel == 0)
    			mRecommendedSettings.setSkinToneEnabled(false);
    		else
    			mRecommendedSettings.setSkinToneEnabled(true);
    		
    		if(mRecommendedSettings.deflashLevel == 0)
    			mRecommendedSettings.setDeflashEnabled(false);
    		else
    			mRecommendedSettings.setDeflashEnabled(true);
    		
    		if(mRecommendedSettings.teethWhiteningLevel == 0)
    			mRecommendedSettings.setWhiteningEnabled(false);
    		else
    			mRecommendedSettings.setWhiteningEnabled(true);
    		
    		if(mRecommendedSettings.skinSmoothingLevel == 0)
    			mRecommendedSettings.setSmoothEnabled(false);
    		else
    			mRecommendedSettings.setSmoothEnabled(true);
    		
    		if(mRecommendedSettings.eyesEnhancementLevel == 0)
    			mRecommendedSettings.setEyeEnhanceEnabled(false);
    		else
    			mRecommendedSettings.setEyeEnhanceEnabled(true);
    		
    		if(mRecommendedSettings.eyesEnlargementLevel == 0)
    			mRecommendedSettings.setEyeEnlargeEnabled(false);
    		else
    			mRecommendedSettings.setEyeEnlargeEnabled(true);
    		
    		if(mRecommendedSettings.blemishLevel == 0)
    			mRecommendedSettings.setBlemishRemovalEnabled(false);
    		else
    			mRecommendedSettings.setBlemishRemovalEnabled(true);
    		
    		if(mRecommendedSettings.eyeCirclesLevel == 0)
    			mRecommendedSettings.setEyeCircleRemovalEnabled(false);
    		else
    			mRecommendedSettings.setEyeCircleRemovalEnabled(true);
    		
    		if(mRecommendedSettings.faceSlimmingLevel == 0)
    			mRecommendedSettings.setFaceSlimmingEnabled(false);
    		else
    			mRecommendedSettings.setFaceSlimmingEnabled(true);
    		
    		if(mRecommendedSettings.mascaraLevel == 0)
    			mRecommendedSettings.setMascaraEnabled(false);
    		else
    			mRecommendedSettings.setMascaraEnabled(true);
    		
    		if(mRecommendedSettings.lipstickLevel == 0)
    			mRecommendedSettings.setLipstickEnabled(false);
    		else
    			mRecommendedSettings.setLipstickEnabled(true);
    		
    		if(mRecommendedSettings.liplinerLevel == 0)
    			mRecommendedSettings.setLiplinerEnabled(false);
    		else
    			mRecommendedSettings.setLiplinerEnabled(true);
    		
    		if(mRecommendedSettings.lipsharpeningLevel == 0)
    			mRecommendedSettings.setLipsharpeningEnabled(false);
    		else
    			mRecommendedSettings.setLipsharpeningEnabled(true);
    		
    		if(mRecommendedSettings.blushLevel == 0)
    			mRecommendedSettings.setBlushEnabled(false);
    		else
    			mRecommendedSettings.setBlushEnabled(true);
    		
    		if(mRecommendedSettings.catchlightLevel == 0)
    			mRecommendedSettings.setCatchLightEnabled(false);
    		else
    			mRecommendedSettings.setCatchLightEnabled(true);
    		
    		if(mRecommendedSettings.eyeshadowLevel == 0)
    			mRecommendedSettings.setEyeShadowEnabled(false);
    		else
    			mRecommendedSettings.setEyeShadowEnabled(true);
    		
    		if(mRecommendedSettings.eyelinerLevel == 0)
    			mRecommendedSettings.setEyelinerEnabled(false);
    		else
    			mRecommendedSettings.setEyelinerEnabled(true);
    		
    		// Callbacks run once, after all flags are set. A callback must not register or remove
    		// callbacks from inside configUpdated, because the list is iterated directly and an
    		// ArrayList iterator fails on concurrent change.
    		if(callbackList != null)
    		for(SFBConfigStateCallback cb: callbackList) {
            	cb.configUpdated();
            }
    	}
    }
    
    /**
     * Same pattern as isDefaultPreset with the beautify preset. When a static switch such as
     * isFaceSlimmingActive is false, both sides report that feature off, so it no longer has to
     * match.
     */
    public boolean isBeautifyPreset(){


        SFB_Config      obj             = new SFB_Config();

        obj.setPresetBeautify();

        return  this.equals( obj );

    }

    /**
     * A match needs every enabled getter to be false, but also every mode, type and color to be as
     * a fresh config has them (modes and types 1, colors black). Those values are compared whether
     * or not their feature is on.
     */
    public boolean isFixDark(){


        SFB_Config      obj             = new SFB_Config();

        obj.setPresetFixDark();

        return  this.equals( obj );

    }

    /**
     * Gives the same result as isFixDark, since both presets apply identical steps.
     */
    public boolean isFixTint(){


        SFB_Config      obj             = new SFB_Config();

        obj.setPresetFixTint();

        return  this.equals( obj );

    }
    
    //==============================================================================

    private SFB_Config genericBeautifyPreset(){
        // Returns a new config and leaves this one untouched. It has face-only smoothing mode
        // (ordinal 1), skin-softening type (2) at level 90, face-only warm toning (3) at level 0,
        // teeth whitening 107, eye enhancement 115 and eye enlargement 75, all on the raw 0..255
        // scale. No flag is set, so those level getters report 0 on the result until the flags are
        // switched on.
        logger.debug("Generic Beautify Preset requested.");
        SFB_Config  preset   =   new SFB_Config();

        preset.setSkinSmoothingMode( SFB_SKIN_MODE.SFB_MODE_FACE_ONLY.ordinal() );
        preset.setSkinSmoothingType( SFB_SKIN_SMOOTHING_TYPE.SFB_SKIN_SMOOTHING_SKINSOFTENING.ordinal() );
        preset.setSkinSmoothingLevel( 90 );

        preset.setSkinToningMode( SFB_SKIN_MODE.SFB_MODE_FACE_ONLY.ordinal() );
        preset.setSkinToningType( SFB_SKIN_TONING_TYPE.SFB_SKIN_TONING_WARM.ordinal() );
        preset.setSkinToningLevel( 0 );

        preset.setTeethWhiteningLevel( 107 );

        preset.setEyesEnhancementLevel( 115 );

        preset.setEyesEnlargementLevel(75);

        return  preset;

    }

    //==============================================================================
    @Override
    public String   toString(){
        // Prints stored fields rather than getter results, so disabled features still show their
        // stored levels. Each call also runs isDefaultPreset and isBeautifyPreset, which build two
        // extra configs, and includes the static unlockAllFeatures. Percent fields, the name and
        // the recommended settings are left out. getHash is built from this text.
        return  "SFB_Config { " + "\n" +
                "{ isSFBActive: " + isSFBActive() + " isDefault: " + this.isDefaultPreset() + " isBeautify: " + this.isBeautifyPreset() + " hasAllFeatures: " + unlockAllFeatures + " } \n" +
                "{ smoothEnabled: " + smoothEnabled + " | skinSmoothingLevel: " + skinSmoothingLevel + " | skinSmoothingMode: " + skinSmoothingMode + " | skinSmoothingType: " + skinSmoothingType + " } \n" +
                "{ eyeEnhanceEnabled: " + eyeEnhanceEnabled + " | eyesEnhancementLevel: " + eyesEnhancementLevel + " } \n" +
                "{ whiteningEnabled: " + whiteningEnabled + " | teethWhiteningLevel: " + teethWhiteningLevel + " } \n" +
                "{ skinToneEnabled: " + skinToneEnabled + " | skinToneLevel: " + skinToningLevel + " | skinToningMode: " + skinToningMode + " | skinToningType: " + skinToningType + " } \n" +
                "{ foundationEnabled: x | foundationColor: " + foundationColor + " } \n" +
                "{ eyeEnlargeEnabled: " + eyeEnlargeEnabled + " | eyesEnlargementLevel: " + eyesEnlargementLevel + " } \n" +
                "{ deflashEnabled: " + deflashEnabled + " | deflashLevel: " + deflashLevel + " } \n" +
                "{ faceSlimmingEnabled: " + faceSlimmingEnabled + " | faceSlimmingLevel: " + faceSlimmingLevel + " } \n" +
                "{ catchlightEnabled: " + catchLightEnabled + " | catchlightLevel: " + catchlightLevel + " | catchlightType: " + catchlightType + " } \n" +
                "{ blushEnabled: " + blushEnabled + " | blushLevel: " + blushLevel + " | blushColor: " + blushColor + " } \n" +
                "{ mascaraEnabled: " + mascaraEnabled + " | mascaraLevel: " + mascaraLevel + " | mascaraTopType: " + mascaraTopType + " | mascaraBottomType: " + mascaraBottomType + " } \n" +
                "{ eyeShadowEnabledEnabled: " + eyeShadowEnabled + " | eyeshadowLevel: " + eyeshadowLevel + " | eyeshadowType: " + eyeshadowType + " | eyeShadowColor1: " + eyeShadowColor1 + " | eyeShadowColor2: " + eyeShadowColor2 + " | eyeShadowColor3: " + eyeShadowColor3 + " } \n" +
                "{ lipstickEnabled: " + lipstickEnabled + " | lipstickLevel: " + lipstickLevel + " | lipstickColor: " + lipstickColor + " } \n" +
                "{ eyelinerEnabled: " + eyelinerEnabled + " | eyelinerLevel: " + eyelinerLevel + " | eyelinerType: " + eyelinerType + " } \n" +
                "{ liplinerEnabled: " + liplinerEnabled + " | liplinerLevel: " + liplinerLevel + " | liplinerColor: " + liplinerColor + " } \n" +
                "{ lipsharpeningEnabled: " + lipsharpeningEnabled + " | lipsharpeningLevel: " + lipsharpeningLevel + " | lipsharpeningType: " + lipsharpeningType + " } \n" +
                "{ eyeCircleRemovalEnabled: " + eyeCircleRemovalEnabled + " | eyeCirclesLevel: " + eyeCirclesLevel + " } \n" +
                "{ blemishRemovalEnabled: " + blemishRemovalEnabled + " | blemishLevel: " + blemishLevel + " } \n" +
                "} // SFB_Config";
    }

    /**
     * Overwrites this config with obj's values; a null obj leaves it unchanged. Colors are
     * assigned by reference, so both configs then share the same Color objects. Flags are read
     * through obj's getters, so a flag whose static switch is off arrives as false and stays false
     * here even after the switch is turned back on. Listeners, callbacks, recommended settings and
     * the name are not copied, and no listener is notified.
     */
    public void deepCopy(SFB_Config     obj ){
        if( obj != null ){
            skinSmoothingLevel      =obj.skinSmoothingLevel        ;
            skinSmoothingMode       =obj.skinSmoothingMode         ;
            skinSmoothingType       =obj.skinSmoothingType         ;
            eyesEnhancementLevel    =obj.eyesEnhancementLevel      ;
            teethWhiteningLevel     =obj.teethWhiteningLevel       ;
            skinToningLevel         =obj.skinToningLevel           ;
            skinToningMode          =obj.skinToningMode            ;
            skinToningType          =obj.skinToningType            ;
            foundationColor         =obj.foundationColor           ;
            eyesEnlargementLevel    =obj.eyesEnlargementLevel      ;
            deflashLevel            =obj.deflashLevel              ;
            faceSlimmingLevel       =obj.faceSlimmingLevel         ;
            catchlightLevel         =obj.catchlightLevel           ;
            catchlightType          =obj.catchlightType            ;
            blushLevel              =obj.blushLevel                ;
            blushColor              =obj.blushColor                ;
            mascaraLevel            =obj.mascaraLevel              ;
            mascaraTopType          =obj.mascaraTopType            ;
            mascaraBottomType       =obj.mascaraBottomType         ;
            eyeshadowLevel          =obj.eyeshadowLevel            ;
            eyeshadowType           =obj.eyeshadowType             ;
            eyeShadowColor1         =obj.eyeShadowColor1           ;
            eyeShadowColor2         =obj.eyeShadowColor2           ;
            eyeShadowColor3         =obj.eyeShadowColor3           ;
            lipstickLevel           =obj.lipstickLevel             ;
            lipstickColor           =obj.lipstickColor             ;
            eyelinerLevel           =obj.eyelinerLevel             ;
            eyelinerType            =obj.eyelinerType              ;
            liplinerLevel           =obj.liplinerLevel             ;
            liplinerColor           =obj.liplinerColor             ;
            lipsharpeningLevel      =obj.lipsharpeningLevel        ;
            lipsharpeningType       =obj.lipsharpeningType         ;
            eyeCirclesLevel         =obj.eyeCirclesLevel           ;
            blemishLevel            =obj.blemishLevel              ;

            setSkinToneEnabled              ( obj.isSkinToneEnabled() )             ;
            setDeflashEnabled               ( obj.isDeflashEnabled() )              ;
            setWhiteningEnabled             ( obj.isWhiteningEnabled() )            ;
            setSmoothEnabled                ( obj.isSmoothEnabled() )               ;
            setEyeEnhanceEnabled            ( obj.isEyeEnhanceEnabled() )           ;
            setEyeEnlargeEnabled            ( obj.isEyeEnlargeEnabled() )           ;
            setBlemishRemovalEnabled        ( obj.isBlemishRemovalEnabled() )       ;
            setEyeCircleRemovalEnabled      ( obj.isEyeCircleRemovalEnabled() )     ;
            setFaceSlimmingEnabled          ( obj.isFaceSlimmingEnabled() )         ;
            setMascaraEnabled               ( obj.isMascaraEnabled() )              ;
            setLipstickEnabled              ( obj.isLipstickEnabled() )             ;
            setLiplinerEnabled              ( obj.isLiplinerEnabled() )             ;
            setLipsharpeningEnabled         ( obj.isLipsharpeningEnabled() )        ;
            setBlushEnabled                 ( obj.isBlushEnabled() )                ;
            setCatchLightEnabled            ( obj.isCatchLightEnabled() )           ;
            setEyeShadowEnabled             ( obj.isEyeShadowEnabled() )            ;
            setEyelinerEnabled              ( obj.isEyelinerEnabled() )             ;

            skinSmoothPercent = obj.skinSmoothPercent;
            skinTonintPercent = obj.skinTonintPercent ;
            eyesEnlargementPercent = obj.eyesEnlargementPercent;
            eyesEnhancementPercent = obj.eyesEnhancementPercent;
            teethWhiteningPercent = obj.teethWhiteningPercent;
            deflashPercent = obj.deflashPercent;
            blushPercent = obj.blushPercent;
            mascaraPercent = obj.mascaraPercent;
            eyeshadowLevelPercent = obj.eyeshadowLevelPercent;
            lipstickLevelPercent = obj.lipstickLevelPercent;
            eyelinerLevelPercent = obj.eyelinerLevelPercent;
            liplinerLevelPercent = obj.liplinerLevelPercent;
            lipsharpeningLevelPercent = obj.lipsharpeningLevelPercent;
            eyeCircleLevelPercent = obj.eyeCircleLevelPercent;
            blemishLevelPercent = obj.blemishLevelPercent;
        }
    }

    /**
     * Compares every level, mode, type and color through the getters, then every flag, so stored
     * values hidden by a getter do not count. For example, two configs with smoothing off but
     * stored levels 36 and 90 are equal. Percent fields, name, listeners, callbacks and
     * recommended settings are not compared.
     */
    @Override
    public boolean equals(Object obj) {

        boolean result                          =  false ;

        // Null or any other type leaves result false.
        if( obj instanceof SFB_Config){
            SFB_Config      objCfg              = (SFB_Config) obj;

            result                  =
                getSkinSmoothingLevel   ()      ==  objCfg.getSkinSmoothingLevel   ()       &&
                getSkinSmoothingMode    ()      ==  objCfg.getSkinSmoothingMode    ()       &&
                getSkinSmoothingType    ()      ==  objCfg.getSkinSmoothingType    ()       &&
                getEyesEnhancementLevel ()      ==  objCfg.getEyesEnhancementLevel ()       &&
                getTeethWhiteningLevel  ()      ==  objCfg.getTeethWhiteningLevel  ()       &&
                getSkinToningLevel      ()      ==  objCfg.getSkinToningLevel      ()       &&
                getSkinToningMode       ()      ==  objCfg.getSkinToningMode       ()       &&
                getSkinToningType       ()      ==  objCfg.getSkinToningType       ()       &&
                compareColor(getFoundationColor(),objCfg.getFoundationColor())              &&
                getEyesEnlargementLevel ()      ==  objCfg.getEyesEnlargementLevel ()       &&
                getDeflashLevel         ()      ==  objCfg.getDeflashLevel         ()       &&
                getFaceSlimmingLevel    ()      ==  objCfg.getFaceSlimmingLevel    ()       &&
                getCatchlightLevel      ()      ==  objCfg.getCatchlightLevel      ()       &&
                getCatchlightType       ()      ==  objCfg.getCatchlightType       ()       &&
                getBlushLevel           ()      ==  objCfg.getBlushLevel           ()       &&
                compareColor(getBlushColor(), objCfg.getBlushColor())                       &&
                getMascaraLevel         ()      ==  objCfg.getMascaraLevel         ()       &&
                getMascaraTopType       ()      ==  objCfg.getMascaraTopType       ()       &&
                getMascaraBottomType    ()      ==  objCfg.getMascaraBottomType    ()       &&
                getEyeshadowLevel       ()      ==  objCfg.getEyeshadowLevel       ()       &&
                getEyeshadowType        ()      ==  objCfg.getEyeshadowType        ()       &&
                compareColor(getEyeShadowColor1(), objCfg.getEyeShadowColor1())             &&
                compareColor(getEyeShadowColor2(), objCfg.getEyeShadowColor2())             &&
                compareColor(getEyeShadowColor3(), objCfg.getEyeShadowColor3())             &&
                getLipstickLevel        ()      ==  objCfg.getLipstickLevel        ()       &&
                compareColor(getLipstickColor(), objCfg.getLipstickColor())                 &&
                getEyelinerLevel        ()      ==  objCfg.getEyelinerLevel        ()       &&
                getEyelinerType         ()      ==  objCfg.getEyelinerType         ()       &&
                getLiplinerLevel        ()      ==  objCfg.getLiplinerLevel        ()       &&
                compareColor(getLiplinerColor(), objCfg.getLiplinerColor())                 &&
                getLipsharpeningLevel   ()      ==  objCfg.getLipsharpeningLevel   ()       &&
                getLipsharpeningType    ()      ==  objCfg.getLipsharpeningType    ()       &&
                getEyeCirclesLevel      ()      ==  objCfg.getEyeCirclesLevel      ()       &&
                getBlemishLevel         ()      ==  objCfg.getBlemishLevel         ()       &&

                isSkinToneEnabled           ()  ==  objCfg.isSkinToneEnabled           ()   &&
                isSmoothEnabled             ()  ==  objCfg.isSmoothEnabled             ()   &&
                isEyeEnhanceEnabled         ()  ==  objCfg.isEyeEnhanceEnabled         ()   &&
                isEyeEnlargeEnabled         ()  ==  objCfg.isEyeEnlargeEnabled         ()   &&
                isWhiteningEnabled          ()  ==  objCfg.isWhiteningEnabled          ()   &&
                isFaceSlimmingEnabled       ()  ==  objCfg.isFaceSlimmingEnabled       ()   &&
                isEyeCircleRemovalEnabled   ()  ==  objCfg.isEyeCircleRemovalEnabled   ()   &&
                isBlemishRemovalEnabled     ()  ==  objCfg.isBlemishRemovalEnabled     ()   &&
                isDeflashEnabled            ()  ==  objCfg.isDeflashEnabled            ()   &&
                isMascaraEnabled            ()  ==  objCfg.isMascaraEnabled            ()   &&
                isLipstickEnabled           ()  ==  objCfg.isLipstickEnabled           ()   &&
                isLiplinerEnabled           ()  ==  objCfg.isLiplinerEnabled           ()   &&
                isLipsharpeningEnabled      ()  ==  objCfg.isLipsharpeningEnabled      ()   &&
                isBlushEnabled              ()  ==  objCfg.isBlushEnabled              ()   &&
                isCatchLightEnabled         ()  ==  objCfg.isCatchLightEnabled         ()   &&
                isEyeShadowEnabled          ()  ==  objCfg.isEyeShadowEnabled          ()   &&
                isEyelinerEnabled           ()  ==  objCfg.isEyelinerEnabled           ()
            ;

        }

        return result;
    }

	/**
	 * True when any of thirteen flags is on. Each is read through its getter, so the static
	 * switches apply. The blush, catchlight, eye shadow and eyeliner flags take no part in this
	 * test.
	 */
	boolean isSFBActive() {
    	return this.isSkinToneEnabled() ||
    		   this.isDeflashEnabled() ||
    		   this.isWhiteningEnabled() ||
    		   this.isSmoothEnabled() ||
    		   this.isEyeEnhanceEnabled() ||
    		   this.isEyeEnlargeEnabled() ||
    		   this.isBlemishRemovalEnabled() ||
    		   this.isEyeCircleRemovalEnabled() ||
    		   this.isFaceSlimmingEnabled() ||
    		   this.isMascaraEnabled() ||
    		   this.isLiplinerEnabled() ||
    		   this.isLipsharpeningEnabled() ||
    		   this.isLipstickEnabled();
    }
    
    /**
     * Returns a new config filled by deepCopy, with its own fresh listener and callback lists;
     * callers needing SFB_Config cast the result, as setRecommendedSettings does.
     */
    @Override
    public ImageWorkerSettings copy(){
        SFB_Config obj = new SFB_Config();
        obj.deepCopy( this );
        return  obj;
    }

    /**
     * Creates the list when it is null, as after deserialization, and skips a callback already
     * present by equals, so each callback fires at most once per update.
     */
    public void registerUpdateCallback(SFBConfigStateCallback cb) {
    	if(callbackList == null)
    		callbackList = new ArrayList<SFBConfigStateCallback>();
    	if(!callbackList.contains(cb))
    		callbackList.add(cb);
    }
    
    /**
     * Removing a callback that is absent, or any callback while the list is null, does nothing.
     */
    public void removeUpdateCallback(SFBConfigStateCallback cb) {
    	if(callbackList != null && callbackList.contains(cb))
    		callbackList.remove(cb);
    }
    
    //==============================================================================
    private int levelInBounds(int value ){
        // Clamps to 0..255, e.g. 300 becomes 255 and -5 becomes 0.
        return  inBounds(value, SFB_DEFAULT_MIN_LEVEL, SFB_DEFAULT_MAX_LEVEL );
    }
    
    /**
     * Returns min below the range, max above it, else value unchanged, e.g. inBounds(7, 1, 3)
     * gives 3 and inBounds(0, 1, 3) gives 1.
     */
    private int inBounds(int value, int min, int max ){
        return value < min ? min: value > max ? max : value;
    }

    //==============================================================================
    public int getSkinSmoothingLevel() {

        // Reports 0 while smoothing is off, including when isSmoothActive is false. The stored
        // level is kept, so switching smoothing on again brings it back.
        return  !isSmoothEnabled() ? SFB_DEFAULT_OFF_LEVEL : skinSmoothingLevel;

    }

    public void setSkinSmoothingLevel(int skinSmoothingLevel) {

        this.skinSmoothingLevel = levelInBounds(skinSmoothingLevel);

    }

    public int getSkinSmoothingMode() {

        return skinSmoothingMode;

    }

    public void setSkinSmoothingMode(int skinSmoothingMode) {

        // The upper bound is MAX_VALUE's ordinal minus 1, here 3 - 1 = 2, so modes clamp to 1..2.
        // A constant added before MAX_VALUE widens the range without further changes here.
        this.skinSmoothingMode = inBounds(skinSmoothingMode, SFB_DEFAULT_MIN_MODE, SFB_SKIN_MODE.MAX_VALUE.ordinal() - SFB_DEFAULT_MIN_MODE);

    }

    public int getSkinSmoothingType() {

        return skinSmoothingType;

    }

    public void setSkinSmoothingType(int skinSmoothingType) {

        // SFB_SKIN_SMOOTHING_TYPE.MAX_VALUE has ordinal 4, so types clamp to 1..3; e.g. 0, the
        // DONOTUSE ordinal, becomes 1.
        this.skinSmoothingType = inBounds(skinSmoothingType, SFB_DEFAULT_MIN_TYPE, SFB_SKIN_SMOOTHING_TYPE.MAX_VALUE.ordinal() - SFB_DEFAULT_MIN_TYPE);

    }

    public int getEyesEnhancementLevel() {

        return  !isEyeEnhanceEnabled() ? SFB_DEFAULT_OFF_LEVEL : eyesEnhancementLevel;

    }

    public void setEyesEnhancementLevel(int eyesEnhancementLevel) {

        this.eyesEnhancementLevel = levelInBounds(eyesEnhancementLevel);

    }

    public int getTeethWhiteningLevel() {

        return !isWhiteningEnabled() ? SFB_DEFAULT_OFF_LEVEL: teethWhiteningLevel;

    }

    public void setTeethWhiteningLevel(int teethWhiteningLevel) {

        this.teethWhiteningLevel = levelInBounds(teethWhiteningLevel);

    }

    public int getSkinToningLevel() {
        // Returns 0 whatever level is stored, so equals and the preset checks never see the toning
        // level.
        return 0;

    }

    public void setSkinToningLevel(int skinToningLevel) {

        this.skinToningLevel = levelInBounds(skinToningLevel);

    }

    public int getSkinToningMode() {

        return skinToningMode;

    }

    public void setSkinToningMode(int skinToningMode) {

        // Same 1..2 clamp as the smoothing mode, taken from SFB_SKIN_MODE.
        this.skinToningMode = inBounds(skinToningMode, SFB_DEFAULT_MIN_MODE, SFB_SKIN_MODE.MAX_VALUE.ordinal() - SFB_DEFAULT_MIN_MODE);

    }

    public int getSkinToningType() {

        return skinToningType;

    }

    public void setSkinToningType(int skinToningType) {

        // SFB_SKIN_TONING_TYPE.MAX_VALUE has ordinal 6, so toning types clamp to 1..5.
        this.skinToningType = inBounds(skinToningType, SFB_DEFAULT_MIN_TYPE, SFB_SKIN_TONING_TYPE.MAX_VALUE.ordinal() - SFB_DEFAULT_MIN_TYPE);

    }

    public Color getFoundationColor() {

        // Not gated by any flag, so equals compares this color even while toning is off.
        return foundationColor;

    }

    public void setFoundationColor(Color foundationColor) {

        // Keeps the given reference as it is, without copying.
        this.foundationColor = foundationColor;

    }

    public int getEyesEnlargementLevel() {

        return  !isEyeEnlargeEnabled() ? SFB_DEFAULT_OFF_LEVEL : eyesEnlargementLevel;

    }

    public void setEyesEnlargementLevel(int eyesEnlargementLevel) {

        this.eyesEnlargementLevel = levelInBounds(eyesEnlargementLevel);

    }

    public int getDeflashLevel() {

        return  !isDeflashEnabled() ? SFB_DEFAULT_OFF_LEVEL : deflashLevel;

    }

    public void setDeflashLevel(int deflashLevel) {

        this.deflashLevel = levelInBounds(deflashLevel);

    }

    public int getFaceSlimmingLevel() {

        return  !isFaceSlimmingEnabled() ? SFB_DEFAULT_OFF_LEVEL :  faceSlimmingLevel;

    }

    public void setFaceSlimmingLevel(int faceSlimmingLevel) {

        this.faceSlimmingLevel = levelInBounds(faceSlimmingLevel);

    }

    public int getCatchlightLevel() {

        return  !isCatchLightEnabled() ? SFB_DEFAULT_OFF_LEVEL :  catchlightLevel;

    }

    public void setCatchlightLevel(int catchlightLevel) {

        this.catchlightLevel = levelInBounds(catchlightLevel);

    }

    public int getCatchlightType() {

        // Without unlockAllFeatures this reports the umbrella type (ordinal 1) whatever is stored.
        // Unlike the catchlight level, it ignores the catchlight flag.
        return  !unlockAllFeatures ? SFB_CATCHLIGHT_TYPE.SFB_CATCHLIGHT_UMBRELLA.ordinal() : catchlightType;

    }

    public void setCatchlightType(int catchlightType) {

        // SFB_CATCHLIGHT_TYPE.MAX_VALUE has ordinal 6, so types clamp to 1..5.
        this.catchlightType = inBounds(catchlightType, SFB_DEFAULT_MIN_TYPE, SFB_CATCHLIGHT_TYPE.MAX_VALUE.ordinal() - SFB_DEFAULT_MIN_TYPE);

    }

    public int getBlushLevel() {

        // Needs both the static unlockAllFeatures and the blush flag; e.g. blush enabled at 120
        // still reports 0 while features are locked.
        return unlockAllFeatures && isBlushEnabled() ?  blushLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setBlushLevel(int blushLevel) {

        this.blushLevel = levelInBounds(blushLevel);

    }

    public Color getBlushColor() {

        return blushColor;

    }

    public void setBlushColor(Color blushColor) {

        this.blushColor = blushColor;

    }

    public int getMascaraLevel() {

        // Same two-part gate as getBlushLevel: locked features report 0 even when mascara is
        // enabled.
        return unlockAllFeatures && isMascaraEnabled() ? mascaraLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setMascaraLevel(int mascaraLevel) {

        this.mascaraLevel = levelInBounds(mascaraLevel);

    }

    public int getMascaraTopType() {

        return mascaraTopType;

    }

    public void setMascaraTopType(int mascaraTopType) {

        // Clamped to 1..SFB_MASCARA_MAX_TYPE (6) rather than to an enum range; the bottom type
        // uses the same bounds.
        this.mascaraTopType = inBounds(mascaraTopType, SFB_DEFAULT_MIN_TYPE, SFB_MASCARA_MAX_TYPE);

    }

    public int getMascaraBottomType() {

        return mascaraBottomType;

    }

    public void setMascaraBottomType(int mascaraBottomType) {

        this.mascaraBottomType = inBounds(mascaraBottomType, SFB_DEFAULT_MIN_TYPE, SFB_MASCARA_MAX_TYPE);

    }

    public int getEyeshadowLevel() {

        // Same unlockAllFeatures-and-flag gate as the other locked levels.
        return unlockAllFeatures && isEyeShadowEnabled() ? eyeshadowLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setEyeshadowLevel(int eyeshadowLevel) {

        this.eyeshadowLevel = levelInBounds(eyeshadowLevel);

    }

    public int getEyeshadowType() {

        return eyeshadowType;

    }

    public void setEyeshadowType(int eyeshadowType) {

        // Clamped to 1..4, from SFB_EYESHADOW_MAX_TYPE.
        this.eyeshadowType = inBounds(eyeshadowType, SFB_DEFAULT_MIN_TYPE, SFB_EYESHADOW_MAX_TYPE);

    }

    public Color getEyeShadowColor1() {

        return eyeShadowColor1;

    }

    public void setEyeShadowColor1(Color eyeShadowColor1) {

        this.eyeShadowColor1 = eyeShadowColor1;

    }

    public Color getEyeShadowColor2() {

        return eyeShadowColor2;

    }

    public void setEyeShadowColor2(Color eyeShadowColor2) {

        this.eyeShadowColor2 = eyeShadowColor2;

    }

    public Color getEyeShadowColor3() {

        return eyeShadowColor3;

    }

    public void setEyeShadowColor3(Color eyeShadowColor3) {

        this.eyeShadowColor3 = eyeShadowColor3;

    }

    public int getLipstickLevel() {

        // Same unlockAllFeatures-and-flag gate as the other locked levels.
        return  unlockAllFeatures && isLipstickEnabled() ? lipstickLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setLipstickLevel(int lipstickLevel) {

        this.lipstickLevel = levelInBounds(lipstickLevel);

    }

    public Color getLipstickColor() {

        return lipstickColor;

    }

    public void setLipstickColor(Color lipstickColor) {

        this.lipstickColor = lipstickColor;

    }

    public int getEyelinerLevel() {

        // Same unlockAllFeatures-and-flag gate as the other locked levels.
        return unlockAllFeatures && isEyelinerEnabled() ? eyelinerLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setEyelinerLevel(int eyelinerLevel) {

        this.eyelinerLevel = levelInBounds(eyelinerLevel);

    }

    public int getEyelinerType() {

        return eyelinerType;

    }

    public void setEyelinerType(int eyelinerType) {

        // Clamped to 1..6, from SFB_EYELINER_MAX_TYPE.
        this.eyelinerType = inBounds(eyelinerType, SFB_DEFAULT_MIN_TYPE, SFB_EYELINER_MAX_TYPE);

    }

    public int getLiplinerLevel() {

        // Same unlockAllFeatures-and-flag gate as the other locked levels.
        return  unlockAllFeatures && isLiplinerEnabled() ? liplinerLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setLiplinerLevel(int liplinerLevel) {

        this.liplinerLevel = levelInBounds(liplinerLevel);

    }

    public Color getLiplinerColor() {

        return liplinerColor;

    }

    public void setLiplinerColor(Color liplinerColor) {

        this.liplinerColor = liplinerColor;

    }

    public int getLipsharpeningLevel() {

        // Same unlockAllFeatures-and-flag gate as the other locked levels.
        return unlockAllFeatures && isLipsharpeningEnabled() ? lipsharpeningLevel : SFB_DEFAULT_OFF_LEVEL;

    }

    public void setLipsharpeningLevel(int lipsharpeningLevel) {

        this.lipsharpeningLevel = levelInBounds(lipsharpeningLevel);

    }

    public int getLipsharpeningType() {

        return lipsharpeningType;

    }

    public void setLipsharpeningType(int lipsharpeningType) {

        // Clamped to 1..3, from SFB_LIPSHARPENING_MAX_TYPE.
        this.lipsharpeningType = inBounds(lipsharpeningType, SFB_DEFAULT_MIN_TYPE, SFB_LIPSHARPENING_MAX_TYPE);

    }

    public int getEyeCirclesLevel() {

        // Reports 0 while eye circle removal is off, including when isEyeCircleActive is false.
        return !isEyeCircleRemovalEnabled() ? SFB_DEFAULT_OFF_LEVEL :  eyeCirclesLevel;

    }

    public void setEyeCirclesLevel(int eyeCirclesLevel) {

        this.eyeCirclesLevel = levelInBounds(eyeCirclesLevel);

    }

    public int getBlemishLevel() {

        // Reports 0 while blemish removal is off, including when isBlemishActive is false.
        return !isBlemishRemovalEnabled() ? SFB_DEFAULT_OFF_LEVEL :  blemishLevel;

    }

    public void setBlemishLevel(int blemishLevel) {

        this.blemishLevel = levelInBounds(blemishLevel);

    }

    public boolean isDeflashEnabled() {

        // Reports false while the static isDeflashActive is off, whatever the stored flag. The
        // stored flag is kept, so turning the switch back on restores it.
        return  !isDeflashActive ? false : deflashEnabled;

    }

    public void setDeflashEnabled(boolean deflashEnabled) {

        this.deflashEnabled = deflashEnabled;

    }

    public boolean isSkinToneEnabled() {

        // No static switch applies to this flag.
        return skinToneEnabled;

    }

    public void setSkinToneEnabled(boolean skinToneEnabled) {

        this.skinToneEnabled = skinToneEnabled;

    }

    public boolean isSmoothEnabled() {

        // Gated by isSmoothActive in the same way as isDeflashEnabled.
        return  !isSmoothActive ? false : smoothEnabled;

    }

    public void setSmoothEnabled(boolean smoothEnabled) {

        this.smoothEnabled = smoothEnabled;

    }

    public boolean isEyeEnhanceEnabled() {

        return  !isEyeEnhanceActive ? false : eyeEnhanceEnabled;

    }

    public void setEyeEnhanceEnabled(boolean eyeEnhanceEnabled) {

        this.eyeEnhanceEnabled = eyeEnhanceEnabled;

    }

    public boolean isEyeEnlargeEnabled() {

        return  !isEyeEnlargeActive ? false : eyeEnlargeEnabled;

    }

    public void setEyeEnlargeEnabled(boolean eyeEnlargeEnabled) {

        this.eyeEnlargeEnabled = eyeEnlargeEnabled;

    }

    public boolean isWhiteningEnabled() {

        // Gated by isTeethWhiteningActive in the same way as isDeflashEnabled.
        return  !isTeethWhiteningActive ? false : whiteningEnabled;

    }

    public void setWhiteningEnabled(boolean whiteningEnabled) {

        this.whiteningEnabled = whiteningEnabled;

    }

    public boolean isFaceSlimmingEnabled() {

        return  !isFaceSlimmingActive ? false : faceSlimmingEnabled;

    }

    public void setFaceSlimmingEnabled(boolean faceSlimmingEnabled) {

        this.faceSlimmingEnabled = faceSlimmingEnabled;

    }

    public boolean isEyeCircleRemovalEnabled() {

        return  !isEyeCircleActive? false : eyeCircleRemovalEnabled;

    }

    public void setEyeCircleRemovalEnabled(boolean eyeCircleRemovalEnabled) {

        this.eyeCircleRemovalEnabled = eyeCircleRemovalEnabled;

    }

    public boolean isBlemishRemovalEnabled() {

        return  !isBlemishActive ? false : blemishRemovalEnabled;

    }

    public void setBlemishRemovalEnabled(boolean blemishRemovalEnabled) {

        this.blemishRemovalEnabled = blemishRemovalEnabled;

    }

    public boolean isMascaraEnabled() {

        // No static switch applies; the mascara level getter uses unlockAllFeatures instead.
        return mascaraEnabled;

    }

    public void setMascaraEnabled(boolean mascaraEnabled) {

        this.mascaraEnabled = mascaraEnabled;

    }

    public boolean isLipstickEnabled() {

        return lipstickEnabled;

    }

    public void setLipstickEnabled(boolean lipstickEnabled) {

        this.lipstickEnabled = lipstickEnabled;

    }

    public boolean isLiplinerEnabled() {

        return liplinerEnabled;

    }

    public void setLiplinerEnabled(boolean liplinerEnabled) {

        this.liplinerEnabled = liplinerEnabled;

    }

    public boolean isLipsharpeningEnabled() {

        return lipsharpeningEnabled;

    }

    public void setLipsharpeningEnabled(boolean lipsharpeningEnabled) {

        this.lipsharpeningEnabled = lipsharpeningEnabled;

    }

    public boolean isBlushEnabled() {

        return blushEnabled;

    }

    public void setBlushEnabled(boolean blushEnabled) {

        this.blushEnabled = blushEnabled;

    }

    public boolean isCatchLightEnabled() {

        // Gated by isCatchlightActive; this flag affects only the catchlight level, not the
        // reported type.
        return  !isCatchlightActive ? false : catchLightEnabled;

    }

    public void setCatchLightEnabled(boolean catchLightEnabled) {

        this.catchLightEnabled = catchLightEnabled;

    }

    public boolean isEyeShadowEnabled() {

        return eyeShadowEnabled;

    }

    public void setEyeShadowEnabled(boolean eyeShadowEnabled) {

        this.eyeShadowEnabled = eyeShadowEnabled;

    }

    public boolean isEyelinerEnabled() {

        return eyelinerEnabled;

    }

    public void setEyelinerEnabled(boolean eyelinerEnabled) {

        this.eyelinerEnabled = eyelinerEnabled;

    }

    /**
     * Checks alpha, red, blue and green in turn; the && skips the remaining channel reads once one
     * differs. Both colors must be non-null, since their channels are read. The constructor gives
     * every color field a non-null value.
     */
    private boolean compareColor(Color c1, Color c2 ){

        boolean do_ = true ;

        do_ = do_ && c1.getAlpha() == c2.getAlpha()  ;
        do_ = do_ && c1.getRed() == c2.getRed()      ;
        do_ = do_ && c1.getBlue() == c2.getBlue()    ;
        do_ = do_ && c1.getGreen() == c2.getGreen()  ;

        return  do_;

    }

    /**
     * Implemented by code that has to follow preset changes. presetWillBeSet is called before a
     * preset's setters run and presetWasSet after, once each per preset call, in registration
     * order.
     */
    public interface SFB_ConfigPresetSetListener{

        public void presetWillBeSet();

        public void presetWasSet();

    }
    /**
     * Transient with an initializer. Initializers do not run on deserialization, so each method
     * that uses the list first re-creates it when null.
     */
    private transient List<SFB_ConfigPresetSetListener> listenerList = new ArrayList<SFB_ConfigPresetSetListener>();

    /**
     * Registers the listener once, by equals, then re-applies whichever preset the config
     * currently matches. The checks run in the order default, beautify, fix dark, fix tint, so
     * every listener, the new one included, gets a will/was pair. The re-applied preset also
     * resets the percent fields to -1. If no preset matches, nothing is notified.
     */
    public void addListener(SFB_ConfigPresetSetListener listener){

        if( listenerList == null  ){
            listenerList = new ArrayList<SFB_ConfigPresetSetListener>() ;
        }

        if( !listenerList.contains( listener )){
            listenerList.add( listener );
        }

        if( this.isDefaultPreset() ){
            this.setPresetDefault();
        }else if( this.isBeautifyPreset() ){
            this.setPresetBeautify();
        }else if( this.isFixDark() ){
            this.setPresetFixDark();
        }else if( this.isFixTint() ){
            this.setPresetFixTint();
        }
    }

    public void removeListener(SFB_ConfigPresetSetListener listener){

        // Leaves an empty list behind when it was null, so later adds and notifications find one.
        if( listenerList == null  ){
            listenerList = new ArrayList<SFB_ConfigPresetSetListener>() ;
        }

        if( listenerList.contains( listener ) ){
            listenerList.remove( listener );
        }
    }

    /**
     * Resets the percent fields before notifying, so listeners already see them at -1. A listener
     * must not add or remove listeners from inside the callback, because the list is iterated
     * directly.
     */
    private void presetWillBeSet(){

        resetPercentStore() ;

        if( listenerList == null  ){
            listenerList = new ArrayList<SFB_ConfigPresetSetListener>() ;
        }

        for( SFB_ConfigPresetSetListener listener : listenerList ){
            listener.presetWillBeSet();
        }

    }

    /**
     * Called after all of a preset's setters, so listeners see the final state.
     */
    private void presetWasSet(){

        if( listenerList == null  ){
            listenerList = new ArrayList<SFB_ConfigPresetSetListener>() ;
        }

        for( SFB_ConfigPresetSetListener listener : listenerList ){
            listener.presetWasSet();
        }

    }
    /**
     * Puts all fifteen percent fields back to -1, their initial value; presetWillBeSet is its only
     * caller.
     */
    private void resetPercentStore( ){

        skinSmoothPercent = -1;
        skinTonintPercent = -1 ;
        eyesEnlargementPercent = -1;
        eyesEnhancementPercent = -1;
        teethWhiteningPercent = -1;
        deflashPercent = -1;
        blushPercent = -1;
        mascaraPercent = -1;
        eyeshadowLevelPercent = -1;
        lipstickLevelPercent = -1;
        eyelinerLevelPercent = -1;
        liplinerLevelPercent = -1;
        lipsharpeningLevelPercent = -1;
        eyeCircleLevelPercent = -1;
        blemishLevelPercent = -1;

    }


    /**
     * Modes are stored as plain ordinals, so inserting or reordering constants changes what stored
     * values mean. DONOTUSE fills ordinal 0, and MAX_VALUE is the end marker from which the
     * setters take the upper bound.
     */
    public enum SFB_SKIN_MODE {
        DONOTUSE,
        SFB_MODE_FACE_ONLY,
        SFB_MODE_FULL_BODY,
        MAX_VALUE

    }

    /**
     * Ordinals 1..3 are the storable smoothing types; presets use SFB_SKIN_SMOOTHING_EVEN (3).
     */
    public enum SFB_SKIN_SMOOTHING_TYPE {
        DONOTUSE,
        SFB_SKIN_SMOOTHING_SUBTLE,
        SFB_SKIN_SMOOTHING_SKINSOFTENING,
        SFB_SKIN_SMOOTHING_EVEN,
        MAX_VALUE

    }

    /**
     * Ordinals 1..5 are the storable toning types.
     */
    public enum SFB_SKIN_TONING_TYPE {
        DONOTUSE,
        SFB_SKIN_TONING_WHITE,
        SFB_SKIN_TONING_PALE,
        SFB_SKIN_TONING_WARM,
        SFB_SKIN_TONING_TAN,
        SFB_SKIN_TONING_FOUNDATION,
        MAX_VALUE

    }

    /**
     * Ordinals 1..5 are the storable catchlight types; ordinal 1 is what getCatchlightType reports
     * while features are locked.
     */
    public enum SFB_CATCHLIGHT_TYPE {
        DONOTUSE,
        SFB_CATCHLIGHT_UMBRELLA,
        SFB_CATCHLIGHT_RINGFLASH,
        SFB_CATCHLIGHT_SOFTBOX,
        SFB_CATCHLIGHT_BEAUTYDISH,
        SFB_CATCHLIGHT_OUTDOORS,
        MAX_VALUE

    }
    
    /**
     * Static and shared by all instances. While false, the blush, mascara, eye shadow, lipstick,
     * eyeliner, lip liner and lip sharpening level getters report 0, and getCatchlightType reports
     * the umbrella type. toString prints it, so flipping it changes every config's getHash key.
     */
    public static boolean unlockAllFeatures = false;

}
