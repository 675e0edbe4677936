/*
 * Replaces a static Typeface field with a font loaded from assets by reflection; the caller gives
 * a field name such as SERIF and an asset path. Views created before the call keep the typeface
 * they already hold.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Makes an asset font the one behind a Typeface constant (DEFAULT, SERIF, ...), so views that ask
 * for that family get it.
 */
public final class FontsOverride {

    /**
     * Failures (a missing asset, a field reflection may not set) are only printed; the family then
     * keeps its system font.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // setAccessible lifts the language's access checks so reflection can write the field.
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
