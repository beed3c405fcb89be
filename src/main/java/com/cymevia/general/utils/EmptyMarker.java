/*
 * Declares a final class with no fields or methods.
 */
package com.cymevia.general.utils;

public final class EmptyMarker {

}
