/*
 * String constants, each a dotted key of the form prefix.action with the prefixes get, pay and
 * accountAuth; every field name mirrors the action in its value.
 */
package talneza.tp;

public class Headers {
    public static final String GET_HONOR_OAID = "get.honorOAID";


    public static final String PAY_IS_READY = "pay.isEnvReady";
    public static final String ACCOUNTAUTH_LOGIN = "accountAuth.login";
    public static final String ACCOUNTAUTH_SIGN_OUT = "accountAuth.signOut";
    public static final String ACCOUNTAUTH_CANCEL_AUTH = "accountAuth.cancelAuth";
    public static final String PAY_GETPRODUCTINFO = "pay.getProductInfo";
    public static final String PAY_PAYMENT = "pay.payment";
    public static final String PAY_VERIFY_TOKEN = "pay.verifyToken";
}
