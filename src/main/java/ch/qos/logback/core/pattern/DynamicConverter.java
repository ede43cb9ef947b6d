package ch.qos.logback.core.pattern;

/**
 * A DynamicConverter allows the handling of tokens defined at configuration
 * time.
 */
public abstract class DynamicConverter<E> extends FormattingConverter<E> {

}
