/*
 * Declares an AsyncTask base that takes frames, publishes ProgressStatus and yields
 * SaltoTaskResult, and that must also run synchronously.
 */
package com.oblevex.commons.synchronization;

import android.os.AsyncTask;

import com.oblevex.commons.communications.ByteArrayFrame;

public abstract class SaltoBaseAsyncTask<TResult> extends AsyncTask<ByteArrayFrame, ProgressStatus, SaltoTaskResult<TResult>> implements ISynchronousCommand<TResult> {

	public SaltoBaseAsyncTask() {
	}

}
