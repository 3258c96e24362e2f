/*
 * Shared base for mood screens. It sends the stored access token as a global ProtocHttp header, or
 * opens LoginActivity when there is none, and it runs the mood "more" menu and the private-message
 * flow. moreBtnClick records the mood in mBaseMood, queries its extra info and shows a
 * DropDownPopMenu whose labels depend on ownership and follow state. Picking a label runs the
 * matching IUser call on mBaseMood and reports through showResult, handleDelete or unFlollow.
 * msgBtnClick opens an existing chat, or the role dialog and send popup, which can reopen each
 * other on dismiss; initBase must run before any menu is shown.
 */
package com.mm.tinylove.main.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.MSPreferenceManager;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyBaseActivity;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IMoodMore;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.http.ProtocHttp;
import com.mm.tinylove.main.MoodModel;
import com.mm.tinylove.member.view.LoginActivity;
import com.mm.tinylove.widgets.DropDownPopMenu;

import java.util.ArrayList;
import java.util.List;

public abstract class MoodBaseActivity extends TinyBaseActivity {

	public IAgree currentTag;

	/**
	 * The mood of the last more or message click. Menu actions and the role-dialog dismiss path
	 * act on this field, not on a parameter.
	 */
	public IMood mBaseMood;
	public IMoodMore  currentMoreRet;
	public MoodModel model = MoodModel.getInstance();

	static final String FOLLOW_MENU_STR = "关注";
	static final String UNFOLLOW_MENU_STR = "取消关注";
	static final String REPORT_MENU_STR = "举报";
	static final String IGNORE_MENU_STR = "忽略";
	static final String DELETE_MENU_STR = "删除";
	/**
	 * Created on the first successful more query and reused after that.
	 */
	DropDownPopMenu moodMoreMenu;
	private String[] selfMoodMoreStrings;
	private String[] otherNoFollowStrings;
	private String[] otherFololowStrings;

	public RolePopWindow roleDialog;
	public SendMsgPopWindow sendMsgPopWindow;

	/**
	 * The label arrays are filled only here, so moreBtnClick's callback fails on a null array if
	 * this was not called. otherNoFollowStrings holds the unfollow entry and is used for moods
	 * already followed; otherFololowStrings holds the follow entry.
	 */
	public void initBase() {
		selfMoodMoreStrings = new String[] { DELETE_MENU_STR, IGNORE_MENU_STR };
		otherNoFollowStrings = new String[] { UNFOLLOW_MENU_STR,
				IGNORE_MENU_STR,
				REPORT_MENU_STR };
		otherFololowStrings = new String[] { 
				FOLLOW_MENU_STR,
				IGNORE_MENU_STR,
				REPORT_MENU_STR  };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a token, later ProtocHttp requests carry it as the global header access_token.
		// Without one, the login screen is started with relogin set, this activity finishes, and
		// the rest of this method is skipped.
		String token = MSPreferenceManager.getAccessToken();
		if (!Strings.isNullOrEmpty(token)) {
			ProtocHttp.setGlobalHeaders(ImmutableMap.of(
					"access_token", token));
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("relogin", true);
			startActivity(intent);
			finish();
			return;

		}
	}

	// 子类必须实现该实现
	public abstract void handleDelete(IMood mood);

	// 其子类可以各自实现
	public void unFlollow(IMood mood) {

	}
	/**
	 * Dispatches on the label text with equals, so labels must match these constants exactly; any
	 * other text does nothing. Each branch runs its IUser call on mBaseMood, and only its success
	 * hook reports back.
	 */
	private DropDownPopMenu.DropDownItemClickListener moodMoreMenuListener = new DropDownPopMenu.DropDownItemClickListener() {

		@Override
		public void onFunctionBtnClick(String func) {
			IUser user = TinyLoveApplication.getInstance().getUser_2();
			ListenableFuture<IMood> result = null;
			if (func.equals(FOLLOW_MENU_STR)) {
				result = user.followMood(mBaseMood);
				Futures.addCallback(result, new BaseProtocCallback<IMood>(MoodBaseActivity.this) {

					@Override
					public void onSucessResult(IMood result) {
						showResult(getString(R.string.follow_mood_succ));
					}
				});
			}else if (func.equals(UNFOLLOW_MENU_STR)) {
				result = user.unfollwMood(mBaseMood);
				Futures.addCallback(result, new BaseProtocCallback<IMood>(MoodBaseActivity.this) {

					@Override
					public void onSucessResult(IMood result) {
						// Subclasses react to an unfollow by overriding unFlollow, which does
						// nothing here.
						unFlollow(result);
						showResult("取消关注成功");
					}
				});
			}else if (func.equals(IGNORE_MENU_STR)) {
				result = user.ignoreMood(mBaseMood);
				Futures.addCallback(result, new BaseProtocCallback<IMood>(MoodBaseActivity.this) {

					@Override
					public void onSucessResult(IMood result) {
						showResult(getString(R.string.ignore_mood_succ));
						// An ignored mood goes to handleDelete, just like a deleted one, so the
						// subclass drops it from view.
						handleDelete(result);
					}
				});
			}else if (func.equals(REPORT_MENU_STR)) {
				result = user.reportMood(mBaseMood);
				Futures.addCallback(result, new BaseProtocCallback<IMood>(MoodBaseActivity.this) {

					@Override
					public void onSucessResult(IMood result) {
						showResult(getString(R.string.report_mood_succ));
					}
				});
			}else if (func.equals(DELETE_MENU_STR)) {

				// A mood for which canSendMsg is true is only ignored, and one for which it is
				// false is removed. Either result goes to handleDelete.
				if (mBaseMood.canSendMsg()) {
					result = user.ignoreMood(mBaseMood);
				} else {
					result = user.removeMood(mBaseMood);
				}
				Futures.addCallback(result, new BaseProtocCallback<IMood>(MoodBaseActivity.this) {

					@Override
					public void onSucessResult(IMood result) {
						showResult(getString(R.string.delete_mood_succ));
						handleDelete(result);
					}
				});
			}

		}
	};

