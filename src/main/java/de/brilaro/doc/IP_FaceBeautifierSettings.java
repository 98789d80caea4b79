/*
 * Holds the on/off switch and level of each of the four face corrections, plus two presets and a
 * value identity that the face beautifier reads on each run. equals, hashCode, toString and
 * getHash agree with one another because each one looks only at the switches and at each level as
 * passed through effective. A level stored for a correction that is off never changes the hash.
 * The level setters clamp their input, while the constructor and both presets write the fields
 * directly.
 */
package de.brilaro.doc;

import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.impl.HCMD5;
import de.brilaro.lib.ip.ImageWorkerSettings;

import java.io.Serializable;

/**
 * Settings of the face beautifier, the portrait correction pack: skin smoothing, eyes enhancement,
 * eyes enlargement and teeth whitening, each switched on or off with a level from 0 to 1. A level
 * only counts while its correction is on, so settings that differ only in the level of a switched
 * off correction are equal.
 */
public class IP_FaceBeautifierSettings implements ImageWorkerSettings, Serializable
{
	private static final long serialVersionUID = 2871960421564383510L;

	private boolean mSkinSmoothing;
	private float mSkinSmoothingLevel;
	private boolean mEyesEnhancement;
	private float mEyesEnhancementLevel;
	private boolean mEyesEnlargement;
	private float mEyesEnlargementLevel;
	private boolean mTeethWhitening;
	private float mTeethWhiteningLevel;

	public IP_FaceBeautifierSettings()
	{
		// A fresh instance is therefore the default preset, which isPresetDefault and copy() both
		// rely on.
		setPresetDefault();
	}

	/**
	 * All face corrections off; the levels are the ones a correction starts with when it is switched
	 * on.
	 */
	public void setPresetDefault()
	{
		mSkinSmoothing = false;
		mSkinSmoothingLevel = 0.36f;
		mEyesEnhancement = false;
		mEyesEnhancementLevel = 0.5f;
		mEyesEnlargement = false;
		mEyesEnlargementLevel = 0.25f;
		mTeethWhitening = false;
		mTeethWhiteningLevel = 0.2f;
	}

	public void setPresetBeautify()
	{
		mSkinSmoothing = true;
		mSkinSmoothingLevel = 0.53f;
		mEyesEnhancement = true;
		mEyesEnhancementLevel = 0.57f;
		mEyesEnlargement = true;
		mEyesEnlargementLevel = 0.22f;
		mTeethWhitening = true;
		mTeethWhiteningLevel = 0.45f;
	}

	public boolean isPresetDefault()
	{
		// The default preset has every correction off, so equals ignores all levels here: any
		// settings with all four switches off count as the default, whatever levels they store.
		return equals(new IP_FaceBeautifierSettings());
	}

	public boolean isPresetBeautify()
	{
		// The beautify preset turns all four corrections on, so each level must match as an exact
		// float, e.g. 0.53f for skin smoothing.
		IP_FaceBeautifierSettings beautify = new IP_FaceBeautifierSettings();
		beautify.setPresetBeautify();
		return equals(beautify);
	}

	/**
	 * True while any face correction is on.
	 */
	public boolean isEnabled()
	{
		// The beautifier's run returns at once when this is false, without locking any pixels.
		return mSkinSmoothing || mEyesEnhancement || mEyesEnlargement || mTeethWhitening;
	}

	public boolean isSkinSmoothingEnabled()
	{
		return mSkinSmoothing;
	}

	public void setSkinSmoothing(boolean enabled)
	{
		mSkinSmoothing = enabled;
	}

	public float getSkinSmoothingLevelNormalized()
	{
		return mSkinSmoothingLevel;
	}

	public void setSkinSmoothingLevelNormalized(float level)
	{
		// Out-of-range input is pulled to the nearest end, e.g. 1.4 is stored as 1 and -0.2 as 0.
		mSkinSmoothingLevel = clamp(level);
	}

	public boolean isEyesEnhancementEnabled()
	{
		return mEyesEnhancement;
	}

	public void setEyesEnhancement(boolean enabled)
	{
		mEyesEnhancement = enabled;
	}

	public float getEyesEnhancementLevelNormalized()
	{
		return mEyesEnhancementLevel;
	}

	public void setEyesEnhancementLevelNormalized(float level)
	{
		mEyesEnhancementLevel = clamp(level);
	}

	public boolean isEyesEnlargementEnabled()
	{
		return mEyesEnlargement;
	}

