/*
 * A dialog where the user picks a role name, either from a grid of suggestions or by typing one.
 * The constructor binds a SelectionAdapater to the shared contentList. It then asks the user
 * object for its gender, checks the matching radio button, and asks for the roles of that gender
 * to fill the grid. Changing the gender radio or tapping the trailing "change" cell asks for the
 * roles again. Picking a role stores the checked gender and the role on the user, sets
 * showSendMsg, hides the keyboard and dismisses, so the caller can check isShowSendMsg after the
 * dialog closes.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class RolePopWindow extends BaseDialog implements View.OnClickListener{
	/**
	 * Only roleSelected sets this to true; nothing in this class sets it back to false.
	 */
	private boolean showSendMsg = false; //下次弹出窗口是否显示聊天框
	
	
	/**
	 * The adapter keeps this same list object, so refreshSelection changes it in place and then
	 * notifies; giving this field a new list would cut the grid off from later updates.
	 */
	public List<String> contentList = new ArrayList<>();
	
	private EditText contentField;
	private GridView gridView;
	private RadioGroup genderGroup;
	
	View roleSelectorView;
	private SelectionAdapater adapter;
	
	
	Optional<Contents.RoleCT> userRole;
	ExCommon.Gender userGender;
	Context context;
	
	public RolePopWindow(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		
		this.getWindow().getAttributes();
		// ADJUST_RESIZE shrinks the window when the keyboard opens for contentField, so the send
		// button stays reachable.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		this.context = context;
		adapter = new SelectionAdapater(context, contentList);
		// refreshSelection sets the palette again once the gender is known.
		adapter.setColorType(SelectionAdapater.MALE_COLOR);
		
		genderGroup = (RadioGroup) this.findViewById(R.id.gender_group);
		gridView = (GridView) this.findViewById(R.id.selection_list);
		adapter.setListener(itemEventListener);
		gridView.setAdapter(adapter);
		
		roleSelectorView = this.findViewById(R.id.role_selector);
		
		this.findViewById(R.id.send_btn).setOnClickListener(this);
		this.contentField = (EditText) this.findViewById(R.id.content_field);
		
		// Two calls in sequence: the gender must arrive before switchRoles can be asked for that
		// gender's role list.
		final IUser user = TinyLoveApplication.getInstance().getUser_2();
		final ListenableFuture<ExCommon.Gender> gender_future = user.getGender();
		Futures.addCallback(gender_future, new BaseProtocCallback<ExCommon.Gender>(context) {
			@Override
			public void onSucessResult(ExCommon.Gender result) {
				if(result.equals(ExCommon.Gender.MALE)) {
					genderGroup.check(R.id.male_btn);
				}else {
					genderGroup.check(R.id.female_btn);
				}
				userGender = result;
				
				Futures.addCallback(user.switchRoles(result), new BaseProtocCallback<List<Contents.RoleCT>>(context) {
					@Override
					public void onSucessResult(List<Contents.RoleCT> result) {
						refreshSelection(Lists.transform(result, Functions.toStringFunction()));
						// The gender listener is attached only after the first list arrives, so
						// the check() call above, which fires OnCheckedChangeListener, does not
						// start a second role request.
						genderGroup.setOnCheckedChangeListener(onGenderChangeListener);
					}
				});
				
			}
		});
		
		
	}

	/**根据传换过来的列表来更新展示
	 * @param newSelections
	 * @return void
	 */
	private void refreshSelection(List<String> newSelections) {
		// The list is rebuilt as the roles plus the "change" label at the end; the adapter draws
		// its last position as the switch button. For roles [A, B] the list becomes [A, B,
		// change], and position 2 is drawn as the button.
		contentList.clear();
		contentList.addAll(newSelections);
		contentList.add(context.getString(R.string.change));
		// The palette follows the radio button that is checked now, not the gender the roles were
		// fetched for.
		if(getGender() == ExCommon.Gender.MALE) {
			adapter.setColorType(SelectionAdapater.MALE_COLOR);
		}else {
			adapter.setColorType(SelectionAdapater.FEMALE_COLOR);
		}
		adapter.notifyDataSetChanged();
	}

	private SelectionAdapater.SelectionItemEventListener itemEventListener = new SelectionAdapater.SelectionItemEventListener() {
		
		@Override
		public void itemClick(String content) {
			// Any item whose text equals the "change" string reloads the roles; all other text is
			// taken as the chosen role.
			if(content.equals(context.getString(R.string.change))) {
				showChanges(getGender());
			}else {
				roleSelected(content);
			}
		}
	};
	
	
	private RadioGroup.OnCheckedChangeListener onGenderChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			showChanges(getGender());
		}
	};
	
	
	private ExCommon.Gender getGender() {
		// Any checked id other than male_btn, including -1 when nothing is checked, maps to
		// FEMALE.
		return genderGroup.getCheckedRadioButtonId() == R.id.male_btn? ExCommon.Gender.MALE:ExCommon.Gender.FEMALE;
	}
	
	/**隐藏键盘空间输入框
	 * @return void
	 */
	private void hideInput(){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
		imm.hideSoftInputFromWindow(contentField.getWindowToken(),	InputMethodManager.HIDE_NOT_ALWAYS);
	
	}
	
	
	/**根据性别来刷新角色选择
	 * @param gender
	 * @return void
	 */
	private void showChanges(ExCommon.Gender gender) {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		Futures.addCallback(user.switchRoles(gender), new BaseProtocCallback<List<Contents.RoleCT>>(context) {
			@Override
			public void onSucessResult(List<Contents.RoleCT> result) {
				refreshSelection(Lists.transform(result, Functions.toStringFunction()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			// Empty text does nothing, and text with forbidden words is cleared without choosing a
			// role; only other text becomes the role.
			String roleValue = contentField.getText().toString();
			if(TextUtils.isEmpty(roleValue)) {
			}else if(MoodUtil.checkContainsForbidden(context.getResources(), roleValue)) {
				contentField.setText("");
			}else {
				roleSelected(roleValue);
			}
			break;

		default:
			break;
		}
	}
	
	
	public boolean isShowSendMsg() {
		return showSendMsg;
	}

	public void setShowSendMsg(boolean showSendMsg) {
		this.showSendMsg = showSendMsg;
	}

	/**角色选择完毕之后的逻辑
	 * @param role
	 * @return void
	 */
	private void roleSelected(String role) {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		// The gender saved is the radio button's current state, so switching gender and then
		// picking a role saves the new gender.
		user.setGender(getGender());
		user.setRole(new Contents.RoleCT(role));
		this.setShowSendMsg(true);
		hideInput();
		RolePopWindow.this.dismiss();
	}

	
	
}
