// Start command of the app (not a test: surefire's default includes skip this name). It starts the
// reddit stand-in on a free port of 127.0.0.1, points the JRAW stand-in at it, launches MainScreen,
// the manifest's launcher activity, under Robolectric and prints the texts it shows.
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import name.dxdy.inlinemoddingtools2.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        RedditStandin standin = RedditStandin.start(0, Paths.get("stubs/reddit-standin/seed.json"));
        System.setProperty("reddit.url", standin.url());
        System.out.println("reddit stand-in at " + standin.url());
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        System.out.println("== " + screen.getTitle() + " ==");
        print(screen.findViewById(android.R.id.content));
        standin.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println((view.isClickable() ? "[" : "") + ((TextView) view).getText()
                    + (view.isClickable() ? "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
