/*
 * Binds a song row. It picks an icon from the title and fills the id, title, lyric and listen
 * count. It also shows or hides five badge icons, each from a flag of the Song. Clicks report the
 * row view, the search flag given at construction and the adapter position to a
 * SongViewHolder.OnClickListener.
 */
package huu.phong.karaokeonline.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.tools.KaraokeOnline;
import huu.phong.karaokeonline.tools.Utils;

public class SongViewHolder extends RecyclerView.ViewHolder {
  /**
   * Fixed at construction and passed back with every click, which lets a shared listener tell
   * search rows from rows of other lists.
   */
  private boolean mSearch;
  private ImageView icon;
  private TextView songId;
  private TextView title;
  private TextView lyric;
  private TextView listen;
  private ImageView melody;
  private ImageView hq;
  private ImageView video;
  private ImageView official;
  private ImageView newIcon;

  public SongViewHolder(View itemView, final SongViewHolder.OnClickListener listener, boolean search) {
    super(itemView);
    mSearch = search;
    icon = itemView.findViewById(R.id.icon);
    songId = itemView.findViewById(R.id.songId);
    title = itemView.findViewById(R.id.title);
    lyric = itemView.findViewById(R.id.lyric);
    listen = itemView.findViewById(R.id.listen);
    melody = itemView.findViewById(R.id.melody);
    hq = itemView.findViewById(R.id.hq);
    video = itemView.findViewById(R.id.videoIcon);
    official = itemView.findViewById(R.id.officialIcon);
    newIcon = itemView.findViewById(R.id.newIcon);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onSongViewClicked(view, mSearch, getAdapterPosition());
        }
      }
    });
  }

  public void setSong(Song song, KaraokeOnline app) {
    // Title checks are case-sensitive and REMIX wins. "Song (2) REMIX" gets the remix icon, "Song
    // (2)" the version-2 icon, and "Song remix" the plain music icon.
    int resInt = R.drawable.music_icon;
    if (song.title.contains("REMIX")) {
      resInt = R.drawable.music_remix;
    } else if (song.title.contains("(2)")) {
      resInt = R.drawable.music_version_2;
    }
    // Every drawable and text is set again on each bind, so a recycled holder shows nothing of the
    // previous song.
    icon.setImageDrawable(app.getDrawable(resInt));
    songId.setText(song.id);
    songId.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.number_sign), null,
        null, null);
    title.setText(song.title);
    lyric.setText(song.lyric);
    listen.setText(Utils.formatPrice(song.count));
    listen.setCompoundDrawablesWithIntrinsicBounds(app.getDrawable(R.drawable.mouth_icon), null,
        null, null);
    // Show or hide the melody, hq, video, official and new icons
    if (song.melody) {
      // Each badge gets its drawable only when its flag is set. A hidden badge keeps its last
      // drawable but is GONE, so it takes no space in the row.
      melody.setImageDrawable(app.getDrawable(R.drawable.melody_icon));
      if (melody.getVisibility() == View.GONE) {
        melody.setVisibility(View.VISIBLE);
      }
    } else {
      if (melody.getVisibility() == View.VISIBLE) {
        melody.setVisibility(View.GONE);
      }
    }
    if (song.hq) {
      hq.setImageDrawable(app.getDrawable(R.drawable.hq_icon));
      if (hq.getVisibility() == View.GONE) {
        hq.setVisibility(View.VISIBLE);
      }
    } else {
      if (hq.getVisibility() == View.VISIBLE) {
        hq.setVisibility(View.GONE);
      }
    }
    if (song.video) {
      video.setImageDrawable(app.getDrawable(R.drawable.video_icon));
      if (video.getVisibility() == View.GONE) {
        video.setVisibility(View.VISIBLE);
      }
    } else {
      if (video.getVisibility() == View.VISIBLE) {
        video.setVisibility(View.GONE);
      }
    }
    if (song.official) {
      official.setImageDrawable(app.getDrawable(R.drawable.official_icon));
      if (official.getVisibility() == View.GONE) {
        official.setVisibility(View.VISIBLE);
      }
    } else {
      if (official.getVisibility() == View.VISIBLE) {
        official.setVisibility(View.GONE);
      }
    }
    if (song.isNew) {
      newIcon.setImageDrawable(app.getDrawable(R.drawable.new_icon));
      if (newIcon.getVisibility() == View.GONE) {
        newIcon.setVisibility(View.VISIBLE);
      }
    } else {
      if (newIcon.getVisibility() == View.VISIBLE) {
        newIcon.setVisibility(View.GONE);
      }
    }
  }

  /**
   * pos is the adapter position when the click happens, which can differ from the position at bind
   * time if the list changed since.
   */
  public interface OnClickListener {
    void onSongViewClicked(View itemView, boolean search, int pos);
  }
}
