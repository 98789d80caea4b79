/*
 * Combined tuning filter for brightness, contrast, saturation and gamma, plus a hidden
 * equalization switch. run reads every setting, rebuilds the template to get each default, and
 * derives a use flag per float that is true only when the value differs from that default. The
 * values, their flags and the equalization switch then go to GraphicOperations.EFFECTS_TuneImage
 * with the copy's bitmap and the live bitmap.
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
public class TuneImage implements ImageFilter {
    public static final String ID = "tuneimage";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate brightness = FilterPropertyTemplate.createFloat("brightness", -1, 1, 0, 0f);
        FilterPropertyTemplate contrast = FilterPropertyTemplate.createFloat("contrast", -1, 1, 0, 0f);
        contrast.setEnabled(true);
        // Each float here repeats its default in both trailing slots (0, 0, 0.5, 0.75), so the
        // defaults run compares against are fixed either way.
        FilterPropertyTemplate saturation = FilterPropertyTemplate.createFloat("saturation", 0, 1, 0.5f, 0.5f);
        FilterPropertyTemplate gamma = FilterPropertyTemplate.createFloat("gammaCorrection", 0, 1, 0.750f, 0.750f);
        FilterPropertyTemplate equalization = FilterPropertyTemplate.createBool("equalization", false);
        equalization.setVisible(false);
        return FilterPropertyTemplate.map(brightness, contrast, saturation, gamma, equalization);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image sourceAndDest) {
        // A fresh template is built on each run only as the source of the defaults, keeping them
        // declared in one place.
        Map<String, FilterPropertyTemplate> propertyTemplates = getTemplate();

        float brightness = settings.get("brightness").getAsFloat();
        float contrast = settings.get("contrast").getAsFloat();
        float saturation = settings.get("saturation").getAsFloat();
        float g = settings.get("gammaCorrection").getAsFloat();
        boolean equalization = settings.get("equalization").getAsBoolean();
        float brightnessDefault = propertyTemplates.get("brightness").getDefaultValue().getAsFloat();
        float contrastDefault = propertyTemplates.get("contrast").getDefaultValue().getAsFloat();
        float saturationDefault = propertyTemplates.get("saturation").getDefaultValue().getAsFloat();
        float gammaDefault = propertyTemplates.get("gammaCorrection").getDefaultValue().getAsFloat();
        // Flags use exact comparison: brightness 0 gives false and 0.2 gives true; saturation 0.5
        // gives false. Equalization gets no flag and is passed as read.
        boolean useBrightness = brightnessDefault != brightness;
        boolean useContrast = contrastDefault != contrast;
        boolean useSaturation = saturationDefault != saturation;
        boolean useGamma = gammaDefault != g;
        Image copy = context.copy(sourceAndDest);
        // Argument order matters: 1.0f sits between saturation and useSaturation, so keep each
        // value and its flag in these positions when editing this call.
        GraphicOperations.EFFECTS_TuneImage(copy.getBitmap(), sourceAndDest.getBitmap(), brightness, useBrightness, contrast, useContrast, saturation, 1.0f, useSaturation, g, useGamma, equalization);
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
