/*
 * Describes which byte orders and color spaces a filter accepts, and isSupported checks an Image
 * against both lists. Instances come only from the static methods: two shared constants, and
 * builders for a little-endian-only set or a set allowing both byte orders. The getters return the
 * stored lists directly.
 */
package de.brilaro.imageeffects;

import com.brilaro.wdg.Endianness;

import de.brilaro.core.collections.Collections;
import de.brilaro.graphics.IBitmap;

import java.util.ArrayList;
import java.util.List;

public class SupportedFormats {
	/**
	 * Holds every Colorspace constant, via values(), in either byte order; returned by all().
	 */
	private static final SupportedFormats ALL 
			= new SupportedFormats(
					Collections.asUnmodifiableList(
						new Endianness[]{Endianness.BIG_ENDIAN,Endianness.LITTLE_ENDIAN}), 
					Collections.asUnmodifiableList(IBitmap.Colorspace.values()));
	
	/**
	 * Only PRE_RGBA_8888, in either byte order; createPRE8888BiEndian returns this same instance
	 * each time.
	 */
	private static final SupportedFormats PRE8888BI 
		= new SupportedFormats(
				Collections.asUnmodifiableList(
					new Endianness[]{Endianness.BIG_ENDIAN,Endianness.LITTLE_ENDIAN}), 
				Collections.asUnmodifiableList(
						new IBitmap.Colorspace[]{IBitmap.Colorspace.PRE_RGBA_8888}));
	
	private final List<Endianness> supportedEndianness;
	private final List<IBitmap.Colorspace> supportedColorspaces;
	
	
	public static SupportedFormats all(){
		return ALL;
	}
	
	private SupportedFormats(List<Endianness> supportedEndianness,
			List<IBitmap.Colorspace> supportedColorspaces) {
		super();
		this.supportedEndianness = supportedEndianness;
		this.supportedColorspaces = supportedColorspaces;
	}

	/**
	 * Always little-endian only; the varargs list gives the accepted color spaces.
	 */
	public static SupportedFormats createX86(IBitmap.Colorspace ...colorspaces){
		return new SupportedFormats(Collections.asUnmodifiableList(
				new Endianness[]{Endianness.LITTLE_ENDIAN}),
				 Collections.asUnmodifiableList(colorspaces));
	}
	
	public static SupportedFormats createBiEndian(List<Endianness> supportedEndianness,
			List<IBitmap.Colorspace> supportedColorspaces){
		// The color spaces are copied into a new list and wrapped with
		// java.util.Collections.unmodifiableList, so later changes to the caller's list do not
		// show up here.
		return new SupportedFormats(Collections.asUnmodifiableList(
				new Endianness[]{Endianness.BIG_ENDIAN,Endianness.LITTLE_ENDIAN}),
				 java.util.Collections.unmodifiableList(
						 new ArrayList<IBitmap.Colorspace>(supportedColorspaces)));
	}
	
	public static SupportedFormats createPRE8888BiEndian(){
		return PRE8888BI;
	}
	
	public List<Endianness> getSupportedEndianness() {
		return supportedEndianness;
	}

	public List<IBitmap.Colorspace> getSupportedColorspaces() {
		return supportedColorspaces;
	}
	
	/**
	 * Both checks must pass; a LITTLE_ENDIAN image whose color space is not listed returns false.
	 */
	public boolean isSupported(Image image){
		if(!getSupportedEndianness().contains(image.getEndianness())) return false;
		if(!getSupportedColorspaces().contains(image.getColorspace())) return false;
		return true;
	}
	
	
}
