package zero.kicker;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the sMash runtime's kick service, which wakes the application and hands the kick data to the
 * queue's receiver: it logs the kick data.
 */
public class Kicker {

    private static Logger _logger = Logger.getLogger(Kicker.class.getName());


    /**
     * Kicks the receiver named by the kick data.
     */
    public static boolean kick(Map<String,String> kickData) {
        _logger.log(Level.INFO, "kick {0}", kickData);
        return true;
    }

}
