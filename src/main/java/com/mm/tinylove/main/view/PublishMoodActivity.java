/*
 * Lets the user write a mood post over either a solid background color or a cropped photo, then
 * publishes it through the current user object. onCreate picks a random background color and
 * watches the root layout's height to tell when the soft keyboard is open. Camera and album picks
 * both end in cropImage, whose output file becomes imageUri; a successful crop starts an upload
 * that publishClick later reuses. Role, state and gender are fetched asynchronously on resume and
 * after each selection dialog closes, and publishClick refuses to send while role or state still
 * shows its hint text.
 */
package com.mm.tinylove.main.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.google.common.base.Optional;
import com.google.common.base.Verify;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExPhoto;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyBaseActivity;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.image.ui.RecyclingImageView;
import com.mm.tinylove.ins.Contents;
import com.mm.tinylove.ins.IMood;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.utils.PhoneInfo;
import com.mm.tinylove.utils.PhotoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class PublishMoodActivity extends TinyBaseActivity {

	/** 摄像头请求 */
	private static final int CAMERA_REQUEST = 1;

	/** 相册请求 */
	private static final int ALBUM_REQUEST = 2;

	/** 剪切请求 */
	private static final int CROP_REQUEST = 3;

	/**
	 * Photo to crop: the camera's target file, the path of a file URI, the media DATA path, or a
	 * copy made from an album pick.
	 */
	private String imageFilePath;
	private TextView alert_view;
	RelativeLayout moodContainer;
	ScrollView scrollLayout;
	IUser user;
	/**
	 * Crop output width and height in pixels, taken from the application's list height.
	 */
	int outXY;
	ViewGroup publish_root;
	ViewGroup publish_select_layout;
	ViewGroup publish_btn_container;
	ViewGroup publish_header;

	private View publishBtn;
	private RecyclingImageView moodImageView;
	private EditText contentField;
	private TextView roleBtn;
	private TextView stateBtn;

	/**
	 * Indices into Constants.bgColorList; bgColorClick only toggles between these two, though
	 * onCreate may pick any index of the list.
	 */
	private final int BLACK_POSITION = 1;
	private final int WHITE_POSITION = 0;
	Button bgColorBtn;
	ColorStateList default_hine_color;

	int colorSelection = WHITE_POSITION;
	/**
	 * Output of the crop, set in cropImage; null means color mode, and both publishClick and
	 * getUriUploadFuture branch on it.
	 */
	private Uri imageUri = null;
	File cropImageFile;
	private Optional<Integer> bgcolor = Optional.absent();
	/**
	 * Requested once in onCreate and handed to publishMood as a future, without waiting for it.
	 */
	private ListenableFuture<ExTinyLove.ExLocation> curLocation;
	/**
	 * Set only by the gender callback in fillRoleStateGender; stays null until that succeeds, and
	 * is then passed to publishMood.
	 */
	private ExCommon.Gender myGender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_mood_layout);
		moodContainer = (RelativeLayout) findViewById(R.id.mood_container);

		publish_select_layout = (ViewGroup) findViewById(R.id.publish_selector_view);
		publish_btn_container = (ViewGroup) findViewById(R.id.publish_btn_view);
		publish_header = (ViewGroup) findViewById(R.id.publish_header);

		scrollLayout = (ScrollView) findViewById(R.id.scroll_mood);

		user = TinyLoveApplication.getInstance().getUser_2();
		this.outXY = TinyLoveApplication.getListHeight();

		publishBtn = findViewById(R.id.publish_btn);

		moodImageView = (RecyclingImageView) findViewById(R.id.bg_image);
		moodImageView.setVisibility(View.VISIBLE);
		moodImageView
		.setImageResource(android.R.color.white);

		contentField = (EditText) findViewById(R.id.content_field);

		bgColorBtn = (Button) findViewById(R.id.bg_color_btn);

		Random def = new Random(System.currentTimeMillis());

		colorSelection = def.nextInt(Constants.bgColorList.length);
		LOG.debug("color Selection:{}", colorSelection);

		// Only index 0 gets black text; every other index of the random pick gets white text.
		if (colorSelection == WHITE_POSITION) {
			contentField.setTextColor(Color.BLACK);
		} else {
			contentField.setTextColor(Color.WHITE);
		}
		bgcolor = Optional.of(getBgColor(colorSelection));
		contentField.setBackgroundColor(bgcolor.get());
		hideInput(contentField);
		contentField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resize mode makes the layout shrink when the keyboard opens, which is the height
				// change the global layout listener below detects.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});
		contentField.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click to the field's default handling.
				return false;
			}
		});
		contentField.setOnFocusChangeListener(this.onFieldFocusListener);
		// Kept so bgColorClick can restore the hint color after a crop has turned it white.
		default_hine_color = contentField.getHintTextColors();

		roleBtn = (TextView) findViewById(R.id.role_btn_value);
		stateBtn = (TextView) findViewById(R.id.state_btn_value);

		IUser user = TinyLoveApplication.getInstance().getUser_2();
		this.curLocation = user.getLocation();

		publish_root = (ViewGroup) findViewById(R.id.publish_root);
		publish_root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Root view height minus this layout's height; e.g. 1920 - 1100 = 820,
						// above the 100 px threshold, so the keyboard counts as shown.
						int heightDiff = publish_root.getRootView()
								.getHeight() - publish_root.getHeight();
						LOG.debug("publish layout change: " + heightDiff);
						if (heightDiff > 100) {
							// 软键盘出来了
							removeAlertView();
							publish_select_layout.setVisibility(View.GONE);
							// Scrolls to half the maximum; e.g. content 1500 in a 1000 px viewport
							// gives a maximum of 500, so it scrolls to 250.
							scrollLayout.smoothScrollTo(0, (getScrollMaxY() / 2));

						} else {
							addAlertView();
							publish_select_layout.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Viewport height minus its top and bottom padding, subtracted from the first child's height;
	 * e.g. 800 - 10 - 10 = 780 against content 1000 gives 220, and shorter content gives 0. The
	 * ScrollView must already have a child at index 0.
	 */
	int getScrollMaxY() {
		int scrollViewMeasuredHeight = scrollLayout.getHeight();

		int scrollViewExpectedHeight = scrollViewMeasuredHeight
				- scrollLayout.getPaddingBottom()
				- scrollLayout.getPaddingTop();

		int scrollContentsHeight = scrollLayout.getChildAt(0).getHeight();

		int scrollMaxY = Math.max(0, scrollContentsHeight
				- scrollViewExpectedHeight);

		return scrollMaxY;
	}

	void addAlertView() {
		// Built only when none exists, so repeated layout passes with the keyboard closed add no
		// duplicates until removeAlertView clears the field.
		if (alert_view == null) {
			alert_view = new TextView(this);
			alert_view.setText(this.getString(R.string.publish_alert));
			alert_view.setTextColor(getResources().getColor
					(R.color.gray_alert_color));
			alert_view.setFocusable(true);
			alert_view.setGravity(Gravity.CENTER);
			alert_view.setBackgroundColor(Color.WHITE);

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.BOTTOM;
			// Fills what the other parts leave; e.g. root 1800 minus selector 300, list_height
			// 200, header 150 and buttons 150 gives 1000.
			int altertViewHeight = (int) (this.publish_root.getHeight()
					- publish_select_layout.getHeight()
					- getResources().getDimension(R.dimen.list_height)
					- publish_header.getHeight() - publish_btn_container
					.getHeight());
			p.height = altertViewHeight;
			// These margins are in pixels.
			p.setMargins(20, 20, 20, 20);
			alert_view.setLayoutParams(p);

			ViewGroup root = (ViewGroup) this.findViewById(R.id.publish_root);
			root.addView(alert_view);
		}
	}

	/**
	 * Hides the alert, takes it out of the layout and forgets it, so the next addAlertView builds
	 * a new one.
	 */
	void removeAlertView() {
		if (this.alert_view != null) {
			alert_view.setVisibility(View.GONE);
			publish_root.removeView(alert_view);
			alert_view = null;
		}
	}

	/**
	 * position must be a valid index of Constants.bgColorList; the entry is a color resource id.
	 */
	private int getBgColor(int position) {
		return getResources().getColor(Constants.bgColorList[position]);
	}

	/**
	 * Caches the upload of the current imageUri, so the upload started after a crop and any later
	 * publish share it; cleared when the image changes, a color is chosen, or a publish fails.
	 */
	ListenableFuture<ExPhoto.ExPhotoRet> lastUriUploadFuture = null;

	/**
	 * Starts an upload only when none is cached and a photo is set; a file that can't be opened is
	 * stored as a failed future, so callers see it like a failed upload. Otherwise it returns the
	 * cached future, or absent in color mode.
	 */
	Optional<ListenableFuture<ExPhoto.ExPhotoRet>> getUriUploadFuture() {
		Optional<ListenableFuture<ExPhoto.ExPhotoRet>> retFuture = Optional.absent();
		if (lastUriUploadFuture == null && imageUri != null) {
			IUser user = TinyLoveApplication.getInstance().getUser_2();
			try {
				lastUriUploadFuture = user.uploadFile(this
						.getContentResolver().openInputStream(imageUri));
			} catch (FileNotFoundException e) {
				lastUriUploadFuture = Futures.immediateFailedFuture(e);
			}
			retFuture = Optional.of(lastUriUploadFuture);
		} else {
			retFuture = Optional.fromNullable(lastUriUploadFuture);
		}
		return retFuture;

	}

	void clearLastUriUploadFuture() {
		this.lastUriUploadFuture = null;
	}

	public void publishClick(View view) {

		String roleString = getString(R.string.role_hint);

		// Matching the hint text means no role has been chosen yet, so nothing is sent.
		if (roleString.equals(this.roleBtn.getText())) {
			this.showResult(roleString);
			hideInput(contentField);
			return;
		}

		String statuString = getString(R.string.state_hint);

		if (statuString.equals(this.stateBtn.getText())) {
			this.showResult(getString(R.string.state_hint));
			hideInput(contentField);
			return;
		}

		String content;
		// Both modes read the same text; only color mode checks bgcolor, and Verify throws if it
		// is absent, which the catch below handles.
		if (imageUri == null) {
			// 颜色模式
			content = contentField.getText().toString();
			Verify.verify(bgcolor.isPresent());

		} else {
			// 图片模式
			content = contentField.getText().toString();
		}

		if (TextUtils.isEmpty(content)) {
			showResult(getString(R.string.empty_content_alert));
			return;
		}

		IUser user = TinyLoveApplication.getInstance().getUser_2();
		showLoadingDialog();
		// Stays disabled until a callback or the catch below enables it again.
		publishBtn.setEnabled(false);
		try {
			Optional<ListenableFuture<ExPhoto.ExPhotoRet>> upload = getUriUploadFuture();
			// 图片模式：
			if (upload.isPresent() && upload.get().isDone()) {
				ListenableFuture<ExPhoto.ExPhotoRet> nFuture = Futures
						.withFallback(upload.get(),
								new FutureFallback<ExPhoto.ExPhotoRet>() {

									@Override
									public ListenableFuture<ExPhoto.ExPhotoRet> create(
											Throwable t) throws Exception {
										LOG.error(
												"reupload for Throwable:", t);
										clearLastUriUploadFuture();
										return getUriUploadFuture().get();
									}
								});
				upload = Optional.of(nFuture);
			}

			// The same argument carries the upload future in photo mode or the bgcolor int in
			// color mode; role, state and text go through the Contents.Helper converters first.
			ListenableFuture<IMood> future = user.publishMood(Contents.Helper.TRANS_ROLE
					.apply(roleBtn.getText().toString()), Contents.Helper.TRANS_STATU
					.apply(stateBtn.getText().toString()), myGender,
					Contents.Helper.TRANS_PLAIN.apply(content),
					this.curLocation, upload.isPresent() ? upload
							.get() : this.bgcolor.get(), Optional
							.fromNullable(this.imageUri), Optional.of(-1));

			Futures.addCallback(future, new BaseProtocCallback<IMood>(
					PublishMoodActivity.this) {

				@Override
				public void onSucessResult(IMood result) {
					hideLoadingDialog();
					publishBtn.setEnabled(true);
					// On success the page opens MyMoodActivity and closes itself.
					Intent intent = new Intent(PublishMoodActivity.this,
							MyMoodActivity.class);
					startActivity(intent);
					finish();
				}

				@Override
				public void onTokenExpired() {
					hideLoadingDialog();
					publishBtn.setEnabled(true);
					// Clearing the cached upload makes the next publish upload the photo again.
					clearLastUriUploadFuture();
					super.onTokenExpired();
				}

				@Override
				public void onNetworkException(Throwable t) {
					hideLoadingDialog();
					publishBtn.setEnabled(true);
					clearLastUriUploadFuture();
					makeToast(R.string.net_work_error);
					LOG.error("", t);
				}
			});
		} catch (Exception e) {
			hideLoadingDialog();
			publishBtn.setEnabled(true);
			LOG.error("ImageUri not found:{}", imageUri, e);
		}

	}

	public void cameraClick(View view) {
		// The camera writes its photo to this path; the CAMERA_REQUEST result then crops it
		// through refreshView.
		this.imageFilePath = TinyLoveApplication.getPictureFilePath();

		File imageFile = new File(imageFilePath);
		// The file is only registered for deletion when the VM exits.
		imageFile.deleteOnExit();
		Uri imageFileUri = Uri.fromFile(imageFile);// 获取文件的Uri
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 跳转到相机Activity
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);// 告诉相机拍摄完毕输出图片到指定的Uri
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * The picked item comes back as a content or file URI and is handled by saveAlbumPhoto.
	 */
	public void albumClick(View view) {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, ALBUM_REQUEST);
	}

	public void roleClick(View view) {
		// Pan mode replaces the resize mode that a tap on the text field sets.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		StateAndRoleSelectionDialog roleDialog = new StateAndRoleSelectionDialog(
				this, R.layout.role_selector_layout,
				Constants.ROLE_TYPE);
		roleDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Re-reads role, state and gender from the user, so the buttons show
						// whatever the dialog left there.
						fillRoleStateGender();
					}
				});
		roleDialog.show();
	}

	public void stateClick(View view) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		StateAndRoleSelectionDialog stateDialog = new StateAndRoleSelectionDialog(
				this, R.layout.role_selector_layout,
				Constants.STATE_TYPE);
		stateDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						fillRoleStateGender();
					}
				});
		stateDialog.show();
	}

	/**
	 * Toggles between indices 0 and 1; e.g. from 0 it moves to 1 with white text and the
	 * btn_bg_white icon. Any other index from the random pick goes to 0.
	 */
	public void bgColorClick(View view) {
		this.contentField.setHintTextColor(default_hine_color);
		int selection;

		if (colorSelection == WHITE_POSITION) {

			colorSelection = BLACK_POSITION;
			selection = R.drawable.btn_bg_white;
			this.contentField.setTextColor(Color.WHITE);

		} else {
			colorSelection = WHITE_POSITION;
			selection = R.drawable.btn_bg_black;

			this.contentField.setTextColor(Color.BLACK);
		}
		this.bgColorBtn.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(selection), null, null, null);

		int color = getBgColor(colorSelection);
		contentField.setBackgroundColor(color);
		// Radius 0 removes the shadow that a crop result adds.
		this.contentField.setShadowLayer(0, 0, 0, Color.BLACK);
		this.bgcolor = Optional.of(color);
		// Leaving photo mode: with imageUri null and the cache cleared, publishClick sends bgcolor
		// instead.
		imageUri = null;
		this.clearLastUriUploadFuture();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result changes nothing, and imageUri keeps whatever it held
		// before.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// 摄像头
		case CAMERA_REQUEST:
			refreshView();
			break;
		// 相册
		case ALBUM_REQUEST:
			saveAlbumPhoto(data);
			break;

		case CROP_REQUEST:
			// White text with a shadow, to stay readable over the photo.
			this.contentField.setShadowLayer(5, 0, 0, Color.BLACK);
			this.contentField.setTextColor(Color.WHITE);
			this.contentField.setHintTextColor(Color.WHITE);
			getImageFetcher().setExitTasksEarly(false);
			getImageFetcher().loadImage(imageUri, this.moodImageView);
			// Starts uploading the new crop at once, so publishClick may find it done or still
			// running.
			clearLastUriUploadFuture();
			getUriUploadFuture();

			break;
		}

	}

	/**
	 * 选择系统相册后保存图片
	 * 
	 * @param data
	 *            系统相册Intent
	 */
	private void saveAlbumPhoto(Intent data) {
		// A file URI gives the path directly, while other URIs are looked up through the media
		// DATA column, or copied when they have none. A null or empty cursor, or a failed copy,
		// returns without cropping.
		Uri uri = data.getData();
		String[] filePathColumns = new String[] { MediaStore.Images.Media.DATA };
		if (uri.getScheme().equals("file")) {
			imageFilePath = uri.getPath();
		} else {
			// 从系统表中查询指定Uri对应的要加载的图片的路径
			Cursor cursor = getContentResolver().query(uri, null, null, null,
					null);
			if (cursor == null) {
				return;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}
			int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
			// A URI with no DATA column gives -1 here and is treated like a null path.
			imageFilePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
			cursor.close();
			if (imageFilePath == null) {
				// A document URI has no DATA path, so its photo is copied into a picture file.
				imageFilePath = TinyLoveApplication.getPictureFilePath();
				// On an IOException it returns without cropping, while imageFilePath stays set to
				// the new picture path.
				try (InputStream in = getContentResolver().openInputStream(uri)) {
					Files.asByteSink(new File(imageFilePath)).writeFrom(in);
				} catch (IOException e) {
					return;
				}
			}
		}

		cropImage();
	}

	private void refreshView() {
		cropImage();
	}

	/**
	 * 剪切照片
	 */
	private void cropImage() {

		// When the reported degree is non-zero, the image is decoded within screen-width bounds
		// and saved over the same path before cropping.
		int degree = PhotoUtils.getBitmapDegree(imageFilePath);
		LOG.debug("before return image degree:" + degree);
		if (degree != 0) {
			Bitmap returnBm = PhotoUtils.decodeImage(imageFilePath, PhoneInfo
					.getScreenWidth(), PhoneInfo.getScreenWidth());
			PhotoUtils.saveBitmapToFileFromPath(imageFilePath, returnBm);
		}
		LOG.debug("after return, image degree:"
				+ PhotoUtils.getBitmapDegree(imageFilePath));

		this.contentField.setBackgroundColor(Color.TRANSPARENT);
		this.contentField.setTextColor(Color.WHITE);

		LOG.debug(" imageFilePath:{}, lastIndexOf:{}", imageFilePath,
				imageFilePath.lastIndexOf(".") + "");

		// The output name adds "_resize" before the last dot; e.g. "/p/123.jpg" gives
		// "/p/123_resize.jpg". The path must contain a dot, or substring throws.
		String prefixStr = imageFilePath.substring(0, imageFilePath
				.lastIndexOf("."));
		String postFixStr = imageFilePath.substring(imageFilePath
				.lastIndexOf("."));
		cropImageFile = new File(prefixStr + "_resize" + postFixStr);
		cropImageFile.deleteOnExit();
		// imageUri points at the crop output before the crop activity runs.
		imageUri = Uri.fromFile(cropImageFile);
		// The crop is square, outXY by outXY, and is written to imageUri.
		CropImageIntentBuilder cropIntentBuilder = new CropImageIntentBuilder(outXY, outXY,
				imageUri);
		cropIntentBuilder.setSourceImage(Uri.fromFile(new File(imageFilePath)));
		Intent croIntent = cropIntentBuilder.getIntent(this);
		startActivityForResult(croIntent, CROP_REQUEST);
	}

	/**
	 * State is fetched on its own; role is requested only after gender arrives, because the role
	 * text color depends on it: female color for FEMALE, male color otherwise. An absent result
	 * leaves the hint text, which publishClick rejects.
	 */
	private void fillRoleStateGender() {

		ListenableFuture<Optional<Contents.StatuCT>> statuFuture = this.user.getStatu();

		Futures.addCallback(statuFuture,
				new BaseProtocCallback<Optional<Contents.StatuCT>>(this) {

					public void onSucessResult(Optional<Contents.StatuCT> result) {
						if (result.isPresent()) {
							stateBtn.setText(result.get().toString());
						}
					}

				});

		ListenableFuture<ExCommon.Gender> genderFuture = this.user.getGender();
		Futures.addCallback(genderFuture, new BaseProtocCallback<ExCommon.Gender>(this) {

			@Override
			public void onSucessResult(ExCommon.Gender result) {
				myGender = result;

				ListenableFuture<Optional<Contents.RoleCT>> roleFuture = user.getRole();

				Futures.addCallback(roleFuture,
						new BaseProtocCallback<Optional<Contents.RoleCT>>(
								PublishMoodActivity.this) {

							public void onSucessResult(Optional<Contents.RoleCT> result) {
								if (result.isPresent()) {
									int color = myGender == ExCommon.Gender.FEMALE ? R.color.female_color_row_1
											: R.color.male_color_row_1;
									roleBtn.setTextColor(getResources()
											.getColor(color));
									roleBtn.setText(result.get().toString());
								}
							}

						});
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes role, state and gender each time the page comes back into view.
		this.fillRoleStateGender();

	}

	private View.OnFocusChangeListener onFieldFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus shows the cursor; losing focus changes nothing.
			if (hasFocus == true) {
				EditText filed = (EditText) v;
				filed.setCursorVisible(true);

			}
		}
	};
}
