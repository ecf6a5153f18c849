/*
 * Gson model of one survey's status, id, name, error text, project link and respondent counts,
 * with a comparator for ordering lists of surveys.
 */
package com.daldalia.capi.Models;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class SurveyInfo {
    @SerializedName("status")
    public String Status;

    @SerializedName("id")
    public String Id;

    @SerializedName("name")
    public String Name;

    @SerializedName("error_msg")
    public String ErrorMessage;

    @SerializedName("project_link")
    public String ProjectLink;

    @SerializedName("incompletes")
    public int Incompletes;

    @SerializedName("completes")
    public int Completes;

    @SerializedName("disqualified")
    public int Disqualifieds;

    @SerializedName("records_pending_upload")
    public int RecordsPendingUpload;

    /**
     * Orders by name ignoring case, then by id ignoring case when the names match. For example,
     * Beta and alpha sort alpha first, and Survey with id b2 against survey with id a1 sorts a1
     * first. Being static, it is not serialized by Gson.
     */
    public static transient Comparator<SurveyInfo> NameThenIdComparator = new Comparator<SurveyInfo>() {
        @Override
        public int compare(SurveyInfo surveyInfo1, SurveyInfo surveyInfo2) {
            return surveyInfo1.Name.equalsIgnoreCase(surveyInfo2.Name)
                    ? surveyInfo1.Id.compareToIgnoreCase(surveyInfo2.Id)
                    : surveyInfo1.Name.compareToIgnoreCase(surveyInfo2.Name);
        }
    };
}
