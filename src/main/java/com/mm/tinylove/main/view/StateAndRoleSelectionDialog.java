/*
 * The constructor wires a grid adapter over contentList and the send button. In state mode it
 * hides the gender buttons and loads a batch at once. In role mode it first loads the stored
 * gender, checks the matching button, and only then loads roles and listens for gender changes.
 * showChanges replaces the whole list with a fresh batch plus the change label. Both a tapped item
 * and typed text end in selected, which saves the choice, hides the keyboard and dismisses.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.utils.MoodUtil;
import com.mm.tinylove.widgets.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the user's role (Constants.ROLE_TYPE, for the checked gender) or state
 * (Constants.STATE_TYPE) from a grid or typed text, and stores it with setRole / setStatu before
 * dismissing.
 */
public class StateAndRoleSelectionDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * The adapter's backing list. It is changed only in the showChanges callback, which then calls
	 * notifyDataSetChanged.
	 */
	private List<String> contentList = new ArrayList<>();
	private SelectionAdapater adapter;
	private RadioGroup genderGroup;
	private EditText contentField;
	private Context context;
	private int type;

	public StateAndRoleSelectionDialog(final Context context, int layoutResourceId, int type) {
		super(context, layoutResourceId);
		this.context = context;
		this.type = type;
		adapter = new SelectionAdapater(context, contentList);
		adapter.setListener(new SelectionAdapater.SelectionItemEventListener() {
			@Override
			public void itemClick(String content) {
				// The last item is the change label, which fetches another batch.
				if (content.equals(context.getString(R.string.change))) {
					showChanges();
				} else {
					selected(content);
				}
			}
		});
		((GridView) findViewById(R.id.selection_list)).setAdapter(adapter);
		findViewById(R.id.send_btn).setOnClickListener(this);
		contentField = (EditText) findViewById(R.id.content_field);
		genderGroup = (RadioGroup) findViewById(R.id.gender_group);

		if (type == Constants.STATE_TYPE) {
			genderGroup.setVisibility(View.GONE);
			adapter.setColorType(SelectionAdapater.MULTICOLOR);
			showChanges();
		} else {
			// Roles follow the stored gender; switching the gender button lists the other roles.
			Futures.addCallback(user().getGender(), new BaseProtocCallback<ExCommon.Gender>(context) {
				@Override
				public void onSucessResult(ExCommon.Gender result) {
					genderGroup.check(result == ExCommon.Gender.MALE ? R.id.male_btn : R.id.female_btn);
					showChanges();
					// Added after the programmatic check, so that check does not trigger a second
					// load.
					genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							showChanges();
						}
					});
				}
			});
		}
	}

	private IUser user() {
		return TinyLoveApplication.getInstance().getUser_2();
	}

	private ExCommon.Gender getGender() {
		// Anything but the male button, including nothing checked, counts as FEMALE.
		return genderGroup.getCheckedRadioButtonId() == R.id.male_btn ? ExCommon.Gender.MALE : ExCommon.Gender.FEMALE;
	}

	private void showChanges() {
		// The gender is read when the request is made, so each switch asks for the matching role
		// batch.
		ListenableFuture<? extends List<?>> future = type == Constants.STATE_TYPE ? user().switchStatus()
				: user().switchRoles(getGender());
		Futures.addCallback(future, new BaseProtocCallback<List<?>>(context) {
			@Override
			public void onSucessResult(List<?> result) {
				contentList.clear();
				// Lists.transform is a lazy view; addAll copies the strings into contentList.
				contentList.addAll(Lists.transform(result, Functions.toStringFunction()));
				contentList.add(context.getString(R.string.change));
				if (type != Constants.STATE_TYPE) {
					// The colour is chosen from the gender checked when the result arrives.
					adapter.setColorType(getGender() == ExCommon.Gender.MALE ? SelectionAdapater.MALE_COLOR
							: SelectionAdapater.FEMALE_COLOR);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void selected(String content) {
		if (type == Constants.STATE_TYPE) {
			user().setStatu(new Contents.StatuCT(content));
		} else {
			// The gender is saved along with the role, so a gender switched in the dialog is kept.
			user().setGender(getGender());
			user().setRole(new Contents.RoleCT(content));
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the text field's window token so the keyboard closes before the dialog goes away.
		imm.hideSoftInputFromWindow(contentField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		dismiss();
	}

	@Override
	public void onClick(View v) {
		// Typed text: empty keeps the dialog open, forbidden words only clear the field.
		String value = contentField.getText().toString();
		if (TextUtils.isEmpty(value)) {
			return;
		}
		// A forbidden word only empties the field; the dialog stays open and nothing is saved.
		if (MoodUtil.checkContainsForbidden(context.getResources(), value)) {
			contentField.setText("");
		} else {
			selected(value);
		}
	}
}
