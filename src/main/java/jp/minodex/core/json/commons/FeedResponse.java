/*
 * Holds two collections of Commons, first and second, and flattens the chosen one into a list of
 * sanitized pn_title and pn_body strings for translation.
 */
package jp.minodex.core.json.commons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.core.application.AppUtil;

public class FeedResponse {
    private Collection<Commons> first;
    private Collection<Commons> second;

    public Collection<Commons> getFirst() {
        return first;
    }

    public void setFirst(Collection<Commons> first) {
        this.first = first;
    }

    public Collection<Commons> getSecond() {
        return second;
    }

    public void setSecond(Collection<Commons> second) {
        this.second = second;
    }

    /**
     * Only "second" selects second; any other value selects first. Each item adds two strings, so
     * three items give six, titles at even indexes. A null list yields an empty result.
     */
    public List<String> getSortedFeedTranslateSources(String index) {
        List<String> sources = new ArrayList<>();

        List<Commons> list = (List<Commons>)getFirst();
        if (index.equals("second")) {
            list = (List<Commons>)getSecond();
        }

        if (list != null) {
            for (Commons commons : list) {
                sources.add(AppUtil.getSanitizedString(commons.getPn_title()));
                sources.add(AppUtil.getSanitizedString(commons.getPn_body()));
            }
        }
        return sources;
    }
}
