/*
 * White balance filter with a one-time automatic measurement. While the hidden auto flag is true,
 * run measures the copy's bitmap, writes the measured channel values back into the settings and
 * clears the flag, so later runs with the same settings object reuse them. Otherwise it builds an
 * RGB from the three stored weights. Either way, the RGB and both bitmaps go to
 * GraphicOperations.EFFECTS_WhiteBalance.
 */
package de.brilaro.android.bitmap.effects;

import de.brilaro.android.bitmap.GraphicOperations;
import de.brilaro.android.bitmap.RGB;
import de.brilaro.imageeffects.Context;
import com.brilaro.wdg.filter.FilterPropertyTemplate;
import com.brilaro.wdg.filter.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import com.brilaro.wdg.filter.SettableFilterProperty;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

@SuppressWarnings("deprecation")
@Deprecated
public class WhiteBalance implements ImageFilter {
    public static final String ID = "whitebalance";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate red = FilterPropertyTemplate.createFloat("weightRed", -1, 1, 0, 0f);
        FilterPropertyTemplate green = FilterPropertyTemplate.createFloat("weightGreen", -1, 1, 0, 0f);
        FilterPropertyTemplate blue = FilterPropertyTemplate.createFloat("weightBlue", -1, 1, 0, 0f);

        // Auto defaults to true and is hidden, so settings built from this template trigger a
        // measurement on their first run.
        FilterPropertyTemplate wbAuto = FilterPropertyTemplate.createBool("auto", true);
        wbAuto.setVisible(false);
        return FilterPropertyTemplate.map(red, green, blue, wbAuto);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        // The copy is taken first, so the measurement and the final call both receive the copy's
        // bitmap, which holds the entry pixels, while sourceAndDest's bitmap is passed second.
        Image copy = context.copy(sourceAndDest);
        RGB rgb;
        boolean wbAuto = settings.get("auto").getAsBoolean();
        // Writing back needs each of these properties to be a SettableFilterProperty, or the cast
        // throws ClassCastException; the settings change in place, so the caller sees auto as
        // false afterwards.
        if (wbAuto) {
            // measure once, then store the measured weights and switch automatic mode off
            rgb = GraphicOperations.EFFECTS_MeasureWhiteBalance(copy.getBitmap());
            ((SettableFilterProperty) settings.get("auto")).setAsBoolean(false);
            ((SettableFilterProperty) settings.get("weightRed")).setAsFloat(rgb.r);
            ((SettableFilterProperty) settings.get("weightGreen")).setAsFloat(rgb.g);
            ((SettableFilterProperty) settings.get("weightBlue")).setAsFloat(rgb.b);
        } else {
            rgb = new RGB();
            // The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
            rgb.r = (int) settings.get("weightRed").getAsFloat();
            rgb.g = (int) settings.get("weightGreen").getAsFloat();
            rgb.b = (int) settings.get("weightBlue").getAsFloat();
        }
        GraphicOperations.EFFECTS_WhiteBalance(copy.getBitmap(), sourceAndDest.getBitmap(), rgb);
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
