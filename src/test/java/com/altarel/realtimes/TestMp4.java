/*
 * Builds an MP4 in memory from a synthetic video track and writes it to a file, so a test gets a
 * file whose sample tables follow directly from the sizes it passes. write() wraps the track in a
 * Movie, lets the builder produce the box tree, then changes the media header version on the built
 * tree before writing it out through a file channel. VideoTrack answers every table the builder
 * asks for from arrays filled once in its constructor.
 */
package com.altarel.realtimes;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Writes a small MP4 for the tests with the isoparser library: one video track of one-second
 * sync samples whose sizes are given, so the file's sample table (stts, stss, stsz) describes a
 * video with scenes where the samples are large.
 */
final class TestMp4 {

    private TestMp4() {
    }

    static void write(File file, int[] syncSampleSizes, Date created) throws Exception {
        // Version 0 keeps the media header's times in 32-bit fields.
        write(file, syncSampleSizes, created, 0);
    }

    /** As write, with the track's media header (mdhd) in the given version: 1 holds 64-bit times. */
    static void write(File file, int[] syncSampleSizes, Date created, int mediaHeaderVersion) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new VideoTrack(syncSampleSizes, created));
        Container mp4 = new DefaultMp4Builder().build(movie);
        // The version is set on the built box, not the track, so it has to come after build() and
        // before writeContainer().
        MediaHeaderBox mdhd = Path.getPath(mp4, "moov/trak/mdia/mdhd");
        mdhd.setVersion(mediaHeaderVersion);
        try (FileOutputStream out = new FileOutputStream(file)) {
            mp4.writeContainer(out.getChannel());
        }
    }

    private static final class VideoTrack extends AbstractTrack {
        /**
         * 1000 units per second, so a duration of TIMESCALE is one second.
         */
        private static final long TIMESCALE = 1000;
        private final List<Sample> samples = new ArrayList<Sample>();
        private final long[] durations;
        private final long[] syncSamples;
        private final TrackMetaData metaData = new TrackMetaData();
        private final SampleDescriptionBox sampleDescription = new SampleDescriptionBox();

        VideoTrack(int[] sizes, Date created) {
            super("video");
            durations = new long[sizes.length];
            syncSamples = new long[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                // Each payload is as long as its size, filled with its index cast to a byte, so
                // index 256 fills with 0 again; sizes {100, 4000, 100} give three one-second
                // samples of 100, 4000 and 100 bytes.
                byte[] data = new byte[sizes[i]];
                Arrays.fill(data, (byte) i);
                samples.add(new SampleImpl(ByteBuffer.wrap(data)));
                durations[i] = TIMESCALE;
                // Sync sample numbers are 1-based and every sample is one: three sizes give 1, 2,
                // 3.
                syncSamples[i] = i + 1;
            }
            metaData.setTimescale(TIMESCALE);
            metaData.setCreationTime(created);
            metaData.setModificationTime(created);
            metaData.setWidth(320);
            metaData.setHeight(240);
            metaData.setLanguage("eng");
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(320);
            entry.setHeight(240);
            entry.setDataReferenceIndex(1);
            sampleDescription.addBox(entry);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return sampleDescription;
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            return syncSamples;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            // The handler type marks the track as video.
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        /**
         * No stream or file is held, so there is nothing to release.
         */
        @Override
        public void close() {
        }
    }
}
