/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.pspdfkit.framework;

public interface ToolMarker {
}
