/*
 * Checks ImageLoader against the local station server. The listener must still fire when a
 * download fails, leaving the placeholder. A view given two addresses in a row must end up with
 * the last one, even when that one comes from the cache.
 */
package com.melnetor.mh1bak47f9;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stationstub.StationServer;

public class ImageLoaderTest extends AppTest {
    private final ImageLoader loader = new ImageLoader();
    private final AtomicInteger loaded = new AtomicInteger();

    @Test
    public void failedDownloadStillCallsTheListener() throws Exception {
        station = StationServer.start();
        loader.setOnImageLoadedListener(loaded::incrementAndGet);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.DisplayImage(station.base() + "/images/missing.png", view, R.drawable.avatar);
        waitFor(() -> loaded.get() == 1);
        assertEquals(R.drawable.avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recycledViewKeepsTheImageItWasGivenLast() throws Exception {
        station = StationServer.start();
        loader.setOnImageLoadedListener(loaded::incrementAndGet);
        // The cache is static, so it is cleared to keep images from other tests out.
        loader.clearCache();
        String logo = station.base() + "/images/logo.png";
        loader.DisplayImage(logo, new ImageView(RuntimeEnvironment.getApplication()), 0);
        // This first load only fills the cache with the logo.
        waitFor(() -> loaded.get() == 1);

        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        // The background is not cached, so it downloads on a thread while the cached logo is set
        // at once. When the background arrives, the view's recorded address no longer matches, so
        // the background is dropped.
        loader.DisplayImage(station.base() + "/images/background.png", row, R.drawable.avatar);
        loader.DisplayImage(logo, row, R.drawable.avatar);
        waitFor(() -> loaded.get() == 2);
        // The logo (240 wide) from the cache, not the background that came after it.
        assertEquals(240, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
    }
}
