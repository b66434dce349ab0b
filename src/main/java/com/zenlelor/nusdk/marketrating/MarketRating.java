/*
 * Counts qualifying events and records the user's rating choices in a private SharedPreferences
 * file, and shows a rating dialog that can send the user to an app store page. A lazily created
 * singleton loads the stored state into currentData on first access; each setter changes
 * currentData and then saveData writes every key back. incrementEventCount is the usual entry
 * point: it counts, saves and, once the count reaches the threshold, calls showPrompt. The
 * dialog's button listeners record the choice, reset the count and, for yes, open the store
 * through sendToMarket. Results come back as NuError, and most are also passed to NuCore's error
 * listener.
 */
package com.zenlelor.nusdk.marketrating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuBooleanCallBack;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;

public final class MarketRating
{
    /*
        This is the amount of events triggered until the rating prompt is shown to the user.
     */

    public static final String PREFKEY_EVENTS_TO_PROMPT = "PREFKEY_EVENTS_TO_PROMPT";
    /*
        This is the total amount of events triggered.
        When this amount reaches the amount in eventsToPrompt the prompt is shown.
        It is reset to 0 every time the user chooses yes, no, or later (choosing No never prompts again)
     */
    public static final String PREFKEY_EVENT_COUNT = "PREFKEY_RATING_EVENT_COUNT";

    /**
     * Preference keys for the four choice flags; saveData writes all of them on every save and
     * restoreData reads them back.
     */
    public static final String PREFKEY_CHOSE_LATER = "PREFKEY_CHOSE_LATER";
    public static final String PREFKEY_CHOSE_NO = "PREFKEY_CHOSE_NO";
    public static final String PREFKEY_CHOSE_YES = "PREFKEY_CHOSE_YES";
    public static final String PREFKEY_WAS_RATED = "PREFKEY_WAS_RATED";

    // where the data is stored
    public static final String PREF_FILE_NAME = "PREF_FILE_MARKET_RATING";

    /**
     * Text and options for the dialog built by showPrompt; each caption goes through
     * LocalizedStringManager before it is shown.
     */
    public static class  PromptInfo
    {
        /**
         * Mapped to the dialog's own button constants so onClick can compare its which argument
         * against them directly.
         */
        static final int BUTTON_YES = DialogInterface.BUTTON_POSITIVE;
        static final int BUTTON_NO = DialogInterface.BUTTON_NEGATIVE;
        static final int BUTTON_LATER = DialogInterface.BUTTON_NEUTRAL;

        public String title = "Market Rating";
        public String messageText = "Would you like to rate the game?";
        public String buttonYesCaption = "Yes";
        public String buttonNoCaption = "No";
        public boolean showButtonLater = false;
        public String buttonLaterCaption = "Later";
    }

    /**
     * One snapshot of the rating state; a fresh instance holds the defaults used when nothing is
     * stored: all flags false, count 0 and a threshold of 3.
     */
    private static class StateData
    {
        public boolean wasRated = false;
        public boolean choseNo = false;
        public boolean choseLater = false;
        public boolean choseYes = false;

        public int eventCount = 0;
        public int eventCountToPrompt = 3;

        public void copy(StateData other)
        {
            this.wasRated   = other.wasRated;
            this.choseNo    = other.choseNo;
            this.choseLater = other.choseLater;
            this.choseYes   = other.choseYes;

            this.eventCount = other.eventCount;
            this.eventCountToPrompt = other.eventCountToPrompt;
        }
    }

    /**
     * getStatus never returns Unknown; it picks one of the other four.
     */
    public enum eStatus { Unknown, Normal, WasRated, ChoseNotTo, ChoseLater }

/*
*********************************************************************************************************************

                                        Singleton Related

*********************************************************************************************************************
*/

    // The singleton cannot be cloned
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }


    private MarketRating()
    {
    }    // Hide the Constructor

    // Singleton backing var
    private static MarketRating instance = null;
    /**
     * Creates the instance on first call and runs init, which loads stored state; init's NuError
     * is not passed back, so on a failed load currentData keeps its defaults.
     */
    public static MarketRating getInstance()
    {
        if (instance == null)
        {
            instance = new MarketRating();
            instance.init();
        }

        return instance;
    } // getInstance()

    /**
     * Optional callback asked before each dialog; when it is null the dialog is always allowed.
     */
    private NuBooleanCallBack m_MRCB = null;
    /**
     * savedData mirrors what was last read from or written to preferences; the getters and setters
     * work on currentData.
     */
    private StateData savedData = new StateData();
    private StateData currentData = new StateData();


