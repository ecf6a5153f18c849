/*
 * Reads a FileInputStream in exact-size chunks. It uses the stream's channel for position, length
 * and seeking, so the reader and the stream share one file position. Reads are capped at the end
 * of the file, and reading when already at the end throws. Closing the reader closes the stream
 * unless leaveOpen was given.
 */
package com.daldalia.capi.utils;

import java.io.FileInputStream;
import java.io.IOException;

public class BinaryFileReader implements AutoCloseable {

    private final boolean leaveOpen;
    private final FileInputStream inputStream;
    /**
     * Filled from the channel size on the first length call and kept afterwards, so growth of the
     * file after that call is not seen.
     */
    private Long _length;

    public BinaryFileReader(FileInputStream inputStream) {
        this(inputStream, false);
    }

    public BinaryFileReader(FileInputStream inputStream, boolean leaveOpen) {
        this.inputStream = inputStream;
        this.leaveOpen = leaveOpen;
    }

    /**
     * Returns min(count, bytes left); with length 10, position 8 and count 4 the result holds 2
     * bytes. The loop repeats reads because a single read may return fewer bytes than asked.
     */
    public byte[] readBytes(int count) throws IOException {
        if (isEOF()) {
            throw new IOException("FileInputStream is already at the end of the stream.");
        }

        long remaining = length() - position();
        int remainingCount = (int) remaining;
        int actualCount = Math.min(count, remainingCount);
        byte[] bytes = new byte[actualCount];

        int offset = 0;
        while (offset < actualCount) {
            int read = inputStream.read(bytes, offset, actualCount - offset);
            if (read == -1) {
                throw new IOException(String.format("Reached the end of the file before expected. Remaining bytes %d, count to read %d, actual count to read %d, bytes read %d.", remaining, count, actualCount, offset));
            }
            offset += read;
        }

        return bytes;
    }

    /**
     * Returns everything from the current position up to the cached length in one array, leaving
     * the reader at the end.
     */
    public byte[] readRemainingBytes() throws IOException {
        if (isEOF()) {
            throw new IOException("FileInputStream is already at the end of the stream.");
        }

        long remaining = length() - position();
        int remainingCount = (int) remaining;
        byte[] bytes = new byte[remainingCount];

        int offset = 0;
        while (offset < remainingCount) {
            int read = inputStream.read(bytes, offset, remainingCount - offset);
            if (read == -1) {
                throw new IOException(String.format("Reached the end of the file before expected. Remaining bytes %d, amount of bytes read %d.", remainingCount, offset));
            }
            offset += read;
        }

        return bytes;
    }

    public void seek(long position) throws IOException {
        inputStream.getChannel().position(position);
    }

    public long position() throws IOException {
        return inputStream.getChannel().position();
    }

    public long length() throws IOException {
        if (_length == null) {
            _length = inputStream.getChannel().size();
        }
        return _length;
    }

    public boolean isEOF() throws IOException {
        return position() == length();
    }

    @Override
    public void close() throws IOException {
        if (!leaveOpen) {
            inputStream.close();
        }
    }
}
