/*
 * Maps a flat list of rows onto agendas, where each agenda shows as one header row followed by its
 * study sessions. The constructor records the row where each header falls and the total row count.
 * getSectionIndex and addSession then turn a row position back into an agenda, and addSession
 * keeps the starts and the total in step with the inserted row.
 */
package com.pelsavik.easystudy.agenda;

import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import java.io.Serializable;
import java.util.List;

public class AgendaSections implements Serializable {

    private List<AgendaModel> agendas;
    private int[] sectionStarts;
    private int totalCount;

    public AgendaSections(List<AgendaModel> agendas) {
        this.agendas = agendas;
        this.sectionStarts = new int[agendas.size()];
        this.totalCount = 0;

        int idx = 0;
        for (AgendaModel ag : agendas) {
            int count = ag.getStudySessions().size();

            if (idx == 0) {
                sectionStarts[idx++] = 0;
            } else {
                // idx has already been incremented when the right side runs, so it reads the slot
                // being filled, which is still 0, and the start equals the rows counted so far:
                // agendas with 2 and 3 sessions give starts 0 and 3.
                sectionStarts[idx++] = totalCount + sectionStarts[idx - 1];
            }
            totalCount += count;
            // One extra row for the section header
            incrementCount();
        }
    }

    public void incrementCount() {
        totalCount++;
    }

    /**
     * The position is mapped to its agenda through getSectionIndex. One row is added to the count
     * for the new session, and the later sections start one row further down.
     */
    public void addSession(StudySessionModel session, int position) {
        int agPos = getSectionIndex(position) - 1;

        agendas.get(agPos).getStudySessions().add(session);

        for (int i = agPos + 1; i < sectionStarts.length; i++) sectionStarts[i]++;

        incrementCount();
    }

    public AgendaModel getAgenda(int position) {
        return agendas.get(position);
    }

    public List<AgendaModel> getAgendas() {
        return agendas;
    }

    public int getAgendaCount() {
        return agendas != null ? agendas.size() : 0;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Counts the header starts below position: with starts 0 and 3, position 4 gives 2 (agenda 1
     * in addSession), header position 3 gives 1 (agenda 0), and position 0 gives 0, which
     * addSession turns into -1.
     */
    public int getSectionIndex(int position) {
        int idx = 0;
        for (int index : sectionStarts) {
            if (position > index) idx++;
        }
        return idx;
    }

    public boolean isSectionStart(int position) {
        // Position 0 counts as a header even when there are no agendas.
        if (position == 0) return true;
        for (int index = 0; index < sectionStarts.length; index++) {
            if (position == sectionStarts[index]) return true;
        }
        return false;
    }
}
