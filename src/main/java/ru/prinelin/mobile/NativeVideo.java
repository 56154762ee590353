/*
 * Shows a dialog that plays a local video file with the standard media controls, a status line and
 * a close button. Playback starts on its own once the media is prepared. A playback error replaces
 * the status text, and dismissing the dialog stops playback. pause, ready and playing give callers
 * access to the playback state.
 */
package ru.prinelin.mobile;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

final class NativeVideo extends Dialog {
  private final VideoView video;

  NativeVideo(Context context, File file) {
    super(context);
    setTitle("Видео PrineLin");
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(16,16,16,16);
    layout.setGravity(Gravity.CENTER);
    TextView status = new TextView(context);
    status.setText("Подготовка видео…");
    layout.addView(status);
    video = new VideoView(context);
    // Zero height with weight 1 makes the video fill the space between the status line and the
    // button.
    layout.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    MediaController controller = new MediaController(context);
    controller.setAnchorView(video);
    video.setMediaController(controller);
    video.setOnPreparedListener(prepared -> {
      status.setText("Видео PrineLin");
      video.start();
    });
    video.setOnErrorListener((player, what, extra) -> {
      status.setText("Не удалось воспроизвести видео на этом устройстве.");
      // Returning true marks the error as handled, so VideoView shows no dialog of its own.
      return true;
    });
    Button close = new Button(context);
    close.setText("Закрыть видео");
    close.setOnClickListener(view -> dismiss());
    layout.addView(close);
    setContentView(layout);
    setOnDismissListener(dialog -> video.stopPlayback());
    // The source is set after the listeners are attached, so the prepared and error callbacks are
    // already in place.
    video.setVideoURI(Uri.fromFile(file));
  }
  @Override public void show() {
    super.show();
    // Runs after super.show so the window is stretched to full screen rather than wrapping its
    // content.
    if (getWindow() != null) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }
  void pause() { if (video.isPlaying()) video.pause(); }
  /**
   * VideoView reports a non-positive duration until the media is prepared.
   */
  boolean ready() { return video.getDuration() > 0; }
  boolean playing() { return video.isPlaying(); }
}