	public void setEyesEnlargement(boolean enabled)
	{
		mEyesEnlargement = enabled;
	}

	public float getEyesEnlargementLevelNormalized()
	{
		return mEyesEnlargementLevel;
	}

	public void setEyesEnlargementLevelNormalized(float level)
	{
		mEyesEnlargementLevel = clamp(level);
	}

	public boolean isTeethWhiteningEnabled()
	{
		return mTeethWhitening;
	}

	public void setTeethWhitening(boolean enabled)
	{
		mTeethWhitening = enabled;
	}

	public float getTeethWhiteningLevelNormalized()
	{
		return mTeethWhiteningLevel;
	}

	public void setTeethWhiteningLevelNormalized(float level)
	{
		mTeethWhiteningLevel = clamp(level);
	}

	private static float clamp(float level)
	{
		return Math.max(0f, Math.min(1f, level));
	}

	/**
	 * Copies the stored levels of corrections that are off as well, so switching one on later in
	 * the copy brings back the same level.
	 */
	public void copy(IP_FaceBeautifierSettings other)
	{
		mSkinSmoothing = other.mSkinSmoothing;
		mSkinSmoothingLevel = other.mSkinSmoothingLevel;
		mEyesEnhancement = other.mEyesEnhancement;
		mEyesEnhancementLevel = other.mEyesEnhancementLevel;
		mEyesEnlargement = other.mEyesEnlargement;
		mEyesEnlargementLevel = other.mEyesEnlargementLevel;
		mTeethWhitening = other.mTeethWhitening;
		mTeethWhiteningLevel = other.mTeethWhiteningLevel;
	}

	@Override
	public ImageWorkerSettings copy()
	{
		// The new instance starts as the default preset and is then overwritten field by field.
		IP_FaceBeautifierSettings c = new IP_FaceBeautifierSettings();
		c.copy(this);
		return c;
	}

	@Override
	public String getName()
	{
		return "FaceBeautifier";
	}

	@Override
	public Key getHash()
	{
		// Built from the toString text, so equal settings give the same key, and a level change
		// alters the key only while its correction is on.
		return new HCMD5(new KString(toString()));
	}

	/** the level of a correction as it takes effect: 0 while the correction is off */
	private static float effective(boolean enabled, float level)
	{
		return enabled ? level : 0f;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Compares exact classes rather than using instanceof, so an instance of a subclass never
		// equals a plain settings object.
		if (obj == null || getClass() != obj.getClass())
			return false;
		IP_FaceBeautifierSettings other = (IP_FaceBeautifierSettings) obj;
		// The switches are compared first; the levels are then compared with == on their effective
		// values, so a level of 0 on an enabled correction differs from that correction being off
		// only through the switch.
		return mSkinSmoothing == other.mSkinSmoothing && mEyesEnhancement == other.mEyesEnhancement
				&& mEyesEnlargement == other.mEyesEnlargement && mTeethWhitening == other.mTeethWhitening
				&& effective(mSkinSmoothing, mSkinSmoothingLevel) == effective(other.mSkinSmoothing, other.mSkinSmoothingLevel)
				&& effective(mEyesEnhancement, mEyesEnhancementLevel) == effective(other.mEyesEnhancement, other.mEyesEnhancementLevel)
				&& effective(mEyesEnlargement, mEyesEnlargementLevel) == effective(other.mEyesEnlargement, other.mEyesEnlargementLevel)
				&& effective(mTeethWhitening, mTeethWhiteningLevel) == effective(other.mTeethWhitening, other.mTeethWhiteningLevel);
	}

	@Override
	public int hashCode()
	{
		// Derived from the same effective values that equals compares, so equal settings give
		// equal hash codes.
		return toString().hashCode();
	}

	/**
	 * Lists the effective values, so equal settings give the same text and hash.
	 */
	@Override
	public String toString()
	{
		// The default preset, for example, prints every level as 0.0 followed by
		// on=false/false/false/false.
		return "IP_FaceBeautifierSettings [skinSmoothing=" + effective(mSkinSmoothing, mSkinSmoothingLevel)
				+ ", eyesEnhancement=" + effective(mEyesEnhancement, mEyesEnhancementLevel)
				+ ", eyesEnlargement=" + effective(mEyesEnlargement, mEyesEnlargementLevel)
				+ ", teethWhitening=" + effective(mTeethWhitening, mTeethWhiteningLevel)
				+ ", on=" + mSkinSmoothing + "/" + mEyesEnhancement + "/" + mEyesEnlargement + "/" + mTeethWhitening + "]";
	}
}
