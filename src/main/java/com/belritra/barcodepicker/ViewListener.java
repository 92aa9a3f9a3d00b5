/*
 * A single callback for every view event; the meaning of data depends on event.
 */
package com.belritra.barcodepicker;

/**
 * Told of view events: 0 torch (data 1 on, 0 off), 1 camera facing, 2 OCR state.
 */
public interface ViewListener {
    void onViewEvent(int event, int data);
}
