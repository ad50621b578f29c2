/*
 * Replaces Robolectric's content resolver shadow so a test can make taking a persistable URI grant
 * fail. While the static deny flag is set, every call throws SecurityException; otherwise the
 * grant is recorded as usual.
 */
package io.github.quatenia.mvp2005;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver, which persists every grant, with a switch for a test that needs
 * a grant that can't be persisted. Registered for all tests in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class DeniedGrants extends ShadowContentResolver {
    /**
     * Static and shared by every test in the run, so a test that sets it must clear it in a
     * finally block.
     */
    static boolean deny;

    @Implementation
    @Override
    protected void takePersistableUriPermission(Uri uri, int flags) {
        if (deny) throw new SecurityException("No persistable grant for " + uri);
        super.takePersistableUriPermission(uri, flags);
    }
}
