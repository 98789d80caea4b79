/*
 * Grayscale filter: run reads three channel weights and a boolean, takes a copy of the image, and
 * passes both bitmaps and those values to GraphicOperations.EFFECTS_Grayscale. getTemplate
 * supplies the property names and defaults that run reads back, so renaming a key in one method
 * needs the same change in the other.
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
public class Grayscale implements ImageFilter {
    public static final String ID = "grayscale";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // The default weights 0.299, 0.587 and 0.114 are the well-known luma coefficients and sum
        // to 1.0.
        FilterPropertyTemplate red = FilterPropertyTemplate.createFloat("weightRed", 0, 1, 0.299f, null);
        FilterPropertyTemplate green = FilterPropertyTemplate.createFloat("weightGreen", 0, 1, 0.587f, null);
        FilterPropertyTemplate blue = FilterPropertyTemplate.createFloat("weightBlue", 0, 1, 0.114f, null);
        // Equalization is hidden from the visible properties and defaults to false, yet run still
        // reads it on every call.
        FilterPropertyTemplate equalization = FilterPropertyTemplate.createBool("equalization", false);
        equalization.setVisible(false);
        return FilterPropertyTemplate.map(red, green, blue, equalization);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        float red = settings.get("weightRed").getAsFloat();
        float green = settings.get("weightGreen").getAsFloat();
        float blue = settings.get("weightBlue").getAsFloat();
        boolean equalization = settings.get("equalization").getAsBoolean();
        // The copy is taken before the call, so the first bitmap keeps the entry pixels;
        // sourceAndDest's bitmap goes second.
        Image copy = context.copy(sourceAndDest);
        GraphicOperations.EFFECTS_Grayscale(copy.getBitmap(), sourceAndDest.getBitmap(), red, green, blue, equalization);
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
