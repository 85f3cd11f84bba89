package com.oblevex.commons.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.oblevex.commons.R;

public class UtilMedia {
	
	 /**
	 * It checks if external storage is available for read and write
	 * @param context
	 * @return
	 */
	public static boolean isExternalStorageWritableErrorToast(Context context){
		// Only MEDIA_MOUNTED counts as writable; read-only media fails. The Toast requires a
		// thread with a Looper, normally the UI thread.
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			mExternalStorageWriteable = true;
		} else {
		    Toast.makeText(context, R.string.info_no_external_storage, Toast.LENGTH_LONG).show();
		    mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}	
	
}
