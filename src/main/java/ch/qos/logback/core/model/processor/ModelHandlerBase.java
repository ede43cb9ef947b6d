/*
 * Abstract base for model handlers, whose toString reports the concrete runtime class name.
 */
package ch.qos.logback.core.model.processor;

import ch.qos.logback.core.spi.ContextAwareBase;

public abstract class ModelHandlerBase extends ContextAwareBase {

    @Override
    public String toString() {
        return getClass().getName();
    }
}
