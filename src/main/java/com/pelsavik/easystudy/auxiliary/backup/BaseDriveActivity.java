/*
 * Base activity that gets a Google account with both Drive scopes and builds a Drive client for
 * its subclasses. On each start, when Play services are available, signIn reuses the last
 * signed-in account if it already holds both scopes, and otherwise launches the sign-in screen.
 * Either path ends in initDriveService, which builds the client and calls the subclass's
 * onDriveReady. onActivityResult handles the sign-in result and the result of an authorization
 * resolution a subclass started, running onDriveReady again when awaitingAuthorization is set.
 * Sign-in or authorization failure shows a toast and closes the screen after a delay.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseDriveActivity extends AppCompatActivity {

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult. A subclass
   * starts resolutions with REQUEST_CODE_RESOLUTION.
   */
  protected static final int REQUEST_CODE_SIGN_IN = 0;
  protected static final int REQUEST_CODE_RESOLUTION = 1;

  protected GoogleSignInClient signInClient;
  /**
   * A subclass sets this before starting a resolution. If it is true, a successful resolution
   * clears it and calls onDriveReady again.
   */
  protected boolean awaitingAuthorization;
  protected GoogleSignInAccount account;
  /**
   * Null until initDriveService runs. getDriveService returns it as it is.
   */
  protected DriveBackupClient driveService;

  // region Parents' Methods
  protected abstract void onDriveReady();

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Without Play services this start neither signs in nor reaches onDriveReady.
    if (!AppUtils.checkGooglePlayServices(this)) {
      return;
    }

    // Runs on every start, so coming back to the screen rebuilds the client and calls onDriveReady
    // again.
    signIn();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_CODE_SIGN_IN:
        if (resultCode == RESULT_OK && data != null) {
          Task<GoogleSignInAccount> getAccountTask =
              GoogleSignIn.getSignedInAccountFromIntent(data);

          // Both listeners are bound to the activity, so they are dropped if it stops before the
          // task finishes.
          getAccountTask.addOnSuccessListener(this, googleSignInAccount -> {
            initDriveService(googleSignInAccount);
          });

          getAccountTask.addOnFailureListener(this, exception -> {
            Log.e("BaseDriveActivity", "Sign-in failed. getAccountTask", exception);
            AppUtils.showToast(this, getString(R.string.google_login_failed));
            finishLater();
          });

        } else {
          Log.e("BaseDriveActivity", "Sign-in failed. Result cancelled.");
          AppUtils.showToast(this, getString(R.string.google_login_failed));
          finishLater();
        }
        break;

      case REQUEST_CODE_RESOLUTION:
        if (resultCode == RESULT_OK) {
          AppUtils.showToast(this,
              getString(R.string.google_authorization_success));
          if (awaitingAuthorization) {
            awaitingAuthorization = false;
            //if everything is authorized then call the task again
            onDriveReady();
          }
        } else {
          AppUtils.showToast(this, getString(R.string.google_authorization_failed));
          finishLater();
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }
  // endregion

  // region My methods
  public void signIn() {
    Scope driveFileScope = new Scope("https://www.googleapis.com/auth/drive.file");
    Scope driveAppDataScope = new Scope("https://www.googleapis.com/auth/drive.appdata");

    //check if we already have valid account access
    account = GoogleSignIn.getLastSignedInAccount(this);

    // Both scopes must be granted. An account holding only one of them goes through the sign-in
    // screen again.
    if (account == null || !account.getGrantedScopes()
        .containsAll(Arrays.asList(driveFileScope, driveAppDataScope))) {

      GoogleSignInOptions.Builder optionsBuilder =
          new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
      optionsBuilder.requestScopes(driveFileScope, driveAppDataScope);
      optionsBuilder.c();
      optionsBuilder.b();
      optionsBuilder.d(getString(R.string.drive_client_id));
      GoogleSignInOptions options = optionsBuilder.build();

      signInClient = GoogleSignIn.getClient(this, options);
      startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    } else {
      initDriveService(account);
    }
  }

  public void finishLater() {
    // Posts finish 1200 ms later on the calling thread's looper. A Handler built with no arguments
    // needs a thread that has one, such as the main thread.
    new Handler().postDelayed(this::finish, 1200);
  }

  protected DriveBackupClient getDriveService() {
    return driveService;
  }

  private void initDriveService(final GoogleSignInAccount googleSignInAccount) {
    ArrayList<String> scopes = new ArrayList<>(Arrays.asList("https://www.googleapis.com/auth/drive.file",
        "https://www.googleapis.com/auth/drive.appdata"));
    this.account = googleSignInAccount;
    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
        scopes);
    // The credential asks for the same two scopes that signIn checks, tied to the account's
    // Android account.
    credential.setSelectedAccount(account.getAccount());
    Drive googleDriveService = new Drive.Builder(
        AndroidHttp.newCompatibleTransport(),
        new GsonFactory(),
        credential)
        .setApplicationName(getString(R.string.app_name))
        .build();
    this.driveService = new DriveBackupClient(googleDriveService);
    // Runs synchronously after driveService is set, so onDriveReady can use getDriveService right
    // away.
    onDriveReady();
  }
  // endregion
}
