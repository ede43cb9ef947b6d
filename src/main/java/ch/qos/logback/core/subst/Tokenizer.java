/*
 * Tokenizer declaring three states: literal, start and default value.
 */
package ch.qos.logback.core.subst;

public class Tokenizer {

    enum TokenizerState {
        LITERAL_STATE, START_STATE, DEFAULT_VAL_STATE
    };

}
