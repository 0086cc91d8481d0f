/*
 * Adapts a list of ChatMsgEntity to chat rows, choosing the layout from isFromMe and the content
 * from getType. The list is held as given, not copied. One MediaPlayer serves the whole adapter,
 * so tapping a second recording stops the first.
 */
package com.fw.gps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fw.gps.model.ChatMsgEntity;
import com.fw.gps.sst.R;

import java.util.List;

/**
 * Chat rows: messages from the watch on the left, the user's own on the right. A text message
 * shows its text; a recording shows its length and plays when its bubble is tapped.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<ChatMsgEntity> mList;
	private MediaPlayer mMediaPlayer;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Type 0 is a row from the watch, type 1 a row of the user's.
	@Override
	public int getItemViewType(int position) {
		// Together with getViewTypeCount, this makes the ListView recycle a row only into a row of
		// the same side, so convertView always has the right layout.
		return mList.get(position).isFromMe() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity entity = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(entity.isFromMe()
					? R.layout.chatting_item_msg_text_right : R.layout.chatting_item_msg_text_left, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(entity.getDate());
		// Type 0 is a recording. For any other type, getPath holds the message text.
		boolean voice = entity.getType() == 0;
		TextView content = (TextView) convertView.findViewById(R.id.tv_content);
		// Every view is set on each bind, including hiding the unused ones and clearing the click
		// listener, because a recycled row may still hold the state of another message.
		content.setText(voice ? "" : entity.getPath());
		content.setVisibility(voice ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.iv_voice).setVisibility(voice ? View.VISIBLE : View.GONE);
		TextView time = (TextView) convertView.findViewById(R.id.tv_time);
		time.setText(voice ? entity.getTime() : "");
		time.setVisibility(voice ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.iv_chatcontent).setOnClickListener(voice ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(entity.getPath());
			}
		} : null);
		return convertView;
	}

	/**
	 * Plays a recording from its path or URL, stopping any that is still playing.
	 */
	private void play(String path) {
		// Releasing the old player stops it and frees it before a new one is made.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Prepares in the background so a network source does not block the UI thread.
			// Playback starts in onPrepared.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("ChatMsgViewAdapter", "Cannot play " + path, e);
		}
	}
}
