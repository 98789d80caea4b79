/*
 * Lists the byte orders and pixel formats a filter accepts and checks an Image against them:
 * isSupported needs both the image's endianness and its pixel format to be listed. Two shared
 * instances cover all pixel formats and only PM_RGBA_8888, each in both byte orders; the other
 * factories build new instances.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.Endianness;
import com.brilaro.wdg.PixelFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates all supported formats which are allowed
 * as input formats for filters.
 * 
 * 
 */
public class SupportedFormats {

	private static final SupportedFormats ALL = new SupportedFormats(
			asUnmodifiableList( Endianness.BIG_ENDIAN,
					Endianness.LITTLE_ENDIAN), asUnmodifiableList(PixelFormat.values()));

	private static final SupportedFormats PRE8888BI = new SupportedFormats(
			asUnmodifiableList(Endianness.BIG_ENDIAN,
					Endianness.LITTLE_ENDIAN), asUnmodifiableList(PixelFormat.PM_RGBA_8888));

	
	private final List<Endianness> supportedEndianness;

	private final List<PixelFormat> supportedColorspaces;

	private SupportedFormats(List<Endianness> supportedEndianness,
			List<PixelFormat> supportedColorspaces) {
		this.supportedEndianness = supportedEndianness;
		this.supportedColorspaces = supportedColorspaces;
	}
	
	
	public static SupportedFormats all() {
		return ALL;
	}

	/**
	 * Little-endian only with the given formats; called with no formats it returns an instance
	 * that supports no image.
	 */
	public static SupportedFormats createX86(PixelFormat... spaces) {
		return new SupportedFormats(asUnmodifiableList(Endianness.LITTLE_ENDIAN), asUnmodifiableList(spaces));
	}

	public static SupportedFormats createBiEndian(
			List<Endianness> supportedEndianness,
			List<PixelFormat> supportedColorspaces) {
		// The format list is copied, so later changes to the caller's list do not alter this
		// instance.
		return new SupportedFormats(asUnmodifiableList(Endianness.BIG_ENDIAN,
				Endianness.LITTLE_ENDIAN), Collections
				.unmodifiableList(new ArrayList<PixelFormat>(
						supportedColorspaces)));
	}

	public static SupportedFormats createPRE8888BiEndian() {
		return PRE8888BI;
	}

	public List<Endianness> getSupportedEndianness() {
		return supportedEndianness;
	}

	public List<PixelFormat> getSupportedColorspaces() {
		return supportedColorspaces;
	}

	public boolean isSupported(Image img) {
		return getSupportedEndianness().contains(img.getEndianness())
				&& getSupportedColorspaces().contains(img.getPixelFormat());
	}
	
	/**
	 * Copies the values into a new list; a null array gives null instead of a list.
	 */
	private static <T> List<T> asList(T... values){
		ArrayList<T> res;
		if(values == null){
			res = null;
		}else{
		res = new ArrayList<T>(values.length);
		for (T t:values){
			res.add(t);
		}
		}
		return res;
	}
	
	/**
	 * Wraps the copy read-only, so callers of the getters cannot modify the shared instances'
	 * lists.
	 */
	private static <T> List<T> asUnmodifiableList( T... values){
		return values == null ? null :Collections.unmodifiableList(asList(values)); 
	}

}
