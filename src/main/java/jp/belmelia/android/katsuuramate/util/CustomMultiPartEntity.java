package jp.belmelia.android.katsuuramate.util;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A MultipartEntity that reports upload progress: while the body is written, the listener gets
 * the number of bytes written so far.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		/**
		 * @param num bytes of the body written so far
		 */
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			notifyListener();
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			notifyListener();
		}

		private void notifyListener() {
			if (listener != null) {
				listener.transferred(transferred);
			}
		}
	}
}
