// Stand-in for the PSPDFKit PDF SDK (not to be had): the colour theme.
package com.pspdfkit.configuration.theming;

public enum ThemeMode {
    DEFAULT, NIGHT
}
