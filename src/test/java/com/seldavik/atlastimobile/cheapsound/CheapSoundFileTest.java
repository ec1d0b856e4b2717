/*
 * Reads two bundled recordings through CheapSoundFile.create and checks the sample rate, frame
 * size, frame count, per-frame gains and the progress values the listener receives. It also feeds
 * create a set of broken inputs and a missing file, and expects each to be rejected. The shared
 * recorder listener appends every reported fraction to progress. checkTimelineAndGains uses that
 * list to check ordering and the final 1.0, and the failure test uses it to check that nothing was
 * reported. A listener that returns false is expected to leave the file with zero frames.
 */
package com.seldavik.atlastimobile.cheapsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the waveform of two tiny 8 kHz mono files, 0.5 s of silence followed by 0.5 s of a
 * 440 Hz tone: AAC-LC in MPEG-4 (1024 samples per frame) and MPEG-2.5 Layer III (576).
 */
public class CheapSoundFileTest {

    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so files
     * written by write() never reach another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Double> progress = new ArrayList<>();

    /**
     * Answers true to every report so reading runs to the end; the stop case passes its own
     * listener instead.
     */
    private final CheapSoundFile.ProgressListener recorder = new CheapSoundFile.ProgressListener() {
        @Override
        public boolean reportProgress(double fractionComplete) {
            progress.add(fractionComplete);
            return true;
        }
    };

    @Test
    public void readsAacInMpeg4() throws Exception {
        CheapSoundFile f = CheapSoundFile.create(resource("half_tone.m4a"), recorder);
        assertEquals(8000, f.getSampleRate());
        assertEquals(1024, f.getSamplesPerFrame());
        // 9 frames, as ffprobe counts: 1024 priming samples plus 8000 samples rounded up.
        checkTimelineAndGains(f, 9);
    }

    @Test
    public void readsMp3() throws Exception {
        CheapSoundFile f = CheapSoundFile.create(resource("half_tone.mp3"), recorder);
        assertEquals(8000, f.getSampleRate());
        assertEquals(576, f.getSamplesPerFrame());
        // 16 frames, as the encoder's Info frame (which is not audio) says: delay plus padding.
        checkTimelineAndGains(f, 16);
    }

    @Test
    public void falseFromListenerStopsReading() throws Exception {
        // The listener refuses at its first report, so a frame count of zero shows that reading
        // stops there rather than only being flagged at the end.
        CheapSoundFile f = CheapSoundFile.create(resource("half_tone.mp3"), new CheapSoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                return false;
            }
        });
        assertEquals(0, f.getNumFrames());
    }

    @Test
    public void unsupportedOrBrokenFilesThrowBeforeAnyProgress() throws Exception {
        // The real recordings are reused as raw bytes under wrong names, in the other format's
        // file, or cut in half.
        byte[] mp3 = Files.readAllBytes(new File(resource("half_tone.mp3")).toPath());
        byte[] m4a = Files.readAllBytes(new File(resource("half_tone.m4a")).toPath());
        // Four thousand bytes of a repeating pattern (i * 7 narrowed to a byte) serve as content
        // that is not an audio file.
        byte[] garbage = new byte[4000];
        for (int i = 0; i < garbage.length; i++) {
            garbage[i] = (byte) (i * 7);
        }
        // Covers an unsupported extension, no extension, an empty file, non-audio content under
        // both extensions, MPEG-4 content named .mp3 and an MPEG-4 file cut short.
        expectIOException(write("tone.wav", mp3));
        expectIOException(write("noextension", mp3));
        expectIOException(write("empty.mp3", new byte[0]));
        expectIOException(write("garbage.mp3", garbage));
        expectIOException(write("garbage.m4a", garbage));
        expectIOException(write("aac.mp3", m4a));
        expectIOException(write("truncated.m4a", java.util.Arrays.copyOf(m4a, m4a.length / 2)));
        // A missing file must fail with FileNotFoundException in particular, so it is checked here
        // instead of through expectIOException.
        try {
            CheapSoundFile.create(new File(tmp.getRoot(), "missing.m4a").getPath(), recorder);
            fail("missing file read");
        } catch (FileNotFoundException expected) {
            // expected
        }
        // progress has collected across every create call above, so an empty list means each case
        // was rejected before any progress was reported.
        assertTrue("progress reported: " + progress, progress.isEmpty());
    }

    /** Checks the frame count against the 1 s duration, the silent and loud halves and progress. */
    private void checkTimelineAndGains(CheapSoundFile f, int frames) {
        int n = f.getNumFrames();
        assertEquals(frames, n);
        // The encoders add less than three frames of delay and padding to the second of audio.
        double framesInOneSecond = f.getSampleRate() / (double) f.getSamplesPerFrame();
        assertTrue("frames: " + n, n >= framesInOneSecond && n < framesInOneSecond + 3);
        // The gains array may be longer than the frame count, so the loops below index by n, not
        // by the array's length.
        assertTrue(f.getFrameGains().length >= n);

        // AAC gives 9 / 4 = 2 and MP3 gives 16 / 4 = 4 frames per end. With the tone starting
        // halfway, the first quarter stays in silence and the last quarter stays in tone, even
        // with the encoder delay.
        int quarter = n / 4;
        int silentMax = 0;
        int loudMin = Integer.MAX_VALUE;
        for (int i = 0; i < quarter; i++) {
            silentMax = Math.max(silentMax, f.getFrameGains()[i]);
            loudMin = Math.min(loudMin, f.getFrameGains()[n - 1 - i]);
        }
        // The loudest frame at the start must be quieter than the quietest frame at the end.
        assertTrue("silent " + silentMax + " vs loud " + loudMin, silentMax >= 0 && loudMin > silentMax);

        assertTrue(!progress.isEmpty());
        // Starting at 0 also requires the first reported value to be non-negative.
        double last = 0;
        for (double p : progress) {
            assertTrue("progress " + progress, p >= last && p <= 1.0);
            last = p;
        }
        // A tolerance of zero means the last report must be exactly 1.0.
        assertEquals(1.0, last, 0.0);
    }

    private String resource(String name) throws Exception {
        // Resolves the file under /cheapsound on the test classpath and turns the URL into a
        // file-system path, which needs the resource to exist as a real file.
        return new File(getClass().getResource("/cheapsound/" + name).toURI()).getPath();
    }

    private String write(String name, byte[] data) throws IOException {
        // TemporaryFolder.newFile throws if the name already exists, so each name is written at
        // most once per test.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /**
     * Passes on any IOException, including FileNotFoundException; other exceptions propagate and
     * fail the test.
     */
    private void expectIOException(String path) {
        try {
            CheapSoundFile.create(path, recorder);
            fail("no IOException for " + path);
        } catch (IOException expected) {
            // expected
        }
    }
}
