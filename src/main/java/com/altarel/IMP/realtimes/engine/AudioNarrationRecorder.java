/*
 * Records microphone narration as numbered AAC/MPEG-4 segment files in the cache directory, behind
 * the PlaybackController interface so it can be driven like a player. Each prepare opens a new
 * segment, and pause ends the current one and prepares the next, so start, pause, start yields
 * several files. saveNarration stops recording and joins the segments into the narration file's
 * path, copying a single segment or concatenating several. cancelNarration, or releaseAll before a
 * join, deletes the segments; after a join, cancelNarration deletes the output file instead.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

@TargetApi(16)
public class AudioNarrationRecorder implements PlaybackController, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private MediaRecorder recorder;
    private boolean prepared;
    private boolean recording;
    private CompletionListener completionListener;
    private ErrorListener2 errorListener;
    private PreparedListener preparedListener;
    /**
     * Index of the current segment file, set by nextSegmentPath; saveNarration lowers it when the
     * last prepared segment was never started.
     */
    private int segmentCount = 0;
    /**
     * Set once the output file is written; it switches cancelNarration from deleting segments to
     * deleting the output.
     */
    private boolean joined = false;
    /**
     * Passed to the listeners as the source of each callback.
     */
    private MediaProducerWrapper producer;
    private File outputDir;
    private File tempDir;
    private String fileName;
    private String baseName;

    public AudioNarrationRecorder(AudioTrack track) {
        producer = new MediaProducerWrapper(this);

        // Only the first section's path is used. The base name ends at the first dot, so "a.b.m4a"
        // gives "a"; a name with no dot makes substring throw.
        AudioTrackSection trackSection = (AudioTrackSection) track.getSections().get(0);
        File narration = new File(trackSection.getSourcePath());
        outputDir = narration.getParentFile();
        tempDir = ConfigManager2.getConfig().getCacheDirectory(AppContext.getInstance().getApplicationContext(), true);
        fileName = narration.getName();
        baseName = fileName.substring(0, fileName.indexOf('.'));
    }

    @Override
    public void updatePosition(long renderPosition) {
    }

    @Override
    public void start() {
        TagLogger.debug(TAG, "Audio Recorder Start requested");

        // Starting before a successful prepare reports error -7001 to the listener instead of
        // throwing; with no listener the call does nothing.
        if (!prepared) {
            if (errorListener != null) {
                errorListener.onError(producer, -7001, 0L);
            }
        } else {
            recorder.start();
            recording = true;
        }
    }

    @Override
    public boolean isPlaying() {
        return recording;
    }

    @Override
    public void prepare() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        // MediaRecorder requires this order of setup: source, then output format, then encoder and
        // output file.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Also advances segmentCount to the new segment's index.
        recorder.setOutputFile(nextSegmentPath());
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);

        // On failure prepared stays false, and the listener is still told the result.
        try {
            recorder.prepare();
            prepared = true;
        } catch (IllegalStateException e) {
            prepared = false;
            e.printStackTrace();
        } catch (IOException e) {
            prepared = false;
            e.printStackTrace();
        }

        if (preparedListener != null) {
            preparedListener.onPrepared(producer, prepared);
        }
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener2 listener) {
        errorListener = listener;
    }

    @Override
    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setSeekCompleteListener(InfoListener listener) {
    }

    @Override
    public void releaseReferences() {
    }

    @Override
    public void stop() {
        TagLogger.debug(TAG, "Audio Recorder Stop requested");
        stopRecorderQuietly();
    }

    @Override
    public void pause() {
        TagLogger.debug(TAG, "Audio Recorder Pause requested");
        // Pausing ends the current segment, then prepares the next one; start resumes.
        stopRecorderQuietly();
        // Returns the recorder to its initial state so prepare can configure it again for the next
        // segment.
        recorder.reset();
        prepare();
    }

    private void stopRecorderQuietly() {
        if (recording) {
            try {
                // stop() throws if nothing valid was recorded. The invalid segment file is then
                // deleted, and the flags are always reset.
                recorder.stop();
            } catch (RuntimeException e) {
                // Removes the segment being recorded, built with the same path format as
                // nextSegmentPath.
                new File(tempDir.getAbsolutePath() + "/" + baseName + segmentCount + ".vnr" + ".tmp").delete();
            }
        }

        // Both flags reset even when nothing was recording, so a later start requires a new
        // prepare.
        recording = false;
        prepared = false;
    }

    public void saveNarration() {
        TagLogger.debug(TAG, "Audio Recorder Saving narration...");
        // After a pause the next segment is prepared but never started, so dropping the count
        // keeps it out of the join.
        if (prepared && !recording) {
            segmentCount--;
        }
        stop();
        joinSegments();
    }

    public void cancelNarration() {
        TagLogger.debug(TAG, "Audio Recorder Narration cancelled... cleaning up");
        if (joined) {
            String outputPath = outputDir.getAbsolutePath() + "/" + fileName;
            File recording = new File(outputPath);
            recording.delete();
        } else {
            deleteTempSegments();
        }
    }

    private void joinSegments() {
        if (segmentCount > 0 && !joined) {
            String outputPath = outputDir.getAbsolutePath() + "/" + fileName;
            ArrayList<String> segments = new ArrayList<>();

            // Walks indices 1 to segmentCount and skips missing files, such as one deleted after a
            // failed stop.
            for (int i = 1; i <= segmentCount; i++) {
                String segment = tempDir.getAbsolutePath() + "/" + baseName + i + ".vnr" + ".tmp";
                if (new File(segment).exists()) {
                    segments.add(segment);
                }
            }

            if (segments.isEmpty()) {
                TagLogger.warn(TAG, "Audio Recorder - No files to join");
                return;
            }

            // Several segments are concatenated in index order.
            if (segments.size() == 1) {
                IMPUtil.copyFile(segments.get(0), outputPath);
            } else {
                AudioExtractor.concatenateAudio(outputPath, segments);
            }

            // Segments are removed only after the output has been written.
            deleteTempSegments();
            joined = true;
            TagLogger.info(TAG, "Audio Recorder Joined " + segmentCount + " recording parts together");
        } else {
            TagLogger.warn(TAG, "Audio Recorder - No files to join");
        }
    }

    private void deleteTempSegments() {
        // Matches every file ending in .vnr.tmp in the cache directory, not only this narration's
        // base name.
        File[] files = tempDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String filename = file.getName();
                return filename.endsWith(".vnr.tmp");
            }
        });

        for (File file : files) {
            file.delete();
        }
    }

    public int getMaxAmplitude() {
        // Returns -1 when there is no recorder or it is not prepared.
        if (recorder != null && prepared) {
            return recorder.getMaxAmplitude();
        }

        return -1;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void seekTo(int msec) {
        throw new RuntimeException("This method is not allowed on current implementation!");
    }

    @Override
    public void releaseAll() {
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        prepared = false;

        // Releasing without a save discards the recorded segments.
        if (!joined) {
            cancelNarration();
        }
    }

    private String nextSegmentPath() {
        // The index comes from IMPUtil.nextFileIndex for this base name and suffix in tempDir.
        segmentCount = IMPUtil.nextFileIndex(baseName, ".vnr.tmp", tempDir);
        return tempDir.getAbsolutePath() + "/" + baseName + segmentCount + ".vnr" + ".tmp";
    }

    private static final String TAG = "RP-RT-Engine";
}
