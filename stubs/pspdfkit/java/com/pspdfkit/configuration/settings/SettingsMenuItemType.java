// Stand-in for the PSPDFKit PDF SDK (not to be had): the items of the settings picker.
package com.pspdfkit.configuration.settings;

public enum SettingsMenuItemType {
    SCROLL_DIRECTION, PAGE_LAYOUT, PAGE_TRANSITION, THEME
}
