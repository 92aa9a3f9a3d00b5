/*
 * Has exactly one abstract method, so a lambda can implement it.
 */
package app.scan.api.picker;

/**
 * Told of each code the overlay reports, with its symbology name.
 */
public interface ScanListener {
    void onCodeScanned(String data, String symbology);
}