/*
*********************************************************************************************************************

                                        Some "vars"

*********************************************************************************************************************
*/

    private boolean initialized = false;
    /**
     * When null, whichPackageName falls back to the activity's own package name.
     */
    private String packNameToUse = null;
    /**
     * When Unknown, whichMarket detects the market from the app's installer.
     */
    private Config.eMarket marketToRateIn = Config.eMarket.Unknown;
    public PromptInfo promptInfo = new PromptInfo();

// Make sure only 1 prompt is up
    private int promptInProgress = 0;

/*
*********************************************************************************************************************

                                        Enablers

*********************************************************************************************************************
*/

    public static Config.eMarket detectInstallMarket(Activity activity)
    {
        Config.eMarket market = Config.eMarket.Unknown;

        PackageManager pm = activity.getPackageManager();
        String packName = activity.getPackageName();

        String installer = pm.getInstallerPackageName(packName);

        if (installer != null)
        {
            //check Google
            if( installer.contains("google") || installer.contains("Google") || installer.contains("GOOGLE") )
            {
                market =  Config.eMarket.Google;
            }
            //check Amazon
            else if ( installer.contains("amazon") || installer.contains("Amazon") || installer.contains("AMAZON") )
            {
                market = Config.eMarket.Amazon;
            }
            else
            {
                NuCore.notifyErrorListener(new MarketRatingErrors.InvalidMarket("The market this application was download from is not supported."));
            }
        }

        return market;
    } // detectInstallMarket(Activity)


/*
*********************************************************************************************************************

                                        Getters

*********************************************************************************************************************
*/
    public boolean getChoseLater()      { return currentData.choseLater;      }
    boolean getChoseNo()              { return currentData.choseNo;              }
    public boolean getChoseYes()        { return currentData.choseYes;        }
    public int     getEventCount()      { return currentData.eventCount;      }
    public int     getEventCountToPrompt()      { return currentData.eventCountToPrompt;      }

    /**
     * A rating wins over a no, which wins over a later; a stored yes with no rating still reads as
     * Normal.
     */
    public eStatus getStatus()
    {
        eStatus ret = eStatus.Normal;

        if(currentData.wasRated)
        {
            ret = eStatus.WasRated;
        }
        else if (currentData.choseNo)
        {
            ret = eStatus.ChoseNotTo;
        }
        else if (currentData.choseLater)
        {
            ret = eStatus.ChoseLater;
        }

        return ret;
    }

    public boolean getWasRated()        { return currentData.wasRated;        }

