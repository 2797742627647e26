package com.pelsavik.easystudy.auxiliary;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

public class TextMask {

  /**
   * Matches optionally signed integers or decimals; isDigit uses it on one character at a time, so
   * only 0-9 pass.
   */
  private static Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

  public static String stripTimeSeparators(String text) {
    // Removes the separators and unit letters a time mask may insert, leaving the raw digits.
    return text.replace(":", "").replace(" ", "").replace("h", "").replace("m", "").replace("s", "");
  }

  /**
   * Mask positions marked '#' take input characters; every other mask character is inserted as a
   * literal. Each setText done by the watcher calls the watcher again, and stopWatcher skips that
   * one call.
   */
  public static TextWatcher createMaskWatcher(String mask, EditText field) {
    return new TextWatcher() {

      private boolean deleting = false;
      boolean stopWatcher = false;
      boolean cursorMidAction = false;
      String newString = "";
      String oldString = "";

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        oldString = s.toString();
        // A change counts as a deletion when fewer characters are added than removed.
        deleting = after < count;
        // Check if editing is happening in the middle of the text
        if (deleting && field.getSelectionEnd() < s.toString().length()) {
          cursorMidAction = true;
        }
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        if (!deleting) {
          applyInsertion(s);
        } else {
          applyDeletion(s);
        }
      }

      private void applyDeletion(Editable s) {
        String text;
        if (cursorMidAction) {
          cursorMidAction = false; // reset cursor position flag
          // When deleting mid-text, the text from before the edit is reworked, so the characters
          // near the cursor are not lost.
          text = oldString;
        } else {
          text = s.toString();
        }
        StringBuilder builder = new StringBuilder(text);

        if (s.length() == 0) stopWatcher = true;

        if (stopWatcher) {
          // Kept as raw digits, like applyInsertion keeps it, since that is what it compares with.
          newString = TextMask.stripTimeSeparators(text);
          stopWatcher = false;
          return;
        }
        // Trailing literal mask characters are removed together with the character before them, so
        // backspace does not get stuck on a separator. The check uses the builder length as a mask
        // index, so the text must not be longer than the mask.
        while (builder.length() > 0 && mask.charAt(builder.length() - 1) != '#') { // Delete mask char
          builder.deleteCharAt(builder.length() - 1);
          if (builder.length() < 2) continue; // empty field or just first char number left
          char currentChar = builder.charAt(builder.length() - 1);
          char previousChar = builder.charAt(builder.length() - 2);
          if (TextMask.isDigit(currentChar) && TextMask.isDigit(previousChar)) {
            builder.deleteCharAt(builder.length() - 1);
          }
        }
        // Setting the text triggers the text watcher again, intercept it
        stopWatcher = true;
        field.setText(builder);
        field.setSelection(builder.toString().length());
      }

      private void applyInsertion(Editable s) {
        String raw = TextMask.stripTimeSeparators(s.toString());
        StringBuilder builder = new StringBuilder();

        if (s.length() == 0) stopWatcher = true;
        if (stopWatcher) {
          newString = raw;
          oldString = raw;
          stopWatcher = false;
          return;
        }
        int i = 0;
        for (char maskChar : mask.toCharArray()) {
          // Literals are added only while the raw digits are growing relative to the last text
          // set, so separators appear as digits are typed.
          if (maskChar != '#' && raw.length() > newString.length()) {
            builder.append(maskChar);
          } else {
            try {
              builder.append(raw.charAt(i));
              i++; // individually appending digits skips the loop, manually increase the iteration
            } catch (Exception e) {
              break; // If some digits are removed, later characters are out of range; ignore them
            }
          }
        }
        // After inserting something, the (outer) text watcher is triggered again, intercept it
        stopWatcher = true;
        field.setText(builder.toString());
        field.setSelection(builder.toString().length());
      }
    };
  }

  public static boolean isDigit(char c) {
    return NUMBER_PATTERN.matcher("" + c).matches();
  }

  public static String[] splitIntoChunks(String toChunk, int chunkSize) {
    // Rounds up, so the last chunk may be shorter; 10 characters in chunks of 4 gives sizes 4, 4
    // and 2. Empty input gives an empty array.
    int length = (int) Math.ceil(toChunk.length() / (double) chunkSize);
    String[] mainChunks = new String[length];

    for (int i = 0, m = length, x = 0; i < m; i++, x += chunkSize) {
      if (i != m - 1) {
        mainChunks[i] = toChunk.substring(x, x + chunkSize);
      } else { // assign last chunk to array
        mainChunks[i] = toChunk.substring(x);
      }
    }
    return mainChunks;
  }

}
