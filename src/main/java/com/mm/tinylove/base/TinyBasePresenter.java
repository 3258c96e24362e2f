/*
 * Base presenter that keeps the context, the view and the resources, and offers helpers for
 * building the access-token header, joining URLs, looking up strings and checking server error
 * codes.
 */
package com.mm.tinylove.base;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.mm.exchange.ExConstant;
import com.mm.exchange.proto.ExCommon;
import com.mm.tinylove.ITinyBaseView;
import com.mm.tinylove.MSPreferenceManager;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class TinyBasePresenter {
    public ITinyBaseView view;
    private Resources resource;
    /**
     * A one-element cache that is reused while the stored token stays the same.
     */
    private Header[] headers=null;
    public     Context context;
    public TinyBasePresenter(Context context,ITinyBaseView view){
       this.context = context;
        this.view = view;
        resource = context.getResources();
    }


    /**
     * Returns null when no access token is stored. The header array is built from the stored
     * token and reused on later calls until the token changes.
     */
    public Header[]  getHeader(){
        String token = MSPreferenceManager.getAccessToken();
        if(TextUtils.isEmpty(token)){
            Log.d("test","token is null");
            return null;
        }
        // The stored token is compared with the value in the cached header, so a changed token
        // builds a new array and an unchanged token returns the same one.
        if(headers == null || !token.equals(headers[0].getValue())) {
            headers = new Header[]{
                    new BasicHeader("access_token", token),
            };


        }
        return headers;
    }
    public  String getUrl(String host,String UrI){

        return host+UrI;
    }

    public String getResultInfo(int resId){
        return  resource.getString(resId);
    }
    /**
     * ERR_CODE_OK means success. errCode must be non-null.
     */
    public boolean isSuccess(ExCommon.ExErrorCode errCode){
        // Notification handling runs first on every check, whether or not the code means success.
        handleNofication(errCode);
        return errCode.getCode() == ExConstant.ERR_CODE_OK;

    }

    private void handleNofication(ExCommon.ExErrorCode errCode) {
        if(errCode.getNotify() !=null){

        }
    }


}
