package ch.qos.logback.core.joran.action;

/**
 * A common class for methods and copy-pasted code shared between
 * PropertyAction, DefinePropertyAction, and PropertyDefinerAction.
 */
public class ActionUtil {

    /**
     * Where a property is defined: locally, in the context, or system-wide.
     */
    public static enum Scope {
        LOCAL, CONTEXT, SYSTEM
    };



}
