/*
 * Shows one mood, found by the id in the launching intent, as a header above a paged comment list,
 * and lets the user comment under a chosen role, agree, open related mood lists or delete the
 * mood. onCreate binds the views, starts fetching the user's gender and role, then loads the mood
 * asynchronously. Only once the mood arrives does fillMood build the adapter and call onRefresh.
 * onRefresh shows cached comments and then merges the first server page, and onLoadMore appends
 * later pages; both go through addAll, which keeps the shared comments list sorted and notifies
 * the adapter.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Verify;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IComment;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultMood;
import com.mm.tinylove.main.MoodModel;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.utils.PhoneInfo;
import com.mm.tinylove.widgets.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({ "NewApi", "InflateParams" })
public class MoodDetailActivity extends MoodBaseActivity implements XListView.IXListViewListener , View.OnClickListener{

	// Anchor view that the comment and message popups drop down from.
	private View header;
	// Inflated with no parent here; fillMood adds it to the comment list as a header view.
	View moodView;
	public View publisherView;
	private XListView commentListView;
	
	View emptyView;
	private TextView emptyValue;
	private View publishView;
	private EditText commentField;

	// Backing list handed to the adapter; it is changed only through addAll, so it stays sorted by
	// DefaultMood.COMMETNS_ORDERING.
	private List<IComment> comments = new ArrayList<>();
	
	private DetailCommentAdapter adapter;
	
	CommentPop commentPop;
	RolePopWindow roleDialog;
	TextView txRoleValue;
	// Compared against mood.getAllTagsNum() in onLoadMore to decide whether to stop loading.
	int startPage = 0;

	MoodViewHolder holder;
	// Reads mMoodId, so it can only be called after onCreate has read the id from the intent.
	ListenableFuture<IMood> getIMood() {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		
		return user.loadMood(mMoodId);
	}
	
	private IMood mood;
	private Long mMoodId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mood_detail_layout);
		header = findViewById(R.id.detail_header);
		
		moodView = LayoutInflater.from(this).inflate(R.layout.mood_detail_container, null); 
		publisherView = moodView.findViewById(R.id.publisher_info_view);
		
		// First binding of the mood views; fillMood rebinds the buttons once the mood itself is
		// known.
		holder = MoodUtil.initMoodDetailView(moodView, this);
		commentListView = (XListView) findViewById(R.id.comment_list_view);
		emptyView = findViewById(R.id.empty_view);
		emptyValue = (TextView) findViewById(R.id.empty_tip_value);
		publishView = findViewById(R.id.publish_comment_view);
		commentField = (EditText) findViewById(R.id.msg_field);
		txRoleValue = (Button) findViewById(R.id.role_value);
		txRoleValue.setOnClickListener(this);
		// Role and gender are fetched on their own, independent of the mood request below.
		fillRoleValue();
		
		initBase();
		
		commentPop = new CommentPop(this, R.layout.comment_layout);
		
		mMoodId = getIntent().getLongExtra("mood_id", Constants.INVAILD_MOOD_ID);
		// A missing "mood_id" extra falls back to INVAILD_MOOD_ID, and Verify then throws, so this
		// screen cannot open without a mood id.
		Verify.verify(mMoodId!=Constants.INVAILD_MOOD_ID);
		// The mood field stays null until this callback runs, and fillMood and onRefresh both rely
		// on it.
		Futures.addCallback(getIMood(), new BaseProtocCallback<IMood>(this) {

			@Override
			public void onSucessResult(IMood result) {
				mood = result;
				// The empty-list tip text is chosen by canSendMsg.
				if(mood.canSendMsg()){
					emptyValue.setText(getString(R.string.others_mood_empty_comment));
				}else{
					emptyValue.setText(getString(R.string.my_mood_empty_comment));
				}
				
				fillMood();
			}
		});
		
		// Pull-to-refresh is off and load-more is on, but the footer stays hidden until a server
		// page shows that more comments exist.
		commentListView.setPullLoadEnable(true);
		commentListView.setPullRefreshEnable(false);
		commentListView.hideFooter();
	}
	Optional<Contents.RoleCT> userRole;
	// Stays null until the gender callback has run, and is passed as is to publishComment.
	ExCommon.Gender userGender;

	// Also called when the role dialog is dismissed, so the button text follows the newly chosen
	// role.
	public void fillRoleValue() {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		ListenableFuture<ExCommon.Gender> gender_future = user.getGender();
		Futures.addCallback(gender_future, new BaseProtocCallback<ExCommon.Gender>(this) {
			@Override
			public void onSucessResult(ExCommon.Gender result) {
				userGender = result;
				setGenderColor(userGender);
			}
		});
		
		
		ListenableFuture<Optional<Contents.RoleCT>> future = user.getRole();
		Futures.addCallback(future, new BaseProtocCallback<Optional<Contents.RoleCT>>(this) {
			@Override
			public void onSucessResult(Optional<Contents.RoleCT> result) {
				userRole = result;
				if(result.isPresent()){
					// The button text doubles as the selected role: publishComment reads it back
					// and converts it with TRANS_ROLE.
					txRoleValue.setText(userRole.get().toString());
				}else{
					txRoleValue.setText(R.string.role_hint);
					
				}
			}
		});
	}
	
	// Male color is the default, so any gender other than FEMALE, null included, gets it.
	private void setGenderColor(ExCommon.Gender gender) {
		int i =  R.color.male_color_row_1;
		if(gender == ExCommon.Gender.FEMALE){
			i = R.color.female_color_row_3;
		}
		txRoleValue.setTextColor(getResources().getColor(i));
	}

	
	// Starts false to match fillMood, which hides the text on photo moods.
	private boolean textShowing = false;
	private void fillMood() {
		holder = MoodUtil.initMoodDetailBtn(this, mood, holder, this);
		holder.mood = mood;
		MoodUtil.fillMoodDetailListBtn(holder, mood);
		
		// The mood container is sized to the full screen width and the app's list height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(PhoneInfo.getScreenWidth(), TinyLoveApplication.getListHeight());

		holder.moodContainer.setLayoutParams(lp);
		
		boolean isPicType = false;
		MoodUtil.fillAsyncMoodImage(this, getImageFetcher(),
				mood, holder);
		// A background image is what selects the photo layout: text hidden, and taps toggle it
		// through onPhotoClickListener.
		if(mood.bgUrlImage().isPresent()){
			isPicType = true;
		}
		MoodUtil.fillMoodContent(this, mood, holder);
		if(isPicType){
			holder.moodContainer.setOnClickListener(onPhotoClickListener);
			holder.moodContent.setVisibility(View.INVISIBLE);
			publisherView.setVisibility(View.INVISIBLE);
		}else{
			
			holder.moodContent.setVisibility(View.VISIBLE);
			publisherView.setVisibility(View.VISIBLE);
			holder.moodContainer.setOnClickListener(onMoodClickListener);
		}
	
		// Agreeing is enabled in the adapter only if the user has not agreed yet.
		boolean enableAgree = !mood.hasAgree();
		totalAgreeNum = (int) mood.getAllAgreeNum();
		
		adapter = new DetailCommentAdapter(this, comments, totalAgreeNum,enableAgree);
		commentListView.setAdapter(adapter);
		commentListView.setXListViewListener(this);
		commentListView.addHeaderView(moodView);
		
		// Needs both mood and adapter, which are set just above.
		onRefresh();
	}

	int totalAgreeNum;
	private View.OnClickListener onMoodClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideInput(commentField);
			 
		}
	};

	// toggles the text overlay shown on top of a photo mood
	private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 if(textShowing){
				 holder.moodContent.setVisibility(View.INVISIBLE);
				 publisherView.setVisibility(View.INVISIBLE);
				 textShowing = false;
			 }else{
				 holder.moodContent.setVisibility(View.VISIBLE);
				 publisherView.setVisibility(View.VISIBLE);
				 textShowing = true;
				 
			 }
			hideInput(commentField);
			 
		}
	};

	@Override
	public void backClick(View view) {
		
		// hasChange picks the result code; the shared MoodModel data is cleared before finishing.
		if (hasChange) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		MoodModel.getInstance().clearData();
		finish();
	}
	
	
	// Empty text returns silently. If the role button still shows the hint text, no role has been
	// chosen, so the hint is shown instead of sending.
	public void publishComment(View view){
		String content = commentField.getText().toString();
		if(TextUtils.isEmpty(content)){
			return;
		}
		
		String role = txRoleValue.getText().toString();
		
		if(role.equals(getString(R.string.role_hint))){
			showResult(getString(R.string.role_hint));
			return;
		}
		
		TinyLoveApplication.getInstance().getUser_2();
		IMood m = mood;
		ListenableFuture<IComment> future = m.publishComment(Contents.Helper.TRANS_ROLE.apply(role), Contents.Helper.TRANS_PLAIN.apply(content),userGender);
		Futures.addCallback(future, new BaseProtocCallback<IComment>(this) {
			@Override
			public void onSucessResult(IComment result) {
				emptyView.setVisibility(View.GONE);
				commentField.setText("");
				hideInput(commentField);
				// The new comment is merged with refresh false, so it is sorted into the existing
				// list.
				addAll(Lists.newArrayList(result),false);
			}
		});
		
		
	}

	
	// With refresh true the list is replaced, and with false cs is merged in; either way the list
	// is re-sorted. When refresh is true and cs is empty, only the clear happens.
	private void addAll(List<IComment> cs,boolean refresh){

		if(cs.size() == 0 &&refresh){
			comments.clear();
		}else{
			if(refresh){
				comments.clear();
			}
			comments.addAll(cs);
			Collections.sort(comments, DefaultMood.COMMETNS_ORDERING);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh() {
		
		// Cached comments replace the list first, so the screen has content before the network
		// answers.
		List<IComment> local = mood.queyLocalComment();
		addAll(local,true);
		
		if(comments.size()!=0){
			emptyView.setVisibility(View.GONE);
		}else{
			emptyView.setVisibility(View.VISIBLE);
		}
		// The first server page covers at least COMMENT_PAGE_GAP comments, or every locally cached
		// one if there are more. For example, 10 cached gives the range 0 to 10, and 2 cached gives
		// 0 to 6.
		ListenableFuture<List<IComment>> future = mood.queryMoreComment(0, Math.max(local.size(), Constants.COMMENT_PAGE_GAP));
		Futures.addCallback(future, new BaseProtocCallback<List<IComment>>(this) {
			@Override
			public void onSucessResult(List<IComment> result) {
				
				// An empty server page leaves the empty view as the cached result set it.
				if(result.size()!=0){
					emptyView.setVisibility(View.GONE);
					addAll(result,false);
					
					// getAllTagsNum is used as the total. For example, 8 held of a total of 10
					// shows the footer, and 10 held hides it.
					if(comments.size() >= mood.getAllTagsNum()){
						commentListView.hideFooter();
					}else{
						commentListView.showFooter();
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		
		
		long totalTagNum = mood.getAllTagsNum();
		// Loading stops once startPage exceeds the total tag count.
		if(startPage > totalTagNum){
			commentListView.stopLoadMore();
		}else{
			// Asks for the next COMMENT_PAGE_GAP comments after the ones already held. For example,
			// with 12 held it asks for 12 to 18.
			ListenableFuture<List<IComment>> future = mood.queryMoreComment(comments.size(), comments.size() + Constants.COMMENT_PAGE_GAP);
			Futures.addCallback(future, new BaseProtocCallback<List<IComment>>(this) {
				@Override
				public void onNetworkException(Throwable t) {
					// Ends the load-more spinner on a network error before the default error
					// handling runs.
					commentListView.stopLoadMore();
					super.onNetworkException(t);
				}
				@Override
				public void onSucessResult(List<IComment> result) {
					
					addAll(result,false);
					
					if(comments.size() >= mood.getAllTagsNum()){
						commentListView.hideFooter();
					}else{
						commentListView.showFooter();
					}
					adapter.notifyDataSetChanged();
					
					commentListView.stopLoadMore();
					if(comments.size()==0){
						emptyView.setVisibility(View.VISIBLE);
					}else{
						emptyView.setVisibility(View.GONE);
					}
				}
			
			});
			
		}
		
	}
	
	@Override
	public void handleDelete(IMood result) {
		setResult(RESULT_OK);
		finish();
	}
	
	

	// Created lazily on first use and reused after that; on each dismiss the role button is
	// refreshed and the send-message flag is reset.
	private void showRoleDialog() {
		if(roleDialog == null){
			roleDialog = new RolePopWindow(this, R.layout.role_selector_layout);
			
			WindowManager.LayoutParams lp = roleDialog.getWindow().getAttributes();
			lp.x = 0;
			lp.y  = 100;
			roleDialog.getWindow().setAttributes(lp);
			roleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					fillRoleValue();
					if(roleDialog.isShowSendMsg()){
						roleDialog.setShowSendMsg(false);
					}
				}
			});
			
		}
	roleDialog.show();
	}
	
	@Override
	public void onClick(View v){
		// Dispatches clicks from the mood's buttons and the role button by view id.
		switch (v.getId()) {
		case R.id.delete_btn:
			moreBtnClick(mood,holder.moreBtn);
			break;
		case R.id.mood_list_role_btn:
			moodBtnClick(v, ExTinyLove.ExMoodList.MoodType.ROLE);
			break;
		case R.id.mood_list_state_btn:	
			moodBtnClick(v, ExTinyLove.ExMoodList.MoodType.STATU);
			break;
		case R.id.mood_list_location_btn:	
			moodBtnClick(v, ExTinyLove.ExMoodList.MoodType.CITY);
			break;
		case R.id.role_value:
			showRoleDialog();
			break;
		case R.id.comment_btn:
			 
			// A fresh popup is built on every click, replacing the one made in onCreate; on
			// dismiss the mood's button counts are redrawn.
			commentPop = new CommentPop(this, R.layout.comment_layout);
			commentPop.showAsDropDown(header, 0, 0);
			commentPop.showMoodComment(mood);
			commentPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					holder.mood = mood;
					MoodUtil.fillMoodListBtn(holder);
				}
			});
			break;
		case R.id.agree_btn:
			
			// The agree animation is prepared first and stored in the view's tag, then run only
			// when the server accepts. With no hot comment, nothing is sent and the animation
			// never runs.
			float[] pos = MoodUtil.getRelatePositionToRelateParent(
					holder.moodInfo, (View) holder.animBtn.getParent());
			Runnable runnable = MoodUtil.showAgreeClickAnimation(holder.animBtn,pos[0],pos[1]);
			v.setTag(R.id.agree_btn_anim, runnable);
			Optional<IAgree> hotTag = mood.hotComment();
			if(hotTag.isPresent()){
				currentTag = hotTag.get();
				IUser user = TinyLoveApplication.getInstance().getUser_2();
				ListenableFuture<IMood> future = user.agreeMood(mood,currentTag);
				Futures.addCallback(future, new BaseProtocCallback<IMood>(this) {
					
					@Override
					public void onSucessResult(IMood result) {
						Runnable anim = (Runnable) v.getTag(R.id.agree_btn_anim);
						anim.run();
						holder.mood = mood;
						MoodUtil.fillMoodListBtn(holder);
					}
				});
				
			}
		break;
		case R.id.pri_msg_btn:
			msgBtnClick(mood);
			break;
		default:
			break;
		}
		
	}

	
	// Opens the mood list filtered by type, using the button's text as the tag, and closes this
	// screen.
	private void moodBtnClick(View view, ExTinyLove.ExMoodList.MoodType type){
		Intent intent = new Intent(this,MoodListActivity.class);
		intent.putExtra("mood_type",type.name());
		intent.putExtra("mood_tag",((Button)view).getText().toString());
		startActivity(intent);
		finish();
	}
	
	

	@Override
	public void showMsgDialog() {
		// The base class's message popup drops down below the header.
		sendMsgPopWindow.showAsDropDown(header);
		sendMsgPopWindow.update();
		
	}
	
}
