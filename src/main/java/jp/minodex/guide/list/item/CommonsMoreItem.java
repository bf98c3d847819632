package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Commons;

/**
 * List row of the Commons "more" screen. An item without a Commons is the "no data" row.
 */
public class CommonsMoreItem {

    private Commons commons;

    public CommonsMoreItem() {}

    public Commons getCommons() {
        return commons;
    }

    public void setCommons(Commons commons) {
        this.commons = commons;
    }
}
