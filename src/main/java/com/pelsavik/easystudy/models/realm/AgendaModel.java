/*
 * Realm object holding the study sessions for one date, under a generated id.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AgendaModel extends RealmObject {

	@PrimaryKey
	private String id;
	private Date date;
	private RealmList<StudySessionModel> sessions;

	public AgendaModel() {
		this.id = IdGenerator.generateId();
		sessions = new RealmList<>();
	}

	/**
	 * Stores the given list itself, replacing the empty list made on the line before. A null
	 * argument leaves sessions null, which getSubjectsCount reports as 0.
	 */
	public AgendaModel(RealmList<StudySessionModel> studySessions, Date todayDate) {
		sessions = new RealmList<>();
		sessions = studySessions;
		this.date = todayDate;
		this.id = IdGenerator.generateId();
	}

	public Date getDate() {
		return date;
	}

	public String getDateString() {
		// Formats as a two-digit day, two-digit month and four-digit year joined by dashes, in the
		// default locale; date must be non-null.
		return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
	}

	public String getId() {
		return id;
	}

	public RealmList<StudySessionModel> getStudySessions() {
		return sessions;
	}

	public int getSubjectsCount() {
		return sessions != null ? sessions.size() : 0;
	}

	public void setSessions(RealmList<StudySessionModel> sessions) {
		this.sessions = sessions;
	}
}
