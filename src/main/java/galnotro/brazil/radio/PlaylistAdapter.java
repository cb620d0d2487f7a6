package galnotro.brazil.radio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a station's track list. Each row is made from the station's row layout: its
 * android:id/text1 shows the track's title, android:id/text2 (if the layout has it) its
 * description. The playlist's current track is marked: bold title on a tinted row.
 */
public class PlaylistAdapter extends BaseAdapter {

	/**
	 * An ARGB value: the 0x55 alpha leaves the tint about one third opaque over the row.
	 */
	private static final int CURRENT_ROW_COLOR = 0x5533B5E5;

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	/** The track (an AudioItem) at this position. */
	@Override
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves, so they say nothing about which track a row held
		// before the playlist changed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; a new one is inflated against the parent for its
		// layout params but not attached, since the list adds it.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = (AudioItem) getItem(position);
		// Rows are asked for only below getCount, which is 0 without a playlist, so playlist is
		// not null here.
		boolean current = playlist.isCurrentIndex(position);

		TextView title = (TextView) row.findViewById(android.R.id.text1);
		if (title != null) {
			title.setText(item == null ? "" : item.getTitle());
			// Typeface, visibility and background are set on both branches: a recycled row still
			// carries whatever the previous track left on it.
			title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		if (description != null) {
			String text = item == null ? null : item.getDescription();
			description.setText(text);
			// A missing or empty description is GONE, so the title row takes no space for it.
			description.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		}
		row.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		return row;
	}
}
