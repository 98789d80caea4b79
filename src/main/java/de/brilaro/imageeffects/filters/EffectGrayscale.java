/*
 * Grayscale filter that registers itself with ImageFilterFactory under id "grayscale" when its
 * class loads and accepts only PRE_RGBA_8888 images. It exposes three channel weights as double
 * settings. run reads the weights from the settings, makes a copy of the image through the
 * context, and passes the copy's bitmap as the target and the input's bitmap as the source to
 * Effects.Grayscale.
 */
package de.brilaro.imageeffects.filters;

import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.base.Effects;
import de.brilaro.imageeffects.Context;
import com.brilaro.wdg.filter.FilterPropertyTemplate;
import com.brilaro.wdg.filter.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.ImageFilterFactory;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

public class EffectGrayscale implements ImageFilter {

	public static final String ID = "grayscale";
	static{
		ImageFilterFactory.register(EffectGrayscale.class);
	}
	
	@Override
	public SupportedFormats getSupportedFormats() {
		return SupportedFormats.createPRE8888BiEndian();
	}

	@Override
	public Map<String, FilterPropertyTemplate> getTemplate() {		
		
		// These names must match the keys run reads; the defaults 0.299, 0.587 and 0.114 add up to
		// 1.0.
		return  FilterPropertyTemplate.map(
			FilterPropertyTemplate.createDouble("weightRed", 0, 1, 0.299, null),
			FilterPropertyTemplate.createDouble("weightGreen", 0, 1, 0.587, null),
			FilterPropertyTemplate.createDouble("weightBlue", 0, 1, 0.114, null)			
		);
		
		

	}

	@Override
	public void run(Context context, FilterSettings settings, Image image) {
		double weightRed = settings.get("weightRed").getAsDouble();
		double weightGreen = settings.get("weightGreen").getAsDouble();
		double weightBlue = settings.get("weightBlue").getAsDouble();		
		// The copy comes from the context, so the input image's bitmap is only passed as the
		// source.
		IBitmap targetBitmap = context.copy(image).getBitmap();
		IBitmap sourceBitmap = image.getBitmap();
		
		Effects.Grayscale(
				targetBitmap, 
				sourceBitmap, 
				weightRed, weightGreen, weightBlue);
	}

	@Override
	public  String getId() {
		return ID; 
	}

	@Override
	public int getVersion() {	
		// Constant version 1 for this filter.
		return 1;
	}

}
