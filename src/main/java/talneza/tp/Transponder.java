/*
 * Listener interface with one method that receives data as a string.
 */
package talneza.tp;

public interface Transponder {
    void onReceived(String data);
}
