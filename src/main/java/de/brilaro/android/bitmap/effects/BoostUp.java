/*
 * Image filter that reads three per-channel weights from the settings, takes a copy of the image,
 * and hands the copy's bitmap plus the live image's bitmap to GraphicOperations.EFFECTS_BoostUp.
 * getTemplate declares the float properties whose names run looks up, so both methods must keep
 * the same keys.
 */
package de.brilaro.android.bitmap.effects;

import de.brilaro.android.bitmap.GraphicOperations;
import de.brilaro.imageeffects.Context;
import com.brilaro.wdg.filter.FilterPropertyTemplate;
import com.brilaro.wdg.filter.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

@SuppressWarnings("deprecation")
@Deprecated
public class BoostUp implements ImageFilter {
    public static final String ID = "boostup";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // Each weight has its own default (244 red, 144 green, 127 blue), declared with the same 0
        // and 255 ahead of it.
        FilterPropertyTemplate red = FilterPropertyTemplate.createFloat("weightRed", 0, 255, 244, null);
        FilterPropertyTemplate green = FilterPropertyTemplate.createFloat("weightGreen", 0, 255, 144, null);
        FilterPropertyTemplate blue = FilterPropertyTemplate.createFloat("weightBlue", 0, 255, 127, null);
        return FilterPropertyTemplate.map(red, green, blue);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        float red = settings.get("weightRed").getAsFloat();
        float green = settings.get("weightGreen").getAsFloat();
        float blue = settings.get("weightBlue").getAsFloat();
        // The copy is taken after the settings are read and before the call, so the first bitmap
        // holds the pixels as they were on entry, while sourceAndDest's bitmap goes second.
        Image copy = context.copy(sourceAndDest);
        GraphicOperations.EFFECTS_BoostUp(copy.getBitmap(), sourceAndDest.getBitmap(), red, green, blue);
    }

    @Override
    public SupportedFormats getSupportedFormats() {
        return SupportedFormats.createPRE8888BiEndian();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
