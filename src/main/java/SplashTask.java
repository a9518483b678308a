/*
 * On each timer firing, passes the stored splash screen to SplashScreen.advanceOrFinish.
 */
import java.util.TimerTask;

public final class SplashTask extends TimerTask {

    private final SplashScreen splash;

    public SplashTask(SplashScreen splash) {
        this.splash = splash;
    }

    public final void run() {
        SplashScreen.advanceOrFinish(this.splash);
    }
}
