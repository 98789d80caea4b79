/*
 * Hue filter with a single float property: run reads it, copies the image, and passes the copy's
 * bitmap, the live bitmap, the value and a fixed 1.0f to GraphicOperations.EFFECTS_HUE.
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

@Deprecated
@SuppressWarnings("deprecation")
public class Hue implements ImageFilter {
    public static final String ID = "hue";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // Declared over 0 to 1 with 0.5, the middle of that range, in both trailing slots.
        FilterPropertyTemplate property = FilterPropertyTemplate.createFloat("weightHue", 0, 1, 0.5f, 0.5f);
        return FilterPropertyTemplate.map(property);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        float hue = settings.get("weightHue").getAsFloat();
        Image copy = context.copy(sourceAndDest);
        // The second numeric argument is always 1.0f; only the first comes from the settings.
        GraphicOperations.EFFECTS_HUE(copy.getBitmap(), sourceAndDest.getBitmap(), hue, 1.0f);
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
