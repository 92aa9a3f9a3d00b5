/*
 * Uses a WebView created in code as the whole screen and loads the URL argument once, when the
 * view is created. The back-navigation flag from the same arguments is kept in a field.
 * handleBackPressed uses it to return true when it consumed the back key by stepping back in the
 * page history, and false to let the caller handle the key.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Shows the help page given in the argument "URL_TO_SHOW". With "ALLOW_WEBVIEW_BACK_NAVIGATION"
 * the back key first goes back through the pages opened inside it.
 */
public class WebHelpFragment extends BaseFragment implements BackPressHandler {

    /**
     * Null until onCreateView runs, which is why handleBackPressed checks it.
     */
    private WebView webView = null;
    private boolean allowBackNavigation = false;

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.SHOW_URL;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.help_and_support;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());

        Bundle args = getArguments();
        // Without arguments the page stays blank and back navigation stays off.
        if (args != null) {
            allowBackNavigation = args.getBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
            String url = args.getString("URL_TO_SHOW");
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return webView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public boolean handleBackPressed() {
        // canGoBack is false on the first page, so from there the back key leaves the screen.
        if (allowBackNavigation && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
