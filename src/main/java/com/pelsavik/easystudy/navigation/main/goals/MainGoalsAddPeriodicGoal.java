/*
 * Lets the user create or edit a periodic study goal: a number of hours to reach for one subject,
 * or for all subjects, over a 7, 15 or 30 day period that starts on a chosen date. onCreate loads
 * the goal to edit when a goalId extra is given. initViews then builds the subject, periodicity,
 * hours and date pickers, and their listeners write the chosen values into shared fields. saveGoal
 * reads those fields and checks them. It may offer to archive an unarchived goal that has the same
 * subject and periodicity. It then writes the goal in an async Realm transaction and finishes with
 * RESULT_OK. Editing also offers archiving, which finishes with RESULT_ARCHIVED.
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressDialog;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainGoalsAddPeriodicGoal extends AppCompatActivity {
	private View goalsLayout;
	private TextView subjectText;
	private EditText hoursInput;
	private TextView periodicityText;
	private TextView dateText;
	/**
	 * Start date of the goal. setDate clears its time of day to midnight, and in edit mode
	 * fillFields replaces it with the stored goal's date.
	 */
	private Calendar initialDate;
	private List<SubjectModel> subjects;
	private ArrayAdapter<SubjectModel> subjectAdapter;
	private ArrayAdapter<String> periodicityAdapter;
	private AlertDialog.Builder subjectDialogBuilder;
	private AlertDialog.Builder periodicityDialogBuilder;
	/**
	 * A value of -1 in totalHours, subjectIndex or periodicityIndex means nothing is chosen, and
	 * saving is blocked. A subjectIndex equal to subjects.size() selects the all-subjects entry
	 * appended at the end of the subject adapter. periodicityDays is derived from periodicityIndex
	 * by updatePeriodicityDays.
	 */
	private int totalHours, subjectIndex, periodicityIndex, periodicityDays;
	private Button archiveButton;
	/**
	 * Managed goal loaded in onCreate when a goalId extra is present, otherwise null. A non-null
	 * goal selects the edit title, the save menu and the archive button, and skips the duplicate
	 * check.
	 */
	private GoalModel goal;

	/**
	 * archivedExistingGoal is true only when the duplicate dialog calls back after archiving the
	 * clashing goal, so the duplicate check is not repeated.
	 */
	private void saveGoal(boolean archivedExistingGoal) {
		// Empty hours text, an unpicked subject or periodicity, cleared hours or a missing date
		// all show the same empty-fields alert, and nothing is written.
		if (TextUtils.isEmpty(hoursInput.getText()) ||
				subjectIndex == -1 ||
				periodicityIndex == -1 ||
				totalHours == -1 ||
				initialDate == null) {
			AppUtils.showTitledAlertDialog(this, getString(R.string.alert_warning), getString(R.string.error_general_fields_empty));
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.show();
			// Only new goals are checked. Example: adding a 15-day goal for a subject that already
			// has an unarchived 15-day goal opens the dialog and returns before any write.
			if (goal == null && !archivedExistingGoal && hasDuplicateGoal()) {
				showDuplicateGoalDialog();
				progressDialog.dismiss();
				return;
			}
			try (Realm realm = Realm.getDefaultInstance()) {
				// Recomputed from periodicityIndex so the value written matches the current
				// selection.
				updatePeriodicityDays();
				// The all-subjects choice is stored with ALL_SUBJECTS_ID as its subject id
				// instead of a real subject's id.
				if (subjectIndex == subjects.size()) {
					// The transaction body runs on a background thread, and Realm objects are tied
					// to the thread that loaded them. So in edit mode the goal is fetched again by
					// goalId inside the background Realm. New goals are inserted with copyToRealm.
					realm.executeTransactionAsync(bgRealm -> {
						if (!TextUtils.isEmpty(goalId)) {
							GoalModel goal = bgRealm.where(GoalModel.class).equalTo("id", goalId).findFirst();
							goal.setSubjectId(ALL_SUBJECTS_ID);
							goal.setGoalTotalTime(totalHours);
							goal.setPeriodicity(periodicityDays);
							goal.setInitialDate(initialDate.getTime());
							bgRealm.copyToRealmOrUpdate(goal);
						} else {
							bgRealm.copyToRealm(new GoalModel(ALL_SUBJECTS_ID, initialDate.getTime(), totalHours, periodicityDays));
						}
					}, () -> {
						if (!TextUtils.isEmpty(goalId)) {
							AnalyticsHelper.logEventWithParams("goal_update", "Goals", "a goal was updated", new String[]{"type", "objective and deadline"});
						} else {
							AnalyticsHelper.logEventWithParams("goal_add", "Goals", "a goal was added", new String[]{"type", "objective and deadline"});
						}
						setResult(RESULT_OK);
						finish();
					}, (error) -> Toast.makeText(this, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show());
				} else {
					// Same as the branch above, but it stores the selected subject's id, read from
					// the detached subjects list.
					realm.executeTransactionAsync(bgRealm -> {
						if (!TextUtils.isEmpty(goalId)) {
							GoalModel goal = bgRealm.where(GoalModel.class).equalTo("id", goalId).findFirst();
							goal.setSubjectId(subjects.get(subjectIndex).getId());
							goal.setGoalTotalTime(totalHours);
							goal.setPeriodicity(periodicityDays);
							goal.setInitialDate(initialDate.getTime());
							bgRealm.copyToRealmOrUpdate(goal);
						} else {
							String subjectId = subjects.get(subjectIndex).getId();
							bgRealm.copyToRealm(new GoalModel(subjectId, initialDate.getTime(), totalHours, periodicityDays));
						}
					}, () -> {
						if (!TextUtils.isEmpty(goalId)) {
							AnalyticsHelper.logEventWithParams("goal_update", "Goals", "a goal was updated", new String[]{"type", "objective and deadline"});
						} else {
							AnalyticsHelper.logEventWithParams("goal_add", "Goals", "a goal was added", new String[]{"type", "objective and deadline"});
						}
						setResult(RESULT_OK);
						finish();
					}, (error) -> Toast.makeText(this, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show());
				}
			} finally {
				// Runs as soon as the async transaction is queued, not when it completes, because
				// executeTransactionAsync returns immediately.
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Looks for an unarchived goal with the same subject id and periodicity. The first match is
	 * kept in existingGoal so the duplicate dialog can archive it.
	 */
	private boolean hasDuplicateGoal() {
		Realm realm = Realm.getDefaultInstance();
		// An index past the real subjects means the all-subjects entry.
		String subjectId = (subjectIndex < subjects.size()) ? subjects.get(subjectIndex).getId() : ALL_SUBJECTS_ID;
		existingGoal = realm.where(GoalModel.class)
				.equalTo("subjectId", subjectId)
				.equalTo("periodicity", periodicityDays)
				.equalTo("isArchived", false)
				.findFirst();
		return existingGoal != null;
	}

	private void initViews() {
		// copyFromRealm detaches the active subjects, so the list and the adapter hold plain
		// objects that the background transaction can read.
		RealmList<SubjectModel> activeSubjects = StudyRealmQueries.getActiveSubjects();
		subjects = Realm.getDefaultInstance().copyFromRealm(activeSubjects);
		goalsLayout = findViewById(R.id.goals_add_goal_layout);
		subjectText = findViewById(R.id.goals_add_goal_periodic_select_subject);
		hoursInput = findViewById(R.id.goals_add_goal_periodic_select_goal);
		periodicityText = findViewById(R.id.goals_add_goal_periodic_select_periodicity);
		archiveButton = findViewById(R.id.goals_periodic_archive_objective);
		dateText = findViewById(R.id.goals_add_goal_periodic_select_date);
		// Must exist before setupDatePicker, whose setDate call writes into it.
		initialDate = Calendar.getInstance();
		setupSubjectPicker();
		setupPeriodicityPicker();
		setupHoursInput();
		setupDatePicker();
		// Runs last because it needs the dialog builders, adapters and choice listeners set up by
		// the calls above.
		fillFields();
	}

	private void fillFields() {
		if (goal != null) {
			hoursInput.setText(goal.getGoalTotalTimeString(this));
			periodicityText.setText(goal.getPeriodicityText(this));
			subjectText.setText(goal.getSubjectName(this));
			initialDate.setTime(goal.getInitialDate());
			dateText.setText(goal.getInitialDateTextMini());
			// A goal for all subjects points at the appended last entry instead.
			if (!goal.getSubjectId().equals(ALL_SUBJECTS_ID)) {
				// The selection stays unchanged when the goal's subject is not in the list
				int index = subjectIndex;
				for (int i = 0; i < subjects.size(); i++) {
					String id = subjects.get(i).getId();
					if (id.equals(goal.getSubjectId())) {
						index = i;
						break;
					}
				}
				subjectIndex = index;
			} else {
				subjectIndex = subjects.size();
			}

			// Reverse of updatePeriodicityDays: 7 days maps to index 0, 15 to index 1, and any
			// other value to index 2.
			switch (goal.getPeriodicity()) {
				case 7:
					periodicityIndex = 0;
					break;
				case 15:
					periodicityIndex = 1;
					break;
				default:
					periodicityIndex = 2;
					break;
			}
			// Archiving is offered only for an existing goal. When adding, the button is hidden.
			archiveButton.setOnClickListener(view -> showArchiveConfirmation());
		} else {
			archiveButton.setVisibility(View.GONE);
		}
		// With a known index the dialog opens with that row checked. With -1 it lists the items
		// with none checked.
		if (subjectIndex != -1) {
			subjectDialogBuilder.setSingleChoiceItems(subjectAdapter, subjectIndex, subjectChoiceListener);
		} else {
			subjectDialogBuilder.setAdapter(subjectAdapter, subjectChoiceListener);
		}
		if (periodicityIndex != -1) {
			periodicityDialogBuilder.setSingleChoiceItems(periodicityAdapter, periodicityIndex, periodicityChoiceListener);
		} else {
			periodicityDialogBuilder.setAdapter(periodicityAdapter, periodicityChoiceListener);
		}
	}

	/**
	 * Shows today's date until the user picks one. The picker opens on today and rejects days
	 * before DateUtils.getMinDateMillis.
	 */
	private void setupDatePicker() {
		final Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		setDate(year, month, day);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// The picked date replaces initialDate and is also kept in the year, month and day
				// fields.
				setDate(year, month, day);
				MainGoalsAddPeriodicGoal.this.day = day;
				MainGoalsAddPeriodicGoal.this.month = month;
				MainGoalsAddPeriodicGoal.this.year = year;
			}
		}, year, month, day);
		dialog.getDatePicker().setMinDate(DateUtils.getMinDateMillis(this));
		dateText.setOnClickListener(view -> dialog.show());
	}

	private void setupSubjectPicker() {
		// Starts unselected. fillFields may set it for an existing goal.
		subjectIndex = -1;
		subjectDialogBuilder = new AlertDialog.Builder(this);
		subjectDialogBuilder.setTitle(R.string.select_a_subject);
		subjectAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		subjectAdapter.addAll(subjects);
		// Appended after all real subjects, so its adapter position is subjects.size(), the value
		// that saveGoal and hasDuplicateGoal test for.
		SubjectModel subjectModel = new SubjectModel(ALL_SUBJECTS_ID);
		subjectModel.setName(getString(R.string.all_subjects));
		subjectAdapter.add(subjectModel);
		subjectText.setOnClickListener(v -> subjectDialogBuilder.show());
	}

	private void setupPeriodicityPicker() {
		// Defaults to the first option, 7 days, so a new goal has a periodicity without the dialog
		// being opened.
		periodicityIndex = INITIAL_SELECTION_VALUE;
		updatePeriodicityDays();
		periodicityText.setText(getString(R.string.seven_days));
		periodicityDialogBuilder = new AlertDialog.Builder(this);
		periodicityDialogBuilder.setTitle(R.string.select_an_option);
		periodicityAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		periodicityAdapter.add(getString(R.string.seven_days));
		periodicityAdapter.add(getString(R.string.fifteen_days));
		periodicityAdapter.add(getString(R.string.thirty_days));
		periodicityText.setOnClickListener(v -> periodicityDialogBuilder.show());
	}

	private void setupHoursInput() {
		// Stays -1 until a number is typed.
		totalHours = -1;
		hoursInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		hoursInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtils.hideKeyboard(MainGoalsAddPeriodicGoal.this);
					goalsLayout.requestFocus();
					return true;
				}
				return false;
			}
		});

		hoursInput.addTextChangedListener(new TextWatcher() {
			final String HOURS = " " + getString(R.string.hours);
			final String HOUR = " " + getString(R.string.hour);

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Detached while the text is rewritten below. Otherwise each setText would call
				// afterTextChanged again.
				hoursInput.removeTextChangedListener(this);
				// Text with no digits, such as only the unit label left after the number is
				// deleted, clears both the field and the hours.
				if (editable.toString().equals(HOURS) || editable.toString().equals(HOUR)
						|| editable.toString().replaceAll("[^\\d]", "").isEmpty()) {
					hoursInput.setText("");
					totalHours = -1;
				} else {
					String label = editable.toString();
					// Keeps only the digits and drops the unit label. Example: typing 5 into "12
					// hours", with the cursor before the label, gives "125 hours", which is read
					// as 125.
					String number = label.replaceAll("[^\\d.]", "");
					int hours = Integer.parseInt(number);
					// Clamps the value to 1..999, so 0 becomes 1 and 1500 becomes 999.
					if (hours <= 0) {
						hours = 1;
						number = "1";
					} else if (hours > 999) {
						hours = 999;
						number = "999";
					}
					// More than one hour gets the plural label and one hour gets the singular. The
					// cursor goes before the label so further digits extend the number. Example:
					// typing 3 shows "3 hours" with the cursor after the 3.
					if (editable.length() > 0 && !editable.toString().equals(HOURS) && hours > 1) {
						String text = number + HOURS;
						hoursInput.setText(text);
						hoursInput.setSelection(text.length() - HOURS.length());
					} else if (editable.length() > 0 && !editable.toString().equals(HOUR)) {
						String text = number + HOUR;
						hoursInput.setText(text);
						hoursInput.setSelection(text.length() - HOUR.length());
					}
					// The clamped value is the one saveGoal stores.
					totalHours = hours;
				}
				hoursInput.addTextChangedListener(this);
			}
		});
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		// onCreate loads goal before calling this, so the title matches edit or add.
		toolbar.setTitle(goal != null ? R.string.title_edit_goal : R.string.title_add_goal);
	}

	/**
	 * Sets the chosen day with the time cleared to 00:00:00.000 and shows it as
	 * day/month/two-digit year.
	 */
	private void setDate(int year, int month, int day) {
		initialDate.set(Calendar.YEAR, year);
		initialDate.set(Calendar.MONTH, month);
		initialDate.set(Calendar.DAY_OF_MONTH, day);
		initialDate.set(Calendar.HOUR_OF_DAY, 0);
		initialDate.set(Calendar.MINUTE, 0);
		initialDate.set(Calendar.SECOND, 0);
		initialDate.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
		dateText.setText(simpleDateFormat.format(initialDate.getTime()));
	}

	private void showArchiveConfirmation() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_archive_goal);
		builder.setMessage(R.string.dialog_archive_goal_description);
		builder.setPositiveButton(R.string.archive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				// goal is a managed Realm object, so its fields can only change inside a
				// transaction. The result is set and the screen finished from within the
				// transaction body.
				Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						goal.setArchived(true);
						goal.setCompletedDate(DateUtils.getToday());
						AnalyticsHelper.logEventWithParams("goal_archived", "Goals", "a goal was archived", new String[]{"type", "objective and deadline"});
						// RESULT_ARCHIVED lets the caller tell archiving apart from RESULT_OK.
						setResult(RESULT_ARCHIVED);
						finish();
					}
				});
			}
		});
		builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.lighter_red));
	}

	private void showDuplicateGoalDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_goal_already_exists);
		builder.setMessage(R.string.error_goal_already_exists_msg);
		builder.setPositiveButton(R.string.btn_goal_archieve_create_new, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						// Archives the clashing goal found by hasDuplicateGoal, with today as its
						// completion date. Saving then resumes with the duplicate check skipped.
						existingGoal.setArchived(true);
						existingGoal.setCompletedDate(DateUtils.getToday());
					}
				});
				existingGoal = null;
				saveGoal(true);

			}
		});
		builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.purple_blue));
	}

	private void updatePeriodicityDays() {
		// Index 0 gives 7 days and index 1 gives 15. Anything else, including -1, gives 30.
		periodicityDays = (periodicityIndex == 0) ? 7 : ((periodicityIndex == 1) ? 15 : 30);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
	}

	/**
	 * The goal must be loaded before setupToolbar, fillFields and the options menu read it. In
	 * edit mode goalId also selects the update branch of saveGoal.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_goals_add_periodic);
		String screenName;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String goalId = extras.getString("goalId");
			// Looked up by the id passed in the goalId extra. The year, month and day of its start
			// date are copied into the fields.
			goal = Realm.getDefaultInstance().where(GoalModel.class).equalTo("id", goalId).findFirst();
			this.goalId = goal.getId();
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(goal.getInitialDate());
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			editMode = true;
			screenName = "Goals - Edit Goal (Periodic)";
		} else {
			editMode = false;
			screenName = "Goals - Add Goal (Periodic)";
		}
		AnalyticsHelper.setCurrentScreen(this, screenName);
		setupToolbar();
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (goal != null) {
			getMenuInflater().inflate(R.menu.menu_save, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_add_text, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_save:
			case R.id.action_add:
				saveGoal(false);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.setCurrentScreen(this, editMode ? "Goals - Edit Goal (Periodic)" : "Goals - Add Goal (Periodic)");
	}

	/**
	 * Declared before year, month and day so it is initialized first. Those fields therefore start
	 * as today, and setupDatePicker and the date listener overwrite them later.
	 */
	private final Calendar calendar = Calendar.getInstance();

	int year = calendar.get(Calendar.YEAR);

	int month = calendar.get(Calendar.MONTH);

	int day = calendar.get(Calendar.DAY_OF_MONTH);

	private static final int INITIAL_SELECTION_VALUE = 0;

	private static final int RESULT_ARCHIVED = 998;

	// Subject id used for the "all subjects" option
	private static final String ALL_SUBJECTS_ID = "500";

	/**
	 * Id of the goal being edited, set only on onCreate's edit path. In saveGoal, an empty or null
	 * value means a new goal.
	 */
	private String goalId;

	private boolean editMode;

	/**
	 * Set by hasDuplicateGoal and cleared once the duplicate dialog has archived it.
	 */
	private GoalModel existingGoal;

	/**
	 * Stores the tapped position, which may be the all-subjects row, and shows that entry's name.
	 */
	DialogInterface.OnClickListener subjectChoiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			subjectIndex = which;
			String subjectName = subjectAdapter.getItem(which).getName();
			subjectText.setText(subjectName);
			dialog.dismiss();
		}
	};

	/**
	 * Stores the tapped position and recomputes periodicityDays right away, so hasDuplicateGoal
	 * sees the new period.
	 */
	DialogInterface.OnClickListener periodicityChoiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			periodicityIndex = which;
			String periodicityName = periodicityAdapter.getItem(which);
			periodicityText.setText(periodicityName);
			updatePeriodicityDays();
			dialog.dismiss();
		}
	};
}