/*
*********************************************************************************************************************

                                    Setters and Actions

*********************************************************************************************************************
*/

    public NuError incrementEventCount(Activity activity)
    {
        NuError ret = null;

        if ( currentData.choseNo )
        {
            MarketRatingErrors.UserChoseNotToRate err = new MarketRatingErrors.UserChoseNotToRate();

            NuCore.notifyErrorListener(err);

            ret = err;
        }
        else if (getWasRated())
        {
            MarketRatingErrors.AlreadyRated err = new MarketRatingErrors.AlreadyRated();

            NuCore.notifyErrorListener(err);

            ret = err;
        }
        else
        {
            currentData.eventCount++;

            ret = saveData();

            if (ret != null)
            {
                NuCore.notifyErrorListener(ret);
            }
            else
            {
                // do we prompt without a caller request?
                if (activity != null)
                {
                    if ( currentData.eventCount >= currentData.eventCountToPrompt )
                    {
                        this.showPrompt(activity);
                    }
                }

                if (currentData.eventCount <= currentData.eventCountToPrompt)
                {
                    ret = null;
                }
                else
                {
                    ret = new MarketRatingErrors.EventCountExceedsCountToPrompt();
                }

                NuCore.notifyErrorListener(ret);
            }
        }


        return ret;
    }

    /**
     * Sets initialized only when the stored state loads without error.
     */
    public NuError init()
    {
        NuError ret = restoreData();
        if (ret == null)
        {
            initialized = true;
        }
        return ret;
    }

    /**
     * Stores the package and market overrides before loading, and returns the load result.
     */
    public NuError init(String packNameToUse, Config.eMarket marketToRateIn)
    {
        this.packNameToUse    = packNameToUse;
        this.marketToRateIn = marketToRateIn;

        return init();
    }

    /**
     * Returns the callback's answer; false tells showPrompt not to show the dialog.
     */
    protected boolean marketRatingPromptCB()
    {
        boolean retVal = true;

        if(m_MRCB != null)
        {
            retVal = m_MRCB.invoke();
        }

        return retVal;
    }

    /**
     * Clears the file, then loads again, so currentData returns to the StateData defaults.
     */
    public NuError resetData()
    {
        wipeSavedData();

        return restoreData();
    }

    public NuError resetEventCount()
    {
        NuError ret = null;

        currentData.eventCount = 0;

        ret = saveData();

        return ret;
    }

    /**
     * Only the four choice flags go back to their defaults; the event count and threshold are
     * kept.
     */
    public NuError resetUserChoice()
    {
        NuError ret = null;

        StateData data = new StateData();

        currentData.wasRated   = data.wasRated;
        currentData.choseLater = data.choseLater;
        currentData.choseNo    = data.choseNo;
        currentData.choseYes   = data.choseYes;

        ret = saveData();

        return ret;
    }

    /**
     * Each missing key falls back to the fresh StateData default. A key stored with another type
     * raises ClassCastException; then currentData is left unchanged and NoStoredData is reported.
     */
    NuError restoreData()
    {
        NuError ret = null;

        SharedPreferences data = NuCore.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        this.savedData = new StateData();

        try
        {
            this.savedData.eventCount      = data.getInt(PREFKEY_EVENT_COUNT       , this.savedData.eventCount);
            this.savedData.eventCountToPrompt = data.getInt(PREFKEY_EVENTS_TO_PROMPT, this.savedData.eventCountToPrompt);
            this.savedData.choseNo         = data.getBoolean(PREFKEY_CHOSE_NO      , this.savedData.choseNo);
            this.savedData.choseLater      = data.getBoolean(PREFKEY_CHOSE_LATER   , this.savedData.choseLater);
            this.savedData.choseYes        = data.getBoolean(PREFKEY_CHOSE_YES     , this.savedData.choseYes);
            this.savedData.wasRated        = data.getBoolean(PREFKEY_WAS_RATED     , this.savedData.wasRated);

            currentData.copy(this.savedData);
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
            ret = new MarketRatingErrors.NoStoredData("Data failed to be restored to from save. Class Cast Exception.");
            NuCore.notifyErrorListener(ret);
        }
        return ret;
    }

    /**
     * Writes all six keys from currentData in one editor; commit is synchronous, and a false
     * result becomes a NoStoredData error.
     */
    NuError saveData()
    {
        NuError ret = null;

        SharedPreferences data = NuCore.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();

        this.savedData.eventCount  =  currentData.eventCount;
        editor.putInt(PREFKEY_EVENT_COUNT, currentData.eventCount);

        this.savedData.eventCount  =  currentData.eventCount;
        editor.putInt(PREFKEY_EVENTS_TO_PROMPT, currentData.eventCountToPrompt);

        this.savedData.choseNo     =  currentData.choseNo;
        editor.putBoolean(PREFKEY_CHOSE_NO, savedData.choseNo);

        this.savedData.choseLater  =  currentData.choseLater;
        editor.putBoolean(PREFKEY_CHOSE_LATER, savedData.choseLater);

        this.savedData.choseYes    =  currentData.choseYes;
        editor.putBoolean(PREFKEY_CHOSE_YES, savedData.choseYes);

        this.savedData.wasRated    =  currentData.wasRated;
        editor.putBoolean(PREFKEY_WAS_RATED, savedData.wasRated);

        if ( !editor.commit() )
        {
            ret = new MarketRatingErrors.NoStoredData("Save Data Failed to Commit");
            NuCore.notifyErrorListener(ret);
        }

        return ret;
    }

    /**
     * Uses the overridden or the activity's package name, and the overridden or the detected
     * market.
     */
    public NuError sendToMarket(Activity activity)
    {
        return sendToMarket(activity , whichPackageName(activity), whichMarket(activity) );
    }
    public NuError sendToMarket(Activity activity, Config.eMarket marketToRateIn)
    {
        return sendToMarket(activity , whichPackageName(activity) , marketToRateIn);
    }
    /**
     * Resolves the market first so an unknown one is reported here, before the full overload is
     * called.
     */
    public NuError sendToMarket(Activity activity,String packNameToUse)
    {
        NuError ret = null;

        Config.eMarket market = whichMarket(activity);

        if (market == Config.eMarket.Unknown)
        {
            ret = new MarketRatingErrors.InvalidMarket();
            NuCore.notifyErrorListener(ret);
        }
        else
        {
            ret = sendToMarket(activity, packNameToUse, market);
        }

        return ret;
    }
    /**
     * Unknown, Tmobile, Vcast and Nook are reported and open nothing. For any other market, the
     * URI is the market's rating URL prefix followed by the package name, e.g. the prefix plus
     * "com.example.game". NEW_TASK is added to the intent, and the result of saving the rated flag
     * is returned and also passed to the error listener.
     */
    public NuError sendToMarket(Activity activity, String packNameToUse, Config.eMarket marketToRateIn)
    {
        NuError ret = null;

        if (marketToRateIn == Config.eMarket.Unknown)
        {
            ret = new MarketRatingErrors.InvalidMarket("");
            NuCore.notifyErrorListener(ret);

        }
        else if (marketToRateIn == Config.eMarket.Tmobile)
        {
            MarketRatingErrors.NotImplemented p = new MarketRatingErrors.NotImplemented("Tmobile market is not implemented");
            NuCore.notifyErrorListener(p);
            ret = p;
        }
        else if (marketToRateIn == Config.eMarket.Vcast || marketToRateIn == Config.eMarket.Nook)
        {
            MarketRatingErrors.NotImplemented p = new MarketRatingErrors.NotImplemented(marketToRateIn + " market is not implemented");
            NuCore.notifyErrorListener(p);
            ret = p;
        }
        else
        {
            Uri marketUri = Uri.parse(marketToRateIn.getUrlForRating() + packNameToUse );

            UtilLog.d("MARKET_RATING", "Sending to market : " + marketUri.toString() );

            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            ret = setWasRated(true);//always set the rated flag so user is not prompted again
            NuCore.notifyErrorListener(ret);
        }

        return ret;
    }

    /**
     * Each choice setter changes currentData and saves at once, returning saveData's result.
     */
    public NuError setChoseLater(boolean choseLater)
    {
        currentData.choseLater = choseLater;

        return saveData();
    }

    public NuError setChoseNo(boolean choose)
    {
        currentData.choseNo = choose;

        return saveData();
    }

    public NuError setChoseYes(boolean choseYes)
    {
        currentData.choseYes = choseYes;

        return saveData();
    }

    /**
     * The new threshold is saved even when it is below the current count; e.g. with count 5,
     * setting 3 saves it and returns EventCountExceedsCountToPrompt.
     */
    public NuError setEventCountToPrompt(int eventCountToPrompt)
    {
        NuError ret = null;

        currentData.eventCountToPrompt = eventCountToPrompt;

        ret = saveData();

        if ( ret != null )
        {
            NuCore.notifyErrorListener(ret);
        }
        else
        {
            if (eventCountToPrompt < currentData.eventCount)
            {
                ret = new MarketRatingErrors.EventCountExceedsCountToPrompt();
                NuCore.notifyErrorListener(ret);

            }
        }

        return ret;
    }

    public void setMarketRatingPromptCallback(NuBooleanCallBack cb)
    {
        m_MRCB = cb;
    }

    public void setMarketToRateIn(Config.eMarket marketToRateIn)
    {
        this.marketToRateIn = marketToRateIn;
    }

    public void setPackageNameToUse(String packNameToUse)
    {
        this.packNameToUse = packNameToUse;
    }

    public void setPromptInfo(PromptInfo promptInfo)
    {
        this.promptInfo = promptInfo;
    }

    public NuError setWasRated(boolean wasRated)
    {
        currentData.wasRated = wasRated;

        return saveData();
    }

    /**
     * Only a Normal status qualifies, so a later choice also stops prompting, while a stored yes
     * alone does not.
     */
    public boolean shouldPrompt()
    {
        boolean ret = false;

        if ( getStatus() == eStatus.Normal && currentData.eventCount >= currentData.eventCountToPrompt )
        {
            ret = true;
        }

        return ret;
    }

    /**
     * promptInProgress keeps a second dialog from opening while one is up. If the callback
     * refuses, no dialog is shown and null is returned. Each button gets its own listener holding
     * the activity, and the later button is added only when promptInfo asks for it.
     */
    public NuError showPrompt(Activity activity)
    {
        NuError ret = null;

        if (promptInProgress > 0)
        {
            NuError err = new MarketRatingErrors.PromptAlreadyInProgress();
            NuCore.notifyErrorListener(err);
            ret = err;
        }
        else
        {
            if ( marketRatingPromptCB() )
            {
                promptInProgress++;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AlertDialog alert = builder.create();
                alert.setTitle(LocalizedStringManager.getLocalizedString(this.promptInfo.title));
                alert.setMessage(LocalizedStringManager.getLocalizedString(this.promptInfo.messageText));

                alert.setButton(DialogInterface.BUTTON_POSITIVE, LocalizedStringManager.getLocalizedString(this.promptInfo.buttonYesCaption),
                        new PromptDialogOnClickListener(activity));

                if (promptInfo.showButtonLater)
                {
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, LocalizedStringManager.getLocalizedString(this.promptInfo.buttonLaterCaption),
                            new PromptDialogOnClickListener(activity));
                }

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, LocalizedStringManager.getLocalizedString(this.promptInfo.buttonNoCaption),
                        new PromptDialogOnClickListener(activity));

                // decrement promptInProgress when the dialog goes away so we know when a prompt is up or not
                alert.setOnDismissListener(new PromptDialogOnDismissListener(this));

                alert.show();
            }
        }

        return ret;
    }
    /**
     * Any button other than yes or no counts as later. Yes records the choice and opens the store,
     * which also sets the rated flag. For every button the event count goes back to 0, so counting
     * starts over.
     */
    public class PromptDialogOnClickListener implements DialogInterface.OnClickListener
    {
        Activity promptActivity = null;

        PromptDialogOnClickListener(Activity activity) { this.promptActivity = activity; }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if ( which == PromptInfo.BUTTON_YES )
            {
                setChoseYes(true);
                sendToMarket(this.promptActivity );
            }
            else if ( which == PromptInfo.BUTTON_NO )
            {
                setChoseNo(true);
            }
            else // Later
            {
                setChoseLater(true);
            }

            MarketRating.this.resetEventCount();

        }
    }

    /**
     * Undoes the increment made in showPrompt when the dialog closes, however it closes.
     */
    private class PromptDialogOnDismissListener implements DialogInterface.OnDismissListener
    {
        MarketRating parent = null;

        PromptDialogOnDismissListener(MarketRating parent)
        {
            this.parent = parent;
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            parent.promptInProgress--;
        }
    }


    /**
     * An explicitly set market wins; only Unknown falls back to detecting the installer.
     */
    public Config.eMarket whichMarket(Activity activity)
    {
        Config.eMarket market = this.marketToRateIn ;

        if ( market == Config.eMarket.Unknown )
        {
            market = detectInstallMarket(activity);
        }

        return market;
    }

    public  String whichPackageName(Activity activity)
    {
        String ret = null;

        if ( this.packNameToUse != null)
        {
            ret = this.packNameToUse;
        }
        else
        {
            ret = activity.getPackageName();
        }

        return ret;
    }
    /**
     * Clears every key in the file without touching currentData; the commit result is not checked,
     * and resetData loads again afterwards.
     */
    public void wipeSavedData()
    {
        SharedPreferences data = NuCore.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();

        editor.clear();

        editor.commit();
    }
}
