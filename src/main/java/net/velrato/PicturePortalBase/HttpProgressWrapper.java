/*
 * Wraps an HttpEntity so that, as it writes itself to an output stream, the byte count is tracked
 * and a percentage is reported to a listener. writeTo inserts a ProgressFilterOutputStream unless
 * the stream is already one, and each write through that stream reports progress against the
 * entity's content length.
 */
package net.velrato.PicturePortalBase;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class HttpProgressWrapper extends HttpEntityWrapper
	{
	static class ProgressFilterOutputStream extends FilterOutputStream
		{
		private long transferred_bytes;
		private long total_bytes;
		private final ProgressListener progress_listener;
		
		ProgressFilterOutputStream(final OutputStream out, final ProgressListener listener, final long byte_count)
			{
			super(out);
			progress_listener = listener;
			transferred_bytes = 0;
			total_bytes = byte_count;
			}
		
		@Override
		public void write(final byte[] buffer, final int offset, final int size) throws IOException
			{
			// Forwards the whole chunk in one call instead of FilterOutputStream's default
			// byte-by-byte copy, and reports progress once per chunk.
			out.write(buffer, offset, size);
			transferred_bytes += size;
			// Called on whichever thread writes the entity.
			progress_listener.progress(getCurrentProgress());
			}
		
		@Override
		public void write(final int oneByte) throws IOException
			{
			out.write(oneByte);
			transferred_bytes += 1;
			progress_listener.progress(getCurrentProgress());
			}
		
		/**
		 * E.g. 512 of 2048 bytes gives 25.0.
		 */
		private float getCurrentProgress()
			{
			// An unknown (-1) or zero length gives no percentage, so 0 is reported.
			return total_bytes > 0 ? (((float) transferred_bytes / (float) total_bytes) * 100) : 0;
			}
		}
	
	private final ProgressListener progress_listener;
	
	public interface ProgressListener
		{
		void progress(float progress);
		}

	public HttpProgressWrapper(final HttpEntity entity, final ProgressListener listener)
		{
		super(entity);
		progress_listener = listener;
		}

	@Override
	public void writeTo(final OutputStream out) throws IOException
		{
		// A stream that is already wrapped is reused, so bytes are not counted twice.
		wrappedEntity.writeTo( !(out instanceof ProgressFilterOutputStream)
			? new ProgressFilterOutputStream(out, progress_listener, getContentLength())
      			: out );
		}
	}
