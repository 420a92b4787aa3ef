package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Object outcome;

    private final LoadCallback callback = new LoadCallback() {
        @Override
        public void onLoaded(ItemResult result) {
            outcome = result;
        }

        @Override
        public void onFailed(Exception e) {
            outcome = e;
        }
    };

    // Runs the background part, then lets the main looper deliver the outcome to the callback.
    private <P> Object run(TrackInfoLoader<P> task, P source) throws Exception {
        task.execute(source).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void aFilesTagsComeBackAndAnUntaggedFileGivesTheEmptyResult() throws Exception {
        File song = folder.newFile("song.mp3");
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY), 0, song.length());
        // The host's decoder knows these tags of the data source, as the task sets it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        ItemResult tags = (ItemResult) run(new AssetInfoTask(callback), fd);

        assertEquals("Morning", tags.getSongTitle());
        assertEquals("The Band", tags.getArtist());
        assertEquals("First", tags.getAlbum());
        assertEquals("2001", tags.getYear());
        assertFalse(tags.isStream());
        assertSame(ItemResult.empty(), run(new FileInfoTask(callback), folder.newFile("plain.mp3").getPath()));
    }
}
