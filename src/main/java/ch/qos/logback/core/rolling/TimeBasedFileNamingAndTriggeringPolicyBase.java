package ch.qos.logback.core.rolling;

import ch.qos.logback.core.spi.ContextAwareBase;

/**
 * Base class for time based file naming and triggering policies.
 */
public abstract class TimeBasedFileNamingAndTriggeringPolicyBase<E>
        extends ContextAwareBase  {


    /**
     * Documentation anchor for the date-format collision code, split over two literals.
     */
    private static String COLLIDING_DATE_FORMAT_URL = "http://logback.qos.ch/codes.html"
            + "#rfa_collision_in_dateFormat";

}
