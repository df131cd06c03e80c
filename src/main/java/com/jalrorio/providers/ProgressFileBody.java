/*
 * Wraps a FileBody upload so each byte written goes through a counting stream that keeps a running
 * total, reports it to a TransferCallback and aborts the write when the callback reports
 * cancellation. The inner stream class is non-static, so it updates the outer object's counter and
 * callback directly.
 */
package com.jalrorio.providers;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

/**
 * <p>ProgressFileBody reports the bytes written to a {@link TransferCallback} so progress can be shown.
 */
public class ProgressFileBody extends FileBody {

		/**
		 * Volatile so getBytesTransferred on another thread reads the latest value; it is never
		 * reset, so it counts across all writeTo calls.
		 */
		volatile long mTransferred = 0;
		private TransferCallback callback;
		CountingOutputStream  m_out;
		
	
	public ProgressFileBody(File file, TransferCallback cb) {
		super(file);
		Log.d("WifiTransfer", "Start transfer of " + file.getName());
		callback = cb;
		m_out = null;
	}
	
	public ProgressFileBody(File file, String mime, TransferCallback cb) {
		super(file, mime);
		Log.d("WifiTransfer", "Start transfer of " + file.getName());
		callback = cb;
	}
	
	
	
	 /**
	  * The counting wrapper is created on the first call and again whenever a new stream is passed;
	  * the count keeps growing across calls.
	  */
	 @Override
     public void writeTo(OutputStream out) throws IOException {
		 // A new wrapper is made only for a different stream; the count lives in the outer object,
		 // so it survives the swap.
		 if (m_out == null || m_out.out != out)
			 m_out = new CountingOutputStream(out);
         super.writeTo(m_out);  
     }
	    	    
    public long getBytesTransferred() {
        return mTransferred;
    }
    
    
    
    public class CountingOutputStream extends OutputStream
    {
        OutputStream out; 
        
        public CountingOutputStream(OutputStream out) {
        	this.out = out;
        }

        @Override
        public void write(final int b) throws IOException {
            // Cancellation is checked before each write and throws an IOException with no message,
            // which ends super.writeTo.
            if (callback != null && callback.isCancelled()) {
               throw new IOException();
           }
            out.write (b);
            mTransferred++;
            // The callback is updated only when more than 1024 bytes have built up since its last
            // value; with 1000 reported, it hears of 2025 but not 2024. Its figure can therefore
            // trail the real count by up to 1024 bytes at the end.
            if (callback != null && mTransferred - callback.getBytesTransferred() > 1024)
                callback.setBytesTransferred(mTransferred); 
        }
        
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (callback != null && callback.isCancelled()) {
                Log.d("WifiTransfer", "Write2: cancelled");
                throw new IOException();
            }
            out.write(buffer, offset, length);
            mTransferred += length;
            if (callback != null && mTransferred - callback.getBytesTransferred() > 1024)
                callback.setBytesTransferred(mTransferred); 
        }

    	@Override
    	public void write(byte[] buffer) throws IOException {
            if (callback != null && callback.isCancelled()) {
                throw new IOException();
            }           
            out.write(buffer);
            
            mTransferred += buffer.length;
            if (callback != null && mTransferred - callback.getBytesTransferred() > 1024)
                callback.setBytesTransferred(mTransferred);            
    	}

        @Override
        public void flush() throws IOException {
            Log.d("WifiTransfer", "Flush");

            out.flush();
        }
       
    }


}
