/*
 * Gson model for one admin log entry, mapping snake_case JSON keys to fields, with a multi-line
 * text form.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

public class AdminLog {
    @SerializedName("time")
    public String Time;

    @SerializedName("message")
    public String Message;

    @SerializedName("system_error")
    public String SystemError;

    @SerializedName("form_input")
    public String FormInput;

    @SerializedName("ssi_version")
    public String SsiVersion;

    @SerializedName("error_number")
    public int ErrorNumber;

    /**
     * Builds one line per field, joined by the platform line separator; null strings print as null
     * and ErrorNumber prints as a decimal integer.
     */
    @Override
    public String toString() {
        String newLine = System.lineSeparator();
        return String.format("Time = %s", Time) + newLine +
               String.format("Message =  %s", Message) + newLine +
               String.format("SystemError = %s", SystemError) + newLine +
               String.format("FormInput = %s", FormInput) + newLine +
               String.format("SsiVersion = %s", SsiVersion) + newLine +
               String.format("ErrorNumber = %d", ErrorNumber);

    }
}
