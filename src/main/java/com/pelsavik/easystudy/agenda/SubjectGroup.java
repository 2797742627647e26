/*
 * Gson target for a named group of subjects; the SerializedName keys map the JSON field names onto
 * these fields, and the nested entries use a lowercase key.
 */
package com.pelsavik.easystudy.agenda;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SubjectGroup {

    @SerializedName("Nome")
    public String name;
    @SerializedName("Materias")
    public ArrayList<SubjectEntry> subjects;

    public String getName() {
        return name;
    }

    public ArrayList<SubjectEntry> getSubjects() {
        return subjects;
    }

    public static class SubjectEntry {

        @SerializedName("nome")
        public String name;

        public String getName() {
            return name;
        }
    }
}
