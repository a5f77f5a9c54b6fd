package org.belbevio.WifiManager.controller;

/**
 * A controller whose input can be checked; it reports itself to an OnValidationListener.
 */
public interface ValidationSender {
    boolean isValid();
}
