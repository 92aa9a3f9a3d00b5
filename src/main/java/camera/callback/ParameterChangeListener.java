/*
 * Callback that receives a parameter's name and its new value.
 */
package camera.callback;

@Deprecated
public interface ParameterChangeListener {
    void onParameterChanged(String name, String value);
}
