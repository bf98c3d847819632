package jp.minodex.jcc.json.auth_check;

/**
 * Reply of the authentication check. A true result means a password is required.
 */
public class JCCJSONAuthCheck {

    public boolean result;

}
