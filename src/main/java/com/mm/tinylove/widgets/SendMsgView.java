/*
 * Provides a compose bar that sends either typed text or a press-and-hold voice recording. onClick
 * handles the send and mode-switch buttons, and the record button's touch listener drives
 * startRecording, stopRecording and cancelRecording. Those three share the MediaRecorder, the
 * output path and the isRecording flag. With create set, text and finished recordings are handed
 * to the CreateMsgListener. Otherwise they go through the current private message's sendMsg,
 * showing a loading dialog on a TinyBaseActivity and reporting success to the MsgEventListener.
 */
package com.mm.tinylove.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyBaseActivity;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ToastHelper;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultUser;
import com.mm.tinylove.main.view.AudioDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SendMsgView extends FrameLayout implements View.OnClickListener{

	EditText msgField;

	View msgBtn;

	ImageButton switchBtn;

	View recordBtn;

	/**
	 * Selects text or voice input; onClick flips it, and show reads it so the keyboard is not
	 * raised while the record button is showing.
	 */
	boolean voiceMode;

	Context context;

	Resources resource;

	/**
	 * Conversation that non-create sends go to; it starts absent, and the text path checks
	 * isPresent before calling get.
	 */
	Optional<IPriMsg> currentPriMsg = Optional.absent();

	/**
	 * When true, content is passed to createListener instead of being sent through currentPriMsg.
	 */
	boolean create;

	private IUser user;

	private CreateMsgListener createListener;

	private MsgEventListener listener;

	/**
	 * True only between a successful prepare/start and the next stop or cancel; startRecording
	 * checks it so that a second press does not open another recorder.
	 */
	private boolean isRecording;

	private AudioDialog speakDialog;

	/**录音按钮状态：按下*/
	private final int RECORD_BUTTON_STATUS_DOUM = 1;
	/**录音按钮状态：松开*/
	private final int RECORD_BUTTON_STATUS_UP = 0;
	/**当前录音按钮状态*/
	private int recordStatus = RECORD_BUTTON_STATUS_UP;
	/**录音按钮开始录音时间*/
	private long startRecordingTime;
	/**
	 * y keeps the Y coordinate of the press and ismove records any drag; returning false leaves
	 * the event unconsumed, so the button's own touch handling still runs.
	 */
	private OnTouchListener onSpeakBtnTouchListener = new OnTouchListener() {
		private float y = 0;
		private boolean ismove = false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				speakDialog.show();
				startRecordingTime = System.currentTimeMillis();
				recordStatus = RECORD_BUTTON_STATUS_DOUM;
				startRecording();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				recordStatus = RECORD_BUTTON_STATUS_UP;
				long now = System.currentTimeMillis();
				// 小于1秒的时候不录音
				if(now - startRecordingTime < 1000){
					startRecordingTime = System.currentTimeMillis();
					cancelRecording(R.string.call_too_short);
				}else{
					//用户在移动时松开,并且最后的Y小于按下的Y便取消发送
					if(ismove && y > event.getY() + 50){
						cancelRecording(R.string.call_canceled);
						break;
					}
					if(isRecording){
						stopRecording();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent or the system took the touch away: the recording is dropped.
				recordStatus = RECORD_BUTTON_STATUS_UP;
				cancelRecording(R.string.call_canceled);
				break;
			case MotionEvent.ACTION_MOVE:
				ismove = true;
				// A drag of just over 30 px upward already updates the dialog image, before the 50
				// px cancel threshold on release is reached.
				if(y - event.getY() > 30){
					speakDialog.refreshSpeakImageViewRes(true);
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	public boolean isCreate() {
		return create;
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

	public IUser getUser() {
		return user;
	}

	public void setUser(IUser user) {
		this.user = user;
	}

	public Optional<IPriMsg> getCurrentPriMsg() {
		return currentPriMsg;
	}

	public void setCurrentPriMsg(Optional<IPriMsg> currentPriMsg) {
		this.currentPriMsg = currentPriMsg;
	}

	public SendMsgView(Context context) {
		super(context);
		initView(context);
	}

	public SendMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SendMsgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context){
		this.context = context;
		resource = context.getResources();
		LayoutInflater.from(context).inflate(R.layout.send_msg_view, this);
		msgBtn = findViewById(R.id.msg_btn);
		msgBtn.setOnClickListener(this);

		msgField = (EditText) findViewById(R.id.msg_field);

		switchBtn = (ImageButton) findViewById(R.id.switch_btn);
		switchBtn.setOnClickListener(this);

		recordBtn = findViewById(R.id.record_btn);
		recordBtn.setOnTouchListener(onSpeakBtnTouchListener);
		speakDialog = new AudioDialog(context,R.layout.audio_dialog);
	}

	public void show(  ){
		setVisibility(VISIBLE);
		if(!voiceMode){
			msgField.requestFocus();
			showInput(msgField);
		}
	}

	public void hide(  ){
		hideInput(msgField);
		setVisibility(GONE);
	}


	/**
	 * Base for protocol callbacks that binds this view's context to BaseProtocCallback; subclasses
	 * supply the result handling.
	 */
	abstract class MsgProtocCallback<T> extends BaseProtocCallback<T>{

		public MsgProtocCallback() {
			super(SendMsgView.this.getContext());
		}

	}


	/**
	 *开始录音
	 */

	protected  void startRecording(){
		// A press that arrives while a recording is running cancels that recording instead of
		// starting a new one.
		if(isRecording){
			cancelRecording(R.string.record_fail);
		}else{
			speakDialog.refreshSpeakImageViewRes(false);
			// The file name is the current time in milliseconds plus ".amr", so each recording
			// gets its own file in the voice folder.
			mediaFilePath  = TinyLoveApplication.getVoiceFolder();
			 mediaFileName = System.currentTimeMillis()+".amr";
			 mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置音频录制的声音来源
			mediaRecorder.setOutputFile(mediaFilePath+ mediaFileName);//设置录制的音频输出路径
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);//设置音频输出格式
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//设置音频编码格式
			// Records AMR narrowband at 8000 Hz and 12200 bps into a 3GP container.
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setAudioEncodingBitRate(12200);
			// A failure in prepare or start is routed to cancelRecording, which releases the
			// recorder and deletes the file; isRecording then stays false.
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
				isRecording = true;
				speakDialog.showVolumeAnim();
			} catch (IOException | RuntimeException e) {
				cancelRecording(R.string.record_fail);
			}
		}
		
	}
	/**
	 *停止录音
	 */
	private MediaRecorder mediaRecorder = null;
	private String mediaFilePath = null;
	private String  mediaFileName = null;
	/**
	 * Dismisses the dialog, stops and releases the recorder only when it is actually recording,
	 * then passes the file to recordComplete and resets startRecordingTime to 0.
	 */
	protected   void  stopRecording(){
		speakDialog.dismiss();
		speakDialog.refreshSpeakImageViewRes(false);
		speakDialog.stopVolumeAnim();
		//正常录音结束
			if (mediaRecorder != null && isRecording){
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			}
			isRecording = false;
			// Runs after the recorder has been stopped and released, so the file is complete
			// before it is opened.
			recordComplete(mediaFilePath, mediaFileName);
		startRecordingTime = 0;
	}

	/**
	 * Opens the recorded file as a stream; when the file cannot be opened, a toast is shown and
	 * nothing is sent. Otherwise the stream goes to createListener in create mode, or is wrapped
	 * as voice content for the application's user and sent to the current message.
	 */
	protected void  recordComplete(String filePath,String fileName){
		File groupVoiceFile = new File(filePath, fileName);

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(groupVoiceFile);
		} catch (FileNotFoundException e) {
			makeToast(R.string.alert_file_not_exsit);
		}
		if(inputStream != null){
			if(create){
				createListener.recordComplte(inputStream);
			}else{
				if(context instanceof TinyBaseActivity){
					((TinyBaseActivity) context).showLoadingDialog();
				}
				makeToast(R.string.tip_sending_pri_msg);
				Futures.addCallback(currentPriMsg.get().sendMsg(DefaultUser.wrapperVoiceContent(TinyLoveApplication.getInstance().getUser_2(), inputStream)), new BaseProtocCallback<IPriMsg.IPiece>(context) {

					@Override
					public void onSucessResult(IPriMsg.IPiece result) {
						if(context instanceof TinyBaseActivity){
							((TinyBaseActivity) context).hideLoadingDialog();
						}
						listener.sendSuccess(result);
					}

					@Override
					public void onNetworkException(Throwable t) {
						if(context instanceof TinyBaseActivity){
							((TinyBaseActivity) context).hideLoadingDialog();
						}
						super.onNetworkException(t);
					}

					@Override
					public void onTokenExpired() {
						if(context instanceof TinyBaseActivity){
							((TinyBaseActivity) context).hideLoadingDialog();
						}
						super.onTokenExpired();
					}
				});
			}
		}
	}
	/**
	 *取消录音
	 */
	protected void cancelRecording(int resId) {
		// The toast comes first, so the reason is shown even when releasing the recorder throws.
		makeToast(resource.getString(resId));
		// Clearing the flag before teardown means a later press can start a new recording even if
		// the steps below fail.
		isRecording = false;
		try {
			// stop() can throw when little or no audio was captured, or after a failed start. Its
			// catch keeps cancelling going: the recorder is released, the partial file deleted and
			// the dialog dismissed.
			if (mediaRecorder != null) {
				try {
					mediaRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			mediaRecorder.release();
			mediaRecorder = null;
			File file = new File(mediaFilePath + mediaFileName);
			//如果录音文件存在也删除
			 file.delete();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 音量动画停止
		speakDialog.stopVolumeAnim();
		speakDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_btn:
			String msg = msgField.getText().toString();
									// Blank text is refused with a toast and nothing is sent.
									if(!TextUtils.isEmpty(msg)){
				if(create){
					createListener.msgClick(msg);
					// In create mode the field is cleared at once, because no network send
					// follows.
					msgField.setText("");
				}else{
											// With no current message set, a non-create send click
											// does nothing.
											if(currentPriMsg.isPresent()){

                            if ( context instanceof TinyBaseActivity ){
                                ((TinyBaseActivity)context).showLoadingDialog();
                            }
																				makeToast(R.string.tip_sending_pri_msg);
													Futures.addCallback(currentPriMsg.get().sendMsg(DefaultUser.wrapperPlainContent(msg)), new BaseProtocCallback<IPriMsg.IPiece>(context) {
														@Override
														public void onSucessResult(IPriMsg.IPiece result) {
															// The field is cleared only on success, so the text
															// stays for a retry when the send fails.
															msgField.setText("");
															hideInput(msgField);
															makeToast(resource.getString(R.string.msg_send_suc));
															listener.sendSuccess(result);
                                                            if ( context instanceof TinyBaseActivity ){
                                                                ((TinyBaseActivity)context).hideLoadingDialog();
                                                            }
														}

														@Override
														public void onNetworkException(Throwable t) {
															super.onNetworkException(t);
                                                            if ( context instanceof TinyBaseActivity ){
                                                                ((TinyBaseActivity)context).hideLoadingDialog();
                                                            }
														}

                                                        @Override
                                                        public void onTokenExpired() {
                                                            if ( context instanceof TinyBaseActivity ){
                                                                ((TinyBaseActivity)context).hideLoadingDialog();
                                                            }
                                                            super.onTokenExpired();
                                                        }
                                                    });
										}
				}
			}else{
				makeToast(R.string.alert_empty_content);
			}

			break;
		case R.id.switch_btn:
			// Switching to voice hides the text field and keyboard; switching back calls show(),
			// which refocuses the field and raises the keyboard now that voiceMode is false.
			voiceMode = !voiceMode;
			if(voiceMode){
				switchBtn.setImageResource(R.drawable.btn_text);
				recordBtn.setVisibility(View.VISIBLE);
				msgField.setVisibility(View.GONE);
				hideInput(msgField);
			}else{
				switchBtn.setImageResource(R.drawable.btn_audio);
				recordBtn.setVisibility(View.GONE);
				msgField.setVisibility(View.VISIBLE);
				show();
			}
			break;
		default:
			break;
		}
	}

	public void showInput(EditText et) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	public void hideInput(EditText et) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
		imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void makeToast(String content){
		// Empty text is skipped so that no blank toast is shown.
		if(!TextUtils.isEmpty(content)){
			ToastHelper.makeToast(content);
		}
	}

	public void makeToast(int res){
		// A zero resource id is skipped, because 0 is never a valid resource id.
		if(res != 0){
			ToastHelper.makeToast(res);
		}
	}

	public void setCreateListener(CreateMsgListener createListener) {
		this.createListener = createListener;
	}

	public void setListener(MsgEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives content in create mode: recordComplte gets the opened recording stream and msgClick
	 * gets the non-empty typed text.
	 */
	public static interface CreateMsgListener{
		public void recordComplte(InputStream inputStream);
		public void msgClick(String msg);
	}

	/**
	 * Called with the piece returned by a successful send, for text and voice alike.
	 */
	public static interface MsgEventListener{
		public void sendSuccess(IPriMsg.IPiece aPiece);
	}
}
