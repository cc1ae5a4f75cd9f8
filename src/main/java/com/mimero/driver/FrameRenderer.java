/*
 * An empty interface: it declares no methods or constants.
 */
package com.mimero.driver;

public interface FrameRenderer {
}
