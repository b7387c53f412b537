/* Stand-in for the OAID SDK's native library libmsaoaidsec.so, which MainApplication loads at start.
 * The real one can't be had here; the Java stand-in in com/bun/miitmdid does the SDK's work, so this
 * library holds nothing. */
