package com.vg.tipcharge.io;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Task that will detach the text watcher and the focus listener from the form
 * field.
 */
final class DetachTextWatcherTask implements Runnable {
  
  private final EditText editText;
  final ErrorClearWatcher watcher;
  
  DetachTextWatcherTask(ErrorClearWatcher errorClearWatcher, EditText editText) {
    watcher = errorClearWatcher;
    this.editText = editText;
  }
  
  /**
   * Expects the EditText's tag to hold the TextWatcher; any other tag type throws
   * ClassCastException.
   */
  @Override
  public final void run() {
    editText.removeTextChangedListener((TextWatcher) editText.getTag());
    editText.setOnFocusChangeListener(null);
  }
  
}
