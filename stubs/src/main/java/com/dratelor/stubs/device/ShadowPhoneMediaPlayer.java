package com.dratelor.stubs.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's media player on what its recorder wrote: a Motion JPEG file (one JPEG a
 * frame, see {@link ShadowPhoneMediaRecorder}) plays at the phone's frame rate, so it lasts its
 * frame count times {@link Phone#FRAME_MILLIS}, at the size of its frames. Robolectric's player does
 * the rest (prepare, start, pause, completion, position on the clock); {@link #frame()} is the
 * picture at the current position.
 */
@Implements(MediaPlayer.class)
public class ShadowPhoneMediaPlayer extends ShadowMediaPlayer {

    private byte[] video;
    private final List<Integer> frameStarts = new ArrayList<>();
    private int width, height;
    private int frameShown = -1;
    private Bitmap frame;

    @Override
    public void setDataSource(DataSource dataSource) throws IOException {
        String path = Uri.parse(ReflectionHelpers.getField(dataSource, "dataSource")).getPath();
        frameStarts.clear();
        frameShown = -1;
        if (path != null && new File(path).isFile()) {
            video = Files.readAllBytes(new File(path).toPath());
            for (int i = 0; i + 2 < video.length; i++) {
                // Each JPEG starts with SOI and a marker; entropy-coded 0xFF bytes are followed by 0.
                if ((video[i] & 0xFF) == 0xFF && (video[i + 1] & 0xFF) == 0xD8 && (video[i + 2] & 0xFF) == 0xFF) {
                    frameStarts.add(i);
                }
            }
            if (!frameStarts.isEmpty()) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(video, frameStarts.get(0), frameLength(0), bounds);
                width = bounds.outWidth;
                height = bounds.outHeight;
                addMediaInfo(dataSource, new MediaInfo((int) (frameStarts.size() * Phone.FRAME_MILLIS), 0));
            }
        }
        super.setDataSource(dataSource);
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return frameStarts.isEmpty() ? super.getVideoWidth() : width;
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return frameStarts.isEmpty() ? super.getVideoHeight() : height;
    }

    /** The recorded frame at the current position, or null before the player is prepared. */
    Bitmap frame() {
        if (frameStarts.isEmpty() || !isPrepared()) {
            return null;
        }
        int index = (int) Math.min(frameStarts.size() - 1, getCurrentPositionRaw() / Phone.FRAME_MILLIS);
        if (index != frameShown) {
            frame = BitmapFactory.decodeByteArray(video, frameStarts.get(index), frameLength(index));
            frameShown = index;
        }
        return frame;
    }

    private int frameLength(int index) {
        int end = index + 1 < frameStarts.size() ? frameStarts.get(index + 1) : video.length;
        return end - frameStarts.get(index);
    }
}
