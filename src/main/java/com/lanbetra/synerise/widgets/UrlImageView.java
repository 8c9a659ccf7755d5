package com.lanbetra.synerise.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanbetra.synerise.cache.ImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class was defined for Download image from url with view of image.
 * If you want more logic with standatd {@link android.widget.ImageView} widget than you can use it.
 * An aplication cache engine is working here, so on next start application time is loading faster in the application.
 */
public class UrlImageView extends ImageView implements Runnable {
    /**
     * Handler created on the view's thread
     */
    private Handler handler;

    /**
     * This is thread, when we run main logic.
     */
    private Thread thread;

    /**
     * Url path for an image
     */
    private String url;

    /**
     * Object listener, when we have successOnLoad image
     */
    private ImageViewListenerInterface listener;

    /**
     * Object for main logic when we download image from external source.
     */
    private DownloadImage downloadImage;

    /**
     * Flag when load image after we set an url path
     */
    private boolean loadImageAfterSet = true;

    /**
     * Static lock object.
     */
    private static Object lock = new Object();

    /**
     * Width of the original image, after successOnLoad him from url source.
     * For calculate scale type for image.
     */
    private int originalWidth;

    /**
     * Height of the original image, after successOnLoad him from url source.
     * For calculate scale type for image.
     */
    private int originalHeight;

    /**
     * If image was to resize
     */
    private boolean fitWhiteSpace = false;

    /**
     * Set true once a bitmap is decoded, either by DownloadImage or by run(). Callers may reset it
     * with setBitmapIsLoaded.
     */
    private boolean bitmapIsLoaded = false;

    public UrlImageView(Context context) {
        super(context);
        initView();
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before any image loads, originalWidth and originalHeight are 0, so 0f/0f gives NaN. The
        // comparison is then false and FIT_CENTER is chosen.
        float bHeight = getOriginalHeight();
        float bWidth = getOriginalWidth();
        float vHeight = getHeight();
        float vWidth = getWidth();
        // An image whose height-to-width ratio is greater than the view's is cropped, otherwise it
        // is fitted. For example, a 400x800 image (2.0) in a 300x300 view (1.0) gets CENTER_CROP.
        if ((bHeight / bWidth) > (vHeight / vWidth)) {
            if (!getScaleType().equals(ScaleType.CENTER_CROP)) {
                setScaleType(ScaleType.CENTER_CROP);
            }
        } else {
            if (!getScaleType().equals(ScaleType.FIT_CENTER)) {
                setScaleType(ScaleType.FIT_CENTER);
            }
        }
    }

    /**
     * Initicialize method for the view
     */
    protected void initView() {
        // Handler() binds to the looper of the constructing thread, so the view must be created on
        // a thread with a looper.
        if (!isInEditMode()) {
            handler = new Handler();
            thread = new Thread(this);
        }
    }

    /**
     * @return {@link ImageViewListenerInterface}
     * @see {@link ImageViewListenerInterface}
     */
    public ImageViewListenerInterface getListener() {
        return listener;
    }

    /**
     * Set listener for on finished load image
     *
     * @param listener {@link ImageViewListenerInterface}
     */
    public void setListener(ImageViewListenerInterface listener) {
        this.listener = listener;
    }

    /**
     * Return current image url source
     *
     * @return {@link String}
     */
    public String getUrl() {
        return url;
    }

    /**
     * Define image url source
     *
     * @param url {@link String}
     */
    public void setUrl(String url) {
        this.url = url;
        // When loadImageAfterSet is false, the url is only stored and startLoadImage must be
        // called later.
        if (loadImageAfterSet) {
            startLoadImage();
        }
    }

    /**
     * Start loading image and Task execute.
     */
    public void startLoadImage() {
        // Each call starts a new task without cancelling the previous one, and cancelDownload
        // reaches only the latest.
        downloadImage = new DownloadImage();
        // lock is static, so execute calls from all UrlImageView instances run one at a time.
        synchronized (lock) {
            downloadImage.execute(url);
        }
    }

    /**
     * Cancel download image task
     */
    public void cancelDownload() {
        if (downloadImage != null) {
            // cancel(true) interrupts the background thread, and AsyncTask then skips
            // onPostExecute.
            downloadImage.cancel(true);
        }
    }

