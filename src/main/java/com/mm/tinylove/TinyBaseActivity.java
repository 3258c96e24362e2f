/*
 * Supplies the shared behaviour of the app's screens: toasts, soft keyboard control, a blocking
 * loading dialog and a result code for the back action. It ties the application's shared image,
 * thumbnail and file fetchers to the activity lifecycle. The fetchers run while a screen is in
 * front, and on pause they are told to stop and have their caches flushed. Resume and pause are
 * also reported to Umeng analytics. Between onCreate and onDestroy an instance stays registered
 * with ProtocNotify, so a subclass can override triggerNotify and cleanNotify to react to
 * notifications.
 */
package com.mm.tinylove;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mm.exchange.proto.ExCommon.Notification;
import com.mm.tinylove.filecache.FileFetcher0;
import com.mm.tinylove.image.util.ImageFetcher;
import com.mm.tinylove.ins.http.ProtocNotify;
import com.mm.tinylove.ins.http.ProtocNotify.INotify;
import com.mm.tinylove.widgets.LoadingProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TinyBaseActivity extends FragmentActivity implements ITinyBaseView, INotify {

    public static Logger LOG = LoggerFactory.getLogger(TinyBaseActivity.class);
    /**
     * Subclasses set this once they change data; backClick turns it into RESULT_OK so the caller's
     * onActivityResult can tell a change happened.
     */
    public boolean hasChange;
    private LoadingProgressDialog loadingDialog = null;

    /**
     * Takes a View so it matches the signature that a layout onClick attribute requires.
     */
    public void backClick(View view) {
        if (hasChange) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    };

    public void makeToast(String content) {
        ToastHelper.makeToast(content);
    }

    public void makeToast(int resourceId) {
        makeToast(getString(resourceId));
    }

    @Override
    public void showResult(String info) {
        makeToast(info);
    }

    public void hideInput(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showInput(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }
    
    /**
     * The fetcher is shared through the application: the first activity to ask creates it with
     * itself as the context, and later callers reuse that instance.
     */
    public ImageFetcher getImageFetcher() {
        ImageFetcher fetcher = TinyLoveApplication.getInstance().getImageFetcher();
        if (fetcher == null) {
            fetcher = TinyLoveApplication.getInstance().initImageFetcher(this);
        }
        return fetcher;
    }
    public ImageFetcher getThumbFetcher(){
        ImageFetcher fetcher = TinyLoveApplication.getInstance().getThumbFetcher();
        if(fetcher == null){
            fetcher = TinyLoveApplication.getInstance().initThumbFetcher(this);
        }
        return fetcher;
    }

    public FileFetcher0 getFileFetcher() {
        return TinyLoveApplication.getInstance().getFileFetcher();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getImageFetcher().setExitTasksEarly(false);
        getThumbFetcher().setExitTasksEarly(false);
        getFileFetcher().setExitTasksEarly(false);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exiting early stops the fetchers' pending work while the screen is not in front;
        // onResume and onCreate switch it back off.
        getImageFetcher().setExitTasksEarly(true);
        getImageFetcher().flushCache();
        getThumbFetcher().setExitTasksEarly(true);
        getThumbFetcher().flushCache();
        getFileFetcher().setExitTasksEarly(true);
        getFileFetcher().flushCache();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getImageFetcher().setExitTasksEarly(false);
        getFileFetcher().setExitTasksEarly(false);
        getThumbFetcher().setExitTasksEarly(false);
        // Paired with unregister in onDestroy, so notifications reach this activity only while it
        // exists.
        ProtocNotify.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProtocNotify.unregister(this);
    }

    /**
     * The default handlers only log; subclasses override them to act on a notification.
     */
    @Override
    public void triggerNotify(Notification n) {
        LOG.debug("get Notification:{}. {}", n, this.getClass());
    }

    @Override
    public void cleanNotify() {
        LOG.debug("Notification is Clean:{}", this.getClass());
    }

    /**
     * The dialog cannot be cancelled by the user, so each showLoadingDialog needs a later
     * hideLoadingDialog; hideLoadingDialog does nothing when no dialog is held.
     */
    public void showLoadingDialog() {
        loadingDialog = new LoadingProgressDialog(this, R.style.dialog_progress, R.layout.progress_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
