package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Commons;

/**
 * List row of the Commons detail screen, wrapping the one Commons record it shows.
 */
public class CommonsDetailItem {

    private Commons commons;

    public CommonsDetailItem() {}

    public Commons getCommons() {
        return commons;
    }

    public void setCommons(Commons commons) {
        this.commons = commons;
    }
}
