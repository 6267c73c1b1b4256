/*
 * Downloads one URL to a local file on a background thread while a cancelable progress dialog
 * shows the kilobytes received. The caller passes the URL and the destination path to execute, and
 * doInBackground hands them to downloadFile. downloadFile stores the response's content length in
 * totalBytes so that onProgressUpdate can switch the dialog to a determinate bar. The result
 * string is null on success and an error or cancel message otherwise, and goes to the listener if
 * one was set, or else to a toast. The cancelled flag is shared by the dialog's cancel listener,
 * the read loop and onPostExecute.
 */
package com.prinotra.android.PhotoME;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	
	public interface ResultCallback {
		public void onResult(String result);
	};
	
	private ProgressDialog progressDialog; 
	private  Context context;
	private ResultCallback listener = null;
	private int totalBytes = -1;
	private boolean cancelled = false; 

	public DownloadTask(Context ctx) {
		context = ctx;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Dowloading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat("%1dKB");
        progressDialog.setCancelable(true);
        // Cancelling the dialog sets the flag, asks the task to interrupt the background read, and
        // closes the dialog itself, since onCancelled does not dismiss it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
		        DownloadTask.this.cancel(true);
		        progressDialog.dismiss();
			}  
        });
	}

	public void setListener(ResultCallback cb) {
		listener = cb;
	}
	
	@Override
	protected void onPreExecute() {      
		super.onPreExecute();
		
		if (listener != null) {
		}	
		
		progressDialog.show();
	}    

	@Override  
	protected String doInBackground(String... params) { 
		// params[0] is the source URL and params[1] the destination path; fewer than two params
		// throws here, outside downloadFile's catch.
		return downloadFile(params[0], params[1]);        
	}   
	
	@Override
	protected void onCancelled(String result) {
		if(listener != null)
			listener.onResult("User cancelled");
	}
	
	@Override 
	protected void onPostExecute(String result) {
		progressDialog.dismiss();

		if(listener != null) {
			if(cancelled){ //check cancelled variable instead of isCancelled() or parameter 'result'
				listener.onResult("User cancelled");
			}
			else{
				listener.onResult(result);
			}
		} else {
			if (result != null) {
				Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
			}
		}			
	}  

	@Override
	protected void onProgressUpdate(Integer... values) {  
		super.onProgressUpdate(values);

		// totalBytes stays -1 until the response arrives, and also when the server sends no
		// length, so the bar stays indeterminate; for 2,097,152 bytes the max becomes 2048 KB.
		if (totalBytes > 0) {
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(totalBytes / 1024);
			progressDialog.setProgressNumberFormat("%1dKB / %2dKB");
		}
		
		progressDialog.setProgress(values[0]);
	}

	private String downloadFile(String ... strings) {
		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;

		try {
			URL url = new URL(strings[0]);            
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();                

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "File not found!";
			}

			totalBytes = connection.getContentLength();
			input = connection.getInputStream(); //setup I/O streams
			output = new FileOutputStream(strings[1]); //downloaded file
			byte[] buffer = new byte[4096];
			long total = 0;
			int count;

			while ((count = input.read(buffer)) != -1) {
				// Checked once per 4096-byte chunk, so a cancel stops the copy after at most one
				// more read; the partly written file is closed in finally but not removed.
				if (isCancelled()) { 
					cancelled = true;
					return "User cancelled";
				}

				total += count;

				// For total = 10,240 bytes this publishes 10 (KB).
				publishProgress((int)(total / 1024));
				output.write(buffer, 0, count);
			}
			
			return null;
		} catch (Exception e) {   
			e.printStackTrace();           
			return e.toString();
		} finally {
			// Cleanup runs on every return path, including the early returns for a non-OK response
			// and for a cancel.
			try { 
				if (connection != null) {
					connection.disconnect();
				}
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
