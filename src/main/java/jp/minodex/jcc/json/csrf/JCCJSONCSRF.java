package jp.minodex.jcc.json.csrf;

/**
 * Reply holding the CSRF token that the sign-in posts with the password.
 */
public class JCCJSONCSRF {

    public String csrf;

}