    /**
     * Cut the white pixel rows from the top of the image, keeping a 60 pixel margin
     *
     * @param bit - class {@link Bitmap} loaded image
     * @return {@link Bitmap}
     */
    private Bitmap clearWhitePixels(Bitmap bit) {
        // Finds the first row that holds a non-white pixel and crops from 60 rows above it. For
        // example, a first non-white row of 100 keeps rows 40 to the bottom. A first row below 60,
        // or an all-white image (which leaves 0), returns the bitmap unchanged.
        int notWhitePixelHeight = 0;
        boolean notWhitePixel = false;
        for (int j = 0; j < bit.getHeight(); j++) {
            for (int i = 0; i < bit.getWidth(); i++) {
                int color = bit.getPixel(i, j);
                // Only exact 255,255,255 counts as white, and alpha is ignored.
                if (!((Color.red(color) == 255) && (Color.green(color) == 255) && (Color.blue(color) == 255)) && !notWhitePixel) {
                    notWhitePixelHeight = j;
                    notWhitePixel = true;
                    break;
                }
                if (notWhitePixel) {
                    break;
                }
            }
        }
        Bitmap source;
        if (notWhitePixelHeight - 60 >= 0) {
            source = Bitmap.createBitmap(bit, 0, notWhitePixelHeight - 60, bit.getWidth(), bit.getHeight() - (notWhitePixelHeight - 60));
        } else {
            source = bit;
        }
        return source;
    }

    /**
     * Original width for the image.
     *
     * @return {@link int}
     */
    public int getOriginalWidth() {
        return originalWidth;
    }

    /**
     * Original height for the image.
     *
     * @return {@link int}
     */
    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * Main {@link Runnable} class method overriding
     */
    @Override
    public void run() {
        // Downloads without reading ImageCache, then hands the bitmap to the UI thread, which
        // caches and shows it.
        URL url = null;
        try {
            url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            Bitmap bit = BitmapFactory.decodeStream(inputStream);
            if (fitWhiteSpace) {
                bit = clearWhitePixels(bit);
            }
            // getContext must be an Activity, because the cast is needed for runOnUiThread.
            final Bitmap source = bit;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float bHeight = source.getHeight();
                    float bWidth = source.getWidth();
                    float vHeight = getHeight();
                    float vWidth = getWidth();
                    // The scale type is chosen only once the view has a size. Otherwise
                    // onSizeChanged picks it later from originalWidth and originalHeight.
                    if (vHeight != 0 && vWidth != 0) {
                        if ((bHeight / bWidth) > (vHeight / vWidth)) {
                            UrlImageView.this.setScaleType(ScaleType.CENTER_CROP);
                        } else {
                            UrlImageView.this.setScaleType(ScaleType.FIT_CENTER);
                        }
                    }
                    ImageCache.addToCache(getContext(), source, UrlImageView.this.url);
                    setImageBitmap(source);
                    bitmapIsLoaded = true;
                    originalWidth = source.getWidth();
                    originalHeight = source.getHeight();

                    if (listener != null) {
                        listener.successOnLoad(UrlImageView.this);
                    }
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setLoadImageAfterSet(boolean loadImageAfterSet) {
        this.loadImageAfterSet = loadImageAfterSet;
    }

    public void setFitWhiteSpace(boolean fitWhiteSpace) {
        // Read while decoding, so set it before startLoadImage for it to apply to that load.
        this.fitWhiteSpace = fitWhiteSpace;
    }

    public boolean isBitmapIsLoaded() {
        return bitmapIsLoaded;
    }

    public void setBitmapIsLoaded(boolean bitmapIsLoaded) {
        this.bitmapIsLoaded = bitmapIsLoaded;
    }

    /**
     * Internal class for main load image logic.
     * Start {@link AsyncTask} logic and download image from external source
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. For example, a
            // 1000x1000 image takes about 2 MB instead of 4 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The cache key is params[0], the url this task was started with, even when setUrl has
            // changed the url field since.
            Bitmap bit = ImageCache.readFromCache(getContext(), params[0], options);
            if (bit == null) {
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    InputStream input = conn.getInputStream();

                    bit = BitmapFactory.decodeStream(input, null, options);
                    input.close();
                    conn.disconnect();
                    if (fitWhiteSpace && bit != null) {
                        bit = clearWhitePixels(bit);
                    }
                    // The cropped bitmap is what gets cached, so later cache hits are not cropped
                    // again.
                    ImageCache.addToCache(getContext(), bit, params[0]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // These fields are set on the background thread. The scale type, setImageBitmap and the
            // listener wait for onPostExecute on the UI thread.
            if (bit != null) {
                bitmapIsLoaded = true;
                originalWidth = bit.getWidth();
                originalHeight = bit.getHeight();
            }
            return bit;
        }

        @Override
        protected void onPostExecute(Bitmap bit) {
            // A failed download or decode keeps the current image and skips the listener.
            if (bit != null) {
                // The view may be laid out already, so the scale type is chosen again for this image.
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                setImageBitmap(bit);
                if (listener != null) {
                    listener.successOnLoad(UrlImageView.this);
                }
            }
            System.gc();
        }
    }
}
