/*
 * Binds the pieces of a private-message thread, showing each as text or as a playable voice clip,
 * with an optional timestamp and a one-character sender label. Rows use one of two layouts
 * depending on whether the piece is one's own, and a recycled view is reused only when its side
 * matches. Each row owns an AudioPlayer that starts loading the clip when the row is bound. Clicks
 * play or pause that player, and curHolder tracks the last clicked row so that starting one clip
 * pauses the previous one.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.R;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.imp.ProtocCallback;
import com.mm.tinylove.utils.AudioPlayer;
import com.mm.tinylove.utils.MoodUtil;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("InflateParams")
public class ChatAdapter extends BaseAdapter {

	static Logger LOG = LoggerFactory.getLogger(ChatAdapter.class);

	private LayoutInflater inflater;
	private List<IPriMsg.IPiece> msgList;
	private IPriMsg info;
	private Resources resource;

	AnimationDrawable voiceWhiteAnimation;
	AnimationDrawable voiceGrayAnimation;

	public ChatAdapter(Context context, List<IPriMsg.IPiece> msgList,
			IPriMsg primsg) {
		this.inflater = LayoutInflater.from(context);
		this.msgList = msgList;
		info = primsg;
		resource = context.getResources();
		voiceWhiteAnimation = (AnimationDrawable) resource
				.getDrawable(R.drawable.voice_play_white_anim);
		voiceGrayAnimation = (AnimationDrawable) resource
				.getDrawable(R.drawable.voice_play_gray_anim);
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The row whose player was last clicked. onAudioClickListener pauses it when a different row
	 * starts playing.
	 */
	ChatViewHolder curHolder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IPriMsg.IPiece iPiece = (IPriMsg.IPiece) getItem(position);
		boolean newItem = false;
		if (convertView != null) {
			final ChatViewHolder holder = (ChatViewHolder) convertView.getTag();
			// Own pieces and others' pieces use different layouts, so a recycled view is reused
			// only for the same side. Otherwise a fresh row is inflated.
			if (holder != null && holder.piece.isSelf() == iPiece.isSelf()) {
				newItem = false;
			} else {
				newItem = true;
			}
		} else {
			newItem = true;
		}

		final ChatViewHolder holder;
		if (newItem) {
			holder = new ChatViewHolder();
			// Pieces with isSelf true use the receiver layout, and all others use the sender
			// layout.
			if (iPiece.isSelf()) {
				convertView = inflater.inflate(
						R.layout.chat_record_receiver_adapter, null);
			} else {
				convertView = inflater.inflate(
						R.layout.chat_record_sender_adapter, null);
			}
			convertView.setTag(holder);
			holder.chatValue = (TextView) convertView
					.findViewById(R.id.chat_content);
			holder.senderInfoValue = (TextView) convertView
					.findViewById(R.id.sender_info_value);

			holder.audioBtn = convertView.findViewById(R.id.audio_msg_btn);
			// The button's tag points back to its holder, which both the click listener and the
			// load callback read to find the row's current player.
			holder.audioBtn.setTag(holder);
			holder.timeValue = (TextView) convertView
					.findViewById(R.id.time_value);
			holder.audioLengthValue = (TextView) convertView
					.findViewById(R.id.length_value);

			holder.ivVoice = (ImageView) convertView
					.findViewById(R.id.iv_voice_icon);
			holder.ivVoiceAnim = (ImageView) convertView
					.findViewById(R.id.iv_voice_anim);

			final ImageView anim = holder.ivVoiceAnim;
			final ImageView ivVoice = holder.ivVoice;

			// One player per inflated row, kept while the row is recycled. On completion it shows
			// the static icon again, stops the animation and hides the animation view.
			holder.ap = new AudioPlayer();
			holder.ap.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					ivVoice.setVisibility(View.VISIBLE);
					((AnimationDrawable) anim.getDrawable()).stop();
					anim.setVisibility(View.GONE);
				}
			});
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}

		// Replaced on every bind, so the side check above always sees the piece last shown in this
		// row.
		holder.piece = iPiece;

		if (iPiece.voiceUri().isPresent()) {
			holder.chatValue.setVisibility(View.GONE);
			holder.audioBtn.setVisibility(View.VISIBLE);

			// The piece's voice path is appended to the photo host to form the clip's full URL.
			final URI uri = URI.create(TinyLoveUrl.getPhotoHost()
					+ iPiece.voiceUri().get());

			final View audioBtn = holder.audioBtn;
			final TextView lengthValue = holder.audioLengthValue;
			holder.audioBtn.setOnClickListener(onAudioClickListener);

			// The button stays disabled and shows the loading text until the load callback
			// confirms this clip.
			audioBtn.setEnabled(false);
			holder.audioLengthValue.setText("loading");
			final AudioPlayer player = holder.ap;
			ListenableFuture<URI> loadres = player.loadUri(uri);

			Futures.addCallback(loadres,
					new ProtocCallback.LogErrorHandle<URI>() {

						@Override
						public void onSucessResult(final URI result) {
							ChatViewHolder holder = (ChatViewHolder) audioBtn
									.getTag();
							// The row may have been recycled for another piece while the clip
							// loaded. The button is enabled only if the holder still has this
							// player and its current URI equals the loaded one. Duration is in
							// milliseconds: 2500 gives 2500 / 1000 + 1 = 3.
							if (holder != null) {
								AudioPlayer current = holder.ap;
								if (current == player
										&& current.current() != null
										&& current.current().equals(result)) {
									audioBtn.setEnabled(true);
									lengthValue.setText(current.getDuration()
											/ 1000 + 1 + "秒");
								}
							}
						}

						@Override
						public void onNetworkException(Throwable t) {
							// A cancelled load is ignored silently. Other failures go to the base
							// handler, and the length text shows an error message.
							if (t instanceof CancellationException) {
								return;
							}
							super.onNetworkException(t);
							lengthValue.setText("网络异常");
						}

					});
		} else {
			holder.chatValue.setVisibility(View.VISIBLE);
			holder.audioBtn.setVisibility(View.GONE);
			holder.chatValue.setText(iPiece.display());
		}

		if (iPiece.showTime()) {
			String timeValue = MoodUtil.getHumanReadTime(iPiece.timestamp());
			holder.timeValue.setText(timeValue);
			holder.timeValue.setVisibility(View.VISIBLE);
			LOG.debug("piece showTime :{}, timeValue:{}", iPiece, timeValue);
		} else {
			holder.timeValue.setVisibility(View.GONE);
			LOG.debug("piece not showTime :{}", iPiece);
		}

		String senderInfo;
		if (iPiece.isSelf()) {
			senderInfo = resource.getString(R.string.self_sender_format);
		} else {
			// The other side is shown by the first character of its role name: the starter's role
			// on one's own mood, otherwise the mood's role (as in PriMsgAdapter). It must not be empty.
			senderInfo = (info.getMood().isSelfMood() ? info.role() : info.getMood().role()).toString().substring(0, 1);
		}

		// The color comes from the thread's gender rather than from the piece's side, so own
		// pieces and others' pieces share it.
		int genderColor = info.gender() == ExCommon.Gender.MALE ? R.color.male_sender_color
				: R.color.role_color;
		holder.senderInfoValue.setTextColor(resource.getColor(genderColor));
		holder.senderInfoValue.setText(senderInfo);

		return convertView;
	}

	/**
	 * Shows the animation view in place of the static icon. stopPlayAudio and the completion
	 * listener reverse this.
	 */
	private void startPlayAudio(ChatViewHolder holder) {
		holder.ap.start();
		holder.ivVoice.setVisibility(View.GONE);
		holder.ivVoiceAnim.setVisibility(View.VISIBLE);
	}

	private void stopPlayAudio(ChatViewHolder holder) {
		holder.ap.pause();
		holder.ivVoice.setVisibility(View.VISIBLE);
		holder.ivVoiceAnim.setVisibility(View.GONE);
	}

	private class ChatViewHolder {
		IPriMsg.IPiece piece;

		TextView chatValue;
		TextView senderInfoValue;

		TextView timeValue;
		View audioBtn;

		ImageView ivVoice;
		ImageView ivVoiceAnim;
		TextView audioLengthValue;
		AudioPlayer ap;
	}

	private View.OnClickListener onAudioClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			ChatViewHolder holder = (ChatViewHolder) view.getTag();
			AudioPlayer ap = holder.ap;
			// Pauses the previously clicked row only if it holds a different player that is still
			// playing. The clicked row then becomes current and toggles between pause and play.
			if (curHolder != null && curHolder.ap != ap && curHolder.ap != null && curHolder.ap.isPlaying()){
				stopPlayAudio(curHolder);
			}
			curHolder = holder;            
            if (curHolder.ap != null) {
            	if (curHolder.ap.isPlaying()){
            		stopPlayAudio(holder);
            	} else{
            		startPlayAudio(holder);
            	}
            }
		}
	};
}
