/*
 * A full-screen popup for sending a private message, as text or a voice recording, to the creator
 * of the given mood under the user's role name. The constructor loads the gender, which colours
 * the role label, and the role, which fills the label or hides the send area and shows a hint. A
 * send through SendMsgView first checks that the label has text, then sends with the label text as
 * the role and the cached gender, shows the host activity's loading dialog, and dismisses at once;
 * the result callbacks show a toast and hide the loading dialog. Tapping the role label sets
 * showRoleSelector before dismissing, so the caller can open role selection next.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ToastHelper;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IContent;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.error.Errors;
import com.mm.tinylove.ins.imp.DefaultUser;
import com.mm.tinylove.widgets.SendMsgView;

import java.io.InputStream;

public class SendMsgPopWindow extends PopupWindow implements View.OnClickListener{
	private boolean showRoleSelector = false; //下次弹出窗口是否显示角色选择
	
	Context context;

	/**
	 * It covers the area around the content, so a tap there closes the window.
	 */
	View hideView; //负责关闭窗口
	View sendMsgPart; //发信部分
	SendMsgView sendMsgView; //发信的内容部分

	TextView txRoleValue;
	
	/**
	 * The mood whose creator receives the message.
	 */
	IMood mood;
	
	Optional<Contents.RoleCT> userRole;
	/**
	 * Null until the gender future succeeds; a send made before then passes null.
	 */
	ExCommon.Gender userGender;

	Resources resources;
	
	public SendMsgPopWindow(Context context, int layoutResourceId, IMood mood) {
		super(context);
		this.context = context;
		this.mood = mood;
		resources = context.getResources();
		
		final View popWindowView = LayoutInflater.from(context).inflate(layoutResourceId, null);
		this.setContentView(popWindowView);
		//使其聚集
		this.setFocusable(true);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);

		
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.alert_dialog_bg));
		
		hideView = popWindowView.findViewById(R.id.hide_view);
		hideView.setOnClickListener(this);
		
		sendMsgPart = popWindowView.findViewById(R.id.send_msg_part);
		sendMsgView = (SendMsgView) popWindowView.findViewById(R.id.send_msg_view);
		sendMsgView.setCreate(true);
		sendMsgView.setCreateListener(listener);
		
		// The role label is looked up as a Button, and its text is the role name sent with each
		// message.
		txRoleValue = (Button) popWindowView.findViewById(R.id.role_value);
		txRoleValue.setOnClickListener(this);
		
		final IUser user = TinyLoveApplication.getInstance().getUser_2();
		final ListenableFuture<ExCommon.Gender> gender_future = user.getGender();
		Futures.addCallback(gender_future, new BaseProtocCallback<ExCommon.Gender>(context) {
			@Override
			public void onSucessResult(ExCommon.Gender result) {
				userGender = result;
				setGenderColor(userGender);
			}
			
		});
		
		final ListenableFuture<Optional<Contents.RoleCT>> future = user.getRole();
		Futures.addCallback(future, new BaseProtocCallback<Optional<Contents.RoleCT>>(context) {
			@Override
			public void onSucessResult(Optional<Contents.RoleCT> result) {
				// 判断用户是否已经有了角色
				// 如果没有角色，隐藏发信部分并显示角色提示
				userRole = result;
				if (result.isPresent()) {
					// 设置当前用户的角色名称
					txRoleValue.setText(userRole.get().toString());
				} else {
					// Without a role the send area is hidden, so the user can only tap the label
					// to go to role selection.
					sendMsgPart.setVisibility(View.GONE);
					txRoleValue.setText(R.string.role_hint);
				}
			}
		});
	}
	
	
	public boolean isShowRoleSelector() {
		return showRoleSelector;
	}


	public void setShowRoleSelector(boolean showRoleSelector) {
		this.showRoleSelector = showRoleSelector;
	}
	
	/**判断当前的role是否存在，不存在时提示并返回null
	 * @return IUser
	 */
	private IUser getUser() {
		// The check looks at the label text, not at userRole.
		if(TextUtils.isEmpty(txRoleValue.getText())) {
			showResult(resources.getString(R.string.alert_empty_role));
			return null;
		}
		return TinyLoveApplication.getInstance().getUser_2();
	}

	
	public void showResult(String info) {
		ToastHelper.makeToast(info);
	}
	
	
	
	private SendMsgView.CreateMsgListener listener = new SendMsgView.CreateMsgListener() {
		@Override
		public void recordComplte(InputStream in) {
			IUser user = getUser();
			if(user != null) {
				// The voice stream is wrapped into a content future that is handed to the send
				// call before it completes.
				ListenableFuture<IContent> voiceFuture = DefaultUser.wrapperVoiceContent(user, in);
				final ListenableFuture<IPriMsg> future = user.sendPriMsgToMoodCreator(mood, voiceFuture, new Contents.RoleCT(txRoleValue.getText().toString()), userGender);
				
				((MoodBaseActivity)context).showLoadingDialog();
				showResult(resources.getString(R.string.tip_sending_pri_msg));
				
				Futures.addCallback(future, new BaseProtocCallback<IPriMsg>(context) {

					@Override
					public void onSucessResult(IPriMsg result) {
						showResult(context.getString(R.string.msg_send_suc));
						((MoodBaseActivity)context).hideLoadingDialog();
					}

					@Override
					public void onNetworkException(Throwable t) {
						((MoodBaseActivity)context).hideLoadingDialog();
						
						// A removed-message error gets its own toast; every other failure goes to
						// the base callback's handling.
						if(t instanceof Errors.CannotCreatePrimsgHasRemoveException) {
							showResult(context.getString(R.string.alert_cannot_create_remove_pri_msg));
						}else {
							super.onNetworkException(t);
						}
					}

					@Override
					public void onTokenExpired() {
						((MoodBaseActivity)context).hideLoadingDialog();
						super.onTokenExpired();
					}
					
				});
				
				// The window closes right after the send starts, before any result; the callbacks
				// report through the activity and toasts.
				SendMsgPopWindow.this.dismiss();
			}
			
		}
		
		@Override
		public void msgClick(String content) {
			IUser user = getUser();
			if(user != null) {
				final ListenableFuture<IPriMsg> futures = user.sendPriMsgToMoodCreator(mood,DefaultUser.wrapperPlainContent(content), new Contents.RoleCT(txRoleValue.getText().toString()), userGender);
				((MoodBaseActivity)context).showLoadingDialog();
				showResult(resources.getString(R.string.tip_sending_pri_msg));
				
				Futures.addCallback(futures, new BaseProtocCallback<IPriMsg>(context) {

					@Override
					public void onSucessResult(IPriMsg result) {
						showResult(context.getString(R.string.msg_send_suc));
						((MoodBaseActivity)context).hideLoadingDialog();
					}

					@Override
					public void onNetworkException(Throwable t) {
						((MoodBaseActivity)context).hideLoadingDialog();
						if(t instanceof Errors.CannotCreatePrimsgHasRemoveException) {
							showResult(resources.getString(R.string.alert_cannot_create_remove_pri_msg));
						}else {
							super.onNetworkException(t);
						}
					}

					@Override
					public void onTokenExpired() {
						((MoodBaseActivity)context).hideLoadingDialog();
						super.onTokenExpired();
					}
				});
				
				SendMsgPopWindow.this.dismiss();
			}
			
		}

	};
	
	
	
	private void setGenderColor(ExCommon.Gender gender) {
		// FEMALE gets female row_3; any other value, including null, gets male row_1.
		int colorId = gender == ExCommon.Gender.FEMALE ?R.color.female_color_row_3:R.color.male_color_row_1;
		txRoleValue.setTextColor(context.getResources().getColor(colorId));
	}

	
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.role_value://点击角色跳转到角色选择区域
			// The flag is only stored; whoever handles the dismissal reads it to decide whether to
			// open role selection.
			setShowRoleSelector(true);
			this.dismiss();
			break;
		case R.id.hide_view://点击关闭窗口
			setShowRoleSelector(false);
			this.dismiss();
			break;
			
		default:
			break;
		}
		
		
	}



	
	
}
