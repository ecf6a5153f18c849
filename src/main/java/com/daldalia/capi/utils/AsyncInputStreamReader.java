package com.daldalia.capi.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread that drains a stream into text, appending the platform line separator after every line,
 * including the last.
 */
public class AsyncInputStreamReader extends Thread {


    private StringBuilder stringBuilder;
    private final InputStream inputStream;


    public AsyncInputStreamReader(InputStream inputStream)
    {
        this.inputStream = inputStream;

        this.stringBuilder = new StringBuilder();
    }

    /**
     * Returns what was read so far. Until run has taken the instance lock this returns at once,
     * possibly empty, so join the thread first to get the whole stream.
     */
    public synchronized String GetResult()
    {
        return stringBuilder.toString();
    }

    @Override
    public synchronized void run()
    {
            try (InputStreamReader streamReader = new InputStreamReader(inputStream)) {
                try (BufferedReader bufRead = new BufferedReader(streamReader)) {
                    String inputLine;
                    while ((inputLine = bufRead.readLine()) != null)
                    {
                        stringBuilder.append(inputLine);
                        stringBuilder.append(System.lineSeparator());
                    }
                }
            } catch (IOException ex) {
                CapiTrace.WriteError(ex, "Stream could not be fully read.");
            }

    }
}
