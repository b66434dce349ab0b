/*
 * Connects OpenFeint to native game code through the public methods under the C interface comment
 * and through the native methods that report results back. Initialize and the dashboard openers
 * post their OpenFeint calls to ClawActivity's main-thread handler. Login, logout and friend-list
 * results are queued as render-thread events before they enter native code. The instance is also
 * the OpenFeint delegate, registered through the static sInstance.
 */
package com.norlania;

import android.content.Context;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

import java.util.List;

public class AndroidOpenFeint extends OpenFeintDelegate {
	public static AndroidOpenFeint sInstance;
	public AndroidOpenFeint() {
        // Each construction overwrites the static sInstance, and Initialize passes whichever
        // instance was constructed last as the delegate.
        this.sInstance = this;
	}
    
    final static String gameName = "Doodle Fit 2";
    final static String gameKey = "YOUR_OPENFEINT_GAME_KEY";
    final static String gameSecret = "YOUR_OPENFEINT_GAME_SECRET";
    final static String gameID = "YOUR_OPENFEINT_GAME_ID";
    
    // C Interface:
    
    public void Initialize() {
    	Runnable openFeintInit = new Runnable() {
			@Override
			public void run() {
		    	OpenFeintSettings settings = new OpenFeintSettings(gameName, gameKey, gameSecret, gameID);

		    	OpenFeint.initialize(ClawActivity.mActivity, settings, sInstance);
			}
    	};
    	ClawActivity.mMainThreadHandler.post(openFeintInit);
    }
    
    public String GetUsername() {
    	// Returns an empty string when no user is logged in; getCurrentUser is called twice, once
    	// to check and once to read the name.
    	if (OpenFeint.getCurrentUser() != null)
    	{
    		return OpenFeint.getCurrentUser().name;
    	}
    	else return "";
    }
    
    /**
     * Returning true means only that the request was started; the outcome arrives later through
     * OnGetFriendsListComplete, with null standing for failure.
     */
    public boolean GetFriendsList() {
    	Log.d(this.getClass().getName(), "GetFriendsList - initiating getting of friends list");
    	CurrentUser cu = OpenFeint.getCurrentUser();
    	if(cu == null) {
        	Log.d(this.getClass().getName(), "GetFriendsList - FAILED - no logged in user.");
    		return false;
    	} else {
        	Log.d(this.getClass().getName(), "GetFriendsList - user logged in.");
    	} 
    	cu.getFriends(new User.GetFriendsCB() {
    		public void onFailure(String exceptionMessage) {
    	    	// Inside the anonymous callback, this.getClass() is the callback class, so these
    	    	// log tags differ from the outer ones.
    	    	Log.d(this.getClass().getName(), "GetFriendsList - failure: "+exceptionMessage);
    			OnGetFriendsListComplete(null);
    		}
    		public void onSuccess(java.util.List<User> allFriends) {
    	    	Log.d(this.getClass().getName(), "GetFriendsList - success.");
    			OnGetFriendsListComplete(allFriends);
    		}
		});
    return true;
    }
    
    /**
     * Returns false without opening anything when offline or not logged in; true means the open
     * was posted, not that it completed.
     */
    public boolean OpenAchievements() {
    	if(!OpenFeint.isNetworkConnected())
    		return false;
    	
    	if(!OpenFeint.isUserLoggedIn())
    		return false;
    	
    	ClawActivity.mMainThreadHandler.post(new Runnable() {
    		public void run() {
    			Dashboard.openAchievements();
    		}
    	});
    	return true;
    }
    public void OpenDashboard() {
    	ClawActivity.mMainThreadHandler.post(new Runnable() {
    		public void run() {
    	    	Dashboard.open();
    		}
    	});
	}
    public void OpenLeaderboards() {
    	ClawActivity.mMainThreadHandler.post(new Runnable() {
    		public void run() {
    			Dashboard.openLeaderboards();
    		}
    	});
    }
    
    public void SubmitAchievement(String pAchievementID, float pPercentComplete) {
    	final Achievement a = new Achievement(pAchievementID);
    	// Nothing from the progression update reaches the caller, so failures are not reported
    	// back.
    	a.updateProgression(pPercentComplete, null);
    }
    public void SubmitScore(String pLeaderboardID, long pScore) {
    	final Score s = new Score(pScore, null);
    	Leaderboard l = new Leaderboard(pLeaderboardID);
    	// As with achievements, the submission result is not returned to the caller.
    	s.submitTo(l, null);
    }
    
    // OpenFeint interface
    @Override
    public void onDashboardAppear() {
   	   System.out.println("###AndroidOpenFeint onDashboardAppear:");
     }

    @Override
    public void onDashboardDisappear() {
    	System.out.println("###AndroidOpenFeint onDashboardDisappear:");
    }

    @Override
    public boolean showCustomApprovalFlow(Context context) {
    	System.out.println("###AndroidOpenFeint showCustomApprovalFlow:");
    	return false;
    }

    @Override
    public void userLoggedIn(CurrentUser currentUser) {   	
    	System.out.println("###AndroidOpenFeint userLoggedIn: " + currentUser.name);
    	((ClawActivity)ClawActivity.mActivity).QueueRenderThreadEvent(new Runnable() {
			@Override
			public void run() {
		    	// Runs on the render thread by way of QueueRenderThreadEvent, so native code is
		    	// entered from that thread rather than from the OpenFeint callback thread.
		    	nativeOpenFeintOnLogIn();
			}
    	});
    }

    @Override
    public void userLoggedOut(User user) {
    	System.out.println("###AndroidOpenFeint userLoggedOut: " + user.name);
    	((ClawActivity)ClawActivity.mActivity).QueueRenderThreadEvent(new Runnable() {
			@Override
			public void run() {
				nativeOpenFeintOnLogOut();
			}
    	});
    }
    
    private static native void nativeOpenFeintOnLogIn();
    private static native void nativeOpenFeintOnLogOut();
    private static native void nativeOpenFeintOnFriendsListComplete(String[] allFriendList);
    
    /**
     * Converts the User list to an array of names in list order before the native call. For
     * example, friends [A, B] become {"A", "B"}, an empty list gives an empty array, and null is
     * passed through as null.
     */
    public void OnGetFriendsListComplete(final java.util.List<User> allFriends) {
    	Log.d(this.getClass().getName(), "OnGetFriendsListComplete");
    	((ClawActivity)ClawActivity.mActivity).QueueRenderThreadEvent(new Runnable() {
			@Override
			public void run() {
		    	if(allFriends != null) {
		    		String[] allFriendsResult;
		    		allFriendsResult = new String[allFriends.size()];
		    		for(int i = 0; i < allFriends.size(); ++i) {
		    			allFriendsResult[i] = allFriends.get(i).name;
		    			Log.d(this.getClass().getName(), "OnGetFriendsListComplete - friend found:" + allFriendsResult[i]);    			
		    		}
		    		nativeOpenFeintOnFriendsListComplete(allFriendsResult);
		    	} else {
		    		nativeOpenFeintOnFriendsListComplete(null);
		    	}
			}
    	});
    	
    }
}
