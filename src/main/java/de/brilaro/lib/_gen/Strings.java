/*
 * Supplies a string resource provider with one raw resource per locale key and one numeric index
 * per string key name. It fills the inherited locales and keyNames maps in initGen.
 */
package de.brilaro.lib._gen;

import android.content.Context;

import de.brilaro.lib.RWrapper;
import de.brilaro.lib.localization.AbsStringResourceProvider;
import de.brilaro.lib_wdy_1.R;

import java.io.IOException;
import java.util.HashMap;

public class Strings extends AbsStringResourceProvider
{
  public Strings( Context context ) throws IOException
  {
    super( context, S.ID );
  }

  @Override
  protected void initGen()
  {
    locales.put( "_en_", R.raw.gen_de_brilaro_lib__gen__en_ );
    locales.put( "_de_", R.raw.gen_de_brilaro_lib__gen__de_ );

    // Each key name maps to an index, starting at zero, in the order listed.
    keyNames.put( "somewhere_over_hello_world", 0 );
    keyNames.put( "the_beer", 1 );

  }
}
