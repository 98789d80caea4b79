/*
 * Keeps one process-wide registry of font families, created on the first getInstance call.
 * Families are added in order and searched linearly, by family name or by a typeface's asset
 * filename, and each search returns the first hit or null.
 */
package de.brilaro.lib.graphics.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
    private static FontManager sManager;

    public static final FontManager getInstance(){
        if(sManager==null){
            sManager=new FontManager();
        }
        return sManager;
    }

    private ArrayList<FontFamily> mFontFamilies;

    private FontManager(){
        mFontFamilies=new ArrayList<FontFamily>();
    }

    /**
     * Returns the live list, so changes made by callers alter the registry.
     */
    public List<FontFamily> getFonts(){
        return mFontFamilies;
    }

    /**
     * There is no duplicate check; a second family with the same name is never found by name
     * lookup, because the earlier one matches first.
     */
    public void addFont(final FontFamily f){
        mFontFamilies.add(f);
    }

    public FontFamily findFontByFamilyName(final String familyName){
        final int s=mFontFamilies.size();
        for(int i=0;i<s;i++){
            if(mFontFamilies.get(i).getFamilyName().equals(familyName)){
                return mFontFamilies.get(i);
            }
        }
        return null;
    }

    public FontTypeface findTypefaceByFilename(final String fn){
        final int si=mFontFamilies.size();
        for(int i=0;i<si;i++){
            final FontFamily fm=mFontFamilies.get(i);
            FontTypeface[] ft=fm.getFontTypes();
            final int sj=ft.length;
            for(int j=0;j<sj;j++){
                if(ft[j].filename.equals(fn)){
                    return ft[j];
                }
            }
        }
        return null;
    }
}
