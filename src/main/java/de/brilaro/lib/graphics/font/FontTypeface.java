/*
 * One style variant of a font: its style type, an Android Typeface that is either loaded from an
 * app asset or passed in directly, and the asset filename. The owning FontFamily sets the family
 * link when it is built, and toString gives a display label for the type.
 */
package de.brilaro.lib.graphics.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontTypeface {

    public static final int FONT_TYPE_REGULAR=0;
    public static final int FONT_TYPE_BOLD=1;
    public static final int FONT_TYPE_ITALIC=2;
    public static final int FONT_TYPE_BOLDITALIC=3;

    public final int type;
    public final Typeface typeface;
    public final String filename;

    private FontFamily family;

    public FontTypeface(final Context context,int type,final String filename){
        final Context applicationContext = context.getApplicationContext();

        this.type=type;
        this.filename=filename;
        // The font is loaded from the assets folder at the given path during construction, so a
        // wrong path shows up here rather than at first use.
        typeface=Typeface.createFromAsset(applicationContext.getAssets(),filename);
    }

    public FontTypeface(int type,final Typeface typeface){
        this.type=type;
        this.typeface=typeface;
        this.filename="";
    }

    public FontFamily getFontFamily(){
        return family;
    }
    /**
     * Package-private and called from FontFamily's constructor, so family stays null until a
     * FontFamily is built with this typeface.
     */
    void setFontFamily(final FontFamily ff){
        this.family=ff;
    }

    @Override
    public boolean equals(final Object o) {

        boolean ret = super.equals(o);
        if (ret) {
            FontTypeface fontTypeface = (FontTypeface) o;
            ret = this.typeface.equals(fontTypeface.typeface);
        }

        return ret;
    }
    @Override
    public String toString(){
        String s;
        switch(type){
            case FONT_TYPE_REGULAR:s="Regular";break;
            case FONT_TYPE_BOLD:s="Fett";break;
            case FONT_TYPE_ITALIC:s="Kursiv";break;
            case FONT_TYPE_BOLDITALIC:s="Fett, Kursiv";break;
            // Values outside 0 to 3 still produce a label, and that label includes the number.
            default:s="unknown type: "+type;
        }
        return s;
    }
}
