/*
 * Stand-in for the host (the ActiveObjects service): only what the plug-in calls. Not the real API.
 * The work is done by the ActiveObjects library (net.java.ao) over an in-memory H2 database of
 * this instance's own; an entity's table is made on first use.
 */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class ActiveObjects {

    /** Kept here so the library's logger, set to warnings only, is not collected. */
    private static final Logger AO_LOG = Logger.getLogger("net.java.ao");

    static {
        AO_LOG.setLevel(Level.WARNING);
    }

    private final EntityManager entityManager;
    private final Set<Class<?>> migrated = ConcurrentHashMap.newKeySet();

    public ActiveObjects() {
        // VALUE is a keyword in H2 but a column name of the plug-in's entity.
        String uri = "jdbc:h2:mem:ao-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
        entityManager = new EntityManager(new H2DatabaseProvider(uri));
        // Columns are named like PROJECT_ID for getProjectId(), as the plug-in's queries expect.
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        migrate(type);
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects could not find " + type.getName(), e);
        }
    }

    /** Parameters whose value is null are left out (the library cannot take them). */
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        migrate(type);
        List<DBParam> given = new ArrayList<>();
        for (DBParam param : params) {
            if (param.getValue() != null) {
                given.add(param);
            }
        }
        try {
            return entityManager.create(type, given.toArray(new DBParam[0]));
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects could not create " + type.getName(), e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects could not delete", e);
        }
    }

    /** Runs the callback in one database transaction: an exception from it rolls everything back. */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() throws SQLException {
                    try {
                        return callback.doInTransaction();
                    } catch (RuntimeException e) {
                        // The library rolls back on SQLException only.
                        throw new CallbackFailure(e);
                    }
                }
            }.execute();
        } catch (CallbackFailure e) {
            throw (RuntimeException) e.getCause();
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects transaction failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void migrate(Class<?> type) {
        if (migrated.contains(type)) {
            return;
        }
        synchronized (migrated) {
            if (!migrated.contains(type)) {
                try {
                    entityManager.migrate((Class<? extends RawEntity<?>>) type);
                } catch (SQLException e) {
                    throw new IllegalStateException("ActiveObjects could not make the table of " + type.getName(), e);
                }
                migrated.add(type);
            }
        }
    }

    /** Carries a callback's exception through the library's transaction. */
    private static final class CallbackFailure extends SQLException {

        CallbackFailure(RuntimeException cause) {
            super(cause);
        }
    }

    /** The library has no H2 support of its own: its generic SQL fits H2 once told the driver. */
    private static final class H2DatabaseProvider extends DatabaseProvider {

        H2DatabaseProvider(String uri) {
            super(uri, "sa", "");
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends Driver> getDriverClass() throws ClassNotFoundException {
            return (Class<? extends Driver>) Class.forName("org.h2.Driver");
        }

        @Override
        protected String renderAutoIncrement() {
            return "AUTO_INCREMENT";
        }

        @Override
        public ResultSet getTables(Connection conn) throws SQLException {
            return conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"});
        }
    }
}
