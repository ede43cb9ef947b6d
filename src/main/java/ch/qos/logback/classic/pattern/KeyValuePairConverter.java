package ch.qos.logback.classic.pattern;

/**
 * \%kvp Convert {@link ILoggingEvent#getKeyValuePairs()} to a string.
 *
 */
public class KeyValuePairConverter extends ClassicConverter {

    /**
     * Value quoting styles; NONE, SINGLE and DOUBLE are the only choices.
     */
    enum ValueQuoteSpecification {NONE, SINGLE, DOUBLE;}


}
