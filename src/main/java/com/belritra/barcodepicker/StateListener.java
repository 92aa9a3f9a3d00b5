/*
 * One callback for all state types; implementers switch on type to read state.
 */
package com.belritra.barcodepicker;

/**
 * Told of a state change of the given type.
 */
public interface StateListener {
    void onStateChanged(int type, int state);
}
