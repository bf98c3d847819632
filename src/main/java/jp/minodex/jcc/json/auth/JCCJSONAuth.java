package jp.minodex.jcc.json.auth;

/**
 * Reply of the sign-in. Only the value "ok" counts as signed in.
 */
public class JCCJSONAuth {

    public String auth;

}
