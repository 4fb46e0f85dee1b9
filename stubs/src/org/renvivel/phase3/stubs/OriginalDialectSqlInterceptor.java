package org.renvivel.phase3.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.EmptyInterceptor;

/**
 * Stand-in for the SQL dialect of the archive's database server, for the PostgreSQL that takes
 * its place. The native SQL of the DAOs is written for that server; this interceptor turns one of
 * its forms into PostgreSQL's before a statement is prepared: in
 * {@code update T set ... from T, A, B where ...}, the target table named again in the FROM list
 * is the row being updated; PostgreSQL wants it named once, as the target, so it is dropped from
 * the FROM list.
 * PersistenceExample sets it on the SessionFactory's Configuration.
 */
public class OriginalDialectSqlInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    private static final Pattern UPDATE_FROM = Pattern.compile(
            "(?is)^(\\s*update\\s+(\\w+)\\s+set\\s.*?)\\sfrom\\s+(.*?)(\\s+where\\s.*)$");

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
        return sql;
    }
}
