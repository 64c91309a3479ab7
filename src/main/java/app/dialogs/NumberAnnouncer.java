/*
 * Speaks a number aloud by turning each character into a raw sound resource, queuing the clips and
 * playing them one after another. Each clip gets its own MediaPlayer, and a completion listener
 * releases that player and starts the next clip, so playback chains itself until the queue is
 * empty. playSound plays a single clip outside this queue.
 */
package app.dialogs;

import android.content.Context;
import android.media.MediaPlayer;

import com.brasalio.fadi.tahweelpro.R;

import java.util.LinkedList;
import java.util.Queue;

public class NumberAnnouncer {
    private final Context context;
    /**
     * Resource ids still to be played, in order; only the completion chain removes them.
     */
    private final Queue<Integer> queue;
    private MediaPlayer player;

    public NumberAnnouncer(Context context) {
        this.context = context;
        this.queue = new LinkedList<>();
        // This first player has no data source; it exists so that announceNumber has something to
        // release.
        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                p.release();
                NumberAnnouncer.this.playNext();
            }
        });
    }

    /**
     * Does nothing on an empty queue, which ends the chain. Otherwise it takes the next id,
     * creates a player for it and sets the same release-then-continue listener.
     */
    private void playNext() {
        if (!this.queue.isEmpty()) {
            int resId = this.queue.poll();
            this.player = MediaPlayer.create(this.context, resId);
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    p.release();
                    NumberAnnouncer.this.playNext();
                }
            });
            this.player.start();
        }
    }

    public void announceNumber(String number) {
        if (number.isEmpty()) {
            return;
        }
        try {
            // A new announcement replaces one still playing: its clips and its player go first.
            this.queue.clear();
            if (this.player != null)
                this.player.release();
            // Only one leading zero is dropped: 0933 becomes 933, and 00933 becomes 0933.
            if (number.charAt(0) == '0') {
                number = number.substring(1);
            }
            this.queue.add(R.raw.please_listen);
            // Inserts a dash after every full group of three characters. trim removes only
            // whitespace, so a trailing dash stays: 912345678 becomes 912-345-678-, which gives a
            // blank clip after each group, including the last.
            String numberSpaced = number.replaceAll("(.{3})", "$1-").trim();
            for (int i = 0; i < numberSpaced.length(); i++) {
                // Dashes map to a blank clip, digits to their own clips, and c and p to spoken
                // labels; any other character adds nothing.
                switch (numberSpaced.charAt(i)) {
                    case '-':
                        this.queue.add(R.raw.num_balnk);
                        break;
                    case '0':
                        this.queue.add(R.raw.num0);
                        break;
                    case '1':
                        this.queue.add(R.raw.num1);
                        break;
                    case '2':
                        this.queue.add(R.raw.num2);
                        break;
                    case '3':
                        this.queue.add(R.raw.num3);
                        break;
                    case '4':
                        this.queue.add(R.raw.num4);
                        break;
                    case '5':
                        this.queue.add(R.raw.num5);
                        break;
                    case '6':
                        this.queue.add(R.raw.num6);
                        break;
                    case '7':
                        this.queue.add(R.raw.num7);
                        break;
                    case '8':
                        this.queue.add(R.raw.num8);
                        break;
                    case '9':
                        this.queue.add(R.raw.num9);
                        break;
                    case 'c':
                        this.queue.add(R.raw.the_code_is);
                        break;
                    case 'p':
                        this.queue.add(R.raw.the_mobie_is);
                        break;
                }
            }
            playNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playSound(Integer sound) {
        try {
            // Uses a separate player that is released when its clip ends; any failure is ignored
            // and nothing plays.
            MediaPlayer p = MediaPlayer.create(this.context, sound.intValue());
            p.start();
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (Exception e) {
        }
    }
}
