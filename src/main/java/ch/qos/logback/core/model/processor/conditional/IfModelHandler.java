/*
 * Model handler with a nested enum naming its two branches, if and else.
 */
package ch.qos.logback.core.model.processor.conditional;

import ch.qos.logback.core.model.processor.ModelHandlerBase;

public class IfModelHandler extends ModelHandlerBase {

    enum Branch {
        IF_BRANCH, ELSE_BRANCH
    };



}
