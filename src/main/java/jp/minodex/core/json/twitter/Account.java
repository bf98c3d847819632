/*
 * Holds one account's screen name, user id, url, profile image url and profile image placeholder
 * as strings, each exposed only through a getter with no setter.
 */
package jp.minodex.core.json.twitter;

/**
 * One account of the twitter_account.json asset.
 */
public class Account {
    private String screen_name;
    private String user_id;
    private String url;
    private String profile_image_url;
    private String profile_image_placeholder;

    public String getScreen_name() {
        return screen_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUrl() {
        return url;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public String getProfile_image_placeholder() {
        return profile_image_placeholder;
    }
}
