/*
 * Empty base class that ModelHandlerBase and other classes here extend.
 */
package ch.qos.logback.core.spi;

public class ContextAwareBase  {

}
