/*
 * Enum of the two HTTP request methods, GET and POST.
 */
package ch.qos.logback.core.joran.spi;

public class HttpUtil {

    public enum RequestMethod {
        GET, 
        POST
    }

}
