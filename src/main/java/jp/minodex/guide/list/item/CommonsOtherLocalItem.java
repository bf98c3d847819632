package jp.minodex.guide.list.item;

import jp.minodex.core.json.commons.Local;

/**
 * List row holding one Local (a prefecture or a city) of the other-local list.
 */
public class CommonsOtherLocalItem {

    private Local local;

    public CommonsOtherLocalItem() {}

    public Local getLocal() {
        return local;
    }

    public void setLocal(Local local) {
        this.local = local;
    }
}
