/*
 * Runs SaltoAsyncTask subclasses against an in-memory tag reader under Robolectric. The tests
 * cover a normal run, a missing reader, a failed connection, and cancellation before and during
 * the run. The run helper starts the task and waits for its background work. It then drains the
 * main looper so that callbacks queued there have run before the asserts.
 */
package com.oblevex.commons.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.os.Looper;

import com.oblevex.commons.communications.ByteArrayFrame;
import com.oblevex.commons.communications.ITagReader;
import com.oblevex.commons.util.ByteUtils;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaltoAsyncTaskTest {

	/** A tag reader that answers each command with the command reversed. */
	static class Reader implements ITagReader {
		final boolean connects;
		boolean connected;

		Reader(boolean connects) {
			this.connects = connects;
		}

		/**
		 * Echoes the command reversed, so a run's result can be predicted from its frame: 0102A4
		 * gives A40201.
		 */
		public byte[] transceive(byte[] data) {
			byte[] answer = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				answer[i] = data[data.length - 1 - i];
			}
			return answer;
		}

		public void setTimeout(int timeout) {
		}

		public int getTimeout() {
			return 0;
		}

		public int getMaxTransceiveLength() {
			return 253;
		}

		public Tag getTag() {
			return null;
		}

		public void connect() throws IOException {
			// A reader built with connects false throws here, which the task reports as a
			// connection error.
			if (!connects) {
				throw new IOException("out of range");
			}
			connected = true;
		}

		public void close() {
			connected = false;
		}

		public void reconnect() {
		}

		public boolean isConnected() {
			return connected;
		}
	}

	/** Sends its frame to the tag and keeps the answer as hex. */
	static class Command extends SaltoAsyncTask<String> {
		SaltoTaskResult<String> finished;
		DataDirection logged;

		Command(ITagReader reader) {
			// The frame passed here is what executeSync reads back through the data field.
			super(reader, null, new ByteArrayFrame("0102A4"));
		}

		@Override
		public SaltoTaskResult<String> executeSync() {
			doProgress(50, "sending");
			// The two-argument call reaches the override below, which only records the direction,
			// so the test can check it without console output.
			PrintDataToConsole(data.getPayLoadAsHex(), DataDirection.OUTPUT);
			// getFrameData gives the bytes to send; the reversed answer is stored as hex in the
			// task's own taskResult.
			taskResult.setResultData(ByteUtils.byteArrayToHex(reader.transceive(data.getFrameData())));
			return taskResult;
		}

		@Override
		protected void PrintDataToConsole(String text, DataFormat df, DataDirection direction) {
			logged = direction;
		}

		@Override
		protected void onFinished(SaltoTaskResult<String> result) {
			// Records the result handed to onFinished, so tests can tell whether it was called and
			// with what.
			finished = result;
		}
	}

	private static SaltoTaskResult<String> run(Command command) throws Exception {
		command.execute();
		try {
			// Blocks until the background work ends. For a cancelled task get throws
			// CancellationException, which is ignored so that the task's result can still be read.
			command.get();
		} catch (java.util.concurrent.CancellationException ignored) {
		}
		// Drains work queued on the main thread, including the finishing callback, before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the task's own result object, not the value that get returned.
		return command.taskResult;
	}

	@Test
	public void runsTheCommandAgainstTheConnectedTag() throws Exception {
		Command command = new Command(new Reader(true));
		SaltoTaskResult<String> result = run(command);
		// onFinished received the very object the task holds.
		assertSame(result, command.finished);
		assertEquals(SaltoTaskResult.Result.CORRECT, result.getResultStatus());
		assertEquals("A40201", result.getResult());
		assertEquals(SaltoAsyncTask.DataDirection.OUTPUT, command.logged);
	}

	@Test
	public void failsWithoutAReaderOrAConnection() throws Exception {
		// A null reader ends the run with ERROROCCURRED and this message.
		SaltoTaskResult<String> noReader = run(new Command(null));
		assertEquals(SaltoTaskResult.Result.ERROROCCURRED, noReader.getResultStatus());
		assertEquals("Reader is null", noReader.getErrorResult().getErroMessage());
		assertTrue(noReader.IsErrorAssigned());

		// connect throws, so the run ends with a connection error and no result data.
		SaltoTaskResult<String> notConnected = run(new Command(new Reader(false)));
		assertEquals("Connection error!", notConnected.getErrorResult().getErroMessage());
		assertNull(notConnected.getResult());
	}

	@Test
	public void aCancelledTaskReportsCancelled() throws Exception {
		Command command = new Command(new Reader(true));
		// Cancelled before it starts, the task ends CANCELLED, marks its cancel token and never
		// calls onFinished.
		command.cancel(true);
		SaltoTaskResult<String> result = run(command);
		assertEquals(SaltoTaskResult.Result.CANCELLED, result.getResultStatus());
		assertTrue(command.cancelToken.isCancelled());
		assertNull(command.finished);
	}

	@Test
	public void executeSyncSeesACancelWhileItRuns() throws Exception {
		// A one-element array lets the anonymous subclass record a value that the test reads
		// afterwards, since captured locals must be effectively final.
		boolean[] seen = new boolean[1];
		run(new Command(new Reader(true)) {
			@Override
			public SaltoTaskResult<String> executeSync() {
				// cancel(false) asks the task to stop without interrupting it, and the token must
				// already report the cancellation within the same executeSync call.
				cancel(false);
				seen[0] = cancelToken.isCancelled();
				return taskResult;
			}
		});
		assertTrue(seen[0]);
	}
}
