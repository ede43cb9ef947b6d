package ch.qos.logback.core.pattern.parser;

/**
 * This class converts a string into a list of tokens. It makes no attempt to
 * decide whether the token sequence will be valid.
 * 
 * Note: The empty string results in an empty token list.
 */
class TokenStream {

    /**
     * Scanning states; the tokenizer is always in exactly one of these five.
     */
    enum TokenizerState {
        LITERAL_STATE, FORMAT_MODIFIER_STATE, KEYWORD_STATE, OPTION_STATE, RIGHT_PARENTHESIS_STATE
    };

}
