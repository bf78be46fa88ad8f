/*
 * Helpers used by GetIntentTest, plus a runnable test that shares the file named by the image
 * property. That test prints the dialog message shown and the link that was opened, if any.
 */
package com.a1.searchbyimage.searchbypicture.searchbyphoto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import searchbyimage.UploadService;

/** The app's start here: shares the image -Dimage to GetIntent, uploading to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchByImage {

	/** GetIntent, not yet created, as the target of a share of uri. */
	static ActivityController<GetIntent> share(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
		// buildActivity does not call onCreate yet, so callers can adjust shadows before setup().
		return Robolectric.buildActivity(GetIntent.class, intent);
	}

	/** Waits for the upload task, then runs what it posted to the main thread. */
	static void waitForUpload() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task after another, so the countdown only runs once the task
		// that execute() queued earlier has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		// The await result is ignored. After 30 seconds the test goes on, and later assertions
		// report the failure.
		latch.await(30, TimeUnit.SECONDS);
		// Idling runs what the task posted to the main thread, such as dismissing dialogs and
		// opening the link.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		System.setProperty("url_google", UploadService.start());
		// The image property must be set, since new File(null) throws NullPointerException.
		GetIntent activity = share(Uri.fromFile(new File(System.getProperty("image")))).setup().get();
		System.out.println("showed: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		waitForUpload();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		System.out.println(opened == null ? "opened none" : "opened: " + opened.getData());
	}
}
