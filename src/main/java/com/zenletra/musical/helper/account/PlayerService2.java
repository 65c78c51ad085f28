/*
 * A Service with no work of its own; onBind returns null, so it offers no binding interface.
 */
package com.zenletra.musical.helper.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlayerService2 extends Service {
    public PlayerService2() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
