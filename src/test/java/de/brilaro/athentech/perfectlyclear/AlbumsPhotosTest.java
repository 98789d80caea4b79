/*
 * Drives the albums and photos screens end to end under Robolectric with native graphics. The
 * setup writes solid-colour JPEGs to DCIM/Holidays, lists them through a test MediaStore provider
 * and taps "Open photo"; each test then finds views by class through AppHarness, injects touches
 * and polls with waitFor until loading has finished. photoShown tells which photo a thumbnail
 * shows by the colour of its centre pixel, and shownPhoto picks the most visible photo to touch,
 * so the assertions hold whatever order the views load in.
 */
package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.brilaro.athentech.perfectlyclear.AppHarness.centre;
import static de.brilaro.athentech.perfectlyclear.AppHarness.find;
import static de.brilaro.athentech.perfectlyclear.AppHarness.tap;
import static de.brilaro.athentech.perfectlyclear.AppHarness.touch;
import static de.brilaro.athentech.perfectlyclear.AppHarness.waitFor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.FolderView;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.RotatedThumbnail;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.ThumbnailView;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewImageBar;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewImageContainerThumbnail;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewStart;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.Editor;
import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualImageFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The albums and photos screen, from the start screen's "open photo", with three real JPEG photos
 * (red, green, blue) in one folder of the device's storage and media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTitleSwitcher.class)
public class AlbumsPhotosTest {

	/**
	 * Opaque colours of photos 0, 1 and 2; each has one channel above 120 and the others below
	 * 100, e.g. red is 208, 32, 32, which photoShown relies on.
	 */
	private static final int[] COLORS = { 0xFFD02020, 0xFF20B040, 0xFF2040D0 };

	private ActivityPerfectlyClear mActivity;
	private UIController mController;

	@Before
	public void openPhotoWithThreePhotosOnTheDevice() throws IOException {
		mActivity = AppHarness.startBehindLicence();
		mController = AppHarness.controller(mActivity);

		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Holidays");
		folder.mkdirs();
		// PHOTOS is static, so it is cleared before each test to drop the previous test's files.
		MediaStoreProvider.PHOTOS.clear();
		for (int i = 0; i < COLORS.length; i++) {
			Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLORS[i]);
			File f = new File(folder, "photo" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The list index is the photo number that photoShown returns, and the provider's _ID
			// follows it.
			MediaStoreProvider.PHOTOS.add(f);
		}
		// Registers MediaStoreProvider under MediaStore.AUTHORITY, so the app's media queries are
		// answered from PHOTOS.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the string; the first match is
		// tapped to reach the albums screen.
		mController.findViewsWithText(found, "Open photo", View.FIND_VIEWS_WITH_TEXT);
		tap(mActivity, found.get(0));
	}

