package org.renvivel.phase3.stubs;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * Stand-in for the Hibernate dialect of the archive's database server, for the PostgreSQL that
 * takes its place. That server's count() is a 32-bit integer, and ReleaseDAOHibernate casts the
 * results of its native count queries to Integer; PostgreSQL's count() is a 64-bit bigint. So
 * this dialect reports native BIGINT results as Hibernate integers. Named by hibernate.dialect in
 * hibernate.cfg.xml.
 */
public class IntegerCountPostgreSQLDialect extends PostgreSQLDialect {

    public IntegerCountPostgreSQLDialect() {
        super();
        registerHibernateType(Types.BIGINT, StandardBasicTypes.INTEGER.getName());
    }
}
