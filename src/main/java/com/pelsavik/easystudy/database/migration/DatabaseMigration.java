/*
 * Upgrades the stored Realm schema one version at a time, starting from the version the database
 * was written with. Each block runs only when oldVersion equals its starting version and ends by
 * incrementing oldVersion. A database at version 5 therefore runs the v6, v7, v8 and v9 steps in
 * that order. A final check throws if the chain ends below newVersion.
 */
package com.pelsavik.easystudy.database.migration;

import com.pelsavik.easystudy.auxiliary.util.DateUtils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;
import java.util.Locale;

public class DatabaseMigration implements RealmMigration {

    /**
     * Migration code for updated versions of the database scheme
     * @param realm Realm in use
     * @param oldVersion Old database version
     * @param newVersion New database version
     */
    @Override

    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            schema.get("StudySessionModel").addField("isReview", boolean.class);
            oldVersion++;
        }
        if (oldVersion == 1) {
            // Migrating to v2
            schema.create("TopicsModel")
                    .addField("id", String.class)
                    .addField("name", String.class)
                    .addField("revisionNumber", int.class)
                    .addField("date", Date.class)
                    .addField("studyDate", Date.class)
                    .addField("done", boolean.class)
                    .addField("sessionId", String.class)
                    .addField("subjectId", String.class)
                    .addField("groupId", String.class)
                    .addPrimaryKey("id");
            schema.get("UserSettings").addField("reviewCycle", int.class);
            oldVersion++;
        }
        if (oldVersion == 2) {
            // Migrating to v3
            RealmObjectSchema activityModelSchema = schema.get("ActivityModel");
            // Before v3 the date was a string, and a field cannot change type in place. So a
            // temporary Date field is added, transform fills it for every object, and only then is
            // the string field removed and the temporary one renamed to date. Removing date before
            // the transform would lose the stored values.
            activityModelSchema.addField("date_tmp", Date.class);
            activityModelSchema.addField("subjectId", String.class);
            activityModelSchema.addField("parentId", String.class);

            activityModelSchema.transform(obj -> {
                String date_str = obj.getString("date");
                Date date = DateUtils.parseDate(date_str);
                obj.setDate("date_tmp", date);

                // subjectId is copied from the linked session, so activities without a session
                // keep subjectId unset.
                DynamicRealmObject session = obj.getObject("session");
                if (session != null) {
                    String subjectId = session.getString("subjectId");
                    obj.set("subjectId", subjectId);
                }

            });

            activityModelSchema.removeField("date");
            activityModelSchema.renameField("date_tmp", "date");

            oldVersion++;
        }
        if (oldVersion == 3) {

            // Migrating to v4
            schema.create("GoalModel")
                    .addField("id", String.class)
                    .addField("subjectId", String.class)
                    .addField("type", int.class)
                    .addField("isArchived", boolean.class)
                    .addField("isCompleted", boolean.class)
                    .addField("initialDate", Date.class)
                    .addField("completedDate", Date.class)
                    .addField("goalTotalTime", int.class)
                    .addField("periodicity", int.class)
                    .addField("goalName", String.class)
                    .addField("deadline", Date.class)
                    .addPrimaryKey("id");

            oldVersion++;
        }

        if (oldVersion == 4) {

            // Migrating to v5
            schema.create("VacationsModel")
                    .addField("id", String.class)
                    .addField("initialDate", Date.class)
                    .addField("finalDate", Date.class)
                    .addField("isActive", boolean.class)
                    .addPrimaryKey("id");

            oldVersion++;
        }

        if (oldVersion == 5) {

            // Migrating to v6
            RealmObjectSchema subjectModelSchema = schema.get("SubjectModel");
            subjectModelSchema.addField("isArchived", boolean.class);
            subjectModelSchema.addField("archivedDate", Date.class);

            oldVersion++;
        }

        if (oldVersion == 6) {

            // Migrating to v7
            RealmObjectSchema activityModelSchema = schema.get("ActivityModel");

            activityModelSchema.addField("alertTime", Date.class);
            // Removing duration discards its stored values for every activity.
            activityModelSchema.removeField("duration");

            oldVersion++;
        }

        if (oldVersion == 7) {
            // Migrating to v8

            // Define important schemas
            RealmObjectSchema topicsModelSchema = schema.get("TopicsModel");
            RealmObjectSchema activityModelSchema = schema.get("ActivityModel");

            // Rename TopicsModel to ReviewTopicModel
            topicsModelSchema.setClassName("ReviewTopicModel");

            // New model for subject topics
            schema.create("SubjectTopicModel")
                    .addField("id", String.class)
                    .addField("activityId", String.class)
                    .addField("sessionId", String.class)
                    .addField("subjectId", String.class)
                    .addField("name", String.class)
                    .addPrimaryKey("id");

            // Get a reference to the subject topic schema so it can be added to its respective schemas
            RealmObjectSchema subjectTopicSchema = schema.get("SubjectTopicModel");
            // Both the link field here and the list field below need the schema created just
            // above, so these lines must come after schema.create.
            activityModelSchema.addRealmObjectField("subjectTopic", subjectTopicSchema);
            // orderPos is indexed, which speeds up queries on that field.
            activityModelSchema.addField("orderPos", int.class).addIndex("orderPos");

            // Add the list of subject topics to subjects
            RealmObjectSchema subjectModelSchema = schema.get("SubjectModel");
            subjectModelSchema.addRealmListField("subjectTopics", subjectTopicSchema);

            oldVersion++;
        }

        if (oldVersion == 8) {
            // Migrating to v9

            RealmObjectSchema userSettingsSchema = schema.get("UserSettings");
            // customReviews holds a list of plain integers rather than links to other objects.
            userSettingsSchema.addRealmListField("customReviews", Integer.class);

            oldVersion++;
        }

        // The steps never look at newVersion, so every step from oldVersion upward runs and this
        // check only catches a newVersion beyond the last step. For example, oldVersion 0 with
        // newVersion 10 runs every step up to 9 and then throws with the message from v9 to v10.
        if (oldVersion < newVersion) {
            throw new IllegalStateException(
                    String.format(Locale.getDefault(), "Migration missing from v%d to v%d", oldVersion, newVersion));
        }
    }
}
