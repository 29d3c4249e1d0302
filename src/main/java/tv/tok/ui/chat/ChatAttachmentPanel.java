/*
 * Shows an attachment panel for chat with three parts: a row of sounds that wraps around,
 * thumbnails of the 30 newest gallery images, and buttons for camera, gallery picker and close.
 * Every pick is reported through AttachmentListener. The gallery row keeps its cursor and builds
 * its views with a CursorAdapter, which a RecyclerView adapter drives; the cursor is queried on
 * attach and released on detach. Thumbnails are fetched on a ThumbnailLoader worker thread, which
 * posts the bitmaps back through the shared main-thread Handler. The camera and gallery buttons
 * start activities for result, so the host activity must forward results to handleActivityResult,
 * which relies on pendingCameraPath having been set by launchCamera.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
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
import tv.tok.sound.SoundPlayer;
import tv.tok.util.PictureDetails;
import tv.tok.view.PressableFrameLayout;
import tv.tok.view.anim.FadeIn;

@SuppressLint("ViewConstructor")
class ChatAttachmentPanel
		extends FrameLayout {

	final Activity activity;
	AttachmentListener listener;

	/**
	 * Queries only _ID and ORIENTATION, newest first and capped at 30 rows; the column order
	 * matters because bindView and the click handler read them by index 0 and 1.
	 */
	private CursorLoader cursorLoader;
	private CursorAdapter cursorAdapter;
	private ThumbnailLoader thumbnailLoader;
	/**
	 * Absolute path of the file the camera was asked to write; set only once a camera activity
	 * resolves, and read later when result 1001 arrives.
	 */
	private String pendingCameraPath;

	public ChatAttachmentPanel(Activity activity) {
		super(activity);
		this.activity = activity;
		thumbnailLoader = new ThumbnailLoader();
		LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_attachmentpanel, this, true);

		RecyclerView rv = (RecyclerView) findViewById(R.id.toktv_view_chat_attachmentpanel_sounds);
		rv.setAdapter(new SoundAdapter());
		// Starts in the middle of the near-endless range so the user can scroll both ways; with 4
		// sounds, position 1073741823 maps to sound 1073741823 % 4 = 3.
		rv.scrollToPosition(SoundAdapter.COUNT / 2);

		cursorLoader = new CursorLoader(
				this.activity,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.ORIENTATION,
				},
				null,
				null,
				MediaStore.Images.Media._ID + " DESC LIMIT 30");
		// Never attached to a list view; GalleryAdapter calls newView and bindView on it directly
		// and uses it to hold the cursor.
		cursorAdapter = new CursorAdapter(this.activity, null, true) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				PressableFrameLayout layout = new PressableFrameLayout(activity, R.layout.toktv_view_chat_attachmentpanel_galleryitem);
				layout.setOnPressedListener(pressedListener);
				return layout;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// Resets alpha and clears the old bitmap because views are recycled, so a reused
				// item can still be dimmed from a press or show a previous image until its new
				// thumbnail arrives.
				view.setAlpha(1f);
				ImageView iv = view.findViewById(R.id.toktv_chat_attachmentpanel_galleryitem_iv);
				iv.setImageBitmap(null);
				// The value passed as loadTime is the image _ID (column 0), and the rotation comes
				// from ORIENTATION (column 1).
				thumbnailLoader.enqueue(
						iv,
						cursor.getLong(0),
						cursor.getInt(1));
			}
		};

		rv = (RecyclerView) findViewById(R.id.toktv_view_chat_attachmentpanel_gallery);
		rv.setAdapter(new GalleryAdapter());

		View view = findViewById(R.id.toktv_view_chat_attachmentpanel_action_camera);
		view.setOnTouchListener(touchListener);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionHelper.requestCameraWithRationale(activity, new PermissionHelper.PermissionCallback() {
					@Override
					public void onGranted() {
						launchCamera();
					}

					@Override
					public void onDenied() {
						// Permission denied
					}
				});
			}
		});

		view = findViewById(R.id.toktv_view_chat_attachmentpanel_action_gallery);
		view.setOnTouchListener(touchListener);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				PermissionHelper.requestStorageWithRationale(activity, new PermissionHelper.PermissionCallback() {
					@Override
					public void onGranted() {
						launchGallery();
					}

					@Override
					public void onDenied() {
						// Permission denied
					}
				});
			}
		});

		view = findViewById(R.id.toktv_view_chat_attachmentpanel_action_close);
		view.setOnTouchListener(touchListener);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	final void launchCamera() {
		// Names the file after the current time in milliseconds and hands the camera a URI from
		// AppConfig.getFileUri rather than a raw path.
		File f = new File(AppConfig.getPicturesDir(true), System.currentTimeMillis() + ".jpg");
		Uri uri = AppConfig.getFileUri(activity, f);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_camera));
		// Resolves the bare capture intent, not the chooser, so nothing is started and
		// pendingCameraPath stays unchanged when no camera app exists.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			pendingCameraPath = f.getAbsolutePath();
			activity.startActivityForResult(chooser, 1001);
		}
	}

	final void launchGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_gallery));
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(chooser, 1002);
		}
	}

	private void dismiss() {
		if (listener != null) {
			listener.onDismissed();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// loadInBackground runs the query right here on the calling thread; changeCursor swaps the
		// cursor in and closes any previous one.
		cursorAdapter.changeCursor(cursorLoader.loadInBackground());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the cursor on detach closes it; it is queried again on the next attach.
		cursorAdapter.changeCursor(null);
		cursorLoader.cancelLoad();
	}

	public void setListener(AttachmentListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true for the two request codes this panel issues, even when the user cancelled, so
	 * the caller knows the result was consumed; it returns false for any other code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					// Scans the new photo so the media store assigns it a content URI. The
					// listener is then called on the main looper with the size read from that URI.
					MediaScannerConnection.scanFile(
							activity,
							new String[]{pendingCameraPath},
							new String[]{"image/jpeg"},
							new MediaScannerConnection.OnScanCompletedListener() {

								public void onScanCompleted(String path, final Uri uri) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {

										public void run() {
											if (listener != null) {
												PictureDetails.Size size = PictureDetails.read(activity, uri);
												if (size != null) {
													listener.onImageSelected(uri, size.width, size.height, size.orientation);
												}
											}
										}
									});
								}
							}
					);
				}
				return true;
			case 1002:
				// The picker's result intent carries the chosen image URI; the listener is told
				// nothing if the URI is null or its size can't be read.
				if (resultCode == android.app.Activity.RESULT_OK) {
					if (listener != null) {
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

	private static PressableFrameLayout.OnPressedListener pressedListener =
			new PressableFrameLayout.OnPressedListener() {

				@Override
				public void onPressedChanged(View view, boolean isPressed) {
					view.setAlpha(isPressed ? 0.5f : 1f);
				}
			};

	/**
	 * Returns false so the view's click listener still fires after the alpha feedback;
	 * ACTION_CANCEL also restores alpha so a dragged-off press doesn't stay dimmed.
	 */
	private static OnTouchListener touchListener = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent ev) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(.5f);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					view.setAlpha(1f);
					break;
			}
			return false;
		}
	};

	private class GalleryAdapter
			extends RecyclerView.Adapter<GalleryViewHolder> {

		@Override
		public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new GalleryViewHolder(cursorAdapter.newView(activity, cursorAdapter.getCursor(), parent));
		}

		@Override
		public void onBindViewHolder(GalleryViewHolder holder, int position) {
			// Positions the shared cursor before binding, since bindView reads the current row.
			cursorAdapter.getCursor().moveToPosition(position);
			cursorAdapter.bindView(holder.itemView, activity, cursorAdapter.getCursor());
		}

		@Override
		public int getItemCount() {
			return cursorAdapter.getCount();
		}
	}

	/**
	 * Loads thumbnails asynchronously and in requested order.
	 */
	private class ThumbnailLoader
			implements Runnable {

		private final List<ImageView> pendingViews = new ArrayList<>();
		private final Map<ImageView, Long> loadTimes = new HashMap<>();
		private final Map<ImageView, Integer> rotations = new HashMap<>();

		private boolean running = false;

		/**
		 * Keys every request by ImageView. When a recycled view is enqueued again, its earlier
		 * request is replaced and moved to the back of the queue, so each view only receives the
		 * image it was last bound to.
		 */
		public void enqueue(ImageView imageView, long loadTime, int rotation) {
			synchronized (pendingViews) {
				// Move item to the end of the queue
				pendingViews.remove(imageView);
				pendingViews.add(imageView);
				loadTimes.put(imageView, loadTime);
				rotations.put(imageView, rotation);
				// Starts a worker when none is running; otherwise wakes a worker that may be
				// waiting on the empty queue.
				if (pendingViews.size() > 0 && !running) {
					running = true;
					new Thread(this).start();
				} else {
					pendingViews.notify();
				}
			}
		}

		@Override
		public void run() {
			do {
				final ImageView imageView;
				final long loadTime;
				final int rotation;

				synchronized (pendingViews) {
					// When the queue is empty, waits up to one second for new work; if it is still
					// empty, or the wait is interrupted, the thread exits and the next enqueue
					// starts a fresh one.
					if (pendingViews.size() == 0) {
						try {
							pendingViews.wait(1000l);
						} catch (InterruptedException e) {
							break;
						}
					}
					if (pendingViews.size() == 0) {
						break;
					}
					imageView = pendingViews.remove(0);
					loadTime = loadTimes.remove(imageView);
					rotation = rotations.remove(imageView);
				}

				// Fetched outside the lock so enqueue isn't blocked during the media store read.
				final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), loadTime, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						synchronized (pendingViews) {
							// Skips the bitmap if the view was enqueued again meanwhile, because
							// that view now belongs to a different row and its newer request will
							// set the right image.
							if (!pendingViews.contains(imageView) && bitmap != null) {
								imageView.setRotation(rotation);
								imageView.setImageBitmap(bitmap);
								FadeIn.create(imageView, 200, new AccelerateInterpolator(), null, null).start();
							}
						}
					}
				});
			} while (true);

			running = false;
		}
	}

	private class GalleryViewHolder
			extends RecyclerView.ViewHolder {

		private GalleryViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						Cursor cursor = cursorAdapter.getCursor();
						// Reads the row at the holder's current adapter position, so the click
						// maps to the image shown even after the list shifted, and builds its
						// content URI by appending the _ID.
						cursor.moveToPosition(getAdapterPosition());
						Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
						PictureDetails.Size size = PictureDetails.read(activity, uri);
						if (size != null) {
							listener.onImageSelected(uri, size.width, size.height, size.orientation);
						}
					}
				}
			});
		}
	}

	private class SoundAdapter
			extends RecyclerView.Adapter<SoundViewHolder> {

		/**
		 * Reported as the item count so the sound row appears endless; positions wrap onto the
		 * real array by modulo.
		 */
		public static final int COUNT = Integer.MAX_VALUE;

		private final SoundManager.SoundInfo[] sounds;

		private SoundAdapter() {
			sounds = SoundManager.getSounds();
		}

		@Override
		public SoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SoundViewHolder();
		}

		@Override
		public void onBindViewHolder(SoundViewHolder holder, int position) {
			holder.bind(sounds[position % sounds.length]);
		}

		@Override
		public int getItemCount() {
			// Zero items when there are no sounds, which keeps bind from taking a modulo by zero.
			return sounds == null || sounds.length == 0 ? 0 : SoundAdapter.COUNT;
		}
	}

	private class SoundViewHolder
			extends RecyclerView.ViewHolder {

		/**
		 * Set on each bind; both click handlers read it, so they act on the sound currently shown.
		 */
		private SoundManager.SoundInfo item;
		private ImageView icon;

		private SoundViewHolder() {
			super(new PressableFrameLayout(activity, R.layout.toktv_view_chat_attachmentpanel_sounditem));
			((PressableFrameLayout) itemView).setOnPressedListener(pressedListener);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onSoundSelected(item.url, item.key, item.extraUrl, item.extraKey);
					}
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					SoundPlayer.playRemote(activity, 2, item.key);
					return true;
				}
			});

			icon = itemView.findViewById(R.id.toktv_icon);
		}

		private void bind(SoundManager.SoundInfo item) {
			this.item = item;
			// Decodes the icon from the sound's local file on every bind.
			icon.setImageBitmap(BitmapFactory.decodeFile(item.file.getAbsolutePath()));
		}
	}

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface AttachmentListener {

		void onImageSelected(Uri uri, int width, int height, int orientation);

		void onSoundSelected(String streamUrl, String streamKey, String audioUrl, String audioKey);

		void onDismissed();
	}
}
