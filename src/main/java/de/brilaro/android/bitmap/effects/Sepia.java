/*
 * Sepia filter driven by a contrast and a gamma value. run rebuilds the template only to read the
 * gamma default, compares it with the chosen value to decide whether gamma is applied, then copies
 * the image and calls GraphicOperations.EFFECTS_Sepia with both bitmaps.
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
public class Sepia implements ImageFilter {
    public static final String ID = "sepia";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate contrast = FilterPropertyTemplate.createFloat("contrast", 0, 1, 0.31f, 0.310f);
        // Both trailing values are 0.750, so the default that run compares against is 0.75.
        FilterPropertyTemplate gamma = FilterPropertyTemplate.createFloat("gammaCorrection", 0, 1, 0.750f, 0.750f);
        return FilterPropertyTemplate.map(contrast, gamma);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        Map<String, FilterPropertyTemplate> propertyTemplates = getTemplate();

        float contrast = settings.get("contrast").getAsFloat();
        float g = settings.get("gammaCorrection").getAsFloat();
        float gammaDefault = propertyTemplates.get("gammaCorrection").getDefaultValue().getAsFloat();
        // Exact float comparison: 0.75 leaves gamma off, while any other value, even 0.7501, turns
        // it on; contrast is passed without such a flag.
        boolean useGamma = gammaDefault != g;

        Image copy = context.copy(sourceAndDest);
        GraphicOperations.EFFECTS_Sepia(copy.getBitmap(), sourceAndDest.getBitmap(), contrast, 1.0f, g, 1.0f, useGamma);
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
