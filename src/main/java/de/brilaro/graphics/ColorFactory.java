package de.brilaro.graphics;

/**
 * Hands out the channel accessors of a colour int, laid out as ARGB like Android's colours.
 */
public class ColorFactory
{
    public static class ColorChannels
    {
        public int alpha(int color)
        {
            // The unsigned shift gives 0..255 without a mask; a signed shift would make alpha
            // above 127 negative.
            return color >>> 24;
        }

        public int red(int color)
        {
            return (color >> 16) & 0xFF;
        }

        public int green(int color)
        {
            return (color >> 8) & 0xFF;
        }

        public int blue(int color)
        {
            return color & 0xFF;
        }
    }

    /**
     * One shared instance, since the accessors hold no state.
     */
    private static final ColorChannels sColor = new ColorChannels();

    public static ColorChannels getColor()
    {
        return sColor;
    }
}
