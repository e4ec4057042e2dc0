// Stand-in for the gateway host: how records found by a query are to be used.
package simpleorm.dataset;

public enum SQueryMode {
    SREAD_ONLY
}
