package org.belbevio.WifiManager.controller;

/**
 * Told by a controller whenever an edit may have changed its validity.
 */
public interface OnValidationListener {
    void onValidationChanged(ValidationSender sender);
}
