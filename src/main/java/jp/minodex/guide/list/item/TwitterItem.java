/*
 * A mutable holder for one Account, which is null until setAccount stores the given reference.
 */
package jp.minodex.guide.list.item;

import jp.minodex.core.json.twitter.Account;

/**
 * List row holding one Twitter account.
 */
public class TwitterItem {

    private Account account;

    public TwitterItem() {}

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
