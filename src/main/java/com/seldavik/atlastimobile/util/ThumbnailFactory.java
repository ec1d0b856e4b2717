package com.seldavik.atlastimobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.AtlasBitmap;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds thumbnails and header images for projects, docs and quotations on pool threads, stores
 * them in the model caches and reports back on the UI thread. Every doc, quotation and project
 * with docs gets a non-null bitmap: when nothing can be read, the doc type icon is drawn instead.
 */
public class ThumbnailFactory {

    /** Keys ("p", "d" or "q" plus uuid) of thumbnails being built; repeated requests start no second task. */
    private static final Set<String> IN_FLIGHT = Collections.synchronizedSet(new HashSet<String>());

    private final ThumbnailListener listener;

    /** The listener may be null when only loadDocHeaderImg or saveTxtThumbToFile is used. */
    public ThumbnailFactory(ThumbnailListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a thumbnail for every project with docs that has none or requests an update, then
     * calls onAllDone.
     */
    public void getAllThumbs(final ArrayList<Project> ps, final Context c) {
        ArrayList<Project> todo = new ArrayList<Project>();
        for (Project p : ps) {
            if (p != null && !p.getPrimDocs().isEmpty() && (p.getThumbnail() == null || p.requestThumbUpdate)
                    && IN_FLIGHT.add("p" + p.getUuid())) {
                todo.add(p);
            }
        }
        new Job<Project>(todo) {
            @Override
            Bitmap build(Project p) throws IOException {
                return projectThumb(p, c);
            }

            @Override
            void deliver(Project p, Bitmap b) {
                IN_FLIGHT.remove("p" + p.getUuid());
                Project.removeThumbFromCache(p);
                p.setThumbnail(orIconReported(b, c, mimeOf(firstDoc(p)), p.getName()));
                if (listener != null) {
                    listener.onOneProjectThumbnailReady(p);
                }
            }

            @Override
            void done() {
                if (listener != null) {
                    listener.onAllDone(ps);
                }
            }
        }.start();
    }

    /** Rebuilds the thumbnail of one project if it requests an update, e.g. after a doc was added. */
    public void updateProjectThumb(Project p, Context c) {
        ArrayList<Project> one = new ArrayList<Project>();
        one.add(p);
        getAllThumbs(one, c);
    }

    /** Builds the thumbnail of a doc, stores it on the doc and calls onOneDocThumbnailReady. */
    public void loadDocThumbnail(final String docPath, final Doc d, final Context c) {
        final String key = "d" + d.getUUID();
        if (!IN_FLIGHT.add(key)) {
            return;
        }
        new Job<Doc>(Collections.singletonList(d)) {
            @Override
            Bitmap build(Doc doc) throws IOException {
                return docThumb(docPath, doc, c, 1);
            }

            @Override
            void deliver(Doc doc, Bitmap b) {
                IN_FLIGHT.remove(key);
                Doc.removeFromCache(doc);
                doc.setThumbnail(orIconReported(b, c, mimeOf(doc), doc.getName()), true);
                doc.requestThumbUpdate = false;
                if (listener != null) {
                    listener.onOneDocThumbnailReady(doc);
                }
            }
        }.start();
    }

    /** Builds a header for the doc details, twice the thumbnail size, and hands it to l; nothing is cached. */
    public void loadDocHeaderImg(final String docPath, final Doc d, final LoadHeaderListener l, final Context c) {
        new Job<Doc>(Collections.singletonList(d)) {
            @Override
            Bitmap build(Doc doc) throws IOException {
                return docThumb(docPath, doc, c, 2);
            }

            @Override
            void deliver(Doc doc, Bitmap b) {
                l.onHeaderLoaded(orIcon(b, c, mimeOf(doc), px(c, Util.DOC_THUMBNAIL_WIDTH) * 2,
                        px(c, Util.DOC_THUMBNAIL_HEIGHT) * 2, doc.getName()));
            }
        }.start();
    }

    /**
     * Hands the project header to onHeaderReady: the stored one unless an update is requested,
     * else a new PROJECT_HEADER_WIDTH x PROJECT_HEADER_HEIGHT one cut from the project thumbnail.
     */
    public void loadProjectHeader(final Context c, final Project p) {
        Bitmap header = p.getHeaderImage();
        if (header != null && !p.requestHeaderUpdate) {
            if (listener != null) {
                listener.onHeaderReady(header);
            }
            return;
        }
        final int w = px(c, Util.PROJECT_HEADER_WIDTH);
        final int h = px(c, Util.PROJECT_HEADER_HEIGHT);
        new Job<Project>(Collections.singletonList(p)) {
            @Override
            Bitmap build(Project project) throws IOException {
                if (project.getPrimDocs().isEmpty()) {
                    return iconBitmap(c, R.drawable.empty_project_icon, w, h);
                }
                return crop(projectThumb(project, c), w, h);
            }

            @Override
            void deliver(Project project, Bitmap b) {
                if (b == null) {
                    b = iconBitmap(c, R.drawable.empty_project_icon, w, h);
                }
                Project.removeHeaderFromCache(project);
                project.setHeaderImage(b);
                project.requestHeaderUpdate = false;
                if (listener != null) {
                    listener.onHeaderReady(b);
                }
            }
        }.start();
    }

    /** b, or the doc type icon at doc thumbnail size after telling the listener that nothing could be read. */
    private Bitmap orIconReported(Bitmap b, Context c, String mime, String what) {
        if (b == null && listener != null) {
            listener.onError("No thumbnail for " + what);
        }
        return orIcon(b, c, mime, px(c, Util.DOC_THUMBNAIL_WIDTH), px(c, Util.DOC_THUMBNAIL_HEIGHT), what);
    }

    /**
     * Saves the rendered thumbnail of a text doc as a PNG named after the doc's uuid in the project's
     * temp folder, where loadDocThumbnail finds it. p may be null; the doc's parent project name is
     * used then. Returns whether the file was written.
     */
    public boolean saveTxtThumbToFile(Context c, Project p, Doc d, Bitmap thumb) {
        if (thumb == null) {
            return false;
        }
        String pName = p != null ? p.getName() : d.getParentProjectName();
        try (FileOutputStream out = new FileOutputStream(txtThumbFile(c, pName, d))) {
            return thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(Util.LOG_TAG, "Could not save text thumbnail", e);
            return false;
        }
    }

    /**
     * Builds thumbnails for every quotation of d that has none or requests an update, calling
     * onOneThumbLoaded for each and onAllThumbsLoaded once at the end, always. bmrd may be null.
     */
    public static void loadAllQuotationThumbs(Context c, QuotationThumbnailListener l,
            BitmapRegionDecoder bmrd, Doc d) {
        loadQuotationThumbs(c, l, bmrd, d, d.getQuotations(), true);
    }

    /** Builds the thumbnail of one quotation if it has none or requests an update, then calls onOneThumbLoaded. */
    public static void loadOneQThumb(Context c, QuotationThumbnailListener l,
            BitmapRegionDecoder bmrd, Doc d, Quotation q) {
        loadQuotationThumbs(c, l, bmrd, d, Collections.singletonList(q), false);
    }

    private static void loadQuotationThumbs(final Context c, final QuotationThumbnailListener l,
            final BitmapRegionDecoder bmrd, final Doc d, List<Quotation> qs, final boolean reportAll) {
        ArrayList<Quotation> todo = new ArrayList<Quotation>();
        for (Quotation q : qs) {
            if ((q.getThumbnail() == null || q.requestThumbUpdate) && IN_FLIGHT.add("q" + q.getUuid())) {
                todo.add(q);
            }
        }
        if (todo.isEmpty() && !reportAll) {
            return;
        }
        final int size = px(c, Util.Q_THUMBNAIL_SIZE);
        new Job<Quotation>(todo) {
            @Override
            Bitmap build(Quotation q) throws IOException {
                return quotationThumb(c, bmrd, d, q, size);
            }

            @Override
            void deliver(Quotation q, Bitmap b) {
                IN_FLIGHT.remove("q" + q.getUuid());
                Quotation.removeFromCache(q);
                q.setThumbnail(orIcon(b, c, mimeOf(d), size, size, q.getName()));
                q.requestThumbUpdate = false;
                l.onOneThumbLoaded();
            }

            @Override
            void done() {
                if (reportAll) {
                    l.onAllThumbsLoaded();
                }
            }
        }.start();
    }

    /** Builds a quotation thumbnail of DOC_THUMBNAIL_HEIGHT on the calling thread; never null. */
    public static Bitmap getQuotationThumb(Context c, Doc d, Quotation q) {
        int size = px(c, Util.DOC_THUMBNAIL_HEIGHT);
        Bitmap b = null;
        try {
            b = quotationThumb(c, null, d, q, size);
        } catch (Exception e) {
            Log.e(Util.LOG_TAG, "Could not build quotation thumbnail", e);
        }
        return orIcon(b, c, mimeOf(d), size, size, q.getName());
    }

    /**
     * Returns the video frame nearest to timeMs (the closest sync frame) scaled to fit w x h, or
     * null if the video cannot be read. Runs on the calling thread.
     */
    public static Bitmap getFrameAt(long timeMs, String videoPath, int w, int h, Context c) {
        try {
            return fit(frame(videoPath, timeMs), w, h);
        } catch (Exception e) {
            Log.e(Util.LOG_TAG, "Could not read frame of " + videoPath, e);
            return null;
        }
    }

    /**
     * Decodes an image with the largest power-of-2 sample size that keeps it at least reqW x reqH.
     * The returned sample size is the one actually applied; null if the file cannot be decoded.
     */
    public static AtlasBitmap decodeSampledBitmapFromFile(String path, int reqW, int reqH) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, reqW, reqH);
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) {
            return null;
        }
        return new AtlasBitmap(b, Math.max(1, Math.round((float) o.outWidth / b.getWidth())));
    }

    // ---- builders (pool threads)

    /** The doc thumbnail at scale times DOC_THUMBNAIL_WIDTH x HEIGHT, or null if nothing could be read. */
    private static Bitmap docThumb(String path, Doc d, Context c, int scale) throws IOException {
        int w = px(c, Util.DOC_THUMBNAIL_WIDTH) * scale;
        int h = px(c, Util.DOC_THUMBNAIL_HEIGHT) * scale;
        String mime = mimeOf(d);
        if (mime.contains("image")) {
            AtlasBitmap ab = decodeSampledBitmapFromFile(path, w, h);
            return ab != null ? crop(ab.bmp, w, h) : null;
        } else if (mime.contains("video")) {
            // A negative time lets the retriever pick a representative frame.
            return crop(frame(path, -1), w, h);
        } else if (mime.contains("text")) {
            File saved = txtThumbFile(c, d.getParentProjectName(), d);
            Bitmap b = saved.exists() ? BitmapFactory.decodeFile(saved.getPath()) : null;
            if (b != null && scale == 1) {
                // The lists show it in a square icon: hand on its left square, which holds the text.
                int side = Math.min(b.getWidth(), b.getHeight());
                b = Bitmap.createBitmap(b, 0, 0, side, side);
            }
            return b != null ? b : textBitmap(Util.readTxtFile(path, c, null), w, h, px(c, 8) * scale, Color.WHITE);
        }
        return iconBitmap(c, iconFor(mime), w, h);
    }

    /** The thumbnail of the project's first image or video doc, else of its first doc. */
    private static Bitmap projectThumb(Project p, Context c) throws IOException {
        Doc d = firstDoc(p);
        Bitmap b = d.getThumbnail();
        return b != null && !d.requestThumbUpdate ? b : docThumb(p.getDocPath(d), d, c, 1);
    }

    private static Doc firstDoc(Project p) {
        for (Doc d : p.getPrimDocs()) {
            if (mimeOf(d).contains("image") || mimeOf(d).contains("video")) {
                return d;
            }
        }
        return p.getPrimDocs().get(0);
    }

    /**
     * A size x size (at most) picture of what a quotation covers: the image region, the video frame
     * at its start, its time range for audio or its text; null if nothing could be read.
     */
    private static Bitmap quotationThumb(Context c, BitmapRegionDecoder bmrd, Doc d, Quotation q, int size)
            throws IOException {
        String mime = mimeOf(d);
        String path = Util.getDocPath(c, d);
        if (mime.contains("image")) {
            BitmapRegionDecoder decoder = bmrd != null ? bmrd : BitmapRegionDecoder.newInstance(path, true);
            try {
                // Quotation points are in full-resolution pixels; decodeRegion throws outside the image.
                Rect r = new Rect(Math.min(q.getStartX(), q.getEndX()), Math.min(q.getStartY(), q.getEndY()),
                        Math.max(q.getStartX(), q.getEndX()), Math.max(q.getStartY(), q.getEndY()));
                if (!r.intersect(0, 0, decoder.getWidth(), decoder.getHeight()) || r.isEmpty()) {
                    return null;
                }
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sampleSize(r.width(), r.height(), size, size);
                return fit(decoder.decodeRegion(r, o), size, size);
            } finally {
                if (decoder != bmrd) {
                    decoder.recycle();
                }
            }
        } else if (mime.contains("video")) {
            return fit(frame(path, q.getStartTime()), size, size);
        } else if (mime.contains("audio")) {
            // Drawn over the audio icon that the adapters set as background.
            String range = Util.getTimeString(q.getStartTime()) + "\n" + Util.getTimeString(q.getEndTime());
            return textBitmap(range, size, size, size / 6f, 0xAAFFFFFF);
        } else if (mime.contains("text")) {
            return textBitmap(Util.getTxtQuotationContent(new File(path), q, c), size, size, size / 7f, Color.WHITE);
        }
        return null;
    }

    private static Bitmap frame(String path, long timeMs) throws IOException {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            // The retriever takes microseconds.
            return r.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            r.release();
        }
    }

    // ---- drawing helpers

    /** The saved thumbnail of a text doc: files/projects/<project>/temp/<doc uuid>.png. */
    private static File txtThumbFile(Context c, String projectName, Doc d) throws IOException {
        return new File(Util.getProjectTempFolder(c, projectName), d.getUUID() + ".png");
    }

    /** Largest power of 2 that keeps w x h at least reqW x reqH. */
    private static int sampleSize(int w, int h, int reqW, int reqH) {
        int s = 1;
        while (reqW > 0 && reqH > 0 && w / (s * 2) >= reqW && h / (s * 2) >= reqH) {
            s *= 2;
        }
        return s;
    }

    /** Scales src to cover w x h and cuts off what sticks out, like CENTER_CROP. */
    private static Bitmap crop(Bitmap src, int w, int h) {
        if (src == null) {
            return null;
        }
        float s = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate((w - src.getWidth() * s) / 2f, (h - src.getHeight() * s) / 2f);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return b;
    }

    /** Scales src to fit inside w x h, keeping its aspect ratio. */
    private static Bitmap fit(Bitmap src, int w, int h) {
        if (src == null) {
            return null;
        }
        float s = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * s)),
                Math.max(1, Math.round(src.getHeight() * s)), true);
    }

    /** Text wrapped to the width from the top left, in dark grey on bg; what does not fit is cut off. */
    private static Bitmap textBitmap(String text, int w, int h, float textSize, int bg) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(bg);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(textSize);
        int pad = (int) (textSize / 2);
        // Only the start can show, so long texts are not laid out in full.
        String shown = text.length() > 2000 ? text.substring(0, 2000) : text;
        StaticLayout layout = new StaticLayout(shown, paint, Math.max(1, w - 2 * pad),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.translate(pad, pad);
        layout.draw(canvas);
        return b;
    }

    /** A light grey w x h bitmap with the given drawable in its middle. */
    private static Bitmap iconBitmap(Context c, int resId, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.LTGRAY);
        Drawable icon = c.getResources().getDrawable(resId);
        int s = Math.min(w, h) / 2;
        icon.setBounds((w - s) / 2, (h - s) / 2, (w + s) / 2, (h + s) / 2);
        icon.draw(canvas);
        return b;
    }

    /** b, or the doc type icon if b is null (logged, as nothing could be read for what). */
    private static Bitmap orIcon(Bitmap b, Context c, String mime, int w, int h, String what) {
        if (b != null) {
            return b;
        }
        Log.w(Util.LOG_TAG, "No thumbnail for " + what + ", using the doc type icon");
        return iconBitmap(c, iconFor(mime), w, h);
    }

    private static int iconFor(String mime) {
        if (mime.contains("audio")) {
            return R.drawable.icon_audio_doc;
        } else if (mime.contains("video")) {
            return R.drawable.icon_video_doc;
        } else if (mime.contains("text")) {
            return R.drawable.icon_txt_doc;
        }
        return R.drawable.icon_img_doc;
    }

    private static String mimeOf(Doc d) {
        return d.getDataSource().getMime();
    }

    private static int px(Context c, float dp) {
        return Math.max(1, (int) Util.convertDpToPixel(dp, c));
    }

    /**
     * Builds one bitmap per item on the thread pool (null if building failed) and hands each to
     * deliver on the UI thread; done runs once after the last one, also when there are no items.
     */
    private abstract static class Job<T> extends AsyncTask<Void, Object, Void> {
        private final List<T> items;

        Job(List<T> items) {
            this.items = items;
        }

        abstract Bitmap build(T item) throws IOException;
        abstract void deliver(T item, Bitmap b);
        void done() {
        }

        void start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (T item : items) {
                Bitmap b = null;
                try {
                    b = build(item);
                } catch (Exception e) {
                    Log.e(Util.LOG_TAG, "Could not build thumbnail", e);
                }
                publishProgress(item, b);
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(Object... values) {
            deliver((T) values[0], (Bitmap) values[1]);
        }

        @Override
        protected void onPostExecute(Void result) {
            done();
        }
    }

    /** Receives project and doc thumbnails and project headers, on the UI thread. */
    public interface ThumbnailListener {
        void onOneProjectThumbnailReady(Project p);
        void onOneDocThumbnailReady(Doc d);
        void onHeaderReady(Bitmap bmp);
        void onAllDone(ArrayList<Project> ps);
        void onError(String message);
    }

    /** Told on the UI thread when quotation thumbnails are stored on their quotations. */
    public interface QuotationThumbnailListener {
        void onOneThumbLoaded();
        void onAllThumbsLoaded();
    }

    /** Receives the header image of a doc, on the UI thread. */
    public interface LoadHeaderListener {
        void onHeaderLoaded(Bitmap header);
    }
}
