package jp.minodex.jcc.json.link.component;

/**
 * One entry of the link list. link_type "web" opens link_url in the browser; any other type opens
 * link_url in another app, and alternative_url when no app can.
 */
public class JCCJSONLinkComponent {

    public String text;
    public String description;
    public String icon_url;
    public String link_type;
    public String link_url;
    public String alternative_url;

}
