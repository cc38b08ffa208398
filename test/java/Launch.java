import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of an app: launches its HomeActivity as the launcher does, with location allowed and
 * on, gives the device a fix at -Dlat/-Dlng and prints what the screen shows once the weather is
 * in. The weather stand-in is reached through -Dweather.host; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Allow location before the launch, so the activity finds the permission held and never
        // asks for it.
        Phone.allowLocation();
        Activity home = Phone.launch(null);
        // Both -Dlat and -Dlng must be set; a missing one makes parseDouble throw.
        Phone.fix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lng")));
        System.out.print(Phone.screen(home));
    }
}
