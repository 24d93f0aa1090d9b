// Stand-in for the PSPDFKit PDF SDK (not to be had): a DocumentListener to override only what is needed.
package com.pspdfkit.listeners;

public class SimpleDocumentListener implements DocumentListener {
}
