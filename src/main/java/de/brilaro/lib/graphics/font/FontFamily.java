/*
 * Groups the typefaces of one named family, links each of them back to the family on construction,
 * and looks up a variant by its style type.
 */
package de.brilaro.lib.graphics.font;

public class FontFamily {
    private final String mFamiliyName;
    private final FontTypeface[] mFontTypes;

    public FontFamily(final String familyName,final FontTypeface[] fonts) {
        mFamiliyName=familyName;
        mFontTypes=fonts;
        // The array is stored as passed, so later changes to it show through getFontTypes.
        for(FontTypeface f : fonts){
            f.setFontFamily(this);
        }

    }

    public String getFamilyName(){
        return mFamiliyName;
    }

    public FontTypeface[] getFontTypes(){
        return mFontTypes;
    }

    /**
     * The first match wins, and null comes back when no typeface has that type.
     */
    public FontTypeface findFontByType(int type){
        for(int i=0;i<mFontTypes.length;i++){
            if(mFontTypes[i].type==type){
                return mFontTypes[i];
            }
        }
        return null;
    }

    @Override
    public boolean equals(final Object o) {

        boolean ret = super.equals(o);
        if (ret) {
            FontFamily fontFamily = (FontFamily) o;
            ret = this.mFamiliyName.equals(fontFamily.mFamiliyName);
        }

        return ret;
    }
}
