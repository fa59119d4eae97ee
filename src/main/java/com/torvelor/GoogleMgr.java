/*
 * Connects Google Sign-In to the game. The game sends a JSON event to handleGameEvent, and for the
 * user-ID event getUserID checks Play services on the UI thread. It then either reports the cached
 * account at once or opens the sign-in screen. In that case the host activity must pass its result
 * to onActivityResult, and handleSignInResult sends the game the same response message through
 * PlatFormMgr. The calls need this order: preInit stores the context, init builds the client, and
 * only then can any sign-in, sign-out or revoke call run.
 */
package com.torvelor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

/**
 * One shared instance holds the context from preInit and the client from init, and the other
 * methods read both.
 */
public class GoogleMgr  {
    
    //单例模式
    private static GoogleMgr instance =null;
    
    /**
     * Every use of this field in a UI call or a task listener casts it to AppActivity, so preInit
     * must receive an AppActivity or those casts throw ClassCastException.
     */
    private  Context  mContext = null;
    
    //日志的标记
    private   String  TAG = "GoogleMgr";
    /**
     * Stays null until init's runnable has run on the UI thread, yet getUserID, logOut and
     * delAccount all call methods on it.
     */
    private GoogleSignInClient mGoogleSignInClient;
    // 谷歌登录请求码
     private   int RC_SIGN_IN = 6666;


    /**
     * init passes this to requestIdToken, so the built client asks for an ID token issued for this
     * client ID.
     */
    private String serverClientID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    // 单例，获取实例
	public static GoogleMgr getInstance() {
		// The first call creates the instance and later calls return that same object, so state
		// set through one caller is seen by all.
		if (instance == null) {
            instance = new GoogleMgr();
		}
		return instance;
    }



/*************************************************************
	 * 
	 * 获取用户id
	 */
    
	private void getUserID(String msg) {
		
		((AppActivity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

                // Any result other than SUCCESS is sent to the game as the raw code in errCode.
                int  googleServeErr = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                // google api不可用
                if( googleServeErr != ConnectionResult.SUCCESS){

           
                    // Sends the same keys as a sign-in result, with userID as the text "null",
                    // plus an errDesp line, so the game can parse every response one way.
                    Map  data = new HashMap<String, String>();
                    data.put("userID"   ,  "null");
                    data.put("userEmail"  ,  "");
                    data.put("errCode"  ,  "" + googleServeErr);
                    data.put("errDesp"  ,  "设备的googlePlay服务不可用");
                    String  msg = JSON.toJSONString(data);
                    PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLE_SDK_GET_USERID_RESP.getValue() , msg); 
                    return;


                }
                // google api可用
                else{
                    // Reads the account cached on the device without showing any UI, so a user who
                    // signed in before gets an answer at once.
                    GoogleSignInAccount googleAcc = GoogleSignIn.getLastSignedInAccount(mContext);
                    // If this is null, nothing is sent here; the answer comes later through
                    // onActivityResult and handleSignInResult, once the sign-in activity returns
                    // with RC_SIGN_IN.
                    if(  googleAcc != null) {
                        Map  data = new HashMap<String, String>();
                        data.put("userID"   ,   googleAcc.getId());
                        data.put("userEmail"  ,  googleAcc.getEmail());
                        data.put("errCode"  ,  "0");
                        String  msg = JSON.toJSONString(data);
                        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLE_SDK_GET_USERID_RESP.getValue() , msg);



                    }else{
                        // 未登录过，弹出谷歌登录界面
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        ((AppActivity) mContext).startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                }
            }
        });
	}

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed task's ApiException, so a cancelled or failed sign-in
            // goes to the catch block, not the success message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String userID =   account.getId();
            Log.w(TAG, "handleSignInResult:success userID=" + userID);

            Map  data = new HashMap<String, String>();
            data.put("userID"   ,   account.getId());
            data.put("userEmail"  ,  account.getEmail());
            data.put("errCode"  ,  "0");
            String  msg = JSON.toJSONString(data);
            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLE_SDK_GET_USERID_RESP.getValue() , msg);




        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + ", desp = " + e.getMessage());



            // The failure message keeps the keys used for unavailable services, with the sign-in
            // status code in errCode.
            Map  data = new HashMap<String, String>();
            data.put("userID"   ,  "null");
            data.put("userEmail"  ,  "");
            data.put("errCode"  ,  "" + e.getStatusCode());
            data.put("errDesp"  ,  ""  + e.getMessage());
            String  msg = JSON.toJSONString(data);
            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLE_SDK_GET_USERID_RESP.getValue() , msg);


        }
    }

    public void delAccount(){

        // Removes this app's granted access; the listener runs on the activity and sends an empty
        // logout response whether the revoke succeeded or not.
        mGoogleSignInClient.revokeAccess()
            .addOnCompleteListener((AppActivity) mContext, new OnCompleteListener<Void>() {
             @Override
             public void onComplete(Task<Void> task) {
                PlatFormMgr.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue() ,  ""  );
               
             }
           });

    }

     /**************************************************************
	 * 
	 * 游戏调用事件
	 */

	public void handleGameEvent(String msg)  {
		// msg must be a JSON object with eventType and msg fields.
		JSONObject  inputData = JSON.parseObject(msg); 
		String nameItem = inputData.getString("eventType");   
		String data = inputData.getString("msg");

        // Any other eventType is ignored without a reply.
        if(nameItem.equals( GameEventType.GOOGLE_SDK_GET_USERID.getValue())){
			getUserID(data);
		}
	}
    
    /**************************************************************
	 * 
	 * 初始化
	 */
    
    public void init( String  msg ) {
        
		((AppActivity) mContext).runOnUiThread(new Runnable() {
			
			// The client is built inside this runnable, so mGoogleSignInClient is set only after
			// the UI thread runs it, not when init returns.
			@Override
			public void run() {
              
                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientID)
                .requestEmail()
                .build();

                // Build a GoogleSignInClient with the options specified by gso.
                mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
            }
        });
    }

    /**
     * Calls GoogleIAP's exitGame first, then signs out; the game gets the empty logout response
     * once signOut completes, whether it succeeded or failed.
     */
    public void logOut( String  msg ) {
        GoogleIAP.getInstance().exitGame();

        mGoogleSignInClient.signOut()
        .addOnCompleteListener((AppActivity) mContext, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                PlatFormMgr.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue() ,  ""  );
            }
        });
    }
    

       
    
    //绑定账号
    private void bindAccount() {

    }
    



    /**************************************************
     *  平台函数
     */
    public  void  onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
		if (requestCode == RC_SIGN_IN) {
			// Turns the returned intent into a task; a cancelled or failed flow gives a failed
			// task that handleSignInResult reports with its status code.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

 
    /*****************************************************
     * 预处理
     * ac = 主activity
     */
    public  void  preInit(  Context  ac){
        // Must run before every other method, since they all use this context.
        mContext = ac;
       

    }
}
