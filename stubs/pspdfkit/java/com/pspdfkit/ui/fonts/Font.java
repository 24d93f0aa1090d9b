// Stand-in for the PSPDFKit PDF SDK (not to be had): a font text annotations can use.
package com.pspdfkit.ui.fonts;

/**
 * Holds only a name; PSPDFKit's Font also carries its typeface and font files.
 */
public class Font {
    private final String name;

    public Font(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
