// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in goes through
// the stand-in FacebookActivity, which signs in a stand-in user and hands back its access token (the
// web-service stand-in's AuthenticateFacebookUser knows it from its seed); a share is accepted and
// kept in ShareDialog.getSharedContent() for a caller to read.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareDialog {
    private static final List<ShareLinkContent> shared = new ArrayList<>();

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callbackManager is ignored here. The result is posted to the main thread directly from
     * show instead of arriving through the host's onActivityResult, as it does with the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /** The user posts the content as it stands: it is kept, and the callback gets its post id. */
    public void show(ShareLinkContent content) {
        // Every share succeeds, and onCancel and onError are never called. The post id is the
        // count of shares kept so far, so the first share gets "1".
        final int postId;
        synchronized (shared) {
            shared.add(content);
            postId = shared.size();
        }
        final FacebookCallback<Sharer.Result> target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(new Sharer.Result(String.valueOf(postId)));
            }
        });
    }

    /** What was shared so far, oldest first. */
    public static List<ShareLinkContent> getSharedContent() {
        synchronized (shared) {
            return new ArrayList<>(shared);
        }
    }
}
