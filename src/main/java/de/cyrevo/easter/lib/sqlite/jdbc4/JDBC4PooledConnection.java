/*
 * Abstract base for pooled connections that does not support statement event listeners: adding or
 * removing one does nothing, so none is ever registered.
 */
package de.cyrevo.easter.lib.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * JDBC 4 PooledConnection base class.
 */
public abstract class JDBC4PooledConnection implements PooledConnection
{
    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        // Not supported
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        // Not supported
    }
}
