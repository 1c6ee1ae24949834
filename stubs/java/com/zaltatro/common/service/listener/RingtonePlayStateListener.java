// Stand-in for the host music app: a listener of its ringtone player.
package com.zaltatro.common.service.listener;

import android.os.RemoteException;

public interface RingtonePlayStateListener {

    void onBufferingUpdate(int percent) throws RemoteException;

    void onPrepared() throws RemoteException;

    void onCompletion() throws RemoteException;

    void onError(int what, int extra) throws RemoteException;
}
