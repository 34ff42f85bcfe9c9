/*
 * Checks PhAudioKit under Robolectric: battery broadcasts feed its battery queries, and a shadow
 * stream of fixed length at URL drives playback. Playback advances only while the main looper is
 * idled. Each test gets a fresh activity and kit, but curMediaPlayer and the error message, main
 * code and sub code are static. tearDown therefore stops playback and resets them, or one test's
 * state would leak into the next.
 */
package com.pridetra.audiokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PhAudioKitTest {
    /**
     * Only this source is registered with the shadow player; any other path fails as
     * unknownSourceFailsToStart expects.
     */
    private static final String URL = "http://localhost/song.mp3";
    private Activity activity;
    private PhAudioKit kit;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        kit = new PhAudioKit(activity);
    }

    @After
    public void tearDown() {
        kit.StopAndCleanAudio();
        PhAudioKit.mediaPlayerErrorMsg = null;
        PhAudioKit.mediaPlayerErrorMainCode = 0;
        PhAudioKit.mediaPlayerErrorSubCode = 0;
    }

    private void battery(int level, int status) {
        // The scale is fixed at 100, so level 45 reads back as the fraction 0.45.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static MediaInfo media(int durationMs) {
        // The 100 ms preparation delay is why the tests idle an extra 100 ms before any play time
        // counts.
        MediaInfo info = new MediaInfo(durationMs, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        return info;
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void batteryLevelIsAFraction() {
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(0.45f, kit.GetBatteryPct(), 1e-6f);
    }

    @Test
    public void chargingOrFullCountsAsCharging() {
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(kit.IsBatteryCharging());
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(kit.IsBatteryCharging());
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(kit.IsBatteryCharging());
    }

    @Test
    public void streamPlaysAfterPreparationAndANewOneReleasesIt() {
        media(10000);
        assertTrue(kit.PlayAudio(URL));
        MediaPlayer first = PhAudioKit.curMediaPlayer;
        // PlayAudio returns before preparation ends, so the player starts only once those 100 ms
        // have been idled.
        assertFalse(first.isPlaying());
        play(100);
        assertTrue(first.isPlaying());

        kit.PlayAudio(URL);
        // A second PlayAudio must release the first player, leaving it in END, and must install a
        // new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotSame(first, PhAudioKit.curMediaPlayer);
    }

    @Test
    public void positionHoldsWhilePausedAndMovesAfterResume() {
        media(10000);
        kit.PlayAudio(URL);
        // 100 ms of preparation plus 2000 ms of play gives played 2.0 s, pending 10 − 2 = 8.0 s
        // and total 10.0 s.
        play(100 + 2000);
        assertEquals(2.0, kit.PlayedDuration(), 1e-9);
        assertEquals(8.0, kit.PendingDuration(), 1e-9);
        assertEquals(10.0, kit.TotalDuration(), 1e-9);

        kit.PauseAudio();
        play(2000);
        // Two seconds idled while paused leave the position at 2.0.
        assertEquals(2.0, kit.PlayedDuration(), 1e-9);

        kit.ResumeAudio();
        play(1500);
        // Play resumes from 2.0, so 1.5 s more gives 3.5.
        assertEquals(3.5, kit.PlayedDuration(), 1e-9);
    }

    @Test
    public void endOfStreamAndStopLeaveNoPlayer() {
        media(3000);
        kit.PlayAudio(URL);
        // 3100 ms passes the end of the 3000 ms stream. Completion clears curMediaPlayer, after
        // which the total reads 0.
        play(100 + 3000);
        assertNull(PhAudioKit.curMediaPlayer);
        assertEquals(0.0, kit.TotalDuration(), 0);

        kit.PlayAudio(URL);
        play(100 + 1000);
        MediaPlayer player = PhAudioKit.curMediaPlayer;
        kit.StopAndCleanAudio();
        // The repeated call checks that stopping when no player remains does not fail.
        kit.StopAndCleanAudio();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(PhAudioKit.curMediaPlayer);
        assertEquals(0.0, kit.PlayedDuration(), 0);
        assertEquals(0.0, kit.PendingDuration(), 0);
        // After a stop, the message reads "Unable to play media" rather than null.
        assertEquals("Unable to play media", kit.PlayerErrorMsg());
    }

    @Test
    public void unknownSourceFailsToStart() {
        // PlayAudio still returns true here; the failure shows only through a null player and the
        // "Failed to start" message.
        assertTrue(kit.PlayAudio("/no/such/file.mp3"));
        assertNull(PhAudioKit.curMediaPlayer);
        assertEquals("Failed to start", kit.PlayerErrorMsg());
    }

    @Test
    public void playbackErrorIsReportedWithItsCodesUntilTheNextStream() {
        // The error fires 1000 ms into playback, after the 100 ms preparation.
        media(10000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        kit.PlayAudio(URL);
        play(100 + 1000);
        assertNull(PhAudioKit.curMediaPlayer);
        // The message joins the text for the main code and the text for the sub code with " : ".
        assertEquals("Playback Error: Unspecified media player error. : "
                + "Bitstream is not conforming to the related coding standard or file spec", kit.PlayerErrorMsg());
        assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, kit.PlayerErrorMsgMainCode());
        assertEquals(MediaPlayer.MEDIA_ERROR_MALFORMED, PhAudioKit.PlayerErrorMsgSubCode());

        kit.PlayAudio(URL);
        // Starting a new stream clears the previous error message.
        assertNull(kit.PlayerErrorMsg());
    }

    @Test
    public void unlistedCodeIsUnknown() {
        // Any code outside the known set maps to "Unknown".
        assertEquals("Unknown", PhAudioKit.PlaybackMsgString(12345));
    }
}
