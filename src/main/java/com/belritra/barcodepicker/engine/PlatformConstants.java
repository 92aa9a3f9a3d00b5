/*
 * A mutable static platform name, "native" by default.
 */
package com.belritra.barcodepicker.engine;

public class PlatformConstants {
    public static String platformName = "native";
}
