package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
public class SetRingtoneService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
