package com.cymevia.sdk.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class StreamToStringConverter {

    protected static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Read a string from the stream.
     * 
     * @param in - The input stream to read from
     * @param task - The async task to query for isCanceled flag
     * @param mayBeAborted - True if we should check if the task is missing or canceled during the read.
     *            False if we should just continue the read without this check.
     * @return The string read from the stream, or null if the read was aborted or failed
     */
    public static String readStream(BufferedInputStream in, RequestAsyncTask task, boolean mayBeAborted) {
        String ret = null;
        ByteArrayOutputStream  out = null;
        try {
            byte[] b = new byte[IO_BUFFER_SIZE];
            // available() is only a sizing hint and may be zero; the buffer grows as needed.
            out = new ByteArrayOutputStream(in.available());

            int read = in.read(b);
            boolean isCanceled = false;
            // read() returns -1 at end of stream; a zero read would also stop the loop.
            while (read > 0) {
                // Checked before each write, so a cancel or missing task discards everything read
                // and yields null.
                if (mayBeAborted && (task == null || task.isCancelled())) {
                    isCanceled = true;
                    break;
                }

                out.write(b, 0, read);
                read = in.read(b);
            }
            
            if (!isCanceled) {
                // Decodes with the platform default charset, not the charset the server declared.
                ret = out.toString();
            }
        } catch (IOException e) {
            // read failure: null is returned
        } finally {
            // The input stream is always closed here, even though the caller opened it.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
        return ret;
    }
}