	/**
	 * mBaseMood is set first because the role dialog's dismiss path opens the send popup for
	 * mBaseMood, not for this parameter.
	 */
	public void msgBtnClick(final IMood mood) {
		mBaseMood = mood;
		// 如果是我自己直接返回，不能给自己发送私信！
		if(!mood.canSendMsg()){
			makeToast(R.string.alert_send_msg_to_self);
			return;
		}
		// 如果存在了消息立刻返回
		final IUser user = TinyLoveApplication.getInstance().getUser_2();
		Optional<String> primsg = mood.getRelatePriMsg();
		// An existing private message opens the chat directly with CHAT_RECORD_REQUEST_CODE
		// instead of starting a new message.
		if (primsg.isPresent()) {
			user.loadPriMsg(primsg.get());
			Intent intent = new Intent(this,ChatRecordActivity.class);
			intent.putExtra("pri_msg_id", primsg.get());
			startActivityForResult(intent, Constants.CHAT_RECORD_REQUEST_CODE);
			return;
		}

		
		// With no existing message, the user's role decides the next step. With a role the send
		// popup is prepared; without one the role dialog opens first.
		ListenableFuture<Optional<Contents.RoleCT>> roleFuture = user.getRole();
		Futures.addCallback(roleFuture,
				new BaseProtocCallback<Optional<Contents.RoleCT>>(this) {
					@Override
					public void onSucessResult(Optional<Contents.RoleCT> result) {
						if (result.isPresent()) {
							showSendMsg(mood);
						} else {
							showRoleDialog();
						}
					}
				});

	}

	/**
	 * Built once and reused, placed at window offset x 0, y 100. On dismiss, if the dialog flagged
	 * that sending should follow, the send popup opens for mBaseMood and the flag is cleared so a
	 * later dismiss does not reopen it.
	 */
	private void showRoleDialog() {
		if (roleDialog == null) {
			roleDialog = new RolePopWindow(this,R.layout.role_selector_layout);
			WindowManager.LayoutParams wl = roleDialog.getWindow()
					.getAttributes();
			wl.x = 0;
			wl.y = 100;
			roleDialog.getWindow().setAttributes(wl);

			roleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (roleDialog.isShowSendMsg()) {
						showSendMsg(mBaseMood);
						roleDialog.setShowSendMsg(false);
					}
				}
			});
		}
		roleDialog.show();
	}

	/**
	 * A new popup replaces the field on each call, so its dismiss listener reads the latest
	 * instance. Showing it is left to showMsgDialog, which does nothing here. Its dismiss path can
	 * reopen the role dialog and then clears its own flag.
	 */
	private void showSendMsg(final IMood mood) {
		sendMsgPopWindow = new SendMsgPopWindow(this, R.layout.send_msg_layout, mood);
		sendMsgPopWindow.setOutsideTouchable(true);
		sendMsgPopWindow
				.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		sendMsgPopWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		sendMsgPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if(sendMsgPopWindow.isShowRoleSelector()){
					showRoleDialog();
					sendMsgPopWindow.setShowRoleSelector(false);
				}
				
			}
		});
		showMsgDialog();
	}
	public void showMsgDialog(){
		
	}

	public void moreBtnClick(final IMood mood,final View view) {
		mBaseMood = mood;
		ListenableFuture<IMoodMore> future = mBaseMood.queryMoodMore();
		Futures.addCallback(future, new BaseProtocCallback<IMoodMore>(this) {

			@Override
			public void onSucessResult(IMoodMore result) {
				currentMoreRet = result;
				if(moodMoreMenu == null){
					moodMoreMenu = new DropDownPopMenu(MoodBaseActivity.this);
					moodMoreMenu.setOutsideTouchable(true);
					moodMoreMenu.setDropDownItemClickListener(moodMoreMenuListener);
				}
				
				
				// Own moods get delete and ignore. Other moods get unfollow when has_followed is
				// true and follow otherwise, plus ignore and report.
				String[] moodMoreStrings = null;
				if(!mood.isSelfMood()){
					if(result.has_followed()){
						moodMoreStrings = otherNoFollowStrings;
					}else{
						moodMoreStrings = otherFololowStrings;
					}
				}else{
					moodMoreStrings = selfMoodMoreStrings;
				}
				List<String> resources = new ArrayList<String>();
				for(int i = 0; i < moodMoreStrings.length;i++){
					resources.add(moodMoreStrings[i]);
				}
				moodMoreMenu.setResources(resources);
				
				int[] location = new int[2] ;
				view.getLocationOnScreen(location);
				// The menu opens upward by the button height plus one item height per entry, with
				// each dimension cut to int before the multiply. With a 40 px button, 48 px items
				// and 3 entries the offset is -40 - 144 = -184. An anchor whose top is at y 300 on
				// a 1920 px screen lies in the upper half, so it gets 0 and the menu drops below
				// it.
				int yOffset = -(int)getResources().getDimension(R.dimen.mood_btn_height) - (int)getResources().getDimension(R.dimen.drop_down_item_height) * resources.size();
				if(location[1] < TinyLoveApplication.getScreenHeight() / 2){
					yOffset = 0;
				}
				
				moodMoreMenu.showAsDropDown(view,0,yOffset);
				moodMoreMenu.update();
				
			}
		});

		
	}

}
