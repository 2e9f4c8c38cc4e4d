/*
 * Looks up localized strings across an ordered list of resource bundles, starting with the
 * library's own bundle loaded at class initialization; addBundle appends more.
 */
package com.garvolin.lib.locale;

import com.garvolin.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class Bundle {
    static final Logger LOG = Logger.getLogger( Bundle.class );

    private static List<ResourceBundle> sBundles = new ArrayList<>();

    static {
        sBundles.add( ResourceBundle.getBundle( "com.garvolin.lib.locale.locale" ) );
    }

    public static void addBundle( final String path ) {
        sBundles.add( ResourceBundle.getBundle( path ) );
    }

    public static String getString( final String key ) {
        // The first bundle holding the key wins, so earlier bundles shadow later ones; a miss
        // everywhere, e.g. key "ok", returns "!!!ok!!!".
        for( ResourceBundle bundle: sBundles )
            try {
                return bundle.getString( key );
            }
            catch( Exception e ) {}

        return "!!!" + key + "!!!";
    }
}
