package ch.qos.logback.core.pattern;

/**
 * This class add {@link FormattingInfo} support to {@link Converter}.
 * If you need to manipulate the output according to a FormattingInfo
 * specification then use this class.
 *
 * @param <E> The type of event to convert.
 */
public abstract class FormattingConverter<E> extends Converter<E> {

}
