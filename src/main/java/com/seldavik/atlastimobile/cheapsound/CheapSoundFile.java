package com.seldavik.atlastimobile.cheapsound;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;

/**
 * A cheap waveform of a compressed audio file: one loudness value per codec frame, read from the
 * frame headers without decoding any audio. Reads AAC in an MPEG-4 container (.m4a, .mp4) and
 * MPEG Layer III (.mp3). Frame i covers samples [i * samplesPerFrame, (i + 1) * samplesPerFrame).
 */
public class CheapSoundFile {

    /**
     * Told how far parsing has come; returning false stops it, and the file then holds the frames
     * read so far.
     */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final int[] AAC_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final int sampleRate;
    private final int samplesPerFrame;
    private final int numFrames;
    private final int[] frameGains;

    private CheapSoundFile(int sampleRate, int samplesPerFrame, int numFrames, int[] frameGains) {
        this.sampleRate = sampleRate;
        this.samplesPerFrame = samplesPerFrame;
        this.numFrames = numFrames;
        this.frameGains = frameGains;
    }

    /**
     * Reads the frames of an .m4a/.mp4 (AAC) or .mp3 file. Throws FileNotFoundException for a
     * missing file and IOException for any other extension or a file that cannot be parsed;
     * these are thrown before any progress is reported. Never returns null.
     */
    public static CheapSoundFile create(String fileName, ProgressListener l) throws FileNotFoundException, IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException(fileName);
        }
        String name = file.getName().toLowerCase(Locale.US);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        boolean mp4 = ext.equals("m4a") || ext.equals("mp4");
        if (!mp4 && !ext.equals("mp3")) {
            throw new IOException("Unsupported audio file: " + fileName);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            ByteBuffer b = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
            return mp4 ? readMp4(b, l) : readMp3(b, l);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read audio file: " + fileName, e);
        } finally {
            raf.close();
        }
    }

    /** Returns the number of frames in the file. */
    public int getNumFrames() {
        return numFrames;
    }

    /** Returns a non-negative loudness per frame, larger meaning louder; 0 is silence. */
    public int[] getFrameGains() {
        return frameGains;
    }

    /** Returns the sample rate in Hz. */
    public int getSampleRate() {
        return sampleRate;
    }

    /** Returns the samples per channel in one frame. */
    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    // ---------------------------------------------------------------------------------------
    // MPEG-4 container with AAC

    private static CheapSoundFile readMp4(ByteBuffer b, ProgressListener l) throws IOException {
        int[] moov = require(findBox(b, 0, b.limit(), "moov"), "moov");
        int[] stbl = null;
        int timescale = 0;
        for (int[] trak = findBox(b, moov[0], moov[1], "trak"); trak != null && stbl == null;
                trak = findBox(b, trak[1], moov[1], "trak")) {
            int[] mdia = require(findBox(b, trak[0], trak[1], "mdia"), "mdia");
            int[] hdlr = require(findBox(b, mdia[0], mdia[1], "hdlr"), "hdlr");
            if (fourCC(b, hdlr[0] + 8).equals("soun")) {
                int[] mdhd = require(findBox(b, mdia[0], mdia[1], "mdhd"), "mdhd");
                timescale = b.getInt(mdhd[0] + (b.get(mdhd[0]) == 1 ? 20 : 12));
                int[] minf = require(findBox(b, mdia[0], mdia[1], "minf"), "minf");
                stbl = require(findBox(b, minf[0], minf[1], "stbl"), "stbl");
            }
        }
        require(stbl, "audio track");

        // The sample entry: AAC is 'mp4a' with an 'esds' holding the AudioSpecificConfig.
        int[] stsd = require(findBox(b, stbl[0], stbl[1], "stsd"), "stsd");
        int entry = stsd[0] + 8;
        if (!fourCC(b, entry + 4).equals("mp4a")) {
            throw new IOException("Not AAC audio: " + fourCC(b, entry + 4));
        }
        int entryEnd = entry + b.getInt(entry);
        int version = b.getShort(entry + 16);
        int children = entry + 36 + (version == 1 ? 16 : version == 2 ? 36 : 0);
        int[] esds = findBox(b, children, entryEnd, "esds");
        if (esds == null) {
            int[] wave = findBox(b, children, entryEnd, "wave");
            esds = wave == null ? null : findBox(b, wave[0], wave[1], "esds");
        }
        int[] config = esds == null ? null : audioSpecificConfig(b, esds);
        int sampleRate = config != null ? config[0] : timescale;
        int samplesPerFrame = config != null ? config[1] : 1024;
        boolean lowComplexity = config != null && config[2] == 2;
        if (sampleRate <= 0) {
            throw new IOException("No sample rate");
        }

        // Sample sizes, and their file offsets from the chunk offsets and samples per chunk.
        int[] stsz = require(findBox(b, stbl[0], stbl[1], "stsz"), "stsz");
        int[] stsc = require(findBox(b, stbl[0], stbl[1], "stsc"), "stsc");
        int[] stco = findBox(b, stbl[0], stbl[1], "stco");
        int[] co64 = findBox(b, stbl[0], stbl[1], "co64");
        int[] chunks = require(stco != null ? stco : co64, "stco");
        int fixedSize = b.getInt(stsz[0] + 4);
        int count = b.getInt(stsz[0] + 8);
        int chunkCount = b.getInt(chunks[0] + 4);
        int stscCount = b.getInt(stsc[0] + 4);
        if (count <= 0 || chunkCount <= 0 || stscCount <= 0) {
            throw new IOException("No audio frames");
        }
        int[] sizes = new int[count];
        int[] offsets = new int[count];
        int s = 0;
        int e = 0;
        for (int c = 0; c < chunkCount && s < count; c++) {
            while (e + 1 < stscCount && b.getInt(stsc[0] + 8 + 12 * (e + 1)) - 1 <= c) {
                e++;
            }
            int perChunk = b.getInt(stsc[0] + 12 + 12 * e);
            long offset = stco != null ? b.getInt(chunks[0] + 8 + 4 * c) & 0xffffffffL
                    : b.getLong(chunks[0] + 8 + 8 * c);
            for (int k = 0; k < perChunk && s < count; k++, s++) {
                sizes[s] = fixedSize != 0 ? fixedSize : b.getInt(stsz[0] + 12 + 4 * s);
                if (sizes[s] < 0 || offset + sizes[s] > b.limit()) {
                    throw new IOException("Frame " + s + " lies outside the file");
                }
                offsets[s] = (int) offset;
                offset += sizes[s];
            }
        }
        if (s < count) {
            throw new IOException("Sample table is incomplete");
        }

        // The gain is the first channel's global_gain for AAC-LC, else the frame size.
        int[] gains = new int[count];
        int n = 0;
        double nextReport = 0;
        for (; n < count; n++) {
            if ((double) n / count >= nextReport) {
                if (!l.reportProgress((double) n / count)) {
                    break;
                }
                nextReport += 0.01;
            }
            if (!lowComplexity) {
                gains[n] = sizes[n];
                continue;
            }
            int gain = -1;
            try {
                gain = aacGain(new BitReader(b, offsets[n], sizes[n]));
            } catch (IllegalStateException ex) {
                // A frame too short to hold the element header keeps the previous frame's gain.
            }
            gains[n] = gain >= 0 ? gain : n > 0 ? gains[n - 1] : 0;
        }
        if (n == count) {
            l.reportProgress(1.0);
        }
        return new CheapSoundFile(sampleRate, samplesPerFrame, n, gains);
    }

    /**
     * Returns {sample rate, samples per frame, core audio object type} from the AudioSpecificConfig
     * in an esds box, or null if there is none. Throws if the esds names a codec other than AAC.
     */
    private static int[] audioSpecificConfig(ByteBuffer b, int[] esds) throws IOException {
        int p = esds[0] + 4;
        while (p < esds[1]) {
            int tag = b.get(p++) & 0xff;
            int length = 0;
            int c;
            do {
                c = b.get(p++) & 0xff;
                length = (length << 7) | (c & 0x7f);
            } while ((c & 0x80) != 0);
            if (tag == 3) {
                // ES_Descriptor: its optional fields come before the nested descriptors.
                int flags = b.get(p + 2) & 0xff;
                p += 3;
                p += (flags & 0x80) != 0 ? 2 : 0;
                p += (flags & 0x40) != 0 ? 1 + (b.get(p) & 0xff) : 0;
                p += (flags & 0x20) != 0 ? 2 : 0;
            } else if (tag == 4) {
                // DecoderConfigDescriptor: 0x40 is MPEG-4 audio, 0x66 to 0x68 MPEG-2 AAC.
                int objectTypeIndication = b.get(p) & 0xff;
                if (objectTypeIndication != 0x40 && (objectTypeIndication < 0x66 || objectTypeIndication > 0x68)) {
                    throw new IOException("Not AAC audio: object type " + objectTypeIndication);
                }
                p += 13;
            } else if (tag == 5) {
                BitReader r = new BitReader(b, p, length);
                int type = objectType(r);
                int rate = samplingFrequency(r);
                r.read(4);
                int frame = 1024;
                if (type == 5 || type == 29) {
                    // Explicit SBR: the output rate doubles the core's, and so does the frame.
                    rate = samplingFrequency(r);
                    frame = 2048;
                    type = objectType(r);
                }
                if (type == 2 && r.read(1) == 1) {
                    frame = frame * 960 / 1024;
                }
                return new int[] {rate, frame, type};
            } else {
                p += length;
            }
        }
        return null;
    }

    private static int objectType(BitReader r) {
        int type = r.read(5);
        return type == 31 ? 32 + r.read(6) : type;
    }

    private static int samplingFrequency(BitReader r) {
        int index = r.read(4);
        return index == 15 ? r.read(24) : index < AAC_SAMPLE_RATES.length ? AAC_SAMPLE_RATES[index] : 0;
    }

    /**
     * Returns the global_gain of the first channel of an AAC-LC raw data block, 0 when that
     * channel codes no spectrum (silence), or -1 when the block does not start with a channel.
     */
    private static int aacGain(BitReader r) {
        int id = r.read(3);
        if (id != 0 && id != 1 && id != 3) {
            return -1;
        }
        r.read(4);
        int[] info = null;
        boolean commonWindow = id == 1 && r.read(1) == 1;
        if (commonWindow) {
            info = icsInfo(r);
            if (info == null) {
                return -1;
            }
            if (r.read(2) == 1) {
                r.skip(info[1] * info[2]);
            }
        }
        int globalGain = r.read(8);
        if (!commonWindow) {
            info = icsInfo(r);
        }
        if (info == null) {
            return globalGain;
        }
        // section_data: a channel whose sections all use the zero codebook is silent.
        int sectionBits = info[0] == 1 ? 3 : 5;
        int escape = (1 << sectionBits) - 1;
        for (int g = 0; g < info[2]; g++) {
            for (int k = 0; k < info[1]; ) {
                int codebook = r.read(4);
                if (codebook != 0) {
                    return globalGain;
                }
                int length = 0;
                int increment;
                do {
                    increment = r.read(sectionBits);
                    length += increment;
                } while (increment == escape);
                if (length == 0) {
                    return globalGain;
                }
                k += length;
            }
        }
        return 0;
    }

    /**
     * Reads ics_info and returns {1 for eight short windows else 0, max_sfb, window groups}, or
     * null when the channel uses prediction, which AAC-LC does not.
     */
    private static int[] icsInfo(BitReader r) {
        r.read(1);
        int windowSequence = r.read(2);
        r.read(1);
        if (windowSequence == 2) {
            int maxSfb = r.read(4);
            int groups = 1;
            for (int i = 0; i < 7; i++) {
                groups += r.read(1) == 0 ? 1 : 0;
            }
            return new int[] {1, maxSfb, groups};
        }
        int maxSfb = r.read(6);
        return r.read(1) == 1 ? null : new int[] {0, maxSfb, 1};
    }

    /**
     * Returns {content start, end} of the first box of the given type in [start, end), or
     * null if there is none. A box reaching past the end is cut off at the end.
     */
    private static int[] findBox(ByteBuffer b, int start, int end, String type) {
        int p = start;
        while (p + 8 <= end) {
            long size = b.getInt(p) & 0xffffffffL;
            int header = 8;
            if (size == 1) {
                size = b.getLong(p + 8);
                header = 16;
            } else if (size == 0) {
                size = end - p;
            }
            if (size < header) {
                return null;
            }
            int boxEnd = (int) Math.min(end, p + size);
            if (fourCC(b, p + 4).equals(type)) {
                return new int[] {p + header, boxEnd};
            }
            p = boxEnd;
        }
        return null;
    }

    private static int[] require(int[] box, String what) throws IOException {
        if (box == null) {
            throw new IOException("Missing " + what);
        }
        return box;
    }

    private static String fourCC(ByteBuffer b, int p) {
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            c[i] = (char) (b.get(p + i) & 0xff);
        }
        return new String(c);
    }

    // ---------------------------------------------------------------------------------------
    // MPEG audio Layer III

    private static CheapSoundFile readMp3(ByteBuffer b, ProgressListener l) throws IOException {
        int length = b.limit();
        int p = 0;
        while (p + 10 <= length && fourCC(b, p).startsWith("ID3")) {
            int size = ((b.get(p + 6) & 0x7f) << 21) | ((b.get(p + 7) & 0x7f) << 14)
                    | ((b.get(p + 8) & 0x7f) << 7) | (b.get(p + 9) & 0x7f);
            p += 10 + size + ((b.get(p + 5) & 0x10) != 0 ? 10 : 0);
        }
        // The first frame is a header whose frame is followed by another of the same stream.
        int first = -1;
        for (; p + 4 <= length && first < 0; p++) {
            int h = b.getInt(p);
            int size = mp3FrameLength(h);
            if (size > 0 && (p + size == length || p + size + 4 <= length
                    && sameStream(h, b.getInt(p + size)) && mp3FrameLength(b.getInt(p + size)) > 0)) {
                first = p;
            }
        }
        if (first < 0) {
            throw new IOException("No MPEG audio frame found");
        }
        int h0 = b.getInt(first);
        boolean mpeg1 = ((h0 >>> 19) & 3) == 3;
        boolean mono = ((h0 >>> 6) & 3) == 3;
        int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        p = first;
        if (p + 4 + sideInfo + 4 <= length) {
            String tag = fourCC(b, p + 4 + sideInfo);
            if (tag.equals("Xing") || tag.equals("Info")
                    || p + 40 <= length && fourCC(b, p + 36).equals("VBRI")) {
                // An encoder's tag frame holds no audio, so the timeline starts after it.
                p += mp3FrameLength(h0);
            }
        }

        int[] gains = new int[256];
        int n = 0;
        double nextReport = 0;
        while (p + 4 <= length) {
            int h = b.getInt(p);
            int size = mp3FrameLength(h);
            if (size == 0 || !sameStream(h, h0)) {
                // Not a frame of this stream (a tag, or damage): look for the next one.
                p++;
                continue;
            }
            if (p + size > length) {
                break;
            }
            if ((double) p / length >= nextReport) {
                if (!l.reportProgress((double) p / length)) {
                    return new CheapSoundFile(mp3SampleRate(h0), mpeg1 ? 1152 : 576, n, gains);
                }
                nextReport += 0.01;
            }
            // Side info of the first granule and channel: part2_3_length, big_values, global_gain.
            BitReader r = new BitReader(b, p + (((h >>> 16) & 1) == 0 ? 6 : 4), sideInfo);
            r.skip(mpeg1 ? 9 + (mono ? 5 + 4 : 3 + 8) : 8 + (mono ? 1 : 2));
            int part23Length = r.read(12);
            r.skip(9);
            int globalGain = r.read(8);
            if (n == gains.length) {
                gains = Arrays.copyOf(gains, n * 2);
            }
            gains[n++] = part23Length == 0 ? 0 : globalGain;
            p += size;
        }
        if (n == 0) {
            throw new IOException("No audio frames");
        }
        l.reportProgress(1.0);
        return new CheapSoundFile(mp3SampleRate(h0), mpeg1 ? 1152 : 576, n, gains);
    }

    /** Returns the length in bytes of the Layer III frame with this header, or 0 if it is none. */
    private static int mp3FrameLength(int h) {
        int version = (h >>> 19) & 3;
        int layer = (h >>> 17) & 3;
        int bitrate = (h >>> 12) & 15;
        if ((h >>> 21) != 0x7ff || version == 1 || layer != 1 || bitrate == 0 || bitrate == 15
                || ((h >>> 10) & 3) == 3) {
            return 0;
        }
        int padding = (h >>> 9) & 1;
        if (version == 3) {
            return 144000 * MPEG1_KBPS[bitrate] / mp3SampleRate(h) + padding;
        }
        return 72000 * MPEG2_KBPS[bitrate] / mp3SampleRate(h) + padding;
    }

    private static int mp3SampleRate(int h) {
        int rate = new int[] {44100, 48000, 32000}[(h >>> 10) & 3];
        int version = (h >>> 19) & 3;
        return version == 3 ? rate : version == 2 ? rate / 2 : rate / 4;
    }

    /** True if two headers share version, layer and sample rate. */
    private static boolean sameStream(int a, int b) {
        return (a & 0xfffe0c00) == (b & 0xfffe0c00);
    }

    /** Reads big-endian bit fields from a range of the buffer. */
    private static final class BitReader {
        private final ByteBuffer b;
        private long pos;
        private final long end;

        BitReader(ByteBuffer b, int offset, int length) {
            this.b = b;
            this.pos = offset * 8L;
            this.end = (offset + (long) length) * 8L;
        }

        int read(int bits) {
            if (pos + bits > end) {
                throw new IllegalStateException("Read past the end of the frame");
            }
            int value = 0;
            for (int i = 0; i < bits; i++, pos++) {
                value = (value << 1) | ((b.get((int) (pos >> 3)) >> (7 - (int) (pos & 7))) & 1);
            }
            return value;
        }

        void skip(int bits) {
            pos += bits;
        }
    }
}
