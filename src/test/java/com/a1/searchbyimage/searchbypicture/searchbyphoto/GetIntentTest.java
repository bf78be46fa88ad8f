/*
 * Robolectric tests drive GetIntent through a share intent and check the outcome after the upload
 * task and the main looper have both run. Before each test, a fresh local upload service is
 * started, its address goes into the url_google property, and a small image is written to a
 * temporary folder. Each test builds its activity through SearchByImage.share, optionally changes
 * shadows before setup(), then calls SearchByImage.waitForUpload. It then checks the started
 * activity, the latest dialog and whether the activity is finishing.
 */
package com.a1.searchbyimage.searchbypicture.searchbyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import searchbyimage.UploadService;

@RunWith(RobolectricTestRunner.class)
public class GetIntentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String upload;
	private File image;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own service on a free port, and the property is set before any test
		// builds its activity.
		upload = UploadService.start();
		System.setProperty("url_google", upload);
		image = folder.newFile("image.jpg");
		// The content must not be empty, because the service answers an empty encoded_image part
		// with status 400 and no link.
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
	}

	/** Checks that the upload of image opened the stub's link for it, and that the dialog ended. */
	private void assertSearched(GetIntent activity) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The waiting dialog is checked before waitForUpload, while the task's result has not yet
		// been delivered.
		assertEquals(activity.getString(R.string.msg_waiting), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		SearchByImage.waitForUpload();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(UploadService.link(Uri.parse(upload).getAuthority(), Files.readAllBytes(image.toPath())),
				opened.getData().toString());
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedFileIsSearched() throws Exception {
		assertSearched(SearchByImage.share(Uri.fromFile(image)).setup().get());
	}

	@Test
	public void sharedContentIsSearchedByItsFilePath() throws Exception {
		Uri uri = Uri.parse("content://gallery/images/7");
		ActivityController<GetIntent> controller = SearchByImage.share(uri);
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		// There is one row, and its DATA value is the temporary file's path, so the upload reads
		// the same bytes as in the file-URI test.
		cursor.setResults(new Object[][] { { image.getPath() } });
		shadowOf(controller.get().getContentResolver()).setCursor(uri, cursor);
		assertSearched(controller.setup().get());
	}

	@Test
	public void offlineAlertsAndOkFinishes() throws Exception {
		ActivityController<GetIntent> controller = SearchByImage.share(Uri.fromFile(image));
		// A null active network makes the device appear offline. The test expects the
		// missing-network alert, no opened link and no finish until OK is pressed.
		shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		GetIntent activity = controller.setup().get();
		SearchByImage.waitForUpload();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_miss_network), shadowOf(alert).getTitle());
		assertEquals(activity.getString(R.string.msg_miss_network), shadowOf(alert).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effect is posted to the main looper, so idling is needed before isFinishing
		// becomes true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreadableImageOpensNothing() throws Exception {
		// The file is never created. The expected outcome is that nothing is opened, the waiting
		// dialog is dismissed and the activity still finishes.
		File missing = new File(folder.getRoot(), "missing.jpg");
		GetIntent activity = SearchByImage.share(Uri.fromFile(missing)).setup().get();
		SearchByImage.waitForUpload();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(activity.isFinishing());
	}
}
