package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
public class Audio571737_PlaylistManager extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    static void setPlaylist(Playlist playlist) {}
    static Playlist getPlaylist() { return null; }
    static String getPrefix() { return "com.torvalin.djngelaburlangit.Audio571737.PlaylistManager"; }
    static Intent createLoadIntent(Context context, String filename) { return new Intent(context, Audio571737_PlaylistManager.class); }
    static boolean isInitialized(Context context) { return false; }
    static boolean isExpanding(Context context) { return false; }
    static boolean isBusy(Context context) { return false; }
    static PlaylistStatus getStatus(Context context) { return null; }
}
