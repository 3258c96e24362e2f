/*
 * A dialog that lists the agrees on a mood in a grid, six to a page, and shows the user's own
 * comment when the mood is already agreed. The user can agree with a listed item by tapping it or
 * send new text. showMoodComment must run before any button is pressed, because every handler
 * reads mood. The Last and Next handlers query one six-item range and move cur_page only when the
 * reply arrives; showBtn then sets the buttons for the page reached. commentList is the adapter's
 * own list, so it is refilled in place and each change ends with notifyDataSetChanged.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Verify;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IAgree;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.DefaultAgree;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.BaseDialog;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CommentDialog extends BaseDialog {
	private Context context;
	private CommentAdapter adapter;

	private GridView commentGridView;
	private ImageButton lastBtn;
	private ImageButton nextBtn;

	/**
	 * The same instance is handed to the adapter in the constructor. It must be cleared and
	 * refilled, never reassigned, or the grid would keep drawing the old list.
	 */
	private List<IAgree> commentList = new ArrayList<IAgree>();

	///comment send
	private EditText contentField;
	private ImageButton sendBtn;
	private View selfCommentView;
	private TextView selfCommentValue;
	private TextView selfCommentNumValue;

	private View commentView;

	private IMood mood;

	/**
	 * Zero-based page index: page n covers items n*6 up to (n+1)*6. It is changed only inside
	 * success callbacks, and reset by showMoodComment.
	 */
	int cur_page = 0;

	public CommentDialog(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		this.context = context;

		commentGridView = (GridView) findViewById(R.id.comment_list);
		adapter = new CommentAdapter(context, commentList);
		commentGridView.setAdapter(adapter);
		commentGridView.setOnItemClickListener(onItemClickListener);

		lastBtn = (ImageButton) findViewById(R.id.last_btn);
		lastBtn.setOnClickListener(onClickListener);

		nextBtn = (ImageButton) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(onClickListener);

		selfCommentView = findViewById(R.id.self_comment_view);
		selfCommentValue = (TextView) findViewById(R.id.self_comment_value);
		selfCommentNumValue = (TextView) findViewById(R.id.agree_num_value);

		sendBtn = (ImageButton) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(onClickListener);

		contentField = (EditText) findViewById(R.id.content_field);

		commentView = findViewById(R.id.comment_view);
	}

	/**
	 * Hides the input area and shows the user's text after the format string. The text is
	 * HTML-encoded before it goes inside the font tag, so markup in a comment is shown literally.
	 */
	private void showMyComment(String comment, long agreeNum) {
		commentView.setVisibility(View.GONE);
		selfCommentValue.setText(Html.fromHtml(
				context.getString(R.string.my_agree_format) + "<font color=\"#c557df\">"
						+ TextUtils.htmlEncode(comment) + "</font>"));
		selfCommentView.setVisibility(View.VISIBLE);
		selfCommentNumValue.setText(MoodUtil.getAgreeNumString(agreeNum));
	}

	/**
	 * Resets to page 0 and fills the grid at once from the mood's default comments. It then shows
	 * the dialog and asks for the first six agrees, whose reply replaces those defaults.
	 */
	public void showMoodComment(final IMood mood) {
		this.mood = mood;
		cur_page = 0;

		// If the mood is agreed but selfComment is absent, selfCommentView keeps whatever
		// visibility an earlier call left it with.
		if (mood.hasAgree()) {
			Optional<IAgree> selftag = mood.selfComment();
			if (selftag.isPresent()) {
				this.showMyComment(selftag.get().comment().toString(), selftag.get().agreeNum());
			}
		} else {
			selfCommentView.setVisibility(View.GONE);
		}

		commentList.clear();
		commentList.addAll(mood.getDefaultQueryComments());

		this.show();
		showBtn();

		final ListenableFuture<List<IAgree>> future = mood.queryMoreAgree(0, 6);
		Futures.addCallback(future, new BaseProtocCallback<List<IAgree>>(context) {
			@Override
			public void onSucessResult(List<IAgree> comments) {
				// A reply coming after the user has paged on would overwrite that page.
				if (cur_page != 0) {
					return;
				}
				commentList.clear();
				commentList.addAll(comments);

				// Tops the page up to six from defaults not already present, tested with the
				// list's equals-based contains. With 4 replies, at most 2 defaults are added. The
				// lazy filter reads commentList, so it is copied into a new list before addAll
				// changes commentList.
				if (commentList.size() < 6) {
					commentList.addAll(Lists.newArrayList(
							Iterables.limit(Iterables.filter(mood.getDefaultQueryComments(),
									Predicates.not(Predicates.in(commentList))), 6 - commentList.size())));
				}

				adapter.notifyDataSetChanged();
			}
		});

	}

	private void showBtn() {
		commentView.setVisibility(mood.hasAgree() ? View.GONE : View.VISIBLE);

		Log.d("test", "tag num : " + mood.getAllTagsNum());
		// Next is hidden once the total tag count is not above the end of the current page. With
		// 10 tags on page 1, 12 > 10, so it is hidden. With exactly 6 tags on page 0 it is hidden.
		if (mood.getAllTagsNum() <= (cur_page + 1) * 6) {
			nextBtn.setVisibility(View.INVISIBLE);
			nextBtn.setEnabled(false);
		} else {
			nextBtn.setVisibility(View.VISIBLE);
			nextBtn.setEnabled(true);
		}
		if (cur_page == 0) {
			lastBtn.setVisibility(View.INVISIBLE);
			lastBtn.setEnabled(false);
		} else {
			lastBtn.setVisibility(View.VISIBLE);
			lastBtn.setEnabled(true);
		}
	}

	/**
	 * Sends the agree through the application's user. On success the input is cleared and the
	 * dialog closes; nothing in this class runs on failure.
	 */
	private void agreeMood(IAgree tag) {
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		ListenableFuture<IMood> future = user.agreeMood(mood, tag);
		Futures.addCallback(future, new BaseProtocCallback<IMood>(context) {
			@Override
			public void onSucessResult(IMood result) {
				contentField.setText("");
				CommentDialog.this.dismiss();
			}
		});
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.last_btn:
				// Example: on page 2 this asks for items 6 to 12. Verify throws if cur_page is 0,
				// a case showBtn prevents by disabling Last there.
				int last_queryPage = cur_page - 1;
				Verify.verify(cur_page > 0, "cur Page is not > 0: " + cur_page);
				int start_index = last_queryPage * 6;
				int end_index = (last_queryPage + 1) * 6;
				ListenableFuture<List<IAgree>> future = mood.queryMoreAgree(start_index, end_index);
				Futures.addCallback(future, new BaseProtocCallback<List<IAgree>>(context) {
					@Override
					public void onSucessResult(List<IAgree> result) {
						// The page moves only once the reply arrives, so a failed request leaves
						// cur_page and the grid unchanged.
						cur_page -= 1;
						commentList.clear();
						commentList.addAll(result);
						showBtn();
						adapter.notifyDataSetChanged();

					}
				});
				break;
			case R.id.next_btn:
				// Example: on page 0 this asks for items 6 to 12.
				int next_start_index = 6 * (cur_page + 1);
				int next_end_index = 6 * (cur_page + 2);
				ListenableFuture<List<IAgree>> nextfuture = mood.queryMoreAgree(next_start_index, next_end_index);
				Futures.addCallback(nextfuture, new BaseProtocCallback<List<IAgree>>(context) {
					@Override
					public void onSucessResult(List<IAgree> result) {
						cur_page += 1;

						commentList.clear();
						commentList.addAll(result);
						showBtn();
						adapter.notifyDataSetChanged();
					}
				});
				break;
			case R.id.send_btn:
				String content = contentField.getText().toString();
				// Empty text sends nothing.
				if (!TextUtils.isEmpty(content)) {
					IAgree c = DefaultAgree.createEmpty(content);
					agreeMood(c);
				}
				break;
			}
		}
	};
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// commentView is hidden whenever the mood is already agreed, so tapping an item agrees
			// only on a mood not yet agreed.
			if (commentView.getVisibility() != View.GONE) {
				agreeMood(commentList.get(position));
			}

		}
	};
}
