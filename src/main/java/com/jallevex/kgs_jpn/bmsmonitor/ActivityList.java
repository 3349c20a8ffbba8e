/*
 * Keeps one shared registry of live BmsActivity screens in the order they were added, plus the
 * dialogs shown over them, so other code can find the top screen, the active screen or a UI object
 * by its ID. The active activity must already be in the list, and it is cleared when that activity
 * is removed. Dialogs are tied to activities only through Dialog.getOwnerActivity. Both lists are
 * used as stacks, with the newest entry last.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityList {

    /**
     * Created lazily by getInstance on the first call.
     */
    protected static ActivityList m_instance;

    /**
     * Null when none is active; removeActivity and unsetActiveActivity can clear it.
     */
    protected BmsActivity m_activeActivity;

    /**
     * このコンストラクタをpublicにするとシングルトンではなくなります.<br>
     */
    protected ActivityList() {
        m_activeActivity = null;
    }

    /**
     * インスタンスを取得します(Singleton).<br>
     * 
     * @return ActivityList
     */
    public static ActivityList getInstance() {
        if( m_instance == null ) {
            m_instance = new ActivityList();
        }
        return m_instance;
    }

    //-------- management for Activity
    protected List<BmsActivity> m_activityList = new ArrayList<BmsActivity>();

    public List<BmsActivity> getActivityList(){ return m_activityList; }

    /**
     * No duplicate check, so adding the same activity twice stores it twice.
     */
    protected void addActivity( BmsActivity activity ){
        // list に追加
        m_activityList.add( activity );
    }

    /**
     * Removes only the first match, and does nothing to the list if the activity is absent.
     */
    protected void removeActivity( BmsActivity activity ){
        // list から削除
        int index = m_activityList.indexOf( activity );
        if( index >= 0 ){
            m_activityList.remove( index );
        }
        // active を解除
        if( m_activeActivity == activity ){
            m_activeActivity = null;
        }
    }

    /**
     * Objects that are not a BmsActivity always count as top level; an activity counts only if it
     * is the last one added.
     */
    public boolean isTopLevelUI( Object uiobj ){
        if( uiobj instanceof BmsActivity ){
            int nActivity = m_activityList.size();
            if( nActivity == 0 ){
                return false;
            }
            if( uiobj != m_activityList.get( nActivity-1 ) ){
                return false;
            }
        }
        return true;
    }

    /**
     * Non-activity objects always pass; an activity passes only if it is the current active one,
     * so with no active activity every activity fails.
     */
    public boolean isActiveUI( Object uiobj ){
        if( uiobj instanceof BmsActivity ){
            if( uiobj != getActiveActivity() ){
                return false;
            }
        }
        return true;
    }

    /**
     * With list [A, B, C], B gives A and C gives B, but A (index 0) or an unlisted activity gives
     * the last entry C, so A gets C and a lone activity gets itself; an empty list gives null.
     */
    public BmsActivity getOwnerActivity( BmsActivity activity ){
        int nActivity = m_activityList.indexOf( activity );
        if( nActivity > 0 ){
            return m_activityList.get( nActivity-1 );
        }
        nActivity = m_activityList.size() - 1;
        if( nActivity >= 0 ){
            return m_activityList.get( nActivity );
        }
        return null;
    }

    public BmsActivity getActivityByObjID( int nObjID ){
        for( BmsActivity activity : m_activityList ){
            if( nObjID == activity.getHashCode() ){
                return activity;
            }
        }
        return null;
    }

    /**
     * A call with an unregistered activity leaves the current active one unchanged.
     */
    public void setActiveActivity( BmsActivity activity ){
        if( m_activityList.indexOf( activity ) >= 0 ){
            m_activeActivity = activity;
        }
    }

    /**
     * Clears only if the given activity is still the active one, so a late call cannot undo a
     * newer setActiveActivity.
     */
    public void unsetActiveActivity( BmsActivity activity ){
        if( m_activeActivity == activity ){
            m_activeActivity = null;
        }
    }

    public BmsActivity getActiveActivity(){
        return m_activeActivity;
    }

    public BmsActivity topLevelActivity(){
        int nActivity = m_activityList.size();
        if( nActivity == 0 ){
            return null;
        }
        return m_activityList.get( nActivity-1 );
    }

    //-------- management for Dialog
    protected List<Dialog> m_dialogList = new ArrayList<Dialog>();

    protected void addDialog( Dialog dialog ){
        // list に追加
        m_dialogList.add( dialog );
    }

    protected void removeDialog( Dialog dialog ){
        // list から削除
        int index = m_dialogList.indexOf( dialog );
        if( index >= 0 ){
            m_dialogList.remove( index );
        }
    }

    public Dialog getDialogByObjID( int nObjID ){
        for( Dialog dialog : m_dialogList ){
            if( nObjID == BmsHashCode.get( dialog ) ){
                return dialog;
            }
        }
        return null;
    }

    /**
     * Walks from the end so entries not yet visited keep their indexes even if a cancelled dialog
     * is removed from the list.
     */
    public void finishActivityDialogs( Activity activity ){
        for( int i = m_dialogList.size()-1; i >= 0; --i ){
            Dialog dialog = m_dialogList.get( i );
            if( dialog.getOwnerActivity() == activity ){
                dialog.cancel();
            }
        }
    }

    /**
     * Returns the newest dialog owned by the active activity, else the activity itself, or null
     * when no activity is active.
     */
    public Object getActiveDialogOrActivity(){
        BmsActivity activity = getActiveActivity();
        if( activity == null ){
            return null;
        }
        for( int i = m_dialogList.size()-1; i >= 0; --i ){
            Dialog dialog = m_dialogList.get( i );
            if( dialog.getOwnerActivity() == activity ){
                return dialog;
            }
        }
        return activity;
    }

}
