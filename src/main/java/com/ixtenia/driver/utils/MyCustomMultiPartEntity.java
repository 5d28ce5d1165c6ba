/*
 * Extends a multipart request entity so that writing it reports upload progress as a percentage to
 * a RecoverySystem.ProgressListener. writeTo wraps the output stream in CountingOutputStream,
 * which adds up the bytes written and divides by the total size given to the constructor. That
 * total lives in a static field, so the most recently constructed entity sets the divisor for
 * every instance's counting stream.
 */
package com.ixtenia.driver.utils;

import android.os.RecoverySystem;
import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MyCustomMultiPartEntity extends MultipartEntity {
	private final RecoverySystem.ProgressListener listener;
	/**
	 * Must be nonzero before any write: a zero total makes the division in CountingOutputStream
	 * throw ArithmeticException.
	 */
	static private long totallength=0l;


	public MyCustomMultiPartEntity(final RecoverySystem.ProgressListener listener, long totalsize) {
		super();
		this.listener = listener;
		totallength =totalsize;
		Log.d("custom file len 0", String.valueOf(totallength));
	}

	public MyCustomMultiPartEntity(final HttpMultipartMode mode, final RecoverySystem.ProgressListener listener, long totalsize) {
		super(mode);
		this.listener = listener;
		totallength =totalsize;
		Log.d("custom file len", String.valueOf(totallength));
	}

	public MyCustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final RecoverySystem.ProgressListener listener, long totalsize) {
		super(mode, boundary, charset);
		this.listener = listener;
		totallength =totalsize;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// The wrapper is created on each writeTo call, so the byte count starts again at 0 if the
		// entity is written twice.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final RecoverySystem.ProgressListener listener;
		private long transferred;
	
		public CountingOutputStream(final OutputStream out, final RecoverySystem.ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			transferred += len;
			Log.d("transfrerd 3", String.valueOf(transferred));
			int onPro;
			// E.g. 5,000 of 20,000 bytes gives 5,000*100/20,000 = 25. The value goes past 100 if
			// more bytes are written than the given total.
			onPro=(int)(((transferred*100)/totallength));
			System.out.println(String.valueOf(onPro));
			this.listener.onProgress(onPro);
			out.write(b, off, len);

		}

		@Override
		public void write(int b) throws IOException {
			transferred++;
			// Single-byte writes also report progress, once for every byte.
			this.listener.onProgress((int)(((transferred*100)/totallength)));
			out.write(b);
		}

	}
}
