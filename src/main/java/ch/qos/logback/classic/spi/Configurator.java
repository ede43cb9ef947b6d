package ch.qos.logback.classic.spi;

/**
 * Implement this interface if you need to configure logback in a non-standard
 * way with, say, some custom or proprietary format.
 * 
 */
public interface Configurator {

    /**
     * Configurator outcome that tells the caller whether to invoke the next configurator.
     */
    enum ExecutionStatus { NEUTRAL, INVOKE_NEXT_IF_ANY, DO_NOT_INVOKE_NEXT_IF_ANY };
    
}
