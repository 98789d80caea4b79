/*
 * Turns an image gray in place. run reads three channel weights from the settings, copies the
 * image through the context, and passes the copy as source and the original bitmap as destination
 * to grayscale. grayscale writes the weighted sum of red, green and blue into all three color
 * channels and keeps alpha unchanged.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.filter.Context;
import com.brilaro.wdg.filter.FilterPropertyTemplate;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.Image;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.SupportedFormats;

import java.nio.ByteBuffer;
import java.util.Map;

public class EffectGrayscaleJava implements ImageFilter{
	public static final String ID = "grayscale";
	@Override
	public SupportedFormats getSupportedFormats() {
		return SupportedFormats.createPRE8888BiEndian();
	}

	@Override
	public Map<String, FilterPropertyTemplate> getTemplate() {
		// Defaults sum to 1.0, so a full-white pixel stays at 255. Raising the weights so the sum
		// exceeds 1 would let the result pass 255, so it is clamped to 255.
		FilterPropertyTemplate r = FilterPropertyTemplate.createDouble("weightRed", 0, 1, 0.299, null);
		FilterPropertyTemplate g = FilterPropertyTemplate.createDouble("weightGreen", 0, 1, 0.587, null);
		FilterPropertyTemplate b = FilterPropertyTemplate.createDouble("weightBlue", 0, 1, 0.114, null);
		return FilterPropertyTemplate.map(r,g,b);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void run(Context context, FilterSettings settings, Image img) {
		double GS_RED = settings.get("weightRed").getAsDouble();
		double GS_GREEN = settings.get("weightGreen").getAsDouble();
		double GS_BLUE = settings.get("weightBlue").getAsDouble();

		// The copy is the read source so that pixels are read from unchanged data while img's own
		// bitmap is overwritten.
		Image src = context.copy(img);
		grayscale(src.getBitmap(), img.getBitmap(), GS_RED ,GS_GREEN  ,GS_BLUE );
	}

	public static int grayscale(IBitmap src, IBitmap dst, double GS_RED, double GS_GREEN, double GS_BLUE ){
		// The same byte stride and the source width are used to index the destination, so both
		// bitmaps must share size and layout.
		int bppSrc = src.getPixelFormat().getBitsPerPixel()/8; //BPP == BytePerPixel
		ByteBuffer bSrc = src.lockData();
		try{
			ByteBuffer bDst = dst.lockData();
			try{
				int wSrc = src.getWidth();
				int hSrc = src.getHeight();
				
				// The loop visits pixels column by column, but each byte offset is computed from x
				// and y, so the visit order does not affect the result.
				for(int x = 0;x<wSrc;x++){
					for(int y = 0;y<hSrc;y++){
						int pi = (y*wSrc + x)*bppSrc;
						int pSrc = bSrc.getInt(pi);
						// Unsigned shift keeps red in 0..255 even when the top bit is set.
						int r = pSrc >>> 24;
						int g = (pSrc >> 16) & 0xff;
						int b = (pSrc >> 8 ) & 0xff;
						int a = pSrc & 0xff;
						
						// With the default weights, r=200, g=100, b=50 gives 59.8+58.7+5.7=124.2,
						// which truncates to 124 for all three channels.
						b = (int) Math.min(255, r*GS_RED + g*GS_GREEN + b*GS_BLUE);
						g = b;
						r = b;

						int pDst = r << 24 | g << 16 | b << 8 | a;
						bDst.putInt(pi, pDst);
					}
				}
				
			}finally{
				dst.unlockData();
			}

		}finally{
			src.unlockData();
		}
		return -1;

		
	}

	

}
