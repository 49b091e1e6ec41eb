package huu.phong.karaokeonline.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.e.a.a.a_2;
import android.support.e.a.a.b_2;
import android.support.e.a.a.c;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Edit text that passes committed content on to a CommitListener.
 */
public class RichEditText extends AppCompatEditText implements b_2.d {
  /**
   * MIME types attached to the editor info in onCreateInputConnection.
   */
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
    a_2.a(editorInfo, TYPES);
    return b_2.a(connection, editorInfo, this);
  }

  @Override
  public boolean onCommitContent(c inputContentInfo, int flags, Bundle opts) {
    // From API 25, when flags carry the b_2.a bit, c() must succeed first. If it throws, the
    // content is refused with false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
        && (b_2.a & flags) != 0) {
      try {
        inputContentInfo.c();
      } catch (Exception e) {
        return false;
      }
    }
    if (mListener != null) {
      mListener.onCommitContent(inputContentInfo, flags, opts);
    }
    // Content is accepted even when no listener is set.
    return true;
  }

  public void setListener(CommitListener listener) {
    mListener = listener;
  }

  public interface CommitListener {
    void onCommitContent(c contentInfoCompat, int flags, Bundle opts);
  }
}
