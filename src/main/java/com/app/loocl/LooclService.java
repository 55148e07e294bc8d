/*
 * Polls every 3 seconds whether an app screen is visible and turns each change into a server call:
 * becoming visible starts a session through SessionCreate, and going hidden closes it through
 * SessionUpdate. The poll and the AsyncTask callbacks share previousStatus and apiIsRunning.
 * previousStatus is mirrored to the previous_status preference, so a restarted service resumes
 * from it. A second poll, every 500 ms, reads the loginIsRunning preference and, while it is set,
 * forces the status to visible. Both polls start in onCreate and stop in onDestroy.
 */
package com.app.loocl;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclService extends Service {
	
	/**
	 * Both handlers are built on the thread that creates the service, which is the main thread, so
	 * the polls and every onPostExecute touch the shared fields on one thread.
	 */
	private Handler handler = new Handler();
	private Handler handler2 = new Handler();
	/**
	 * Set before a session call starts and cleared in that call's onPostExecute; while it is set
	 * the 3 second poll does nothing, so create and update never overlap.
	 */
	boolean apiIsRunning = false;
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;
	/**
	 * The first tick only loads previousStatus from preferences; comparisons begin on the next
	 * tick, 3 seconds later.
	 */
	boolean firstTime = true;
	boolean previousStatus = false;
	boolean loginIsRunning = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();	
		
		looclApiConnection = new LooclApiConnection(getApplication());
		
		// The default is true, so on first run every stored preference is wiped once, then the
		// flag is saved as false so later starts keep their data.
		if (preferences.getBoolean("new_version_clear_data", true)){
	    	editor.clear();
			editor.commit();
			editor.putBoolean("new_version_clear_data", false);
			editor.commit();
	    }
		
		handler.postDelayed(update_runnable, 1);
		handler2.postDelayed(update_runnable2, 1);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		handler.removeCallbacks(update_runnable);
		handler2.removeCallbacks(update_runnable2);
		super.onDestroy();
	}
	
	Runnable update_runnable = new Runnable(){

		public void run() {
			
	    	if (firstTime){
	    		previousStatus = preferences.getBoolean("previous_status", false);
	    		firstTime = false;
	    	}else{
				if (!apiIsRunning){
					//If Session Create and update run together, it will cause problem.
					//So here is to overcome this situation.
					if (previousStatus != LooclApplication.isActivityVisible()){
						// previousStatus false means the screen has just become visible; true
						// means it has just gone hidden.
						if (previousStatus == false){					
							//Call SessionCreate
							if ((!preferences.getString("access_token", "").equals("")) && (!loginIsRunning)){
								apiIsRunning = true;
								new SessionCreateAsyncTask().execute();
							}else{
								// With no access token, or while a login runs, the change is only
								// recorded, so no call is made for it.
								previousStatus = LooclApplication.isActivityVisible();
								editor.putBoolean("previous_status", previousStatus);
								editor.commit();
							}
						}else{
							//Call SessionUpdate
							if ((!preferences.getString("session_id", "").equals("")) &&
									(!preferences.getString("access_token", "").equals(""))){
								apiIsRunning = true;
								new SessionUpdateAsyncTask().execute();
							}else{
								previousStatus = LooclApplication.isActivityVisible();
								editor.putBoolean("previous_status", previousStatus);
								editor.commit();
							}
						}
					}else{
						editor.putBoolean("previous_status", LooclApplication.isActivityVisible());
						editor.commit();
					}
				}
	    	}

		    handler.postDelayed(this, 3000);
		}
	};
	
	Runnable update_runnable2 = new Runnable(){

		public void run() {			
	    	// While loginIsRunning is true, previousStatus is held at true, so a visible screen
	    	// never looks like a hidden-to-visible change and SessionCreate is not started.
	    	loginIsRunning = preferences.getBoolean("loginIsRunning", false);
	    	if (loginIsRunning){
	    		previousStatus = true;
	    		editor.putBoolean("previous_status", previousStatus);
				editor.commit();
	    	}	    

		    handler2.postDelayed(this, 500);
		}
	};
	
	class SessionCreateAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.SessionCreate();
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			apiIsRunning = false;
			
			// Example: result 0 leaves previousStatus false, so if the screen is still visible the
			// next tick sees a change and retries; results 1, 2 and 3 mark it visible and stop
			// retries.
			previousStatus = loginResult != 0;
			editor.putBoolean("previous_status", previousStatus);
			editor.commit();
			
			if (loginResult == 0){
				System.out.println("SessionCreateAsyncTask Fail!");
			}else if ((loginResult == 1) ||
					(loginResult == 3)){			
				System.out.println("SessionCreateAsyncTask Succeed!");
				
				try{
					// A missing SessionCreate preference yields an empty string, which fails to
					// parse and is only logged.
					JSONObject JObject = new JSONObject(preferences.getString("SessionCreate", ""));
					if (JObject.has("session_id")){
						editor.putString("session_id", JObject.getString("session_id"));
						editor.commit();
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}else if (loginResult == 2){
				System.out.println("SessionCreateAsyncTask Fail!");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	class SessionUpdateAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.SessionUpdate();
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			apiIsRunning = false;
			
			// The state becomes hidden whatever the result, so a failed update is not retried.
			previousStatus = false;
			editor.putBoolean("previous_status", previousStatus);
			editor.commit();
			
			if (loginResult == 0){
				System.out.println("SessionUpdateAsyncTask Fail!");
			}else if ((loginResult == 1) ||		
					(loginResult == 3)){
				System.out.println("SessionUpdateAsyncTask Succeed!");
				
				// With session_id empty, later updates are skipped until SessionCreate stores a
				// new id.
				editor.putString("session_id", "");
				editor.commit();
			}else if (loginResult == 2){
				System.out.println("SessionUpdateAsyncTask Fail!");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
