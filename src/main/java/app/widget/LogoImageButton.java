/*
 * Image button that stores logos under string keys and shows one at a time. showLogo looks up a
 * key, records it as currentKey and sets that logo's bitmap. The put methods add or update an
 * entry and then redisplay currentKey, so a change to the shown logo takes effect at once.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import app.geometry.PointSize;

import java.util.HashMap;

/**
 * A subclass of ImageButton that allows the programmer to select the image from a stored cache.
 */
@SuppressLint("ViewConstructor")
public class LogoImageButton extends ImageButton {
    
    protected PointSize source = null;
    
    private HashMap<String, CachedLogo> logos;
    /**
     * This stays "unknown" until showLogo finds a key, so the put methods' refresh does nothing
     * unless an entry uses that key.
     */
    private String currentKey = "unknown";
    
    public LogoImageButton(Context context , PointSize source) {
        super(context);
        this.source = source;
        this.logos = new HashMap<>();
    }
    
    public void setSource(PointSize source) {
        this.source = source;
    }
    
    public void putLogoResource(String key, int logoResId) {
        CachedLogo cachedLogo = logos.get(key);
        if (cachedLogo == null) {
            cachedLogo = new CachedLogo(logoResId);
            logos.put(key, cachedLogo);
        } else {
            // An existing entry that holds a bitmap keeps it, and CachedLogo.getBitmap prefers
            // that bitmap over the new resource id.
            cachedLogo.setResourceId(logoResId);
        }
        // Refresh the view with the currently selected logo.
        showLogo(currentKey);
    }
    
    public void putLogoBitmap(String key, Bitmap logoBitmap) {
        CachedLogo cachedLogo = logos.get(key);
        if (cachedLogo == null) {
            cachedLogo = new CachedLogo(logoBitmap);
            logos.put(key, cachedLogo);
        } else {
            cachedLogo.setBitmap(logoBitmap);
        }
        // Refresh the view with the currently selected logo.
        showLogo(currentKey);
    }
    
    public String getCurrentKey() {
        return currentKey;
    }
    
    public void showLogo(String logoKey) {
        CachedLogo cachedLogo = logos.get(logoKey);
        // An unknown key leaves the current image and currentKey unchanged.
        if (cachedLogo != null) {
            currentKey = logoKey;
            Bitmap bitmap = cachedLogo.getBitmap(getContext());
            setImageBitmap(bitmap);
        }
    }
}
