/*
 * Exercises the app's two content providers through the application's ContentResolver, and three
 * view classes inside plain Robolectric activities. The asset provider must describe and open
 * bundled assets and report missing ones. The file provider wrapper must serve a file from the
 * audio cache directory. The column grid must change its span count only on a large screen, the
 * recycler view must drop its adapter once detached, and the checkbox preference must let its
 * title wrap.
 */
package com.valleno.raadkurdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProvidersAndControlsTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the stream to its end and closes it even if reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void fileAssetProviderServesAssets() throws Exception {
        // Registers the provider under its manifest authority, so resolver calls with that
        // authority reach it.
        Robolectric.setupContentProvider(FileAssetProvider.class);
        byte[] asset = read(RuntimeEnvironment.getApplication().getAssets().open("placeholder.jpg"));
        Uri uri = Uri.parse("content://com.valleno.raadkurdi.FileAssetProvider/placeholder.jpg");
        // The query returns one row describing the asset: its name, its byte length, its
        // image/jpeg type and, in DATA, its asset path.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("placeholder.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals("placeholder.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        }
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertArrayEquals(asset, read(afd.createInputStream()));
        }
        // A typed open asking for any image type returns the same bytes.
        try (AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(uri, "image/*", null)) {
            assertArrayEquals(asset, read(afd.createInputStream()));
        }
        Uri missing = Uri.parse("content://com.valleno.raadkurdi.FileAssetProvider/missing.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException ex) {
            // The error message is the app's unable_to_open_file string formatted with the
            // requested URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing), ex.getMessage());
        }
    }

    @Test
    public void fileProviderWrapperServesACachedFile() throws Exception {
        Robolectric.setupContentProvider(FileProviderWrapper.class);
        // The directory may not exist yet in a fresh test, hence the mkdirs before writing three
        // bytes.
        File file = new File(AudioCacheMap.EMPTY.getDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // FileProvider maps the file to a content URI only if its directory is covered by the
        // provider's configured paths; otherwise this throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.valleno.raadkurdi.fileprovider", file);
        assertEquals("content", uri.getScheme());
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("song.mp3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // The resolver reads the three bytes back through the wrapper.
        assertArrayEquals(new byte[] {1, 2, 3}, read(resolver.openInputStream(uri)));
    }

    /** A grid of spanCount 2, twice as wide as the screen. */
    private static int spanCountOfAWideGrid() {
        // A plain activity supplies the context and the screen width that the grid is sized
        // against.
        Activity activity = Robolectric.setupActivity(Activity.class);
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layout);
        FrameLayout parent = new FrameLayout(activity);
        // The width is fixed at twice the screen width, so both tests lay out the same size and
        // differ only in screen qualifiers.
        parent.addView(view, new FrameLayout.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(parent);
        // Idling runs the layout pass, during which the manager may change its span count.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void columnGridWidensItsSpanCountOnALargeScreen() {
        // Under the large qualifier the same width yields 4 columns.
        assertEquals(4, spanCountOfAWideGrid());
    }

    @Test
    public void columnGridKeepsItsSpanCountOnANormalScreen() {
        // On the default screen the constructor's 2 stays.
        assertEquals(2, spanCountOfAWideGrid());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        // A one-item adapter, so the view has something to drop.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Starts as single line, so the assertion below shows that binding changed it.
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title");
        // The holder finds the title by android.R.id.title inside the item.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals("A long title", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
