package ch.qos.logback.core.pattern;

/**
 * Every token in a layout pattern is translated into a subclass of
 * <code>Converter</code>.
 * 
 * Superclass for converters.
 */
public abstract class Converter<E> {

}
