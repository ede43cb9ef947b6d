package ch.qos.logback.classic.pattern;

import ch.qos.logback.core.pattern.DynamicConverter;

/**
 * Superclass for {@link Converter}s used with the application of
 * {@link ch.qos.logback.classic.PatternLayout} or
 * {@link ch.qos.logback.classic.PatternLayoutEncoder}.
 */
public abstract class ClassicConverter extends DynamicConverter<Object> {

}
