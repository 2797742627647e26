/*
 * Static helpers used across the app's screens. They show snackbars, toasts and dialogs, tint menu
 * items and drawables, and convert pixel sizes. They also check Play services, storage permissions
 * and network type, read device and app version names, format prices and pick random colors. The
 * toast from showToast and all three alert dialogs are posted to the main looper, so callers on
 * other threads can use them. Trial and access checks read their state through PreferencesHelper.
 */
package com.pelsavik.easystudy.auxiliary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.billing.BillingManager;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;

import io.realm.RealmList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class AppUtils {

  /**
   * Tag used for the billing error log line.
   */
  private static String appName = "Easy Study";

  /**
   * Both permissions are requested together, though only the write permission is checked before
   * asking.
   */
  private static String[] storagePermissions = {
          READ_EXTERNAL_STORAGE,
          WRITE_EXTERNAL_STORAGE
  };

  /**
   * Reads the stream to its end, also one that delivers data in parts; returns null on
   * IOException. Bytes are decoded with the platform default charset.
   */
  public static String readStream(InputStream stream) {
    try {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) content.write(buffer, 0, read);
      return new String(content.toByteArray());
    } catch (IOException ignored) {}
    return null;
  }

  /**
   * The snackbar has indefinite length, so it stays until its got-it action is tapped. It shows up
   * to five lines of white text so long messages are not cut short.
   */
  public static void showSnackbar(View view, int message) {
    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(R.string.got_it, actionView -> snackbar.dismiss());
    TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
    snackbarText.setTextColor(Color.WHITE);
    snackbarText.setMaxLines(5);
    snackbar.show();
  }

  /**
   * Posts through the context's main looper, so it can be called from a worker thread; the toast
   * appears once the main thread runs the posted task.
   */
  public static void showToast(Context context, String text) {
    new Handler(context.getMainLooper()).post(() ->
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    );
  }

  /**
   * With a null specificIndex every item is tinted; otherwise only that position is, and it must
   * be below menu.size().
   */
  public static void tintMenu(Activity activity, Menu menu, @Nullable Integer specificIndex) {
    if (specificIndex != null) {
      tintMenuItem(activity, menu.getItem(specificIndex));
    } else {
      for (int i = 0; i < menu.size(); i++) {
        tintMenuItem(activity, menu.getItem(i));
      }
    }
  }

  /**
   * Colors the title with one span covering its whole text. If there is an icon, it gets an SRC_IN
   * filter in purple_blue and is then set back on the item.
   */
  public static void tintMenuItem(Context context, MenuItem item) {
    int primaryColor = ContextCompat.getColor(context, R.color.purple_blue);
    // Menu item title
    Spannable string = new SpannableString(item.getTitle().toString());
    string.setSpan(new ForegroundColorSpan(primaryColor), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    item.setTitle(string);
    // Menu item icon
    Drawable icon = item.getIcon();
    if (icon != null) {
      tintDrawable(icon, primaryColor);
      item.setIcon(icon);
    }
  }

  /**
   * Uses the same index rule as tintMenu, but each item's color depends on its enabled state.
   */
  public static void tintMenuByState(Activity activity, Menu menu, @Nullable Integer specificIndex) {
    if (specificIndex != null) {
      tintMenuItemByState(activity, menu.getItem(specificIndex));
    } else {
      for (int i = 0; i < menu.size(); i++) {
        tintMenuItemByState(activity, menu.getItem(i));
      }
    }
  }

  public static void tintMenuItemByState(Context context, MenuItem item) {
    int primaryColor = ContextCompat.getColor(context, R.color.purple_blue);
    int secondaryColor = ContextCompat.getColor(context, R.color.gray_120);
    // Menu item title
    Spannable string = new SpannableString(item.getTitle().toString());
    // Enabled items get purple_blue and disabled ones gray_120. The color is fixed at call time,
    // so after an item's enabled state changes this has to run again to match.
    ForegroundColorSpan span = item.isEnabled()
            ? new ForegroundColorSpan(primaryColor)
            : new ForegroundColorSpan(secondaryColor);
    string.setSpan(span, 0, string.length(), 0);
    item.setTitle(string);
    // Menu item icon
    Drawable icon = item.getIcon();
    if (icon != null) {
      if (item.isEnabled()) {
        tintDrawable(icon, primaryColor);
      } else {
        tintDrawable(icon, secondaryColor);
      }
      item.setIcon(icon);
    }
  }

  /**
   * Divides by xdpi/160 rather than the display density, e.g. 300 px at an xdpi of 480 gives 300/3
   * = 100.
   */
  public static int pxToDp(Context context, int px) {
    float xDpi = context.getResources().getDisplayMetrics().xdpi;
    return Math.round(px / (xDpi / 160F));
  }

  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // The viewer starts only when some activity can handle the URI; otherwise nothing happens and
    // no error reaches the caller.
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(intent);
    }
  }

  /**
   * The OK button has no listener, so the default click behaviour just closes the dialog. Showing
   * is posted to the main looper and skipped when the activity is already finishing.
   */
  public static void showAlertDialog(Activity activity, String message) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    alert.setMessage(message);
    alert.setNeutralButton(R.string.ok, null);
    if (activity != null && !activity.isFinishing()) {
      new Handler(activity.getMainLooper()).post(() -> alert.create().show());
    }
  }

  /**
   * Same as showAlertDialog plus a title; the OK text is read from the activity's resources, and
   * its listener dismisses the dialog.
   */
  public static void showTitledAlertDialog(Activity activity, String title, String message) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    alert.setTitle(title);
    alert.setMessage(message);
    String okText = activity.getString(R.string.ok);
    alert.setNeutralButton(okText, (dialog, whichButton) -> dialog.dismiss());
    if (!activity.isFinishing()) {
      new Handler(activity.getMainLooper()).post(() -> alert.create().show());
    }
  }

  /**
   * The dialog is not cancelable, so back or an outside tap cannot close it. The only way out is
   * OK, which dismisses the dialog and finishes the activity.
   */
  public static void showFinishingAlertDialog(Activity activity, String message) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    alert.setMessage(message);
    alert.setNeutralButton(R.string.ok, (dialog, whichButton) -> {
      dialog.dismiss();
      activity.finish();
    });
    alert.setCancelable(false);
    if (activity != null && !activity.isFinishing()) {
      new Handler(activity.getMainLooper()).post(() -> alert.create().show());
    }
  }

  public static void tintDrawable(Drawable drawable, int color) {
    // SRC_IN keeps the drawable's alpha shape and replaces its colors with the given one; the
    // drawable passed in is changed itself.
    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
  }

  /**
   * Null or empty input gives an empty string. Only the first character is upper-cased, e.g. "abc
   * x" becomes "Abc x", and the rest is left as it is.
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * With a stored billing date, BillingManager connects once DateUtils.daysSince reports at least
   * two days. A date three days back gives 3 and connects; one day back gives 1 and does nothing.
   * Without a stored date, resetBillingDate is called instead and nothing connects.
   */
  public static void checkTrialExpiry(Activity activity) {
    Date date = PreferencesHelper.getBillingDateAsDate(activity);
    if (date != null) {
      long diff = DateUtils.daysSince(date);
      if (diff >= 2) BillingManager.connect(activity);
    } else {
      PreferencesHelper.resetBillingDate(activity);
    }
  }

  /**
   * Access depends only on the premium flag kept by PreferencesHelper.
   */
  public static boolean isAccessGranted(Context context) {
    return PreferencesHelper.isPremium(context);
  }

  /**
   * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
   * library's error dialog with request code 4 and leaves the activity open. Any other problem
   * shows a toast and finishes the activity. Both failure paths return false.
   */
  public static boolean checkGooglePlayServices(Activity activity) {
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    int resultCode = api.isGooglePlayServicesAvailable(activity);
    boolean connected = resultCode == ConnectionResult.SUCCESS;
    if (!connected) {
      if (api.isUserResolvableError(resultCode)) {
        api.getErrorDialog(activity, resultCode, 4).show();
      } else {
        Toast.makeText(activity, R.string.common_google_play_services_unsupported_text, Toast.LENGTH_LONG).show();
        activity.finish();
      }
      return false;
    }
    return true;
  }

  /**
   * Only write access is checked, but both storage permissions are asked for with request code 1.
   * False means the answer arrives later in the activity's permission callback; true means access
   * was already granted.
   */
  public static boolean requestStoragePermission(Activity activity) {
    int permission = ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, storagePermissions, 1);
      return false;
    }
    return true;
  }

  /**
   * Works like requestStoragePermission, but the request goes through the fragment, so the result
   * reaches the fragment's permission callback with request code 1.
   */
  public static boolean requestStoragePermissionFromFragment(Context context, Fragment fragment) {
    int permission = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      fragment.requestPermissions(storagePermissions, 1);
      return false;
    }
    return true;
  }

  /**
   * Logs with the app name as tag, then shows the localized billing error text joined to the
   * message by ": " in a dialog.
   */
  public static void logBillingError(Activity activity, String message) {
    Log.e(appName, "**** TrivialDrive Error: " + message);
    showAlertDialog(activity, activity.getString(R.string.billing_error) + ": " + message);
  }

  /********* DEVICE *********/

  public static int dpToPx(Context context, int dp) {
    // Inverse of pxToDp with the same xdpi/160 factor, e.g. 10 dp at an xdpi of 480 gives 30 px.
    float xDpi = context.getResources().getDisplayMetrics().xdpi;
    return Math.round(dp * (xDpi / 160F));
  }

  private static int getSdkVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }

  public static String getAndroidRelease() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Prefixes "v" to the package's versionName, e.g. "1.4" becomes "v1.4". If the package can't be
   * found, the stack trace is printed and just "v" is returned.
   */
  public static String getAppVersion(Context context) {
    String version = "v";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version += pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // The prefix check is case-sensitive. A model that already begins with the manufacturer is
    // used alone, so the maker isn't repeated. For example, maker "abc" with model "abc 5" gives
    // "Abc 5", and with model "Z5" gives "Abc Z5".
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Keeps the subjects' order; an empty list gives an empty list.
   */
  public static List<String> subjectNames(RealmList<SubjectModel> subjects) {
    List<String> names = new ArrayList<>();
    for (SubjectModel subject : subjects) {
      names.add(subject.getName());
    }
    return names;
  }

  /**
   * Brazilian Portuguese uses one string for every number. Otherwise only exactly 1, 2 and 3 get
   * their own strings, so 4, 11 or 21 all take the default one. The number itself is not inserted
   * into the returned text.
   */
  public static String getOrdinal(Context context, int cardinal) {
    int code;
    if (isBrazilianPortuguese()) {
      code = R.string.br_ordinal;
    } else {
      switch(cardinal) {
        case 1: code = R.string.en_first_ordinal; break;
        case 2: code = R.string.en_second_ordinal; break;
        case 3: code = R.string.en_third_ordinal; break;
        default: code = R.string.en_default_ordinal; break;
      }
    }
    return context.getString(code);
  }

  public static Intent paymentIntent(Context context) {
    return new Intent(context, PaymentActivity.class);
  }

  public static String formatPrice(com.android.billingclient.api.k details, int line) {
    String priceString = details.a();
    // Keeps what comes before the first digit that follows a non-digit, e.g. "R$12.90" gives "R$".
    // A string with no such spot is kept whole.
    String currencySymbol = priceString.split("(?<=\\D)(?=\\d)", 2)[0];

    double price = details.b() / 1E06 / line;
    DecimalFormat decimalFormat = new DecimalFormat(".00");
    decimalFormat.setRoundingMode(RoundingMode.DOWN);

    return currencySymbol + decimalFormat.format(price);
  }

  public static ColorModel randomColor(Context context) {
    ArrayList<ColorModel> colors = StudyPlanHelper.getAvailableColors(context);
    int min = 0;
    int max = colors.size() - 1;
    // min + nextInt(max - min + 1) equals nextInt(size), so every index from 0 to size-1 is
    // equally likely. An empty color list makes nextInt(0) throw.
    int index = min + new Random().nextInt((max - min) + 1);
    return colors.get(index);
  }

  public static ColorModel randomSubjectColor(Context context, RealmList<SubjectModel> subjects) {
    ArrayList<ColorModel> colors = StudyPlanHelper.getAvailableColorsFor(context, subjects);
    int min = 0;
    int max = colors.size() - 1;
    // Picks the same way as randomColor, but from the colors getAvailableColorsFor returns for
    // these subjects.
    int index = min + new Random().nextInt((max - min) + 1);
    return colors.get(index);
  }

  /**
   * Does nothing for a null or finishing activity. When no view has focus, a new View of the
   * activity supplies the window token.
   */
  public static void hideKeyboard(Activity activity) {
    if (activity == null || activity.isFinishing()) return;
    View focusedView = activity.getCurrentFocus();
    int sdkInt = getSdkVersion();
    // From Android O on, hiding is posted on the view to run 50 ms later; below O it happens at
    // once.
    if (sdkInt >= Build.VERSION_CODES.O) {
      if (focusedView == null) focusedView = new View(activity);
      View finalFocusedView = focusedView;
      finalFocusedView.postDelayed(() -> {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(finalFocusedView.getWindowToken(), 0);
        }
      }, 50L);
    } else {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(
              Context.INPUT_METHOD_SERVICE);
      if (focusedView == null && imm != null) focusedView = new View(activity);
      if (imm != null) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
  }

  /********* I18N *********/

  public static boolean isBrazilianPortuguese() {
    // Only an exact pt-BR default locale matches; plain "pt" or "pt-PT" gives false.
    return Locale.getDefault().equals(new Locale("pt", "BR"));
  }

  /********* MISC *********/

  public static int getNetworkType(Context context) {
    // Returns 1 for Wi-Fi and 0 for mobile. It returns -1 when there is no active network or the
    // network is of any other type.
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if (networkInfo == null) {
      return -1;
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
      return 1;
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
      return 0;
    }
    return -1;
  }

}
