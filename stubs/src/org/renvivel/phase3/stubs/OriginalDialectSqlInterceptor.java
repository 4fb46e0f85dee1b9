package org.renvivel.phase3.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.EmptyInterceptor;

/**
 * Stand-in for the SQL dialect of the archive's database server, for the PostgreSQL that takes
 * its place. The native SQL of the DAOs is written for that server; this interceptor turns two of
 * its forms into PostgreSQL's before a statement is prepared:
 * <ul>
 * <li>{@code update T set ... from T, A, B where ...}: the target table named again in the FROM
 * list is the row being updated; PostgreSQL wants it named once, as the target, so it is dropped
 * from the FROM list.</li>
 * <li>{@code x = null} after WHERE is true where x is null on that server and never true in
 * PostgreSQL; it becomes {@code x is null}.</li>
 * </ul>
 * PersistenceExample sets it on the SessionFactory's Configuration.
 */
public class OriginalDialectSqlInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    private static final Pattern UPDATE_FROM = Pattern.compile(
            "(?is)^(\\s*update\\s+(\\w+)\\s+set\\s.*?)\\sfrom\\s+(.*?)(\\s+where\\s.*)$");

    private static final Pattern WHERE = Pattern.compile("(?i)\\swhere\\s");

    private static final Pattern EQUALS_NULL = Pattern.compile("(?i)(?<![<>!])=\\s*null\\b");

    @Override
    public String onPrepareStatement(String sql) {
        Matcher update = UPDATE_FROM.matcher(sql);
        if (update.matches()) {
            List<String> tables = new ArrayList<String>();
            for (String table : update.group(3).split(",")) {
                if (!table.trim().equalsIgnoreCase(update.group(2))) {
                    tables.add(table.trim());
                }
            }
            sql = update.group(1) + (tables.isEmpty() ? "" : " from " + StringUtils.join(tables, ","))
                    + update.group(4);
        }
        Matcher where = WHERE.matcher(sql);
        if (where.find()) {
            sql = sql.substring(0, where.end())
                    + EQUALS_NULL.matcher(sql.substring(where.end())).replaceAll("is null");
        }
        return sql;
    }
}
