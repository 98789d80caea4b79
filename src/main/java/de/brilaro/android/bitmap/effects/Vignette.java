/*
 * Vignette filter with one strength setting: run reads it, copies the image and passes the copy's
 * bitmap, the live bitmap and the strength to GraphicOperations.EFFECTS_Vignette.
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
public class Vignette implements ImageFilter {
    public static final String ID = "vignette";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // Declared over -1 to 1; unlike the other filters here, the two trailing values differ,
        // 0.300 and 0, so code reading getDefaultValue should not assume they match.
        FilterPropertyTemplate strength = FilterPropertyTemplate.createFloat("strength", -1, 1, 0.300f, 0f);
        return FilterPropertyTemplate.map(strength);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        float strength = settings.get("strength").getAsFloat();
        Image copy = context.copy(sourceAndDest);
        GraphicOperations.EFFECTS_Vignette(copy.getBitmap(), sourceAndDest.getBitmap(), strength);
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
