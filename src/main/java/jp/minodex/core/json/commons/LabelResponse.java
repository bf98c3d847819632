package jp.minodex.core.json.commons;

/**
 * The label response ("commons" and "jmx") has the same shape as the index response.
 */
public class LabelResponse extends IndexResponse {
}
