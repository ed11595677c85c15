/*
 * Shows Android ProgressDialogs for RPC callers and keeps each one under an id from
 * uniqueId.next(). Later calls use that id to read or set max and progress, hide or show the
 * dialog again, or dismiss it. Every access to the id-to-dialog map happens under a lock on the
 * map itself. dispose dismisses every dialog still held and then empties the map.
 */
package com.lanraria.objectmodel.system;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.HashMap;

@RPCInterface( "system.progress" )
public class Progress implements Disposable {
    private final ObjectModel objectModel;
    private final ContextProvider2 contextProviderInterface;
    private final UniqueId uniqueId;
    private final HashMap<Integer, ProgressDialog> progressDialogHashMap ;

    @Inject
    public Progress( ObjectModel objectModel, ContextProvider2 contextProviderInterface, UniqueId uniqueId ) {
        this.objectModel = objectModel;
        this.contextProviderInterface = contextProviderInterface;
        this.uniqueId = uniqueId;
        progressDialogHashMap = new HashMap<>();
    }

    @RPCMethod( "create")
    public int create( String title, String body, boolean indeterminate, boolean cancellable ) {
        // Delegates with no callback, so cancelling this dialog sends nothing back to the caller.
        return create( title, body, indeterminate, cancellable, null );
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        synchronized ( progressDialogHashMap ) {
            for ( int uid : progressDialogHashMap.keySet() ) {
                ProgressDialog dialog = progressDialogHashMap.get( uid );
                dialog.dismiss();
            }
            progressDialogHashMap.clear();
        }
    }

    @RPCMethod( "max")
    public int getMax( int uid ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            return dialog.getMax();
        }
    }

    @RPCMethod( "progress")
    public int getProgress( int uid ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            return dialog.getProgress();
        }
    }

    @RPCMethod( "hide")
    public void hide( int uid ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            // Hiding keeps the dialog in the map, so show with the same uid can display it again.
            dialog.hide();
        }
    }

    @RPCMethod( "remove")
    public void remove( int uid ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            dialog.dismiss();
            // Dismisses the dialog and forgets it, so the uid refers to nothing afterwards.
            progressDialogHashMap.remove( uid );
        }
    }

    @RPCMethod( "max")
    public void setMax( int uid, int max ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            dialog.setMax( max );
        }
    }

    @RPCMethod( "progress")
    public void setProgress( int uid, int progress ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            dialog.setProgress( progress );
        }
    }

    @RPCMethod( "show")
    public void show( int uid ) {
        synchronized ( progressDialogHashMap ) {
            ProgressDialog dialog = progressDialogHashMap.get( uid );
            dialog.show();
        }
    }

    @RPCMethod( "create")
    public int create( String title, String body, boolean indeterminate, boolean cancellable, Integer callback ) {
        synchronized ( progressDialogHashMap ) {
            DialogInterface.OnCancelListener onCancelListener = null;

            if ( callback != null ) {
                final int cb = callback;
                // Fires only when the dialog is cancelled, and sends the callback with a null
                // argument.
                onCancelListener = dialog -> objectModel.sendCallback( cb, null );
            }

            // ProgressDialog.show both builds and displays the dialog, so it is already visible
            // before its uid is returned.
            ProgressDialog dialog = ProgressDialog.show( contextProviderInterface.getContext(), title, body, indeterminate, cancellable, onCancelListener );

            int uid = uniqueId.next();
            progressDialogHashMap.put( uid, dialog );
            return uid;
        }
    }

}
