/*
 * Reads binary data from an HTTP connection's input stream and releases both the stream and the
 * connection on close. ReadInt64 reads an eight-byte non-negative length.
 * BufferedReadSectionToFile copies exactly that many bytes into a file. BufferedReadToFile copies
 * whatever remains into a file at a given offset. Every read takes from the same shared stream, so
 * each call continues where the previous one stopped.
 */
package com.daldalia.capi.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NetworkStream implements AutoCloseable {

    private static final int defaultBufferLength = 4096;
    private static final int int64ByteCount = 8;

    private final HttpURLConnection connection;
    private final InputStream stream;

    public NetworkStream(final HttpURLConnection connection, final InputStream stream) {
        this.connection = connection;
        this.stream = stream;
    }

    /**
     * Loops until all eight bytes arrive because one read may return fewer; for bytes 01 00 00 00
     * 00 00 00 00 the result is 1 in little-endian and 72057594037927936 in big-endian order.
     */
    public long ReadInt64(final boolean littleEndian) throws IOException {
        final byte[] bytes = new byte[int64ByteCount];
        var bytesRead = 0;
        while (bytesRead < bytes.length) {
            var count = this.stream.read(bytes, bytesRead, int64ByteCount - bytesRead);
            if (count == -1) {
                throw new StreamCorruptedException("Reached the end of the stream before 8 bytes were read.");
            } else {
                bytesRead += count;
            }
        }
        final var wrapped = ByteBuffer.wrap(bytes);
        if (littleEndian) {
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            wrapped.order(ByteOrder.BIG_ENDIAN);
        }

        var size = wrapped.getLong();
        // A negative value is rejected, so callers only ever receive a length of zero or more.
        if (size < 0) {
            throw new StreamCorruptedException(String.format("An invalid size was read from the stream. Size was %d.", size));
        }

        return size;
    }

    /**
     * Creates or truncates the file and writes it in chunks of at most 4096 bytes, so a length of
     * 10000 gives chunks of 4096, 4096 and 1808; a length of zero leaves the file empty.
     */
    public void BufferedReadSectionToFile(final long length, final String outputPath) throws IOException {
        try (final var output = new FileOutputStream(outputPath)) {
            long totalBytesRead = 0;
            while (totalBytesRead < length) {
                var bufferLength = (int) Math.min(length - totalBytesRead, defaultBufferLength);
                final var buffer = new byte[bufferLength];
                var totalRead = 0;
                // Keeps reading until the chunk is full, since a short read is not the end of the
                // stream.
                while (totalRead < buffer.length) {
                    var count = this.stream.read(buffer, totalRead, buffer.length - totalRead);
                    if (count == -1) {
                        throw new StreamCorruptedException("Reached the end of the stream before " + length + " bytes were read.");
                    }
                    totalRead += count;
                }
                output.write(buffer, 0, bufferLength);
                totalBytesRead += totalRead;
            }
        }
    }

    /**
     * Writes from readOffset until the stream ends, overwriting bytes there and keeping earlier
     * bytes; "rwd" mode pushes each write to storage synchronously.
     */
    public void BufferedReadToFile(final String outputPath, long readOffset) throws IOException {
        final var outputFile = new File(outputPath);
        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }
        try (final var output = new RandomAccessFile(outputPath, "rwd")) {
            output.seek(readOffset);
            final var buffer = new byte[defaultBufferLength];
            while (true) {
                var totalRead = this.stream.read(buffer);
                if (totalRead == -1) {
                    break;
                }
                output.write(buffer, 0, totalRead);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Either field may be null; the stream is closed before the connection is disconnected.
        if (this.stream != null) {
            this.stream.close();
        }
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }
}
