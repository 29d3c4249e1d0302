/*
 * Builds the chat attachment panel: an endlessly scrolling row of sound items, a row of the newest
 * gallery thumbnails, and camera, gallery and close buttons, all reporting choices through an
 * AttachmentListener. The gallery row reads a MediaStore cursor that is opened when the view
 * attaches and released when it detaches. A CursorAdapter makes and binds each cell, and
 * GalleryAdapter feeds those cells to a RecyclerView. Thumbnails are decoded by a background
 * ThumbnailLoader thread and applied on the main thread. The camera and gallery buttons start
 * other activities, so the hosting Activity must pass its results to handleActivityResult for an
 * image to reach the listener.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.permission.PermissionHelper;
import tv.tok.sound.SoundManager;
import tv.tok.sound.SoundManager.SoundInfo;
import tv.tok.sound.SoundPlayer;
import tv.tok.util.PictureDetails;
import tv.tok.view.PressableFrameLayout;
import tv.tok.view.anim.FadeIn;

@SuppressLint("ViewConstructor")
class AttachmentPanel extends FrameLayout {

    /**
     * Callbacks for the hosting screen; onImageSelected gets its size and orientation from
     * PictureDetails.read and is skipped whenever that read returns null.
     */
    public interface AttachmentListener {
        void onClosed();
        void onItemSelected(String url, String key, String ekUrl, String ekKey);
        void onImageSelected(Uri uri, int w, int h, int orientation);
    }

    /**
     * May be null; each call site checks it first, so events are dropped while it is unset.
     */
    AttachmentListener listener;
    Activity activity;

    /**
     * Shared by all panels so the loader thread can post decoded thumbnails back to the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CursorLoader cursorLoader;
    private CursorAdapter cursorAdapter;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Absolute path of the file the camera was asked to write; it is set only when a camera
     * activity resolves, and the camera branch of handleActivityResult scans it.
     */
    private String pendingImagePath;

    public AttachmentPanel(Activity activity) {
        super(activity);
        this.activity = activity;
        this.thumbnailLoader = new ThumbnailLoader();

        LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_attachmentpanel, this, true);

        RecyclerView sounds = findViewById(R.id.toktv_view_chat_attachmentpanel_sounds);
        sounds.setAdapter(new SoundAdapter());
        // SoundAdapter reports Integer.MAX_VALUE items and wraps positions by the sound count, so
        // starting near the middle lets the row scroll both ways; with 5 sounds, position
        // 0x3FFFFFFF (1073741823) binds sound 1073741823 % 5 = 3.
        sounds.scrollToPosition(0x3FFFFFFF);

        // Queries only the _ID and ORIENTATION columns of external images, and LIMIT 30 appended
        // to the sort order keeps the 30 rows with the highest ids; column indexes 0 and 1 used
        // below follow this projection order.
        this.cursorLoader = new CursorLoader(this.activity,
                Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{Images.Media._ID, Images.Media.ORIENTATION},
                null, null, Images.Media._ID + " DESC LIMIT 30");
        // Used only as a view factory and binder for GalleryAdapter; its data-set notifications
        // are forwarded to the RecyclerView below.
        this.cursorAdapter = new CursorAdapter(this.activity, null, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                PressableFrameLayout v = new PressableFrameLayout(activity, R.layout.toktv_view_chat_attachmentpanel_galleryitem);
                v.setOnPressedListener(PRESS_LISTENER);
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Recycled cells may still carry the 0.5 alpha set by PRESS_LISTENER or an old
                // thumbnail, so both are reset before the new load is queued.
                view.setAlpha(1.0f);
                ImageView iv = view.findViewById(R.id.toktv_chat_attachmentpanel_galleryitem_iv);
                iv.setImageBitmap(null);

                // Column 0 is the image _ID, which getThumbnail takes as its id; column 1 is the
                // stored orientation in degrees, later applied as the view's rotation.
                thumbnailLoader.enqueue(iv, cursor.getLong(0), cursor.getInt(1));
            }
        };
        RecyclerView galleryRv = findViewById(R.id.toktv_view_chat_attachmentpanel_gallery);
        final GalleryAdapter galleryAdapter = new GalleryAdapter();
        galleryRv.setAdapter(galleryAdapter);
        // The RecyclerView cannot observe the CursorAdapter's cursor swaps and requeries, so every
        // change or invalidation triggers a full rebind of the gallery row.
        cursorAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                galleryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                galleryAdapter.notifyDataSetChanged();
            }
        });

        final Activity fActivity = this.activity;

        View btnCamera = findViewById(R.id.toktv_view_chat_attachmentpanel_action_camera);
        btnCamera.setOnTouchListener(TOUCH_LISTENER);
        btnCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is launched only after the permission is granted; a denial leaves the
                // panel as it was.
                PermissionHelper.requestCameraWithRationale(fActivity, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        launchCamera();
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }
        });

        View btnGallery =  findViewById(R.id.toktv_view_chat_attachmentpanel_action_gallery);
        btnGallery.setOnTouchListener(TOUCH_LISTENER);
        btnGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestStorageWithRationale(fActivity, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        launchGallery();
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }
        });

        findViewById(R.id.toktv_view_chat_attachmentpanel_action_close).setOnTouchListener(TOUCH_LISTENER);
        findViewById(R.id.toktv_view_chat_attachmentpanel_action_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClosed();
            }
        });
    }

    final void launchCamera() {
        // Each shot gets a new file named by the current time in milliseconds, and the camera app
        // is told to write to the Uri from AppConfig.getFileUri.
        File image = new File(AppConfig.getPicturesDir(true), System.currentTimeMillis() + ".jpg");
        Uri uri = AppConfig.getFileUri(activity, image);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        Intent chooserIntent = Intent.createChooser(cameraIntent, activity.getString(R.string.toktv_chat_attachment_camera));

        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            // The path is recorded only once a camera handler is found; request code 1001 is what
            // handleActivityResult matches as the camera result.
            pendingImagePath = image.getAbsolutePath();
            activity.startActivityForResult(chooserIntent, 1001);
        }
    }

    final void launchGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(galleryIntent, activity.getString(R.string.toktv_chat_attachment_gallery));

        // Ensure that there's a gallery activity to handle the intent
        if (galleryIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Request code 1002 routes the picked image to the gallery branch of
            // handleActivityResult.
            activity.startActivityForResult(chooserIntent, 1002);
        }
    }

    private void notifyClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Runs the image query on the calling thread each time the panel attaches; changeCursor closes
     * any previous cursor and, through the registered observer, rebinds the gallery row.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Load the latest 30 pictures on the phone
        cursorAdapter.changeCursor(cursorLoader.loadInBackground());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null closes the current cursor, so getCount drops to 0 and the gallery row
        // empties; cancelLoad then stops any query still running.
        cursorAdapter.changeCursor(null);
        cursorLoader.cancelLoad();
    }

    /* Public interface */

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true for request codes 1001 and 1002 whatever the result code, so the caller can
     * stop looking for another handler, and false for any other code. A cancelled capture or pick
     * is consumed without a callback.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) { //Camera
            if (resultCode == Activity.RESULT_OK) {
                // The new JPEG is scanned into MediaStore so that a content Uri exists for it; the
                // completion callback is not guaranteed to run on the main thread, hence the post
                // before the listener is touched.
                MediaScannerConnection.scanFile(activity, new String[]{pendingImagePath}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri uri) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is checked when the post runs, not when the scan
                                // started, because it can be replaced or cleared in between.
                                if (listener == null) {
                                    return;
                                }
                                PictureDetails.Size size = PictureDetails.read(activity, uri);
                                if (size == null) {
                                    return;
                                }
                                listener.onImageSelected(uri, size.width, size.height, size.orientation);
                            }
                        });
                    }
                });
            }

            return true;
        } else if (requestCode == 1002) { //Gallery
            if (resultCode == Activity.RESULT_OK) {
                if (listener != null) {
                    // Gallery results carry the picked Uri in the intent data; a null Uri or an
                    // unreadable size ends the branch without a callback.
                    Uri uri = data.getData();
                    if (uri != null) {
                        PictureDetails.Size size = PictureDetails.read(activity, uri);
                        if (size != null) {
                            listener.onImageSelected(uri, size.width, size.height, size.orientation);
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    /* Inner classes */

    private class ThumbnailLoader implements Runnable {

        /**
         * Views waiting for a thumbnail, oldest first; this list is also the lock guarding both
         * maps and the running flag.
         */
        private final List<ImageView> pendingImages = new ArrayList<>();

        /**
         * Per-view image id and rotation from the latest enqueue; the worker removes these entries
         * together with the view when it takes it.
         */
        private final Map<ImageView, Long> imageTimes = new HashMap<>();
        private final Map<ImageView, Integer> imageRotations = new HashMap<>();

        /**
         * True while a worker thread exists; it is set and cleared only under the pendingImages
         * lock, so at most one worker runs.
         */
        private boolean running = false;

        public void enqueue(ImageView iv, long time, int rotation) {
            synchronized (pendingImages) {
                // Removing first moves a re-bound view to the back and keeps one entry per view,
                // and put overwrites the id and rotation, so a recycled view loads only the image
                // of its newest row.
                pendingImages.remove(iv);
                pendingImages.add(iv);
                imageTimes.put(iv, time);
                imageRotations.put(iv, rotation);
                // Starts a worker if none is running; otherwise wakes one that is waiting on an
                // empty queue.
                if (pendingImages.size() > 0 && !running) {
                    running = true;
                    new Thread(this).start();
                } else {
                    pendingImages.notify();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                final ImageView v;
                final long t;
                final int r;
                synchronized (pendingImages) {
                    if (pendingImages.size() == 0) {
                        try {
                            // An idle worker waits up to 1000 ms for new work; if the queue is
                            // still empty it clears running and exits, and the next enqueue starts
                            // a fresh thread.
                            pendingImages.wait(1000);
                        } catch (InterruptedException e) {
                            running = false;
                            return;
                        }
                    }
                    if (pendingImages.size() == 0) {
                        running = false;
                        return;
                    }
                    v = pendingImages.remove(0);
                    t = imageTimes.remove(v);
                    r = imageRotations.remove(v);
                }

                // Decoding happens outside the lock so enqueue calls from the main thread are not
                // blocked; MICRO_KIND asks MediaStore for its smallest thumbnail.
                final Bitmap b = Images.Thumbnails.getThumbnail(activity.getContentResolver(), t, Images.Thumbnails.MICRO_KIND, null);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingImages) {
                            // If the view was enqueued again while this bitmap was decoding, it
                            // now belongs to another row, so this result is dropped and the newer
                            // request wins; holding the lock stops enqueue from slipping in
                            // between the check and the set.
                            if (pendingImages.contains(v) || b == null) {
                                return;
                            }

                            v.setRotation(r);
                            v.setImageBitmap(b);
                            FadeIn.create(v, 200, new AccelerateInterpolator(), null, null).start();
                        }
                    }
                });
            }
        }
    }

    /**
     * Adapts the CursorAdapter to RecyclerView: view creation and binding are delegated to it, and
     * the item count follows its cursor.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = cursorAdapter.newView(activity, cursorAdapter.getCursor(), parent);
            return new GalleryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder h, int position) {
            // bindView reads the cursor's current row, so the cursor must be moved to the position
            // first.
            cursorAdapter.getCursor().moveToPosition(position);
            cursorAdapter.bindView(h.itemView, activity, cursorAdapter.getCursor());
        }

        @Override
        public int getItemCount() {
            return cursorAdapter.getCount();
        }
    }

    private class GalleryViewHolder extends RecyclerView.ViewHolder {

        private GalleryViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Cursor cursor = cursorAdapter.getCursor();
                        cursor.moveToPosition(getAdapterPosition());
                        // The row's _ID appended to the external images Uri gives the chosen
                        // image's content Uri; nothing is reported if PictureDetails cannot read
                        // its size.
                        Uri uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
                        PictureDetails.Size size = PictureDetails.read(activity, uri);
                        if (size != null) {
                            listener.onImageSelected(uri, size.width, size.height, size.orientation);
                        }
                    }
                }
            });
        }
    }

    private class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> {

        /**
         * Fetched once per adapter; getItemCount returns 0 for a null or empty array, which also
         * keeps the modulo in onBindViewHolder from dividing by zero.
         */
        private final SoundInfo[] sounds = SoundManager.getSounds();

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SoundViewHolder();
        }

        @Override
        public void onBindViewHolder(SoundViewHolder h, int position) {
            h.bind(sounds[position % sounds.length]);
        }

        @Override
        public int getItemCount() {
            if (sounds == null || sounds.length == 0) {
                return 0;
            }

            // A non-empty list is presented as Integer.MAX_VALUE items so the row looks endless,
            // and onBindViewHolder wraps positions onto the real array.
            return Integer.MAX_VALUE;
        }
    }

    private class SoundViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        /**
         * Set by bind; the click and long-click handlers read it at event time, so they act on
         * whatever sound the holder currently shows.
         */
        private SoundInfo sound;

        private SoundViewHolder() {
            super(new PressableFrameLayout(activity, R.layout.toktv_view_chat_attachmentpanel_sounditem));

            ((PressableFrameLayout) itemView).setOnPressedListener(PRESS_LISTENER);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(sound.url, sound.key, sound.extraUrl, sound.extraKey);
                    }
                }
            });

            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press previews the sound's key through SoundPlayer instead of sending
                    // it; returning true consumes the press so the click handler does not also
                    // fire.
                    SoundPlayer.playRemote(activity, 2, sound.key);
                    return true;
                }
            });

            icon = itemView.findViewById(R.id.toktv_icon);
        }

        private void bind(SoundInfo info) {
            sound = info;
            // The icon bitmap is decoded from the sound's local file on the calling thread every
            // time a holder is bound.
            icon.setImageBitmap(BitmapFactory.decodeFile(info.file.getAbsolutePath()));
        }
    }

    /* Internal constants */

    private static PressableFrameLayout.OnPressedListener PRESS_LISTENER = new PressableFrameLayout.OnPressedListener() {
        // Dims a pressed cell to half opacity and restores it on release; the gallery's bindView
        // resets alpha because a recycled cell can be left dimmed.
        @Override
        public void onPressedChanged(View v, boolean pressed) {
            v.setAlpha(pressed ? 0.5f : 1.0f);
        }
    };

    private static OnTouchListener TOUCH_LISTENER = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // runs after the alpha change.
            return false;
        }
    };
}
