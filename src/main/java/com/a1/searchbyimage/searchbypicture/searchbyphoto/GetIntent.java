/*
 * Turns the shared EXTRA_STREAM URI into a file path and starts an UploadImageToGoogle task on it
 * at once. A content URI is looked up in the DATA column of the content resolver.
 */
package com.a1.searchbyimage.searchbypicture.searchbyphoto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The target of a shared image: hands the image's file path to UploadImageToGoogle, whose dialogs
 * are this activity's screen and which finishes it.
 */
public class GetIntent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		String path = uri.getPath();
		// For content URIs, the first row's DATA value replaces the path. A cursor with no rows
		// keeps the URI's own path. File URIs skip the query.
		if("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if(cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		new UploadImageToGoogle(this).execute(path);
	}
}
