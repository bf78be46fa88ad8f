/*
 * Uploads one local image to Google's search-by-image endpoint and opens the link found in the
 * reply with an ACTION_VIEW intent. Call execute with the image path as the first argument.
 * onPreExecute checks connectivity and shows a progress dialog that cannot be cancelled.
 * doInBackground posts the file and parses the returned HTML for a link. onPostExecute closes the
 * dialog and, when the context is a GetIntent, finishes it. The same context is used for dialogs,
 * resources, the intent and finishing.
 */
package com.a1.searchbyimage.searchbypicture.searchbyphoto;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UploadImageToGoogle extends AsyncTask<String, Void, Void> {
	/**
	 * Set only once the online check passes, so onPostExecute uses null to mean the dialog was
	 * never shown.
	 */
	ProgressDialog pdLoading;  
	private Context context;
	
	public UploadImageToGoogle(Context context){
		this.context = context;
	}
		
    @SuppressLint("NewApi")
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        // When offline, an alert is shown whose Ok closes the host, and the upload does not start.
        if(!isOnline()) {
        	// Cancelling here keeps doInBackground from doing the upload.
        	cancel(true);
        	return;
        }
        // On Honeycomb and later the dialog is wrapped in the Holo dialog theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pdLoading = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		} else {
			pdLoading = new ProgressDialog(context);
		}
    	pdLoading.setMessage(context.getResources().getString(R.string.msg_waiting));
    	pdLoading.setCancelable(false);
    	pdLoading.show();
    }
	
   @Override
    protected Void doInBackground(String... params) {
	   try {
			HttpParams http_params = new BasicHttpParams();
			// With redirects disabled, the client returns the upload reply itself instead of
			// following it.
			HttpClientParams.setRedirecting(http_params, false);
			HttpClient client = new DefaultHttpClient();
			// A system property can replace the endpoint, which is otherwise the public upload
			// URL.
			String url_google = System.getProperty("url_google", "https://www.google.com/searchbyimage/upload");
			String local_imagePath = params[0];
			HttpPost post = new HttpPost(url_google);
			post.setParams(http_params);
			MultipartEntity entity = new MultipartEntity();
			// The image is sent as the encoded_image part, and the other fields are sent empty.
			entity.addPart("encoded_image", new FileBody(new File(local_imagePath)));
			entity.addPart("image_url", new StringBody(""));
			entity.addPart("image_content", new StringBody(""));
			entity.addPart("filename", new StringBody(""));
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String html = "";
			String line;
			while ((line = rd.readLine()) != null) {
				html += line;
			}
			// The whole body has already been read, so the request is released and the client shut
			// down before parsing.
			post.abort();
			client.getConnectionManager().shutdown();
			// The redirect page links to the search results
			Document doc = Jsoup.parse(html, "UTF-8");
			Elements link = doc.getElementsByTag("a"); 
			// Elements.attr gives the href of the first anchor that has one, or an empty string if
			// none does.
			String url_image_search = link.attr("href");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url_image_search));
			context.startActivity(i);
	   } catch(Exception e) {
		   // Any failure, network or parsing, is only logged, and onPostExecute still runs and
		   // closes the host.
		   Log.v("-", "exception: "+e.toString());
	   }
       return null;
   }

   @Override
   protected void onPostExecute(Void result) {
       super.onPostExecute(result);
       // Finishing the host is tied to the dialog having been shown.
       if(pdLoading != null) {
	    	pdLoading.dismiss();
	    	try {
	    		((GetIntent) context).finish();
	       	} catch(Exception e) {
	       		
	       	}
       }
   }
   
   public boolean isOnline() {
       ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
       // A missing active network counts as offline.
       if(cm.getActiveNetworkInfo() != null
    		   && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
    	   return true;
       } else {
    	   AlertDialog.Builder builder;
    	   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	   		builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
    	   	} else {
    	   		builder = new AlertDialog.Builder(context);
    	   	}
    	   builder.setMessage(context.getResources().getString(R.string.msg_miss_network))
    	   .setTitle(context.getResources().getString(R.string.title_miss_network));
    	   builder.setPositiveButton("Ok",
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Cancelling again from the button does no harm, since onPreExecute has
                           // already cancelled the task.
                           cancel(true);
                           try {
                           	((GetIntent) context).finish();
                           } catch(Exception e) {
                          	 
                           }
                       }
                   });
    	   AlertDialog dialog = builder.create();
    	   dialog.show();
       }
       // Reached only when offline, after the alert is shown.
       return false;
   }
   
}
