/*
 * Runs a reader operation on an Android AsyncTask. doInBackground checks the reader, connects it
 * if needed and checks for cancellation before and after connecting. It then calls the subclass's
 * executeSync on the background thread. Failures are not thrown: they become an ErrorResult in the
 * shared taskResult. onPostExecute passes the result to onFinished. cancelToken is handed to work
 * that polls for cancellation, and doProgress wraps values in ProgressStatus for publishing.
 */
package com.oblevex.commons.synchronization;

import android.app.Activity;
import android.os.AsyncTask;

import com.oblevex.commons.communications.ByteArrayFrame;
import com.oblevex.commons.communications.ErrorResult;
import com.oblevex.commons.communications.ITagReader;

import java.io.IOException;

public abstract class SaltoAsyncTask<T> extends
		AsyncTask<ByteArrayFrame, ProgressStatus, SaltoTaskResult<T>> implements
		ISynchronousCommand<T> {

	protected Activity activity; 
	
	protected ByteArrayFrame data;
	protected ITagReader reader;
	
	/**
	 * Result object that the null-reader, cancel, connection and exception paths of doInBackground
	 * fill and return.
	 */
	protected SaltoTaskResult<T> taskResult = new SaltoTaskResult<T>();

	protected CancelToken cancelToken;
	
	protected enum DataDirection {NONE, INPUT, OUTPUT};
	protected enum DataFormat {FRAME, INFO, ERROR};

	protected String guid;
	
	public SaltoAsyncTask(ITagReader reader, Activity activity) {
		this(reader, activity, null);
	}

	public SaltoAsyncTask(ITagReader reader, Activity activity, ByteArrayFrame data) {
		super();
		
		this.data = data;
		this.reader = reader;
		this.activity = activity;
		
		// The token also reads the task's own flag, which cancel() sets at once; onCancelled only
		// runs after doInBackground has returned.
		this.cancelToken = new CancelToken() {
			@Override
			public boolean isCancelled() {
				return super.isCancelled() || SaltoAsyncTask.this.isCancelled();
			}
		};
	}

	/**
	 * Runs the task's work on the calling thread once the reader is connected.
	 *
	 * @return the task result
	 */
	@Override
	public abstract SaltoTaskResult<T> executeSync();

	protected void onFinished(SaltoTaskResult<T> result) {
	}


	@Override
	protected void onPreExecute() {
	}

	@Override
	protected SaltoTaskResult<T> doInBackground(ByteArrayFrame... params) {
		try {
			// A null reader is reported as a readable error instead of reaching the catch below as
			// a NullPointerException.
			if ( this.reader == null )
			{
				taskResult.setErrorResult(new ErrorResult("Reader is null"));
				return this.taskResult;
			}
			
			// Checked before connecting, so a task cancelled before it starts does no I/O.
			if ( this.isCancelled() )
			{
				taskResult.setResult(SaltoTaskResult.Result.CANCELLED);
				
				return this.taskResult;
			}
			
			if ( !this.reader.isConnected() )
			{
				// An IOException from connect is swallowed; the isConnected check below turns any
				// failed connect into a connection error.
				try
				{
					this.reader.connect();
				}
				catch ( IOException e ){}
			}
			
			if ( !this.reader.isConnected() )
			{
				taskResult.setErrorResult(new ErrorResult("Connection error!"));
				return this.taskResult;
			}
			
			// Checked again because connecting can take time, and cancel may be called meanwhile.
			if ( this.isCancelled() )
			{
				taskResult.setResult(SaltoTaskResult.Result.CANCELLED);
				
				return this.taskResult;
			}
			
			// executeSync runs on the background thread here; an exception it throws is caught
			// below and the shared result becomes an error.
			return this.executeSync();

		} catch(Exception e) {
			
			// setErrorResult also switches the status to ERROROCCURRED; e.getMessage() can be
			// null.
			this.taskResult.setErrorResult(new ErrorResult(e.getMessage()));
			
			return this.taskResult;
		}
	}

	@Override
	protected void onPostExecute(SaltoTaskResult<T> result) {
		this.onFinished(result);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute for a cancelled task, so onFinished is not
		// invoked; the token and the shared result are both marked cancelled.
		this.cancelToken.cancel();
		taskResult.setResult(SaltoTaskResult.Result.CANCELLED);
		
		super.onCancelled();
	}
	
	/**
	 * publishProgress hands the status to onProgressUpdate on the UI thread; this one-argument
	 * form sends an empty message.
	 */
	public void doProgress(int value) {
		publishProgress(new ProgressStatus(value));
	}
	
	public void doProgress(int value, String message) {
		publishProgress(new ProgressStatus(value, message));
	}

	public Activity getActivity()
	{
		return activity;
	}
	
	/**
	 * Both shorter overloads forward to the three-argument version, defaulting the direction to
	 * NONE or the format to FRAME.
	 */
	protected void PrintDataToConsole(String data, DataFormat df)
	{
		this.PrintDataToConsole(data, df, DataDirection.NONE);
	}
	
	protected void PrintDataToConsole(String data, DataDirection direction)
	{
		this.PrintDataToConsole(data, DataFormat.FRAME, direction);
	}
	
	// Does nothing by default; subclasses may override to log traffic.
	protected void PrintDataToConsole(String data, DataFormat df, DataDirection direction)
	{
	}
	
}
