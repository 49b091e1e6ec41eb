/*
 * An EditText that tells keyboards it accepts PNG, GIF, JPEG and WebP content and hands each
 * committed item to a CommitListener. onCreateInputConnection advertises the types and wraps the
 * connection, so a keyboard's commitContent lands in onCommitContent. That method takes the read
 * permission when needed and then notifies the listener set through setListener.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class RichEditText extends AppCompatEditText implements InputConnectionCompat.OnCommitContentListener {
  private static final String[] TYPES = {"image/png", "image/gif", "image/jpeg", "image/webp"};
  private CommitListener mListener;

  public RichEditText(Context context) {
    super(context);
  }

  public RichEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RichEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
    InputConnection connection = super.onCreateInputConnection(editorInfo);
    // The MIME types go into editorInfo before wrapping, because keyboards learn the accepted
    // types from the EditorInfo they receive.
    EditorInfoCompat.setContentMimeTypes(editorInfo, TYPES);
    return InputConnectionCompat.createWrapper(connection, editorInfo, this);
  }

  @Override
  public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
    // From API 25, when flags carry the INPUT_CONTENT_GRANT_READ_URI_PERMISSION bit,
    // requestPermission() must succeed first. If it throws, the content is refused with false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
        && (InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION & flags) != 0) {
      try {
        inputContentInfo.requestPermission();
      } catch (Exception e) {
        return false;
      }
    }
    // With no listener set, the content is still reported as accepted by returning true, and
    // nothing else is done with it.
    if (mListener != null) {
      mListener.onCommitContent(inputContentInfo, flags, opts);
    }
    return true;
  }

  /**
   * Passing null removes the listener.
   */
  public void setListener(CommitListener listener) {
    mListener = listener;
  }

  /**
   * Called for each accepted content item with the keyboard's flags and options, after any read
   * permission has been granted.
   */
  public interface CommitListener {
    void onCommitContent(InputContentInfoCompat contentInfoCompat, int flags, Bundle opts);
  }
}
