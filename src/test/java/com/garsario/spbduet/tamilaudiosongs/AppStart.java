/*
 * A test method used as a runner: it launches the activity through Host, then prints its title and
 * each title that Host.titles reads from it. It asserts nothing, so it passes unless the launch
 * throws.
 */
package com.garsario.spbduet.tamilaudiosongs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the launcher activity with Robolectric as the host and prints the
 * song grid that it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Audioplayer_1593062371_cf158d89a3 activity = new Host().launch();
        System.out.println("Song grid of " + activity.getTitle() + ":");
        for (String title : Host.titles(activity)) {
            System.out.println("  " + title);
        }
    }
}
