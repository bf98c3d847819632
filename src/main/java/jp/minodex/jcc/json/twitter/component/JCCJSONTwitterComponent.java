package jp.minodex.jcc.json.twitter.component;

/**
 * One Twitter account of the account list.
 */
public class JCCJSONTwitterComponent {

    public String account_name;
    public String timeline_url;
    public String profile_image_url;

    public JCCJSONTwitterComponent() {
    }

}
