/*
 * Each run hands the stored context to ProfileInstaller.writeProfile; nothing else is done, and no
 * result is reported back.
 */
package profile;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

/** Writes the app's baseline profile (TaskRunnable type 2 schedules it after start-up). */
public final class ProfileInstallTask implements Runnable {
    public final Context context;
    public final int mode;

    public ProfileInstallTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        ProfileInstaller.writeProfile(context);
    }
}