	@Test
	public void theAlbumIsListedWithThumbnailsOfItsPhotosAndBackReturnsToTheStart() {
		final ViewAlbumsPhotos albums = find(mController, ViewAlbumsPhotos.class);
		// The album view and its thumbnails load asynchronously; polling until loading has
		// finished keeps the assertions from seeing a partial state.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				FolderView album = find(albums, FolderView.class);
				return album != null && album.isLoadingThumbnailsFinished();
			}
		});
		assertEquals(1, albums.getAdapter().getCount());
		// fewer than five photos: the folder goes into the album "other"
		assertEquals("other", ((VirtualImageFileProvider.VirtualDirectory) albums.getAdapter().getItem(0)).name);
		List<Integer> shown = new ArrayList<Integer>();
		// Thumbnails may come in any order, so the test only checks that each of the three photos
		// appears.
		for (RotatedThumbnail t : find(albums, FolderView.class).getThumbnails()) {
			shown.add(photoShown(t));
		}
		assertTrue(shown.containsAll(List.of(0, 1, 2)));

		// Tapping the album switches the same ViewAlbumsPhotos to its photos, so its adapter then
		// has one item per photo.
		tap(mActivity, find(albums, FolderView.class));
		waitForPhotos(albums);
		assertEquals(3, albums.getAdapter().getCount());

		// The first back goes from the photo list to the album list, the second from the screen to
		// the start view.
		mActivity.onBackPressed();
		AppHarness.idle();
		assertTrue(albums.isInFolderView());
		mActivity.onBackPressed();
		AppHarness.idle();
		assertNotNull(find(mController, ViewStart.class));
		assertNull(find(mController, ViewAlbumsPhotos.class));
	}

	@Test
	@Config(qualifiers = "w200dp-h470dp")
	public void anAlbumOpensInAWindowNarrowerThanAPhotoColumn() {
		ViewAlbumsPhotos albums = openAlbum();
		assertEquals(3, albums.getAdapter().getCount());
		assertNotNull(find(albums, ThumbnailView.class));
	}

	@Test
	public void theAlbumShowsOnlyThePhotoLeftAfterTheOthersAreDeletedFromTheDevice() {
		final ViewAlbumsPhotos albums = find(mController, ViewAlbumsPhotos.class);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				FolderView album = find(albums, FolderView.class);
				return album != null && album.isLoadingThumbnailsFinished();
			}
		});

		// the green and the blue photo are deleted; the storage's file observer has the photos read again
		for (int i = 2; i >= 1; i--) {
			// Counting down removes index 2 and then 1 while both are still valid, leaving only
			// photo 0 in PHOTOS; each removed file is deleted too.
			MediaStoreProvider.PHOTOS.remove(i).delete();
		}
		// Asks the image provider to read the images again now.
		mController.getImageFileProvider().reloadImages(true);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Waits for the album to hold one image before waiting for its thumbnails to be
				// drawn again.
				return ((VirtualImageFileProvider.VirtualDirectory) albums.getAdapter().getItem(0)).getImages().size() == 1;
			}
		});
		AppHarness.idle();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return find(albums, FolderView.class).isLoadingThumbnailsFinished();
			}
		});
		// The first thumbnail must now show photo 0, the red one.
		assertEquals(0, photoShown(find(albums, FolderView.class).getThumbnails()[0]));
	}

	@Test
	public void aTappedPhotoOpensCorrectedInTheEditorWithItInTheImageBar() {
		ViewAlbumsPhotos albums = openAlbum();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AppHarness.texts(mActivity).contains(mActivity.getString(R.string.athentech_view_albumsphotos_infodnd));
			}
		});
		int[] at = new int[2];
		ThumbnailView photo = shownPhoto(albums, at);
		// The thumbnail's view id is used as its adapter position, which gives the image the tap
		// should open.
		MediaStoreImageInfo image = (MediaStoreImageInfo) albums.getAdapter().getItem(photo.getId());

		long down = SystemClock.uptimeMillis();
		// DOWN and UP at the same point form a tap on the photo.
		touch(mActivity, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(mActivity, down, MotionEvent.ACTION_UP, at[0], at[1]);
		AppHarness.idle();

		// Opening a photo leaves the albums screen and puts just that image into the image bar and
		// the editor.
		assertNull(find(mController, ViewAlbumsPhotos.class));
		ViewImageBar bar = find(mController, ViewImageBar.class);
		assertEquals(1, bar.getAdapter().getCount());
		assertEquals(image, bar.getAdapter().getItem(0));
		assertEquals(image, editorWithCorrectedPreview().getCurrentImage());
	}

	@Test
	public void aPhotoDraggedOntoTheImageBarAppearsThereAndATapOnTheBarAfterTwoInAndOneOutOpensItCorrected() {
		ViewAlbumsPhotos albums = openAlbum();
		ViewImageBar bar = find(mController, ViewImageBar.class);
		MediaStoreImageInfo image = dragPhotoIntoTheImageBar(albums);

		assertNotNull(find(mController, ViewAlbumsPhotos.class));
		assertEquals(1, bar.getAdapter().getCount());
		assertEquals(image, bar.getAdapter().getItem(0));
		// The bar's thumbnail must show the photo whose file the dragged image names, found by its
		// index in PHOTOS.
		assertEquals(MediaStoreProvider.PHOTOS.indexOf(new File(image.getFilename())),
				photoShown(find(bar, ViewImageContainerThumbnail.class)));

		dragPhotoIntoTheImageBar(albums);
		// one out again, onto the album
		int[] from = centre(find(bar, ViewImageContainerThumbnail.class));
		int[] to = centre(find(mController, ViewAlbumsPhotos.class));

		long down = SystemClock.uptimeMillis();
		touch(mActivity, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
		// The finger first moves vertically to the album's height, then across to its centre,
		// before letting go.
		touch(mActivity, down, MotionEvent.ACTION_MOVE, from[0], to[1]);
		touch(mActivity, down, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(mActivity, down, MotionEvent.ACTION_UP, to[0], to[1]);
		AppHarness.idle();
		assertEquals(1, bar.getAdapter().getCount());
		// Whichever image stayed is the one the tap must open.
		MediaStoreImageInfo kept = (MediaStoreImageInfo) bar.getAdapter().getItem(0);

		tap(mActivity, find(bar, ViewImageContainerThumbnail.class));
		assertNull(find(mController, ViewAlbumsPhotos.class));
		assertEquals(kept, find(mController, ViewImageBar.class).getAdapter().getItem(0));
		assertEquals(kept, editorWithCorrectedPreview().getCurrentImage());
	}

	@Test
	public void theImageTappedInTheImageBarIsSelectedInTheEditorsBarWhereATapSelectsAnother() {
		ViewAlbumsPhotos albums = openAlbum();
		dragPhotoIntoTheImageBar(albums);
		dragPhotoIntoTheImageBar(albums);
		ViewImageBar bar = find(mController, ViewImageBar.class);
		assertEquals(2, bar.getAdapter().getCount());

		// thumbnail(bar, 1) is the bar's second image; tapping it opens the editor with that
		// position selected.
		tap(mActivity, thumbnail(bar, 1));
		final ViewImageBar editorBar = find(mController, ViewImageBar.class);
		assertNull(find(mController, ViewAlbumsPhotos.class));
		assertEquals(1, editorBar.getSelectedViewPosition());

		// The editor's bar must be shown, enabled and hold its first thumbnail before it can take
		// a tap.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return editorBar.isShown() && editorBar.isEnabled() && thumbnail(editorBar, 0) != null;
			}
		});
		// the editor's open-corrections button lies over the left of the bar: tap the right of the thumbnail
		View first = thumbnail(editorBar, 0);
		int[] at = centre(first);
		long down = SystemClock.uptimeMillis();
		// x lies 4 px inside the thumbnail's right edge, e.g. centre 60 and width 100 give 60 + 50
		// - 4 = 106, with the edge at 110.
		touch(mActivity, down, MotionEvent.ACTION_DOWN, at[0] + first.getWidth() / 2 - 4, at[1]);
		touch(mActivity, down, MotionEvent.ACTION_UP, at[0] + first.getWidth() / 2 - 4, at[1]);
		AppHarness.idle();
		assertEquals(0, editorBar.getSelectedViewPosition());
	}

	@Test
	public void aTapOnTheEmptyImageBarAsksForPhotos() {
		// With no images the bar's tap shows the add-photos toast and the albums screen stays.
		tap(mActivity, find(mController, ViewImageBar.class));

		assertEquals(mActivity.getString(R.string.athentech_view_albumsphotos_addphotos), ShadowToast.getTextOfLatestToast());
		assertNotNull(find(mController, ViewAlbumsPhotos.class));
	}

	/**
	 * Drags the photo of the open album that shows most onto the image bar, as a user does: press,
	 * move a little, wait, then move down onto the bar and let go.
	 */
	private MediaStoreImageInfo dragPhotoIntoTheImageBar(ViewAlbumsPhotos albums) {
		int[] from = new int[2];
		ThumbnailView photo = shownPhoto(albums, from);
		final ViewImageBar bar = find(mController, ViewImageBar.class);
		int[] to = centre(bar);

		long down = SystemClock.uptimeMillis();
		touch(mActivity, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(mActivity, down, MotionEvent.ACTION_MOVE, from[0], from[1] + 20);
		// Idling here lets all work posted by the first move run before the finger goes on to the
		// bar.
		AppHarness.idle();
		// Coming from 10 px above the centre gives the bar one move before the final move and the
		// release on its centre.
		touch(mActivity, down, MotionEvent.ACTION_MOVE, to[0], to[1] - 10);
		touch(mActivity, down, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(mActivity, down, MotionEvent.ACTION_UP, to[0], to[1]);
		// Done once the bar holds a thumbnail that has finished loading.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				ViewImageContainerThumbnail t = find(bar, ViewImageContainerThumbnail.class);
				return t != null && t.isLoadingFinished();
			}
		});
		return (MediaStoreImageInfo) albums.getAdapter().getItem(photo.getId());
	}

	/**
	 * Waits until the switch to the editor has finished and the editor shows its corrected preview.
	 */
	private Editor editorWithCorrectedPreview() {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				Editor e = find(mController, Editor.class);
				// The switch must be over and the split pane's right image must have a bitmap
				// before the editor is used.
				return !mController.isSwitching() && e != null && e.getSplitImagePane().getRightImage().getBitmap() != null;
			}
		});
		Editor e = find(mController, Editor.class);
		// Then waits, through AppHarness, for the correction itself to finish.
		AppHarness.waitForCorrection(e);
		return e;
	}

	/**
	 * The thumbnail of the image bar that shows the image at the position.
	 */
	private static ViewImageContainerThumbnail thumbnail(ViewImageBar bar, int position) {
		ViewImageContainerThumbnail t = find(bar, ViewImageContainerThumbnail.class);
		// Bar thumbnails are siblings whose view ids are their positions, so the parent of any one
		// found is searched for the id; null while the bar has no thumbnail.
		return t != null ? (ViewImageContainerThumbnail) ((View) t.getParent()).findViewById(position) : null;
	}

	/**
	 * Opens the album and waits for the thumbnails of its photos.
	 */
	private ViewAlbumsPhotos openAlbum() {
		final ViewAlbumsPhotos albums = find(mController, ViewAlbumsPhotos.class);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Only the album view has to exist; its thumbnails need not have loaded before the
				// tap.
				return find(albums, FolderView.class) != null;
			}
		});
		tap(mActivity, find(albums, FolderView.class));
		waitForPhotos(albums);
		return albums;
	}

	private void waitForPhotos(final ViewAlbumsPhotos albums) {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				ThumbnailView photo = find(albums, ThumbnailView.class);
				return photo != null && photo.isLoadingThumbnailsFinished();
			}
		});
	}

	/**
	 * The photo of the open album that shows most above the image bar; at gets the middle of what
	 * shows of it.
	 */
	private ThumbnailView shownPhoto(ViewAlbumsPhotos albums, int[] at) {
		// Top edge of the image bar: its centre y minus half its height, e.g. centre 440 and
		// height 80 give 400.
		int barTop = centre(find(mController, ViewImageBar.class))[1] - find(mController, ViewImageBar.class).getHeight() / 2;
		ThumbnailView best = null;
		int bestArea = 0;
		for (int i = 0; i < albums.getChildCount(); i++) {
			Rect r = new Rect();
			// Only photos with a visible part count; getGlobalVisibleRect is false for a photo
			// that is not shown at all.
			if (albums.getChildAt(i) instanceof ThumbnailView && albums.getChildAt(i).getGlobalVisibleRect(r)) {
				// Cutting at the bar's top leaves out the part the bar covers, so the chosen point
				// lies above the bar; a photo wholly below it gets a negative height and area.
				r.bottom = Math.min(r.bottom, barTop);
				// A larger area wins and ties keep the earlier child; with no visible photo best
				// stays null and at is untouched.
				if (r.width() * r.height() > bestArea) {
					best = (ThumbnailView) albums.getChildAt(i);
					bestArea = r.width() * r.height();
					at[0] = r.centerX();
					at[1] = r.centerY();
				}
			}
		}
		return best;
	}

	/**
	 * Which of the photos the thumbnail shows in the middle of its picture, by the strongest colour
	 * channel; -1 for none.
	 */
	private static int photoShown(IThumbnail t) {
		// Samples the centre of the real picture size, e.g. realWidth 120 and realHeight 90 give
		// pixel (60, 45).
		int c = t.getBitmap().getPixel(t.getMetaInfo().realWidth / 2, t.getMetaInfo().realHeight / 2);
		int[] channels = { Color.red(c), Color.green(c), Color.blue(c) };
		for (int i = 0; i < 3; i++) {
			// A channel wins only above 120 with both others below 100: the red photo's 208, 32,
			// 32 gives 0, while a grey or mixed pixel gives -1.
			if (channels[i] > 120 && channels[(i + 1) % 3] < 100 && channels[(i + 2) % 3] < 100) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The device's media store for this test: it lists the photos the test has put on the storage.
	 */
	public static class MediaStoreProvider extends ContentProvider {

		/**
		 * Static and shared with the test, which fills and clears it; the list index is the photo
		 * number.
		 */
		static final List<File> PHOTOS = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < PHOTOS.size(); i++) {
				File f = PHOTOS.get(i);
				// With selection arguments, only the row whose absolute path equals the first
				// argument is returned; selection itself is not read.
				if (selectionArgs != null && !selectionArgs[0].equals(f.getAbsolutePath())) {
					continue;
				}
				MatrixCursor.RowBuilder row = c.newRow();
				for (String column : projection) {
					if (column.equals(MediaStore.MediaColumns._ID)) {
						// _ID is the index plus 1, so the first photo gets 1.
						row.add(i + 1);
					} else if (column.equals(MediaStore.MediaColumns.DATA)) {
						row.add(f.getAbsolutePath());
					} else if (column.equals(MediaStore.MediaColumns.SIZE)) {
						row.add(f.length());
					} else {
						// Any other requested column gets the file name.
						row.add(f.getName());
					}
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, deletes and updates change nothing and report nothing done.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
