/*
 * Copies bytes between streams and reads text from them, with the copy methods working through
 * buffers of Utils.BUFFER_SIZE bytes. readToString drains a stream into memory through the
 * four-argument copyTo, which closes the input and leaves the in-memory output for its own try
 * block to close. The two-argument copyTo closes both streams, while the length-bounded copyTo
 * closes neither.
 */
package com.daldalia.capi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Decodes with the platform default charset, and the input stream is closed on return even
     * when the copy fails.
     */
    public static String readToString(InputStream inputStream) throws IOException {

        String result;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            StreamUtils.copyTo(inputStream, out, false, true);

            byte[] bytes = out.toByteArray();
            result = new String(bytes);
        }

        return result;
    }

    public static void copyTo(InputStream input, OutputStream output, long length) throws IOException {

        byte[] buffer = new byte[Utils.BUFFER_SIZE];

        if (length < 0) {
            // Unbounded copy: a read or write error is thrown to the caller
            for (int read; (read = input.read(buffer, 0, buffer.length)) >= 0; ) {
                output.write(buffer, 0, read);
            }
        }
        else {
            // Each read asks for at most the bytes still owed, so 10000 requested with a 4096
            // buffer reads 4096, 4096, then 1808. A length of zero copies nothing, and an early
            // end of stream stops short.
            for (int read; length > 0 && (read = input.read(buffer, 0, length > buffer.length ? buffer.length : (int) length)) != -1; ) {
                length -= read;
                output.write(buffer, 0, read);
            }
        }
    }

    public static void copyTo(InputStream inputStream, OutputStream outputStream) throws IOException {
        copyTo(inputStream, outputStream, false, false);
    }

    public static void copyTo(InputStream inputStream, OutputStream outputStream, boolean leaveInputStreamOpen, boolean leaveOutputStreamOpen) throws IOException {

        byte[] byteArray = new byte[Utils.BUFFER_SIZE];

        try {
            int count = -1;
            // Stops on -1 at end of stream and also on any read that returns 0.
            while ((count = inputStream.read(byteArray)) > 0) {
                outputStream.write(byteArray, 0, count);
            }

        }
        finally {
            if (!leaveInputStreamOpen) {
                inputStream.close();
            }
            if (!leaveOutputStreamOpen) {
                outputStream.close();
            }
        }
    }

    public static String getTextLineFromStream(InputStream inputStream) throws IOException {

        StringBuilder line = new StringBuilder();
        int c;
        // Each byte becomes one char without charset decoding. The newline is consumed but not
        // kept, and trim drops a trailing carriage return.
        while ((c = inputStream.read()) != -1 && c != '\n') {
            line.append((char)c);
        }
        return line.toString().trim();
    }
}
