/*
 * Base screen for a private-message conversation that wires a send box and a drop-down action menu
 * to the conversation held in currentPriMsg. initPublishView must run first, since it binds the
 * send view and loads the two menu title arrays that moreBtnClick and the menu listener read. Each
 * menu choice starts an asynchronous request on the current user for that conversation, and a
 * successful send or request ends in one of the overridable hooks at the bottom, which by default
 * only show a toast. When no conversation is loaded, both the menu and the menu listener do
 * nothing.
 */
package com.mm.tinylove.main.view;

import android.view.View;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.mm.tinylove.BaseProtocCallback;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyBaseActivity;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IPriMsg;
import com.mm.tinylove.ins.IPriMsg.IPiece;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.widgets.DropDownPopMenu;
import com.mm.tinylove.widgets.DropDownPopMenu.DropDownItemClickListener;
import com.mm.tinylove.widgets.SendMsgView;
import com.mm.tinylove.widgets.SendMsgView.MsgEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class ChatBaseActivity extends TinyBaseActivity {

    /**
     * Stays absent until a subclass loads the conversation; the menu and the send box use it only
     * when present.
     */
    Optional<IPriMsg> currentPriMsg = Optional.absent();
    
    SendMsgView sendMsgView;
    
    DropDownPopMenu menuDialog;
    /**
     * Menu titles for a conversation that is not ignored, loaded from a string array in
     * initPublishView and indexed by the three menu constants below.
     */
    String[] btnIgnoreTitles;
    /**
     * Menu titles for an ignored conversation; only its entry at CANCEL_FORBID_MENU_INDEX is
     * matched by the listener.
     */
    String[] btnCancelIgnoreTitles;
    
    private static final int DELETE_MENU_INDEX = 0;
    private static final int FORBID_MENU_INDEX = 1;
    private static final int REPORT_MENU_INDEX = 2;
    
    /**
     * Index into btnCancelIgnoreTitles, not btnIgnoreTitles, so it can share the value 1 with
     * FORBID_MENU_INDEX.
     */
    private static final int CANCEL_FORBID_MENU_INDEX = 1;
    
    /**
     * Sends a successful send from the send box to replyMsgSuccess, so subclasses can react by
     * overriding that hook.
     */
    private SendMsgView.MsgEventListener listener = new MsgEventListener() {
        @Override
        public void sendSuccess(IPiece result) {
            replyMsgSuccess(result);
        }
        
    };
    
    /**
     * The menu reports the title that was clicked, not its position, so the action is chosen by
     * comparing strings with the entries of both title arrays.
     */
    private DropDownItemClickListener menuListener = new DropDownItemClickListener() {

        @Override
        public void onFunctionBtnClick(String title) {
            IUser user = TinyLoveApplication.getInstance().getUser_2();
            if (currentPriMsg.isPresent()) {
                // A title present in both arrays takes the first branch that matches, checked in
                // the order delete, forbid, report, cancel.
                if (title.equals(btnIgnoreTitles[DELETE_MENU_INDEX])) {
                    // Results come through BaseProtocCallback, so only onSucessResult is
                    // overridden here and failures go to that class's default handling.
                    Futures.addCallback(user.quitPriMsg(currentPriMsg.get()),
                            new BaseProtocCallback<IPriMsg>(ChatBaseActivity.this) {

                                @Override
                                public void onSucessResult(IPriMsg result) {
                                    deleteConversationSuccess("remove PriMsg OK: " + result.id());
                                }
                    });
                } else if (title.equals(btnIgnoreTitles[FORBID_MENU_INDEX])) {
                    Futures.addCallback(user.ignorePriMsg(currentPriMsg.get()),
                            new BaseProtocCallback<IPriMsg>(ChatBaseActivity.this) {

                                @Override
                                public void onSucessResult(IPriMsg result) {
                                    ignoreSuccess("ignore PriMsg OK: " + result.id());
                                }
                    });
                } else if (title.equals(btnIgnoreTitles[REPORT_MENU_INDEX])) {
                    Futures.addCallback(user.reportPriMsg(currentPriMsg.get()),
                            new BaseProtocCallback<IPriMsg>(ChatBaseActivity.this) {

                                @Override
                                public void onSucessResult(IPriMsg result) {
                                    makeToast(R.string.report_mood_succ);
                                }
                    });
                } else if (title.equals(btnCancelIgnoreTitles[CANCEL_FORBID_MENU_INDEX])) {
                    Futures.addCallback(user.cancelIgnorePriMsg(currentPriMsg.get()),
                            new BaseProtocCallback<IPriMsg>(ChatBaseActivity.this) {

                                @Override
                                public void onSucessResult(IPriMsg result) {
                                    cancelIgnore("cancel ignore PriMsg OK: " + result.id());
                                }
                    });
                }
            }
        }
    };
    /**
     * Must be called after the content view is set, because it looks up send_msg_view, and before
     * the menu is used, because it fills the title arrays.
     */
    public void initPublishView() {
        sendMsgView = (SendMsgView) findViewById(R.id.send_msg_view);
        sendMsgView.setListener(listener);
        btnIgnoreTitles = getResources().getStringArray(R.array.msg_menu_array);
        btnCancelIgnoreTitles = getResources().getStringArray(R.array.msg_menu_array1);

    }

    /**
     * The menu is built once and reused; on each click its entries are replaced to match the
     * conversation's current ignore state.
     */
    public void moreBtnClick(View v) {
        if (menuDialog == null) {
            menuDialog = new DropDownPopMenu(ChatBaseActivity.this);
            menuDialog.setOutsideTouchable(true);
            menuDialog.setDropDownItemClickListener(menuListener);
        }
        if (currentPriMsg.isPresent()) {
            String[] menuStrings;
            // An ignored conversation gets the cancel-ignore titles, and any other gets the
            // delete, forbid and report titles.
            if (currentPriMsg.get().isIgnore()) {
                menuStrings = btnCancelIgnoreTitles;
            } else {
                menuStrings = btnIgnoreTitles;
            }
            
            List<String> resources = new ArrayList<String>();
            for (int i = 0; i < menuStrings.length; i++) {
                resources.add(menuStrings[i]);
            }
            menuDialog.setResources(resources);
            menuDialog.showAsDropDown(v, 0, 0);
            // Called after showing so the popup applies the entries set just before it.
            menuDialog.update();
        }
    }

    public boolean isPublishViewShowing() {
        return sendMsgView.getVisibility() == View.VISIBLE;
    }

    public void hidePublishView() {
        sendMsgView.hide();
    }
    
    public void showPublishView() {
        sendMsgView.show();
        // Passes the optional holder, so the send view sees the same absent or present state as
        // this activity.
        sendMsgView.setCurrentPriMsg(currentPriMsg);
    }
    
    /**
     * Default hooks only show a toast; the info strings given to the hooks below are not shown by
     * this class.
     */
    public void replyMsgSuccess(IPiece result) {
        makeToast(R.string.msg_send_suc);
    }
    
    public void deleteConversationSuccess(String info) {
       makeToast(R.string.delete_mood_succ);
      
    }
    public void ignoreSuccess(String info) {
        makeToast(R.string.ignore_mood_succ);
     
    }
    public void cancelIgnore(String info) {
        makeToast(R.string.cancel_ignore_msg_succ);
    }
}
