package camera.callback;

/**
 * Marker interface.
 */
@Deprecated
public interface LegacyCallbackTag {}
