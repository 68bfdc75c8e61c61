import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AlertSoundPlayer implements Runnable {
    /**
     * File name of the SMS alert sound clip.
     */
    private static String soundPath = "no SMS alert sound clip";

    /**
     * Audio clip's mime media type.
     */
    private static String mimeType = null;

    /**
     * Should alert sound clip be played twice.
     */
    private static boolean repeatTwice = false;

    /**
     * Thread started for playing the sound clip.
     */
    private static Thread playerThread = null;

    /**
     * Starts a new player if not already started.
     */
    public static void playAlert() {
        // A request while a clip is playing is dropped, not queued. The running thread clears
        // playerThread when it finishes.
        if (playerThread != null) {
            return;
        }

        playerThread = new Thread(new AlertSoundPlayer());
        playerThread.start();
    }

    public final void run() {
        // Decide what kind of media we will be playing.
        if (mimeType == null) {
            soundPath = Settings.getString((short) 200);

            // Get the type of alert sound clip from the file type.
            String extension = null;
            int pointPos = soundPath == null ? -1 : soundPath.lastIndexOf('.');

            if (pointPos != -1) { // there is . in the file name
                if (pointPos >= 4) {
                    // A name ending in "half" just before the extension, such as "xhalf.mid",
                    // plays with a loop count of 2.
                    repeatTwice = soundPath.startsWith("half", pointPos - 4);
                }
                extension = soundPath.substring(pointPos + 1);
            }

            if (extension != null) {
                if (extension.equalsIgnoreCase("mp3")
                        || extension.equalsIgnoreCase("mpg")
                        || extension.equalsIgnoreCase("mpeg")
                ) {
                    mimeType = "audio/mpeg";
                } else if (extension.equalsIgnoreCase("mid")
                        || extension.equalsIgnoreCase("midi")
                ) {
                    mimeType = "audio/midi";
                }
            }
        }

        InputStream sampleStream = null;
        Player samplePlayer = null;

        // Instantiate the player.
        try {
            sampleStream = getClass().getResourceAsStream(soundPath);

            if (sampleStream == null) {
                return;
            }

            // A null mime type leaves content type detection to the media manager.
            samplePlayer = Manager.createPlayer(sampleStream, mimeType);

            if (samplePlayer == null) {
                return;
            }
            samplePlayer.realize();

            VolumeControl vc = (VolumeControl)
                    samplePlayer.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(100);

            samplePlayer.prefetch();

            if (repeatTwice) {
                samplePlayer.setLoopCount(2);
            }

            samplePlayer.start();

            // Play the sample for about 4.5 seconds.
            try {
                // After 4.5 seconds the finally block closes the player, cutting off anything
                // still playing.
                Thread.sleep(4500);
            } catch (InterruptedException ie) {
                // Intentionally blank.
            }
        } catch (Exception ex) {
            // Just catch any type of exception and do nothing.
        } finally {
            // Clean up.
            try {
                if (samplePlayer != null) {
                    samplePlayer.deallocate();
                    samplePlayer.close();
                }
            } catch (Exception e) {
            }
            try {
                if (sampleStream != null) {
                    sampleStream.close();
                }
            } catch (IOException e) {
            }
            // Cleared in finally so early returns and errors still allow the next alert to start.
            playerThread = null;
        }
    }
}
