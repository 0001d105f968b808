// Stand-in for the icon library net.steamcrafted.materialiconlib, which no registry serves: the
// icon names that MusicListFragment sets on its MaterialIconView.
package net.steamcrafted.materialiconlib;

public class MaterialDrawableBuilder {

    public enum IconValue {
        /**
         * Only three names here; the library's enum covers its whole icon set.
         */
        REPEAT, REPEAT_ONCE, SHUFFLE
    }
}
