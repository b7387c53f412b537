/*
 * Shared integer error codes: 101–103 for data and external failures, 110–111 for orders.
 */
package talneza;

public class Error {

    public static final int DATA_PARSING_ERROR = 101;
    public static final int JSONOBJECT_ERROR = 102;
    public static final int EXTERNAL_ERROR = 103;

    public static final int FAILED_CREATE_ORDER = 110;
    public static final int FAILED_START_CASH_DESK = 111;

}
