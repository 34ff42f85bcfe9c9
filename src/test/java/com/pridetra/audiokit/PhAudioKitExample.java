/*
 * Runs PhAudioKit once on the JVM, with Robolectric faking the device and system properties
 * choosing the battery readings and the audio path. The real file's length is read with
 * javax.sound and registered with the shadow media player, so the fake player reports the same
 * length as the file. The run then queries the battery, starts playback and moves the main
 * looper's clock through play, pause, resume and the rest of the file, printing each result
 * through say. Time passes only inside playFor, so each printed position reflects exactly the
 * milliseconds idled since the last print.
 */
package com.pridetra.audiokit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the quiz game's engine and, through Robolectric, for the device: it is no test.
 * Run: mvn -q test -Dtest=PhAudioKitExample -Daudio=clip.wav -Dlevel=45 -Dscale=100 -Dstatus=2
 */
@RunWith(RobolectricTestRunner.class)
public class PhAudioKitExample {

    @Test
    public void run() throws IOException {
        // The device's part: the battery's sticky broadcast and what the media player knows of the file.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The broadcast is sent sticky so that a query made after it still sees the last values.
        // Absent properties default to level 50 of scale 100, discharging, which would read as
        // 0.5.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level", 50))
                .putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("scale", 100))
                .putExtra(BatteryManager.EXTRA_STATUS, Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING)));
        String audio = System.getProperty("audio", "clip.wav");
        File file = new File(audio);
        // A missing path gets an IOException registered for that data source, so setting it on the
        // shadow player fails the way a device would.
        if (!file.exists()) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("No such file: " + audio));
        } else {
            MediaInfo info;
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
                // Length in ms is frames times 1000 divided by frame rate, so 88200 frames at
                // 44100 Hz gives 2000 ms. The second argument, 0, is the preparation delay, so
                // preparation completes at once.
                info = new MediaInfo((int) Math.round(format.getFrameLength() * 1000.0 / format.getFormat().getFrameRate()), 0);
            } catch (UnsupportedAudioFileException e) {
                // Length unknown, as a device reports it; the error fires once playback passes its start.
                info = new MediaInfo(-1, 0);
                // The error is set 1 ms in, so it fires as soon as any play time passes.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            // It is registered under the same path string later given to PlayAudio, which is how
            // the shadow player finds it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), info);
        }

        // The engine's part.
        PhAudioKit kit = new PhAudioKit(activity);
        say("GetBatteryPct", kit.GetBatteryPct());
        say("IsBatteryCharging", kit.IsBatteryCharging());
        say("PlayAudio(" + audio + ")", kit.PlayAudio(audio));
        say("PlayerErrorMsg", kit.PlayerErrorMsg());
        playFor(2000, "after 2 s of play", kit);
        kit.PauseAudio();
        playFor(2000, "after PauseAudio and 2 s more", kit);
        kit.ResumeAudio();
        playFor(1000, "after ResumeAudio and 1 s more", kit);
        // PendingDuration is in seconds, so it is scaled to ms. Math.round of a double yields the
        // long that playFor takes.
        playFor(Math.round(kit.PendingDuration() * 1000), "after the rest of the file", kit);
        kit.StopAndCleanAudio();
        say("StopAndCleanAudio", "done");
        say("PlayerErrorMsg", kit.PlayerErrorMsg());
        say("PlayerErrorMsgMainCode", kit.PlayerErrorMsgMainCode());
        say("PlayerErrorMsgSubCode", PhAudioKit.PlayerErrorMsgSubCode());
    }

    private static void playFor(long ms, String when, PhAudioKit kit) {
        // Idling moves the looper clock forward and runs every task that falls due. This is the
        // only way the shadow player's prepared, completion and error events fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        say("PlayedDuration / PendingDuration / TotalDuration " + when,
                kit.PlayedDuration() + " / " + kit.PendingDuration() + " / " + kit.TotalDuration());
    }

    private static void say(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
