// Stands in for the host platform's class of that name: turns a filter constant into a filter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {
    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    protected abstract String getScriptFilter(FilterContantParserArgs args);

    /** The host resolves the constant on a field. */
    public QFilter parse(FilterContantParserArgs args) {
        return getQFilter(args);
    }
}
