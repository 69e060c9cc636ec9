package zero.timer;

import zero.core.context.GlobalContext;
import zero.messaging.kicker.QueueKicker;

/**
 * Stand-in for the sMash runtime's timer, which fires QueueKicker's timer event.
 * Usage: Timer [queueName [localQueueDepth]]. Each system property /config/... is copied into the global context.
 */
public class Timer {

    /**
     * Sets the context, then fires the kicker every 5 seconds, or half a second after it asked to be rescheduled.
     */
    public static void main(String[] args) throws InterruptedException {
        String value;

        for (String name : System.getProperties().stringPropertyNames()) {
            value = System.getProperty(name);
            if (name.startsWith("/config/"))
                GlobalContext.zput(name, value.matches("-?\\d+") ? Long.valueOf(value) : value);
        }
        // plays the local broker's queue-depth handler.
        if (args.length > 1)
            GlobalContext.zput("/tmp/messaging/_queueDepths#" + args[0], Integer.valueOf(args[1]));

        while (true) {
            GlobalContext.zput("/event/" + QueueKicker.QUEUE_NAME, args.length > 0 ? args[0] : null);
            GlobalContext.zput("/event/_taskName", "queueKicker");
            GlobalContext.zput("/event/_immediateReschedule", false);
            new QueueKicker().onTimer();
            Thread.sleep((Boolean) GlobalContext.zget("/event/_immediateReschedule") ? 500 : 5000);
        }
    }

}
